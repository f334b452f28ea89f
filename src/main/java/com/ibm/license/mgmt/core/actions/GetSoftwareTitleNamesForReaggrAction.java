package com.ibm.license.mgmt.core.actions;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitlesDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds the names of the products whose license use waits for a recalculation (adm.aggr_pending)
 * in a computer group, for days from the given start date on.
 */
public class GetSoftwareTitleNamesForReaggrAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetSoftwareTitleNamesForReaggrAction.class.getName();

	private Date startDate;

	private Long computerGroupId;

	/**
	 * Starts empty, so getSoftwareTitleNames never returns null, even before the action runs.
	 */
	private Set<String> softwareTitleNames = new TreeSet<String>();

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setComputerGroupId(Long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		// The DAO result is copied into a TreeSet. The names come back in alphabetical order and
		// without duplicates, whatever collection the DAO returns.
		softwareTitleNames = new TreeSet<String>(
				DAOFactory.getOrCreate(SoftwareTitlesDAO.class).getSoftwareTitleNamesForReaggr(startDate, computerGroupId));
		LT.exit(CLASSNAME, "doAction");
	}

	/** @return the names of the products, in alphabetical order */
	public Set<String> getSoftwareTitleNames() {
		return softwareTitleNames;
	}
}
