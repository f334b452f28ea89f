/*
 * Pairs a set of tag values, kept in a TreeSet so they iterate in their natural ordering, with a
 * set of software users held in a hash set.
 */
package com.ibm.license.mgmt.dao.slmtag;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SlmTagData {

    private TreeSet<SlmTagsDAO.SlmTagValueVO> values = new TreeSet<SlmTagsDAO.SlmTagValueVO>();
    
    private Set<SoftwareUsersDAO.SoftwareUserVO> users = new HashSet<SoftwareUsersDAO.SoftwareUserVO>();

    /**
     * The getters return the live sets, so callers add to them directly.
     */
    public TreeSet<SlmTagsDAO.SlmTagValueVO> getValues() {
        return values;
    }

    public void setValues(TreeSet<SlmTagsDAO.SlmTagValueVO> values) {
        this.values = values;
    }

    public Set<SoftwareUsersDAO.SoftwareUserVO> getUsers() {
        return users;
    }

    public void setUsers(Set<SoftwareUsersDAO.SoftwareUserVO> users) {
        this.users = users;
    }
}
