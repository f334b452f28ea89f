/*
 * Clears entitlements for the products of one session, removes the current part numbers from the
 * computer group of the given user, and then records audit trails for the cleared entitlements
 * under the same session and user.
 */
package com.ibm.license.mgmt.etl.entitlements;

import com.ibm.license.mgmt.bl.catalog.CurrentPartNumbersBO;
import com.ibm.license.mgmt.bl.sam.PartNumbersMatchedBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.UsersDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class ClearEntitlementAction extends AbstractAction {

    private long sessionKey;
    private long userId;
    
    public ClearEntitlementAction(long sessionKey, long userId) {
        this.sessionKey = sessionKey;
        this.userId = userId;
    }
    
    @Override
    protected void doAction() throws SlmException {
        PartNumbersMatchedBO.clearEntitlementForProduct(sessionKey);
        
        //remove current PN from the user's computer group
        CurrentPartNumbersBO pnBO = new CurrentPartNumbersBO();
        UsersDAO uDAO = (UsersDAO) DAOFactory.getOrCreate(UsersDAO.class);
        // The user is looked up by id only to find the computer group whose current part numbers
        // are removed.
        UsersDAO.UsersVO uVO = uDAO.getUserById(userId);
        pnBO.removeCurrentPartNumbersForComputerGroup(uVO.getComputerGroupId());
        
        //audit cleared entitlements
        PartNumbersMatchedBO.createAuditTrailsForEntitlements(
                sessionKey, userId, 
                58);
    }
}
