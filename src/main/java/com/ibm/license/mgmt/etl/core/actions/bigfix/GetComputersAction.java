package com.ibm.license.mgmt.etl.core.actions.bigfix;

import com.ibm.license.mgmt.bl.dbo.ComputerBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashMap;
import java.util.Map;

/**
 * Get data about computers
 * <pre>
 * Key: Computer remote ID
 * Value: Computer internal ID
 * </pre>
 */
public class GetComputersAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetComputersAction.class.getName();

	/**
	 * Input parameters
	 */
	private long datasourceId;

	/**
	 * Output parameters
	 * <p>
	 * Computers map
	 * <pre>
	 * Key: Computer remote ID
	 * Value: Computer internal ID
	 * </pre>
	 */
	private Map<Long, Long> computersMap = new HashMap<Long, Long>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
	 */
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);

		// This replaces the initial empty map with the loaded one. Before execution,
		// getComputers() returns that empty map rather than null.
		computersMap = ComputerBO.findByDatasource(datasourceId);
		
		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * Keys are computer remote IDs and values are internal IDs. A remote ID that is not in the map
	 * looks up as null.
	 */
	public Map<Long, Long> getComputers() {
		return computersMap;
	}

	/**
	 * This is a primitive, so if it is never set, 0 is used as the datasource ID.
	 */
	public void setDatasourceId(final long datasourceId) {
		this.datasourceId = datasourceId;
	}

}
