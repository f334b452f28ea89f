/*
 * Loads, for one product, metric and computer group, the custom part numbers from PartNumberDAO
 * and a pair of all and matched part number strings from PartNumbersMatchedDAO. doAction fills the
 * three result fields and the getters only read them, so doAction has to run before any getter.
 * The two custom getters iterate the set and need it to be non-null.
 */
package com.ibm.license.mgmt.core.actions.catalog;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.PartNumberDAO;
import com.ibm.license.mgmt.dao.sam.PartNumbersMatchedDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Arrays;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Retrieves part numbers
 */
public class GetPartNumbersAction extends AbstractAction {
	
	/**
	 * Automation tools
	 */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = GetPartNumbersAction.class.getName();

	private final long productId;
	private final short metricId;
	private final long computerGroupId;
	
	private Set<String> customPartNumbers;
	private String allPartNumbers;
	private String matchedPartNumbers;
	
	public GetPartNumbersAction(long productId, short metricId, long computerGroupId) {
		this.productId = productId;
		this.metricId = metricId;
		this.computerGroupId = computerGroupId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
	 */
	@Override
	protected void doAction() throws SlmException {

		LT.enter(CLASSNAME, "doAction");
		
		PartNumberDAO dao = DAOFactory.getOrCreate(PartNumberDAO.class);
		// The DAO result is stored as returned, and getCustomPartNumbers hands out this same set.
		customPartNumbers = dao.getCustomPartNumbersForProductWithMetric(productId, metricId);
		
		PartNumbersMatchedDAO partNumbersMatchedDao = DAOFactory.getOrCreate(PartNumbersMatchedDAO.class); 
		String[] pns = partNumbersMatchedDao.getPartNumbersForProductMetricGroup(productId, metricId, computerGroupId); 
		// A null array leaves both strings null. Otherwise element 0 is taken as all part numbers
		// and element 1 as the matched ones, so the array needs at least two entries.
		if (pns != null) {
			allPartNumbers = pns[0];
			matchedPartNumbers = pns[1];
		}
		
		LT.exit(CLASSNAME, "doAction");
	}
	
	public Set<String> getCustomPartNumbers() {
		LT.debug(CLASSNAME, "getPartNumbers", Arrays.toString(customPartNumbers.toArray()));
		return customPartNumbers;
	}
	
	public String getCustomPartNumbersText() {
		
		LT.enter(CLASSNAME, "getPartNumbersText");
		
		// Joins in the set's iteration order: {A1, B2} gives "A1,B2", and an empty set gives an
		// empty string.
		StringJoiner joiner = new StringJoiner(",");
		for (String partNumber : customPartNumbers) {
			joiner.add(partNumber);
		}
		
		LT.debug(CLASSNAME, "getPartNumbersText", joiner.toString());
		LT.exit(CLASSNAME, "getPartNumbersText");
		
		return joiner.toString();
	}
	
	public String getAllPartNumbers() {
		return allPartNumbers;
	}

	public String getMatchedPartNumbers() {
		return matchedPartNumbers;
	}	
}
