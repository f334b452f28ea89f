package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.dao.dbo.SystemGlobalsDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Reads a system global from the database.
 *
 */
public class GetSystemGlobalAction extends AbstractEtlAction {

	/* constants */
	public static final String CLASSNAME = GetSystemGlobalAction.class.getName();
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = -1691215527104926993L;
	
	/* local members */
	private String name = null;
	
	private String value = null;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.license.mgmt.etl.core.actions.AbstractEtlAction#doAction()
	 */
	@SuppressWarnings("nls")
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);

		try {
			// name must be set through setName before execution. On failure the exception is
			// rethrown and value keeps its previous content.
			value = SystemGlobalsDAO.getValue(name);
		} catch (SlmException e) {
			String msg = CLASSNAME + "::" + METHOD + " -- Caught exception " + e.getLocalizedMessage();
			LT.error(msg);
			throw e;
		}

		
		LT.exit(CLASSNAME, METHOD);
	}
	
	/**
	 * Null until doAction has completed successfully.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets  the name of the variable that we want to fetch.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
