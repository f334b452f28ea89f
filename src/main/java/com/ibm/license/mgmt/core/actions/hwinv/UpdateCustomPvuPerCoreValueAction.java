package com.ibm.license.mgmt.core.actions.hwinv;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.hwinventory.NodeCustomDAO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashSet;
import java.util.Set;

/**
 * Updates the custom PVUs per core value
 *
 */
public class UpdateCustomPvuPerCoreValueAction extends AbstractAction {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASS_NAME = UpdateCustomPvuPerCoreValueAction.class.getName();

    /**
     * The node whose value is changed; it is passed as-is to the DAO, the aggregation request and
     * nothing checks it for null.
     */
    private Long nodeId = null;

    /**
     * A null value means the custom value is removed: null is still written through
     * updatePvuPerCore, and the audit trail records a removal instead of an update.
     */
    private Integer newPvu = null;
    
    private String nodeName = null;

    private Long userId = null;

    private String reason = null;

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
     */

    protected void doAction() throws SlmException {
    	
    	LT.enter(CLASS_NAME, "doAction()");

        NodeCustomDAO nodeDao;

    	// Update the custom PVUs per core value for this particular node.
        nodeDao = DAOFactory.getOrCreate(NodeCustomDAO.class);

    	nodeDao.updatePvuPerCore(nodeId, newPvu);

    	// Holds the single changed node, because the aggregation request takes a set of nodes.
    	Set<Long> nodesSet = new HashSet<Long>();

        nodesSet.add(nodeId);

        // Update all the products for this particular node marking that new aggregation has to be performed.
        AggrPendingBO.createRequestsForAllProductsOnNodesPVUOnly(nodesSet);

		// Record the update (35) or removal (36) of the custom value in the audit trail.
		AuditTrailsDAO trailDao = DAOFactory.getOrCreate(AuditTrailsDAO.class);
		if (newPvu != null) {
			trailDao.insertCommon(userId, -1L, AuditTrailsDAO.TargetType.GLOBAL,
					35, nodeName, newPvu.toString(), reason, null, null);
		} else {
			// A removal records neither a value nor the reason, even when setReason was called.
			trailDao.insertCommon(userId, -1L, AuditTrailsDAO.TargetType.GLOBAL,
					36, nodeName, null, null, null, null);
		}

		LT.exit(CLASS_NAME, "doAction()");
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public void setNewPvu(Integer newPvu) {
		this.newPvu = newPvu;
    }
    
    public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
    
    public void setUserId(Long userId) {
		this.userId = userId;
	}
    
    public void setReason(String reason) {
		this.reason = reason;
	}
}
