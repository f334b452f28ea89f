package com.ibm.license.mgmt.core.actions.vm;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.dao.vmman.VMManagerDAO;
import com.ibm.license.mgmt.dao.vmman.VMManagerToolDAO;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.entities.ActionStatus;
import com.ibm.license.mgmt.entities.ActionType;
import com.ibm.license.mgmt.entities.Resource;
import com.ibm.license.mgmt.entities.Status;
import com.ibm.license.mgmt.entities.VMDescription;
import com.ibm.license.mgmt.entities.VMManager;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.r2.encryption.service.SecurityServiceForR2;
import com.ibm.license.mgmt.r2.encryption.service.impl.SecurityServiceForR2Impl;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Update VM Managers action
 * 
 */
public class UpdateVMManagersAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASS_NAME = UpdateVMManagersAction.class.getName();
	/**
	 * Marks a password that is already encrypted. On update such a value is stored as given, and
	 * before comparison it is decrypted.
	 */
	private static final String ENCRYPTION_PREFIX = "{encrypted}"; //$NON-NLS-1$ encryption constant

	private final Status status;
	private final List<VMManager> vmmans;
	private final SecurityServiceForR2 security;
	
	private Long userId;
	
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/**
	 * Constructor.
	 * 
	 * @param status
	 *            update status object
	 * @param vmmans
	 *            list of entity instances to insert/update
	 * @param userId 
	 * @throws SlmException 
	 */
	public UpdateVMManagersAction(List<VMManager> vmmans, Status status, Long userId) throws SlmException {
		this.vmmans = vmmans;
		this.status = status;
		this.userId = userId;
		try {
			// The action cannot be built without the security service. An initialization failure
			// becomes SlmException CODDB3013E.
			this.security = SecurityServiceForR2Impl.getInstance();
		} catch (InitializationException e) {
			LT.error(CLASS_NAME, "doAction()", e.getLocalizedMessage());//$NON-NLS-1$
			throw new SlmException("CODDB3013E"); //$NON-NLS-1$
		}
	}

	/**
	 * Action's execution method.
	 * 
	 * @throws SlmException
	 */
	protected void doAction() throws SlmException {

		// divide into inserts and update sets
		List<VMManager> toInsert = new LinkedList<VMManager>();
		// A duplicate id in the input is loaded once but still processed once per occurrence in
		// the update loop.
		Set<Long> existingIDs = new HashSet<Long>();
		for (VMManager vm : vmmans) {
			// Only positive ids count as existing records. Null, zero or negative ids go to the
			// insert set.
			if (vm.getId() != null && vm.getId() > 0) {
				existingIDs.add(vm.getId());
			} else {
				toInsert.add(vm);
			}
		}
							
		// obtain database access layer
		VMManagerDAO dao = DAOFactory.getOrCreate(VMManagerDAO.class);

		if (!existingIDs.isEmpty()) {
			// load existing VMManagers from database using the identifiers passed
			// not everything provided by user may exist in the database at this point
			Map<Long, VMManagerDAO.VMManagerVO> vmvoByIdsMap = dao
					.findByIds(existingIDs);

			// start list of entities to update in database
			List<DAO.PersistentVO> toUpdate = new LinkedList<DAO.PersistentVO>();

			Timestamp now = null;
			try {
				// Database time in GMT is used first. On SQLException the server clock, also in
				// GMT, is used so the update still proceeds.
				now = DBUtility.getCurrentGmtTimestamp(SlmSystem.getConnection());
			} catch (SQLException e) {
				LT.warning("Could not get db current timestamp, using server current date."); //$NON-NLS-1$
				now = new Timestamp(DateUtil.gmtCalendar().getTimeInMillis());
			}
			
			for (VMManager vm : vmmans) {
				if (vm.getId() != null) {

					// prepare upgrade status object
					Resource resource = status.getOrCreateInstance(vm.getId());

					// find matching existing persistence VOs object
					VMManagerDAO.VMManagerVO vmvo = vmvoByIdsMap.get(vm.getId());

					if (vmvo != null) {
						// vmman found in database
						if (updateNeeded(vm, vmvo)) {
							// check for updates
							// try to find an either the same VM or the similar one
							Set<Long> existingIds = dao.findIdByUrlAndType(
									vm.getType(), 
									vm.getUrl());
							
							// The update goes ahead only when no record has this URL and type, or
							// when the first id returned is this record. Otherwise it is reported
							// SKIPPED as a similar definition.
							if (existingIds.isEmpty() || vm.getId().equals(existingIds.iterator().next())) {
								
								// set all possible fields and schedule for update
								if (vm.getPassword() != null && !vm.getPassword().startsWith(ENCRYPTION_PREFIX)) {
									vmvo.setPassword(security.encryptPassword(vm.getPassword()));
								} else {
									vmvo.setPassword(vm.getPassword());
								}
								vmvo.setType(vm.getType());
								vmvo.setUserName(vm.getLogin());
								vmvo.setHostName(vm.getUrl()); 
								vmvo.setProtocol(vm.getProtocol());
								// A null share-credentials flag counts as false, the same as in
								// updateNeeded.
								vmvo.setShareCredentials(vm.getShareCredentials() != null && vm.getShareCredentials().booleanValue());
								vmvo.setLastModified(now);
								// A tool type that cannot be resolved leaves the stored tool id
								// unchanged. The failure is recorded on the status.
								if (vm.getVmManagerToolType() != null) {
									Long toolId = getToolIdByToolType(vm);
									if (toolId != null) {
										vmvo.setToolId(toolId);
									}
								}
								
								toUpdate.add(vmvo);
						
							} else {
								// a similar definition already exists in database
								Long id = existingIds.iterator().next();

								resource.addAction(ActionType.UPDATE,
										ActionStatus.SKIPPED,
										"The similar definition of VM Manager is found in database with ID: " //$NON-NLS-1$
										+ id);
							}

						} else { // nothing to be updated
							resource.addAction(ActionType.UPDATE, ActionStatus.SKIPPED);
						}

					} else {
						// this resource has not been found in database
						resource.addAction(ActionType.UPDATE, ActionStatus.FAILURE,
								"Resource with ID: " //$NON-NLS-1$
								+ vm.getId() + " not found in database."); //$NON-NLS-1$
					}
				}
			} 

			// execute updates
			if (toUpdate.size() > 0) {
				// SUCCESS is recorded only after updateAll returns without throwing.
				dao.updateAll(toUpdate);
				
				// update result statuses
				for (DAO.PersistentVO pvo : toUpdate) {
					Resource resource = status.getOrCreateInstance(pvo.getOid());
					resource.addAction(ActionType.UPDATE, ActionStatus.SUCCESS);
				}
			}			
		}

		// routines for insert
		if (toInsert.size() > 0) {
			// With neither a local nor a central tool installed, every pending insert is marked
			// FAILURE and the method ends. Updates above have already been written.
			Long defaultToolId = checkVMManagerTool(toInsert);
			if (defaultToolId == null) {
				return;
			}
			
			Long toolId = defaultToolId;
			
			for (VMManager vm : toInsert) {
				if (validateInsert(vm)) {

					if (vm.getVmManagerToolType() != null) {
						// A tool type that cannot be resolved skips this manager.
						// getToolIdByToolType has already recorded the failure.
						toolId = getToolIdByToolType(vm);
						if (toolId == null) {
							continue;
						}
					} else {
						// This reset is needed because toolId may still hold the previous
						// manager's resolved tool.
						toolId = defaultToolId; // add default tool
					}
					
					Set<Long> existingIds = dao
							.findIdByUrlAndType(vm.getType(), vm.getUrl());

					// Insert only when no record shares this URL and type. Otherwise the first
					// matching id receives a SKIPPED status that lists every match.
					if (existingIds.isEmpty()) {
						// no similar/ same VmManagers found in database
						// inserting the data

						// build value object
						VMManagerDAO.VMManagerVO vo = new VMManagerDAO.VMManagerVO();
						
						vo.setToolId(toolId);
												
						vo.setHostName(vm.getUrl());
						vo.setUserName(vm.getLogin());
						// validateInsert guarantees a non-blank password here. It is encrypted
						// without the prefix check used on update.
						String encryptedPassword = null;
						if (vm.getPassword() != null) {
							encryptedPassword = security.encryptPassword(vm.getPassword());
						}
						vo.setPassword(encryptedPassword);
						vo.setType(vm.getType());
						vo.setProtocol(vm.getProtocol());
						vo.setShareCredentials(vm.getShareCredentials() == null
								? false
								: vm.getShareCredentials());

						dao.insert(vo);

						Resource resource = status.getOrCreateInstance(vo.getOid());
						resource.addAction(ActionType.ADD, ActionStatus.SUCCESS);
						resource.setDescription(new VMDescription(vm.getUrl(), vm.getType()));
						AuditTrailsBO.updateAuditTrailForVMMAddition(userId, vm.getType(), vm.getUrl());

					} else {

						// duplicated source found in the database
						// prepare error message
						Long id = existingIds.iterator().next();
						Resource resource = status.getOrCreateInstance(id);
						resource.addAction(ActionType.ADD, ActionStatus.SKIPPED,
								existingIds.size() > 1 
									? "The similar definitions of VM Managers are found in database with IDs: " + existingIds //$NON-NLS-1$
									: "The similar definition of VM Manager is found in database with ID: " + id); //$NON-NLS-1$
						resource.setDescription(new VMDescription(vm.getUrl(), vm.getType()));
					}
				}				
			}			
		}
	}
	
	/**
	 * Returns -1 when no tool row has this id. updateNeeded reads that as "cannot compare".
	 */
	private short getToolTypeByToolId(long toolId) throws SlmException {
		VMManagerToolDAO dao = DAOFactory.getOrCreate(VMManagerToolDAO.class);
		VMManagerToolDAO.VMManagerToolVO vo = dao.findById(toolId);
		
		if (vo != null) {
			return vo.getVmToolType();
		} else {
			return -1;
		}
	}
	
	/*
	 * @return null if central and local does not exist, local tool id if exist, central tool id if local is not installed
	 */
	private Long checkVMManagerTool(List<VMManager> toInsert) throws SlmException {
		VMManagerToolDAO toolDAO = DAOFactory.getOrCreate(VMManagerToolDAO.class);
		VMManagerToolDAO.VMManagerToolVO centralTool = toolDAO.findCentralTool();
		VMManagerToolDAO.VMManagerToolVO localTool = toolDAO.findLocalTool();
		
		if (centralTool == null && localTool == null) {
			for (VMManager vmman : toInsert) {
				VMDescription vmd = new VMDescription(vmman.getUrl(), vmman.getType());
				Resource  resource = status.getOrCreateInstance(vmd);
				resource.addAction(ActionType.ADD, ActionStatus.FAILURE, 
				"One of the VM Manager Tools (Local or Central) must be installed if you want to perform any actions related to VM Managers."); //$NON-NLS-1$
			}
			
			return null;
		}
		
		if (localTool != null) {
			return localTool.getOid();
		}
		
		return centralTool.getOid();
	}

	/*
	 * Tool type 1 is the central tool, 2 the local tool.
	 */
	private Long getToolIdByToolType(VMManager vmManager) throws SlmException {
		
		// Any other value records FAILURE against the manager's URL and type and yields null.
		if (vmManager.getVmManagerToolType().shortValue() != 1 && 
			vmManager.getVmManagerToolType().shortValue() != 2) {
			VMDescription vmd = new VMDescription(vmManager.getUrl(), vmManager.getType());
			Resource  resource = status.getOrCreateInstance(vmd);
			resource.addAction(ActionType.ADD, ActionStatus.FAILURE,
					"The provided VM Manager Tool type is outside of the scope (1 or 2)"); //$NON-NLS-1$
		} else {
			VMManagerToolDAO toolDAO = DAOFactory.getOrCreate(VMManagerToolDAO.class);
			VMManagerToolDAO.VMManagerToolVO vmTool = null;
			
			if (vmManager.getVmManagerToolType().shortValue() == 2) {
				vmTool = toolDAO.findLocalTool();
				if (vmTool != null) {
					return vmTool.getOid();
				}
			}
			
			if (vmManager.getVmManagerToolType().shortValue() == 1) {
				vmTool = toolDAO.findCentralTool();
				if (vmTool != null) {
					return vmTool.getOid();
				}
			}
			
			// Reached when the requested tool type is valid but that tool is not installed.
			VMDescription vmd = new VMDescription(vmManager.getUrl(), vmManager.getType());
			Resource  resource = status.getOrCreateInstance(vmd);
			resource.addAction(ActionType.ADD, ActionStatus.FAILURE,
					"The provided VM Manager Tool type has not been installed"); //$NON-NLS-1$
		}
		
		return null;
	}

	/**
	 * Determines if VMManagerVO object has to be updated, based on received VMManager
	 * object fields.
	 * 
	 * @param vm vm manager to compare
	 * @param vmvo vm manager value object to compare
	 * @return <code>true</code> is VMManagerVO object has to be updated
	 * @throws SlmException 
	 */
	private boolean updateNeeded(VMManager vm, VMManagerDAO.VMManagerVO vmvo) throws SlmException {
		
		// check required fields first
		if (vm.getId() == null || vm.getLogin() == null 
				|| vm.getUrl() == null || vm.getPassword() == null
				|| vm.getType() == null) {
			
			// A missing required field means no update. The caller then reports SKIPPED, not
			// FAILURE.
			return false;
		}

		if(!vm.getLogin().equals(vmvo.getUserName())) {
			return true;
		}

		String decryptedPassword = null;
		if (vmvo.getPassword() != null) {
			decryptedPassword = security.decryptPassword(vmvo.getPassword());
		}
		String decryptedNew = vm.getPassword();
		// Both passwords are compared in plain text. An incoming value with the prefix is
		// decrypted before the comparison.
		if (decryptedNew.startsWith(ENCRYPTION_PREFIX)) {
			decryptedNew = security.decryptPassword(vm.getPassword());
		}
		if (!decryptedNew.equals(decryptedPassword)) {
			return true;
		}
		decryptedPassword = null;
		
		if (!vm.getUrl().equals(vmvo.getHostName())) {
			return true;
		}
		
		if (vm.getType().intValue() != vmvo.getType()) {
			return true;
		}
		
		if (vm.getProtocol() == null) {
			if (vmvo.getProtocol() != null) {
				return true;
			}
		} else if (!vm.getProtocol().equals(vmvo.getProtocol())) {
			return true;
		}
		
		if ((vm.getShareCredentials() != null && vm.getShareCredentials().booleanValue()) != vmvo.isShareCredentials()) {
			return true;
		}
		
		if (vm.getVmManagerToolType() != null) {
			short vmToolType = getToolTypeByToolId(vmvo.getToolId());
			
			// The stored tool id has no tool row, so the tool type is not compared and no change
			// is reported.
			if (vmToolType == -1) {
				return false;
			}
			
			// The Short is unboxed, so this compares values rather than references.
			if (vm.getVmManagerToolType() != vmToolType) {
				return true;
			}	
		}
		
		return false;
	}
	
	
	/**
	 * Validates VM Manager for insert.
	 * 
	 * @param vm for validation
	 * @return <code>true</code> if validation is successful
	 */
	private boolean validateInsert(VMManager vm) {
		
		// Every bad field goes into one message, for example "Empty or not valid property: Login,
		// Password."
		StringBuilder sb = new StringBuilder("Empty or not valid property: "); //$NON-NLS-1$
		boolean first = true;
		boolean valid = true;
		
		if (vm.getLogin() == null ||
			vm.getLogin().trim().length() == 0) {
			sb.append("Login"); //$NON-NLS-1$
			first = false;
			valid = false;
		}
		if (vm.getUrl() == null ||
			vm.getUrl().trim().length() == 0) {
			if (!first) sb.append(", "); //$NON-NLS-1$
			sb.append("URL"); //$NON-NLS-1$
			first = false;
			valid = false;
		}			
		if (vm.getPassword() == null ||
			vm.getPassword().trim().length() == 0) {
			if (!first) sb.append(", "); //$NON-NLS-1$
			sb.append("Password"); //$NON-NLS-1$
			first = false;
			valid = false;
		}
		if (vm.getType() == null) {
			if (!first) sb.append(", "); //$NON-NLS-1$
			sb.append("Type"); //$NON-NLS-1$
			valid = false;
		}
		
		sb.append("."); //$NON-NLS-1$
		
		// Presence failures are reported before the type number is checked, so a manager gets at
		// most one FAILURE from this method.
		if (!valid) {
			VMDescription vmd = new VMDescription(vm.getUrl(), vm.getType());
			Resource resource = status.getOrCreateInstance(vmd);
			resource.addAction(ActionType.ADD, ActionStatus.FAILURE, sb.toString());
			return valid;
		}
		
		try {
			// Any exception from findByNum marks the type number as unknown and the manager as
			// invalid.
			VMManagerConstants.VMManagerType.findByNum(vm.getType().shortValue());
		} catch (Exception e) {
			valid = false;
			VMDescription vmd = new VMDescription(vm.getUrl(), vm.getType());
			Resource resource = status.getOrCreateInstance(vmd);
			resource.addAction(ActionType.ADD, ActionStatus.FAILURE, "Incorrect value for Type property."); //$NON-NLS-1$
		}
		
		return valid;
	}
}
