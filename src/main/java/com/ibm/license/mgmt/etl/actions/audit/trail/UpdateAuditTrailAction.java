/*
 * Writes one audit trail row built from an entry given at construction. Callers run it through the
 * inherited execute(), which opens a transaction, calls doAction, and commits, or rolls back on
 * failure. It is not an ETL step, since it extends the base action directly.
 */
package com.ibm.license.mgmt.etl.actions.audit.trail;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * <p>
 * An action that updates the AuditTrail table with the data that is passed
 * during the construction.
 */
public class UpdateAuditTrailAction extends AbstractAction{

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = UpdateAuditTrailAction.class.getName();

	/**
	 * Fixed for the object's life; a null entry makes doAction throw a NullPointerException, which
	 * execute turns into SlmException CODDB2102E after rollback.
	 */
	private final AuditTrailEntry entry;
	
	public UpdateAuditTrailAction(final AuditTrailEntry entry) {
		this.entry = entry;
	}


	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.entry(CLASSNAME, METHOD);
		
		final AuditTrailsDAO dao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
		dao.insertCommon(entry.getUserId(),
							entry.getTargetId(),
							entry.getTargetType(),
							entry.getActionType(),
							entry.getParam1(),
							entry.getParam2(),
							entry.getParam3(),
							entry.getParam4(),
							entry.getParam5(),
							entry.getParam6(),
							entry.getParam7(),
							entry.getParam8());

		LT.exit(CLASSNAME, METHOD);
	}
}
