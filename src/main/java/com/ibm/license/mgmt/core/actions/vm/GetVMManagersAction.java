/*
 * Loads the VM manager records for one computer group and turns each one into a VMManager entity,
 * looking up its tool type with a separate query per record. The caller sets the group id, runs
 * the action, then reads the list. Until doAction has run, getVMManagers returns null.
 */
package com.ibm.license.mgmt.core.actions.vm;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.vmman.VMManagerDAO;
import com.ibm.license.mgmt.dao.vmman.VMManagerToolDAO;
import com.ibm.license.mgmt.entities.VMManager;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.LinkedList;
import java.util.List;

/**
 * Get VM Managers action
 * 
 */
public class GetVMManagersAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * A new list is built on each run, so results never pile up across repeated executions.
	 */
	private List<VMManager> instances;
	private Long computerGroupId;
	
	/**
	 * Action's execution method.
	 * 
	 * @throws SlmException
	 */
	protected void doAction() throws SlmException {
		// obtain database access layer
		VMManagerDAO dao = DAOFactory.getOrCreate(VMManagerDAO.class);
		
		List<VMManagerDAO.VMManagerVO> all;
		
		all = dao.findAllForComputerGroup(computerGroupId);
		
		// build list of VMManager entities
		instances = new LinkedList<VMManager>();
		for (VMManagerDAO.VMManagerVO vmvo : all) {
			VMManager vm = new VMManager();
			vm.setId(vmvo.getOid());
			vm.setVmManagerToolId(vmvo.getToolId());
			// If no tool row matches the tool id, the tool type stays null rather than failing the
			// action.
			vm.setVmManagerToolType(getToolTypeByToolId(vmvo.getToolId()));
			// The stored host name becomes the entity's URL.
			vm.setUrl(vmvo.getHostName());
			vm.setLogin(vmvo.getUserName());
			vm.setPassword(vmvo.getPassword());
			vm.setType((short)vmvo.getType());
			vm.setProtocol(vmvo.getProtocol());
			vm.setStatus((short)vmvo.getStatus());
			vm.setShareCredentials(vmvo.isShareCredentials());
			vm.setDeleted(vmvo.isDeleted());
			vm.setLastModified(vmvo.getLastModified());
			
			instances.add(vm);
		}
	}
	
	/**
	 * Makes one DAO lookup per call, so the cost grows linearly with the number of records loaded.
	 */
	private Short getToolTypeByToolId(long toolId) throws SlmException {
		VMManagerToolDAO dao = DAOFactory.getOrCreate(VMManagerToolDAO.class);
		VMManagerToolDAO.VMManagerToolVO vo = dao.findById(toolId);
		return vo == null ? null : vo.getVmToolType();
	}

	/**
	 * @return Returns the list of VM Managers.
	 */
	public List<VMManager> getVMManagers() {
		return instances;
	}

	/**
	 * @param computerGroupId The computer group id to set.
	 */
	public void setComputerGroupId(Long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}
}
