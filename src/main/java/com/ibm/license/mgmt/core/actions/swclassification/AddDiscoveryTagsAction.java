/*
 * Attaches discovery tags to software instances whose product inventory IDs are held in a working
 * table. The tag names are cleaned at construction. doSwClassificationAction then validates the
 * IDs, optionally drops invalid ones and resolves each tag name to a tag ID. It removes instances
 * that already carry those tags, adds the tags bucket by bucket, and finally records how many
 * instances were processed.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.sam.TagBO;
import com.ibm.license.mgmt.bl.swinventory.SoftwareInstanceTagBO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AddDiscoveryTagsAction extends SwClassificationAction {
    /** Constant for the IBM® copyright */
    final static String COPYRIGHT   = Copyright.COPYRIGHT;
    
    private static final String CLASSNAME = AddDiscoveryTagsAction.class.getName();
    
    private final List<String> tags;
    private int numberOfProcessedIds;
    
    
    public AddDiscoveryTagsAction(List<Long> prodInvIds, List<String> tags) throws SlmException {
        super(prodInvIds);
        // Null and empty names are dropped, so ["a", "", null, "b"] keeps only "a" and "b"; a null
        // list itself fails here with a NullPointerException.
        this.tags = tags.stream().filter(tag -> tag != null && !tag.isEmpty()).collect(Collectors.toList());
    }

    @Override
    protected void doSwClassificationAction(String tableName) throws SlmException {
        final String METHOD = "doSwClassificationAction";
        LT.enter(CLASSNAME, "doSwClassificationAction");
        
        validate(tableName, skipInvalid);
        if (skipInvalid) {
            removeInvalidIdsFromProcessing(tableName);
        }    
        // Validation and removal of invalid IDs still run when no tags are left, and
        // numberOfProcessedIds then stays 0.
        if (tags.isEmpty()) {
            LT.debug(CLASSNAME, METHOD, "There is no tags to add.");
            return;
        }
        
        List<Long> tagIds = getTagsIds();
        process(tableName, tableWithIds -> SoftwareInstanceTagBO.removeIfAlreadyTagged(tableWithIds, tagIds));
        processInBuckets(tableName, tableWithIds -> SoftwareInstanceTagBO.addTags(tableWithIds, tagIds));
        numberOfProcessedIds = SoftwareInstanceTagBO.countProcessedInstances(tableName);
        LT.exit(CLASSNAME, "doSwClassificationAction");
    }

    /**
     * @return Number of ADM.PROD_INV.ID that will be actually processed by the action.
     */
    public int numberOfProcessedIds() {
        return numberOfProcessedIds;
    }

    /**
     * Each name yields one ID through TagBO.getOrCreate, in the same order as the names, so tags
     * that do not exist yet are created as a side effect.
     */
    private List<Long> getTagsIds() throws SlmException {
        List<Long> result = new ArrayList<>(tags.size());
        for (String tag : tags) {
            result.add(TagBO.getOrCreate(tag).getOid());
        }
        return result;
    }

    private void validate(String tableName, boolean skipInvalid) throws SlmException {
        process(tableName, tableWithIds -> validateProdInvExistence(tableWithIds, skipInvalid));
    }
}
