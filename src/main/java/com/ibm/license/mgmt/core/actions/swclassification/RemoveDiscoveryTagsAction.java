/*
 * Removes the given tags from a list of product instances held by the base class in a session
 * temporary table. Each instance is first checked for existence, and with skipInvalid set the
 * missing IDs are deleted from the table instead of failing the action. Tag names are turned into
 * tag IDs, and names with no match are dropped, so if none match nothing is changed. Removal runs
 * as one synchronized pass through removeIfNotTagged and then bucket by bucket through removeTags,
 * after which the count of processed instances is stored.
 */
package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.bl.sam.TagBO;
import com.ibm.license.mgmt.bl.swinventory.SoftwareInstanceTagBO;
import com.ibm.license.mgmt.dao.sam.TagDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RemoveDiscoveryTagsAction extends SwClassificationAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASSNAME = RemoveDiscoveryTagsAction.class.getName();

	private final List<String> tags;
	/**
	 * Stays 0 when no tag name resolves, because the action returns before the count is taken.
	 */
	private int numberOfProcessedIds;
	
	public RemoveDiscoveryTagsAction(List<Long> prodInvIds, List<String> tags) throws SlmException {
		super(prodInvIds);
		this.tags = tags;
	}
	
	@Override
	protected void doSwClassificationAction(String tableName) throws SlmException {
		LT.enter(CLASSNAME, "doSwClassificationAction");

		validate(tableName, skipInvalid);
		if (skipInvalid) {
			removeInvalidIdsFromProcessing(tableName);
		}
		// Unknown tag names are skipped quietly, so a list of only unknown names leads to the
		// early return below.
		List<Long> tagIds = getTagsIds();
		
		if (tagIds.isEmpty()) {
			return;
		}
		
		process(tableName, tableWithIds -> SoftwareInstanceTagBO.removeIfNotTagged(tableWithIds, tagIds));
		processInBuckets(tableName, tableWithIds -> SoftwareInstanceTagBO.removeTags(tableWithIds, tagIds));
		numberOfProcessedIds = SoftwareInstanceTagBO.countProcessedInstances(tableName);
		
		LT.exit(CLASSNAME, "doSwClassificationAction");
	}
	
	public int numberOfProcessedIds() {
		return numberOfProcessedIds;
	}

	private List<Long> getTagsIds() throws SlmException {
		List<Long> result = new ArrayList<>();
		for (String name : tags) {
			Optional<TagDAO.TagVO> tag = TagBO.findByName(name);
			if (tag.isPresent()) {
				result.add(tag.get().getOid());
			}
		}
		return result;
	}
	
	private void validate(String tableName, boolean skipInvalid) throws SlmException {
		process(tableName, tableWithIds -> validateProdInvExistence(tableWithIds, skipInvalid));
	}


}
