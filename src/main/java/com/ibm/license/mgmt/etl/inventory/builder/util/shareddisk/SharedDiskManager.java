/*
 * Runs the shared-disk stage of an import: it refreshes computer counts, deletes disks with no
 * computers and resets parent links, committing after each step. When the
 * autoscan_shared_disks_enable property is "true", it then runs a fixed series of handlers. These
 * clear or roll back invalid designations, recompute root or child status, reset stale
 * designations by age cutoffs, designate new scanning computers and finally check the scan action.
 * Each handler loads a list from SharedDiskBO, most start or stop scans through RubyRunner
 * lifecycle calls, then write the new designation and status and commit per disk. The age cutoffs
 * come from numeric system properties limited to 0–365 days.
 */
package com.ibm.license.mgmt.etl.inventory.builder.util.shareddisk;

import com.ibm.license.mgmt.bl.sam.SharedDiskBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO;
import com.ibm.license.mgmt.dao.sam.SharedDiskStatus;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.ruby.RubyRunner;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SharedDiskManager {

    static final String COPYRIGHT = Copyright.COPYRIGHT;
    /**
     * Simple class name, used as the prefix of every log entry and warning this class writes.
     */
    private static final String CLASSNAME = SharedDiskManager.class.getSimpleName();

    /**
     * Entry point for the stage. The three maintenance steps always run; everything that
     * designates, undesignates or restarts scans runs only when autoscan is enabled. Each step is
     * committed on its own, so an exception part way through leaves the earlier steps committed.
     */
    public static void run() throws SlmException {
        final String METHOD = "run";
        LT.entry(CLASSNAME, METHOD);
        
        // The property defaults to "false", so a missing property disables autoscan. The
        // comparison ignores case, so "TRUE" also enables it.
        boolean autoScanEnabled = 
            (SlmSystem.getInstance().getProperty("autoscan_shared_disks_enable", "false")).
                equalsIgnoreCase("true");
            
        LT.debug(CLASSNAME + "::" + METHOD + ": Updating computer counts for shared disks.");
        SharedDiskBO.updateComputersCount();
        commitData();
        
        LT.debug(CLASSNAME + "::" + METHOD + ": Deleting shared disks without computers.");
        SharedDiskBO.deleteIfNoComputersConnectedNotScanned();
        commitData();
        
        LT.debug(CLASSNAME + "::" + METHOD + ": Updating parent_id for all child shared disks.");
        SharedDiskBO.updateParentIDs();
        commitData();
        
        Timestamp importTime = null;
        if(autoScanEnabled) {
            // Creation time of the most recent import record. It is loaded only when autoscan is
            // on, and designateNewCandidates stamps it as the designation time.
            importTime = ((ImportsDAO)DAOFactory.getOrCreate(ImportsDAO.class)).loadLast().getCreatedAt();
    
            //mark disk to parent resolving================================
            LT.debug(CLASSNAME + "::" + METHOD + ": Searching for parents of shared disks previously marked as roots.");
            SharedDiskBO.markDisksToReprocess();
            commitData();
            
            LT.debug(CLASSNAME + "::" + METHOD + ": Moving back shared disk which was initially root and move to root reset pending in case when new root was removed before it was able to be become fully operational.");
            SharedDiskBO.restoreMarkedToReprocessWhenNewRootWasLost();
            commitData();
    
            //do some cleaning of invalid designations=====================
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle designated to no longer existing computer.");
            // The cleanup handlers run before setAsChildOrRoot and before designation, so disks
            // whose computer, template or mount is gone are reset first.
            handleDesignatedToNotExistingComputer();
            commitData();
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle designated without computer.");
            handleDesignatedWithoutComputer();
            commitData();
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle new designated to no longer existing computer.");
            handleNewDesignatedToNotExistingComputer();
            commitData();
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle designated to not existing scan template.");
            handleDesignatedToNotExistingScanTemplate();
            commitData();
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle designated with unmounted shared disks.");
            handleDesignatedAndUnmounted();
            commitData();
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle disks that are no longer roots.");
            handleDisksThatAreNoLongerRoots();
            commitData();
    
            LT.debug(CLASSNAME + "::" + METHOD + ": Set share disk with child or initial root status.");
            SharedDiskBO.setAsChildOrRoot();
            commitData();
            
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle designated but not active.");
            // One cutoff, midnight GMT N days back (default 14), is computed once and shared by
            // both inactivity handlers, so they judge activity against the same instant.
            Date lastSeen = getInactivityTimeForResetDesignated();
            handleDesignatedButNotActive(lastSeen);
            commitData();
            LT.debug(CLASSNAME + "::" + METHOD + ": Handle designated but no results collected for long period of time.");
            handleDesignatedButNotResultsForLongPeriodOfTime(lastSeen);
            commitData();
            
            //designate new candidates=====================================
            LT.debug(CLASSNAME + "::" + METHOD + ": Choose and designate computers to scan.");
            // Runs after every reset above, which are what move disks into ROOT_PENDING or
            // ROOT_NEW_PENDING, the only statuses this step advances.
            designateNewCandidates(importTime);
            commitData();
            
            // we won't update/restart Initiate Software Scan on Shared Disks Action if autoscan is disabled
            LT.debug(CLASSNAME + "::" + METHOD + ": Checking if Initiate Software Scan on Shared Disks action is running or needs refresh");
            // Reached only with autoscan enabled, so the scan action is never checked or restarted
            // when autoscan is off.
            checkInitaiteSoftwareScanAction();
        }
             
        LT.exit(CLASSNAME, METHOD);
    }

    /**
     * stops actions for shared disks without computer and deletes them.
     * @throws SlmException
     */
    public static void handleDesignatedWithoutComputer() throws SlmException {
        final String METHOD = "handleDesignatedWithoutComputer";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getSharedDisksWithoutComputers();
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Stops scan on designated computer on of the shared disk " + vo.toString() + " because of endpoint inactivity.");
            if(stopActionsForDesignatedSharedDisk(vo)) {
            	SharedDiskBO.deleteByID(vo.getOid());
	        } else {
	        	//ruby call to stop actions returned false
	        	printWarning(METHOD, vo, false);
	        }    
            // Commits per disk, so one disk's failure does not roll back disks already handled in
            // this loop.
            commitData();
        }
    }
    
    /**
     * cleans shared disks from designation and brings them back to pending state.
     * @throws SlmException
     */
    public static void handleDesignatedToNotExistingComputer() throws SlmException {
        final String METHOD = "handleDesignatedToNotExistingComputer";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getSharedDisksWithDesignatedNotExistingComputer();
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Cleaning designation and switch back to ROOT_PENDING state shared disk " + vo.toString() + " because currently designated endpoint no longer exists");
            // Clears the current and new designation, the timestamp and the scan template
            // together, so the disk is stored as if it had never been designated.
            vo.setDesignatedComputerId(null);
            vo.setNewDesignatedComputerId(null);
            vo.setComputerDesignatedAt(null);
            vo.setScanTemplateId(null);
            vo.setStatus(SharedDiskStatus.ROOT_PENDING);
            SharedDiskBO.updateDesignationWithStatus(vo);
            commitData();
        }
    }

    /**
     * cleans shared disks new designation and brings them back to new pending state.
     * @throws SlmException
     */
    public static void handleNewDesignatedToNotExistingComputer() throws SlmException {
        final String METHOD = "handleNewDesignatedToNotExistingComputer";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getSharedDisksWithNewDesignatedNotExistingComputer();
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Cleaning designation and switch back to ROOT_NEW_PENDING state shared disk " + vo.toString() + " because currently designated endpoint no longer exists");
            vo.setNewDesignatedComputerId(null);
            vo.setComputerDesignatedAt(null);
            vo.setStatus(SharedDiskStatus.ROOT_NEW_PENDING);
            SharedDiskBO.updateDesignationWithStatus(vo);
            commitData();
        }
    }

    /**
     * stops actions for shared disks whose scan template no longer exists, cleans their designation
     * and brings them back to pending state.
     * @throws SlmException
     */
    public static void handleDesignatedToNotExistingScanTemplate() throws SlmException {
        final String METHOD = "handleDesignatedToNotExistingScanTemplate";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getSharedDisksWithDesignatedToNotExistingScanTemplate();
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Cleaning designation and switch back to ROOT_PENDING state shared disk " + 
                vo.toString() + " because scan template for computer " + vo.getDesignatedComputerId() + " no longer exists.");
            if(stopActionsForDesignatedSharedDisk(vo)) {
            	vo.setDesignatedComputerId(null);
                vo.setNewDesignatedComputerId(null);
                vo.setComputerDesignatedAt(null);
                vo.setScanTemplateId(null);
                vo.setStatus(SharedDiskStatus.ROOT_PENDING);
                SharedDiskBO.updateDesignationWithStatus(vo);
            } else {
                //ruby call to stop actions returned false
                printWarning(METHOD, vo, false);
            }
            commitData();
        }
    }

    /**
     * stop actions and clean shared disks from designation and brings them back to CHILD state
     * @throws SlmException
     */
    public static void handleDisksThatAreNoLongerRoots() throws SlmException {
        final String METHOD = "handleDisksThatAreNoLongerRoots";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getSharedDisksThatAreNoLongerRoots();
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Stops scan on designated computer on the shared disk " + vo.toString() + " because share disk is no longer ROOT.");
            if(stopActionsForDesignatedSharedDisk(vo)) {
                vo.setDesignatedComputerId(null);
                vo.setScanTemplateId(null);
                vo.setNewDesignatedComputerId(null);
                vo.setComputerDesignatedAt(null);
                vo.setStatus(SharedDiskStatus.CHILD);
                SharedDiskBO.updateDesignationWithStatus(vo);
            } else {
            	//ruby call to stop actions returned false
            	printWarning(METHOD, vo, false);
            }
            commitData();
        }
    }

    
    /**
     * lastSeen is the inactivity cutoff from run. The current designated computer, designation
     * time and template are kept, and only the new designation is cleared. The disk returns to
     * ROOT_NEW_PENDING so a replacement computer can be chosen.
     */
    public static void handleDesignatedButNotActive(Date lastSeen) throws SlmException {
        final String METHOD = "handleDesignatedButNotActive";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getDesignatedButNotActive(lastSeen);
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Stops scan on designated computer on the shared disk " + vo.toString() + " because of endpoint inactivity.");
            if(stopActionsForDesignatedSharedDisk(vo)) {
                vo.setNewDesignatedComputerId(null);
                vo.setStatus(SharedDiskStatus.ROOT_NEW_PENDING);
                SharedDiskBO.updateDesignationWithStatus(vo);
            } else {
            	//ruby call to stop actions returned false
                printWarning(METHOD, vo, false);
            }
            commitData();
        }
    }

    /**
     * Stops scans on designated disks that were unmounted. How far the designation is rolled back
     * depends on whether the disk was already operational.
     */
    public static void handleDesignatedAndUnmounted() throws SlmException {
        final String METHOD = "handleDesignatedAndUnmounted";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getDesignatedAndUnmounted();
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Stops scan on designated computer on the shared disk " + vo.toString() + " because shared disk was unmounted.");
            if(stopActionsForDesignatedSharedDisk(vo)) {
                vo.setNewDesignatedComputerId(null);
                // An operational disk keeps its current designation and only seeks a new computer
                // (ROOT_NEW_PENDING). Any other status loses all designation data and returns to
                // ROOT_PENDING.
                if(vo.getStatus() == SharedDiskStatus.ROOT_OPERATIONAL) { 
                    vo.setStatus(SharedDiskStatus.ROOT_NEW_PENDING);
                } else {
                    vo.setDesignatedComputerId(null);
                    vo.setComputerDesignatedAt(null);
                    vo.setScanTemplateId(null);
                    vo.setStatus(SharedDiskStatus.ROOT_PENDING);
                }
                SharedDiskBO.updateDesignationWithStatus(vo);
            } else {
                //ruby call to stop actions returned false
                printWarning(METHOD, vo, false);
            }
            commitData();
        }
    }

    /**
     * Resets designations whose scans produced no results. lastSeen and the scan-wait cutoff
     * (default 7 days back) are both passed to the query, and the cutoff is checked again per disk
     * below.
     */
    public static void handleDesignatedButNotResultsForLongPeriodOfTime(Date lastSeen) throws SlmException {
        final String METHOD = "handleDesignatedButNotResultsForLongPeriodOfTime";
        final Date maxWaitDate = getWaitingTimeForScanForResetDesignated();
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getDesignatedButNotResultsForLongPeriodOfTime(lastSeen, maxWaitDate);
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            LT.debug(CLASSNAME + "::" + METHOD + ": Stops scan on designated computer on the shared disk " + vo.toString() + " because of scan results were not collected for long period of time.");
            if(stopActionsForDesignatedSharedDisk(vo)) {
                // With no scan template and a designation older than maxWaitDate, the current
                // computer moves into the new-designation slot and the disk returns to
                // ROOT_PENDING. Example with a 7-day cutoff: a disk designated 10 days ago takes
                // this branch, while one designated 3 days ago matches neither branch.
                if(vo.getScanTemplateId() == null && vo.getComputerDesignatedAt().getTime() < maxWaitDate.getTime()) {
                    vo.setNewDesignatedComputerId(vo.getDesignatedComputerId());
                    vo.setDesignatedComputerId(null);
                    vo.setComputerDesignatedAt(null);
                    vo.setStatus(SharedDiskStatus.ROOT_PENDING);
                } else if(vo.getNewDesignatedComputerId() != null && vo.getComputerDesignatedAt().getTime() < maxWaitDate.getTime()) {
                    vo.setStatus(SharedDiskStatus.ROOT_NEW_PENDING);
                }
                SharedDiskBO.updateDesignationWithStatus(vo);
            } else {
                //ruby call to stop actions returned false
                printWarning(METHOD, vo, false);
            }
            commitData();
        }
    }

    /**
     * Designates each candidate disk. A disk's status and timestamp are updated only after the
     * Ruby start call reports success.
     */
    public static void designateNewCandidates(Timestamp importTime) 
            throws SlmException
    {
        final String METHOD = "designateNewCandidates";
        List<SharedDiskDAO.SharedDiskVO> list = SharedDiskBO.getCandidatesForDesignations();
        for (SharedDiskDAO.SharedDiskVO vo : list) {
            if(startActionsForDesignatedSharedDisk(vo)) {
            	// importTime, not the current clock, becomes the designation time. The age checks
            	// above compare it against the day-based cutoffs on later runs.
            	vo.setComputerDesignatedAt(importTime);
	            // ROOT_PENDING advances to ROOT_ENDPOINT_CHOOSEN and ROOT_NEW_PENDING to
	            // ROOT_NEW_ENDPOINT_CHOOSEN. Any other status is kept, but the disk still gets the
	            // timestamp and the update.
	            if(vo.getStatus().equals(SharedDiskStatus.ROOT_PENDING)) { 
	                vo.setStatus(SharedDiskStatus.ROOT_ENDPOINT_CHOOSEN);
	            } 
	            else if(vo.getStatus().equals(SharedDiskStatus.ROOT_NEW_PENDING)) { 
	                vo.setStatus(SharedDiskStatus.ROOT_NEW_ENDPOINT_CHOOSEN);
	            }
	            SharedDiskBO.updateDesignationWithStatus(vo);
	            LT.debug(CLASSNAME + "::" + METHOD + ": Computer with ID=" + vo.getDesignatedComputerId() + " was designated to scan shared disk " + vo.getExportedDirectory() + ".");
            } else {
            	//ruby call to start actions returned false
            	printWarning(METHOD, vo, true);
            }
            commitData();
        }
    }

    //helpers
    
    private static void printWarning(String method, SharedDiskDAO.SharedDiskVO vo, boolean isDesignate) {
    	// isDesignate only switches the wording between starting and stopping. The message always
    	// names the current designated computer, even when the failed call was for the new
    	// designated one.
    	LT.warning(CLASSNAME, method, "Some problem occured when starting action to " +
        		(isDesignate ? "designate" : "undesignate") + " endpoint with ID: " + vo.getDesignatedComputerId() + " " +
        		(isDesignate ? "to scan" : "from scanning") +  " shared disk with ID " +
        		vo.getOid() + "." + " Ignore and continue. If similar warnings will be present in a few next imports please contact with IBM Support.");
    }
    
    /**
     * starts shared disk scan on the designated (or new designated) server by calling the ruby code
     * 
     * @return true if designation action was started (ruby call) without problems
     */
    private static boolean startActionsForDesignatedSharedDisk(SharedDiskDAO.SharedDiskVO vo) {
        // Starts at true, so a disk matching neither condition returns true without any Ruby call.
        // Because the status can equal only one of the two values, at most one start call happens.
        // Example: ROOT_PENDING with designated computer 42 gives a single call for 42.
        boolean result = true;
    	if(vo.getDesignatedComputerId()!=null &&
           vo.getStatus().equals(SharedDiskStatus.ROOT_PENDING)) {
            boolean success = RubyRunner.runMethodWithStatus(
                    "SAM::SharedDiskLifecycle",
                    "add_share_on_computer_importlog",
                    new Object[] { vo.getOid(), vo.getDesignatedComputerId(), LT.activeRubyLoggerForImport });
            if(!success) result = false;
        }
    	
        if(vo.getNewDesignatedComputerId() != null &&
           vo.getStatus().equals(SharedDiskStatus.ROOT_NEW_PENDING)) {
            boolean success = RubyRunner.runMethodWithStatus(
                    "SAM::SharedDiskLifecycle",
                    "add_share_on_computer_importlog",
                    new Object[] { vo.getOid(), vo.getNewDesignatedComputerId(), LT.activeRubyLoggerForImport });
            if(!success) result = false;
        }
        
        return result;
    }
    
    /**
     * Unlike the start helper, status is ignored here. A delete call is made for each non-null
     * computer id, both are attempted even if the first fails, and the result is true only if
     * every call made succeeded, including when none was needed.
     */
    private static boolean stopActionsForDesignatedSharedDisk(SharedDiskDAO.SharedDiskVO vo) {
    	boolean result = true;
    	if (vo.getDesignatedComputerId()!=null) {
    		boolean success = RubyRunner.runMethodWithStatus(
                    "SAM::SharedDiskLifecycle",
                    "delete_share_on_computer_importlog",
                    new Object[] { vo.getOid(), vo.getDesignatedComputerId(), LT.activeRubyLoggerForImport });
    		if( !success ) result = false;
    	}
    	
    	if(vo.getNewDesignatedComputerId() != null ) {
    		boolean success = RubyRunner.runMethodWithStatus(
    				"SAM::SharedDiskLifecycle",
    				"delete_share_on_computer_importlog",
    				new Object[] { vo.getOid(), vo.getNewDesignatedComputerId(), LT.activeRubyLoggerForImport });
    		if( !success ) result = false;    		
    	}    	
    	return result;
    }
    
    //----------------------------------------------------------------
    private static Date getWaitingTimeForScanForResetDesignated() {
        // Cutoff for how long a designated computer may go without delivering scan results, read
        // in days with a default of 7.
        int maxDesignatedScannerInactivity = getNumberOfDaysFromControlValues(
                "max_waiting_for_share_disk_scan_for_new_designated_endpoint", 7); // default value is 7 days
        return getDayInThePast(maxDesignatedScannerInactivity);
   }
    
    private static Date getInactivityTimeForResetDesignated()
    {
        // Cutoff for designated scanner inactivity, read in days with a default of 14.
        int maxDesignatedScannerInactivity = getNumberOfDaysFromControlValues(
                "max_inactivity_of_designated_shared_disk_scanner", 14); // default value is 14 days
        return getDayInThePast(maxDesignatedScannerInactivity);
    }
    
    /**
     * Returns the default whenever the property is missing, not an integer, or outside 0–365. For
     * example, "400" or "abc" yields the default, while "0" is accepted and makes the cutoff
     * today.
     */
    private static int getNumberOfDaysFromControlValues(String paramName, int defaultValue) {
        int result = defaultValue;
        try {
            // Integer.parseInt throws NumberFormatException on null or non-numeric text. The catch
            // below turns that into the default.
            int fromDB = Integer.parseInt(SlmSystem.getInstance().getProperty(paramName));
            // limiting to 1 year back
            if(fromDB >= 0 && fromDB <= 365) result = fromDB; 
        } catch(Exception e){
            // missing or invalid value: keep the default
        }
        return result;
    }    
   
    /**
     * Builds a GMT calendar for now, subtracts numberOfDays and trims it with DateUtil.trimHours.
     * All cutoffs therefore fall on a day boundary rather than an exact number of hours back.
     */
    private static Date getDayInThePast(int numberOfDays) {
        Calendar date = DateUtil.gmtCalendar();
        DateUtil.addDays(date, -numberOfDays);
        DateUtil.trimHours(date);
        return date.getTime();
    }
    
    /**
     * Commits the current transaction of the shared transaction manager. A TransactionException is
     * rethrown as SlmException with the same error code and text parameters, so callers handle a
     * single exception type.
     */
    private static void commitData() throws SlmException {
        try{
            TransactionManagerFactory
                .getTransactionManager().commit();
        }
        catch(TransactionException exc){
            throw new SlmException(exc.getErrorCode(), exc.getImplementation()
                .getTextParameters());
        }
    }
    
    /**
     * Exactly one Ruby action runs. If the application version differs from the version of the
     * last successful import, scans are restarted on all servers. Otherwise, or when either
     * version is unavailable, the check-and-restart method runs instead.
     */
    private static void checkInitaiteSoftwareScanAction()
        throws com.ibm.license.mgmt.util.exceptions.SlmException {
        boolean checkScan = true;
        String currentVersion = SlmSystem.getInstance().getApplicationVersion();
        if(currentVersion != null) {
            ImportsDAO dao = (ImportsDAO)DAOFactory.getOrCreate(ImportsDAO.class);
            ImportsDAO.ImportsVO vo = dao.loadLastSuccessful(true);
            if(vo != null) {
                LT.debug(CLASSNAME + ":: checkInitaiteSoftwareScanAction : current version = " 
                    + currentVersion + ", last import version = " + vo.getVersion());
                // A version change sets checkScan to false, so the check below is skipped once a
                // full restart has been requested.
                if(!currentVersion.equals(vo.getVersion())) {    
                  checkScan = false;
                  RubyRunner.runMethod(
                    "SAM::SharedDiskLifecycle",
                    "restart_scan_on_all_servers",
                    new Object[] {LT.activeRubyLoggerForImport});
                }
            }
        }
        
        if(checkScan) {
            RubyRunner.runMethod(
                    "SAM::SharedDiskLifecycle",
                    "check_and_restart_scan_on_all_servers_importlog",
                    new Object[] {LT.activeRubyLoggerForImport});
        }
    }

}
