/*
 * Sets entitlements for the products of one session, then writes audit trails for the new part
 * numbers, using the session key and user id fixed at construction.
 */
package com.ibm.license.mgmt.etl.entitlements;

import com.ibm.license.mgmt.bl.sam.PartNumbersMatchedBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class SetEntitlementAction extends AbstractAction {

	private long sessionKey;
	private long userId;
	
	public SetEntitlementAction(long sessionKey, long userId) {
		this.sessionKey = sessionKey;
		this.userId = userId;
	}
	
	@Override
	protected void doAction() throws SlmException {
		// set entitlements for the products of the session
		PartNumbersMatchedBO.setEntitlementForProduct(sessionKey);
		
		// audit new PNs set
		PartNumbersMatchedBO.createAuditTrailsForEntitlements(
				sessionKey, userId, 
				57);
	}

}
