/*
 * Loads discovery tags for the program instances whose IDs the base class is given, using the
 * table name the base class passes in and an optional search term. doSwClassificationAction checks
 * that each ID exists, removes invalid IDs from processing when skipInvalid is set, loads tag
 * records through TagBO and maps them to TagBean objects returned by getTags.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.beans.swclassification.TagBean;
import com.ibm.license.mgmt.bl.sam.TagBO;
import com.ibm.license.mgmt.dao.sam.TagDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

public class GetDiscoveryTagsAction extends SwClassificationAction {

    /**
     * Copyright statement.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASSNAME = GetDiscoveryTagsAction.class.getName();
    
    private TagBean[] tags;
    private final String term;
    
    public GetDiscoveryTagsAction(List<Long> prodInvIds, String term) throws SlmException {
        super(prodInvIds);
        this.term = term;
    }

    @Override
    protected void doSwClassificationAction(String tableName) throws SlmException {
        LT.enter(CLASSNAME, "doSwClassificationAction");
        // skipInvalid is handed to the existence check for every item. The table is cleaned only
        // when skipInvalid is true.
        validate(tableName, skipInvalid);
        if (skipInvalid) {
            removeInvalidIdsFromProcessing(tableName);
        }
        List<TagDAO.TagVO> voList = TagBO.loadAllForSelected(tableName, term);
        tags = mapVOsToBeans(voList);
        LT.exit(CLASSNAME, "doSwClassificationAction");
    }

    private TagBean[] mapVOsToBeans(List<TagDAO.TagVO> voList) {
        // Only the oid and name are copied, and an empty list yields an empty array.
        return voList.stream().map(vo -> {
            return new TagBean(vo.getOid(), vo.getName());
        }).toArray(TagBean[]::new);
    }

    private void validate(String tableName, boolean skipInvalid) throws SlmException {
        process(tableName, item -> validateProdInvExistence(item, skipInvalid));
    }
    
    /**
     * Null until doSwClassificationAction has run.
     */
    public TagBean[] getTags() {
        return tags;
    }
}
