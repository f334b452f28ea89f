/*
 * Holds one fact together with its values, kept in the TreeSet's sort order, and a map of software
 * users keyed by a string; every field is a plain mutable property with no checks.
 */
package com.ibm.license.mgmt.dao.slmtag;

import java.util.HashMap;
import java.util.TreeSet;

public class SlmTagFactWithData
{
    SlmTagsDAO.SlmTagFactVO fact;
    TreeSet<SlmTagsDAO.SlmTagValueVO> values;
    HashMap<String, SoftwareUsersDAO.SoftwareUserVO> users;

    public SlmTagsDAO.SlmTagFactVO getFact()
    {
        return fact;
    }

    public void setFact(SlmTagsDAO.SlmTagFactVO fact)
    {
        this.fact = fact;
    }

    public TreeSet<SlmTagsDAO.SlmTagValueVO> getValues()
    {
        return values;
    }

    public void setValues(TreeSet<SlmTagsDAO.SlmTagValueVO> values)
    {
        this.values = values;
    }

    public HashMap<String, SoftwareUsersDAO.SoftwareUserVO> getUsers()
    {
        return users;
    }

    public void setUsers(HashMap<String, SoftwareUsersDAO.SoftwareUserVO> users)
    {
        this.users = users;
    }
}
