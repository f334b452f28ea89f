/*
 * Static operations on shared disk records, nearly all of which fetch SharedDiskDAO from
 * DAOFactory and forward to one DAO method, returning its result where there is one. The one
 * method with its own logic is updateParentIDs, which loads every disk in sorted order, rebuilds
 * the parent links in memory with a stack walk, and then gives the same list back to the DAO. That
 * walk only flags entries whose parent changed.
 */
package com.ibm.license.mgmt.bl.sam;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO.SharedDiskComputerRelVO;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO.SharedDiskVO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class SharedDiskBO {
	
	public static Map<String, SharedDiskVO> getAllSharedDisks() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getAllSharedDisks();
	}
	
	
	public static void dropTempTable() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.dropTable();
	}
	

	public static void createTempTable() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.prepareTable();
	}


	public static void insertAllRelsToTemp(List<SharedDiskComputerRelVO> sharedDisksRels) throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.insertAllRelsToTemp(sharedDisksRels);
	}


	public static void insertAll(List<SharedDiskVO> newShares) throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.insertAll(newShares);
	}


	public static void insertPaths() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.insertPaths();
	}


	public static void deleteByID(long oid) throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.deleteByID(oid);
	}


	public static void insertNewRels(Set<Long> processedComputers, Long datasourceId) throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.insertNewRels(processedComputers, datasourceId);
	}


	public static void updateComputersCount() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.updateComputersCount();
	}


	public static List<SharedDiskVO> getSharedDisksWithoutComputers() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getSharedDisksWithoutComputers();
	}


	public static void markDisksToReprocess() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.markDisksToReprocess();
	}


	public static void restoreMarkedToReprocessWhenNewRootWasLost() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.restoreMarkedToReprocessWhenNewRootWasLost();
	}


	public static List<SharedDiskVO> getSharedDisksThatAreNoLongerRoots() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getSharedDisksThatAreNotLongerRoots();
	}


	public static List<SharedDiskVO> getSharedDisksWithDesignatedNotExistingComputer() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		// Passes false to the shared DAO query; the variant below for newly designated computers
		// passes true to the same method.
		return dao.getSharedDisksWithDesignatedNotExistingComputer(false);
	}


	public static List<SharedDiskVO> getSharedDisksWithNewDesignatedNotExistingComputer() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getSharedDisksWithDesignatedNotExistingComputer(true);
	}


	public static List<SharedDiskVO> getSharedDisksWithDesignatedToNotExistingScanTemplate() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getSharedDisksWithDesignatedToNotExistingScanTemplate();
	}


	public static void updateDesignationWithStatus(SharedDiskVO vo) throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.updateDesignationWithStatus(vo);
	}


	public static void setAsChildOrRoot() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.setAsChildOrRoot();
	}


	public static List<SharedDiskVO> getDesignatedButNotActive(Date lastSeen) throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getDesignatedButNotActive(lastSeen);
	}


	public static List<SharedDiskVO> getDesignatedAndUnmounted() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getDesignatedAndUnmounted();
	}
	
	public static List<SharedDiskVO> getDesignatedButNotResultsForLongPeriodOfTime(Date lastSeen, Date maxWaitDate) throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getDesignatedButNotResultsForLongPeriodOfTime(lastSeen, maxWaitDate);
	}


	public static List<SharedDiskVO> getCandidatesForDesignations() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		return dao.getCandidatesForDesignations();
	}


	public static void updateScanTemplateForDesignated() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.updateScanTemplateForDesignated();
	}


	public static void deleteIfNoComputersConnectedNotScanned() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		dao.deleteIfNoComputersConnectedNotScanned();
	}
	
	
	public static void updateParentIDs() throws SlmException {
		SharedDiskDAO dao = DAOFactory.getOrCreate(SharedDiskDAO.class);
		
		// The parent walk below depends on this order, since a disk can only be linked to a disk
		// that comes before it in the list.
		List<SharedDiskVO> list = dao.getAllSharedDisksSorted(false);
		
		// Edits the objects in list in place, setting parent ids and the updated flag, which is
		// why the same list is then handed to the DAO.
		calculateNewParantIdsAndMarkRecordsAsUpdated(list);
				
		dao.updateParentIdForMarkedRecords(list);
	}
	

	// Walks the sorted disks keeping a stack of open ancestors; each disk gets the nearest enclosing directory as parent
	public static void calculateNewParantIdsAndMarkRecordsAsUpdated(List<SharedDiskVO> list) {
		// Holds the chain of candidate ancestors from the current root down; an entry that fails
		// the prefix test is popped and never pushed back.
		Stack<SharedDiskVO> stack = new Stack<SharedDiskVO>();
		
		for(SharedDiskVO vo : list) {
			// Each pass either pops one candidate or pushes vo and stops, so the loop ends once vo
			// finds a parent or the stack runs empty.
			boolean tryNext = true;
			
			do {
				// No enclosing entry is left, so vo is a root: any old parent is cleared and vo
				// becomes the new base of the stack.
				if (stack.isEmpty()) {
					if(vo.getParentId() != null) {
						vo.setParentId(null);
						vo.setUpdated(true);
					}
					
					stack.push(vo);
					tryNext = false;
				} else {
					SharedDiskVO potentialParent = stack.pop();
					
					// Appending "/" keeps /ab from counting as under /a. For /a, /a/b, /c: /a/b
					// pops /a, matches and takes its oid; /c pops /a/b and then /a, matches
					// neither, and with the stack empty becomes a root.
					if (vo.getExportedDirectory().startsWith(potentialParent.getExportedDirectoryWithoutFileSeparator() + "/") ) {
						// The flag is set only when the parent actually differs, so unchanged
						// disks stay unmarked.
						if (vo.getParentId() == null || vo.getParentId() != potentialParent.getOid()) {
							vo.setParentId(potentialParent.getOid());
							vo.setUpdated(true);
						}
							
						// The parent goes back below vo, so a later sibling such as /a/c, after
						// popping /a/b, still finds /a.
						stack.push(potentialParent);
						stack.push(vo);
						tryNext = false;
					}
				}
			} while (tryNext);
		}
		
	}
}
