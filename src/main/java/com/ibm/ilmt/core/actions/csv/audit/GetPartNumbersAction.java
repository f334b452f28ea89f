package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.CurrentPartNumbersDAO;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitlesDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the rows of part_numbers.csv: the part numbers imported for the computer group that cover
 * the products of the snapshot, as pairs of part number and product name.
 */
public class GetPartNumbersAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetPartNumbersAction.class.getName();

	private final long computerGroupId;

	private final Set<Long> productIds;

	private final List<String[]> partNumbers = new ArrayList<String[]>();

	public GetPartNumbersAction(long computerGroupId, Set<Long> productIds) {
		this.computerGroupId = computerGroupId;
		this.productIds = productIds;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction");
		// Cleared first, so running the action again does not repeat the pairs of the previous
		// run.
		partNumbers.clear();
		// read the part numbers as imported now, not as cached by an earlier request
		CurrentPartNumbersDAO.refreshCurrentPartNumbersCache(computerGroupId);
		CurrentPartNumbersDAO partNumbersDAO = DAOFactory.getOrCreate(CurrentPartNumbersDAO.class);
		SoftwareTitlesDAO titlesDAO = DAOFactory.getOrCreate(SoftwareTitlesDAO.class);
		for (Long productId : productIds) {
			String productPartNumbers = partNumbersDAO.findCurrentPartNumbersInstances(computerGroupId, productId);
			// A product with no part number imported adds no pair, and its title is not looked up.
			if (productPartNumbers == null || productPartNumbers.isEmpty()) {
				continue;
			}
			SoftwareTitlesDAO.SoftwareTitleVO title = titlesDAO.findProductForGivenId(productId);
			// A product without a title is named by its id as text, e.g. 1234 becomes "1234".
			String productName = title == null ? String.valueOf(productId) : title.getName();
			// The part numbers come as one comma separated string. For example, "D1,  D2" gives
			// the pairs (D1, name) and (D2, name), and trailing commas add nothing.
			for (String partNumber : productPartNumbers.split(",")) {
				partNumbers.add(new String[] { partNumber.trim(), productName });
			}
		}
		LT.exit(CLASS_NAME, "doAction");
	}

	/** @return pairs of part number and name of the product it covers */
	public List<String[]> getPartNumbers() {
		return partNumbers;
	}
}
