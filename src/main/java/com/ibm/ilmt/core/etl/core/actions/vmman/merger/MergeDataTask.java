/*
 * Merges a VM manager's queued capacity-report scans into the database, one scan at a time, inside
 * a transactional task. For each scan timestamp, the code reads the report through the utils
 * object and finds or creates the stored manager record. It refreshes that record from the report
 * and commits. Next it rounds the report time to a minute and checks it against the current time,
 * the last allowed date and the manager's last merge time. A scan that passes goes to a root merge
 * strategy built from cluster, host and guest strategies, and the manager's last merge time is
 * then saved and committed. The manager field is loaded by the first scan and reused for the rest
 * of the loop; while it is null, scans are skipped. After every scan, including discarded and
 * failed ones, the per-manager guest and host caches are cleared and the scan file is deleted
 * unless removal is turned off.
 */
package com.ibm.ilmt.core.etl.core.actions.vmman.merger;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.util.StringUtil;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.ILMTCoreSettings;
import com.ibm.ilmt.core.dao.vmman.ManagedVMsDAO;
import com.ibm.license.mgmt.dao.vmman.VMManagerDAO;
import com.ibm.ilmt.core.dao.vmman.VMManagerToolDAO;
import com.ibm.ilmt.core.dao.vmman.VMManagerToolType;
import com.ibm.ilmt.core.datacollector.dto.model.CapacityReport;
import com.ibm.ilmt.core.datacollector.dto.model.ClusterLayer;
import com.ibm.ilmt.core.datacollector.dto.model.GuestLayer;
import com.ibm.ilmt.core.datacollector.dto.model.HostLayer;
import com.ibm.ilmt.core.datacollector.dto.model.Status;
import com.ibm.ilmt.core.etl.core.actions.hwscan.ReaggregateLateHardwareDataUtils;
import com.ibm.ilmt.core.etl.core.actions.vmman.VmManagerJavaRubySynchronizator;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeClusterStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeGuestStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeHostStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.algorithm.MergeRootStrategy;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.MergeUtilsInterface;
import com.ibm.ilmt.core.scheduler.parallel.tasks.AbstractTransactionTask;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One instance handles the scan list of a single VM manager; the manager record, DAO and
 * timestamps it holds are released by freeMemory once the task is done.
 */
public class MergeDataTask extends AbstractTransactionTask {
    private static final String CLASSNAME = MergeDataTask.class.getSimpleName();
    /**
     * Handed to the merge strategy and named in the warning about scans that hold no virtual
     * machines.
     */
    private Long computerId;
    /**
     * Chooses which last-allowed-date rule processTask uses when no test override is set.
     */
    private boolean disconnected;
    /** id of vm manager */
    private Long vmManagerId;
    /** vo */
    private VMManagerDAO.VMManagerVO manager;
    /** list of scan timestamps */
    private List<Long> scanTimestamps;
    /** VM Manager dao */
    private VMManagerDAO dao;
    /** utility class for collecting the data from disk */
    private MergeUtilsInterface utils;
    /** VM Manager Tool matched to the manager */
    private VMManagerToolDAO.VMManagerToolVO vmManagerTool;
    /** number of processed files */
    private static long numberOfProcessedFiles = 0;

	@Override
	public String getName() {
		return "Merger for the vmmanagerid: " + vmManagerId;
	}

    /**
     * The strategy used for merge, if null then default one. Package-private
     * scope made for testing purpose
     */
    MergeRootStrategy requestedStrategy = null;
    /**
     * The last allowed date to accept the vm manager scan as valid, if null
     * then default one. Package-private scope made for testing purpose
     */
    Date requestedLastAllowedDate = null;
    /**
     * If true, the date of the vm manager scan is taken from the file name
     * instead of the report. Package-private scope made for testing purpose
     * */
    boolean useDateFromFileName = false;
    /**
     * The option to remove the scan data after the merge. Package-private
     * scope made for testing purpose
     */
    boolean removeProcessedFiles = true;

    /**
     * Creates the merge task for the given vm manager.
     *
     * @param vmManagerId
     *            id of vm manager
     * @param scanTimestamps
     *            list of scan timestamps to process
     * @param vmManagerTool
     *            vm manager tool which reported the scans
     * @param utils
     *            utility used to read and remove the scans
     * @param computerId
     *            id of the computer with the vm manager tool
     * @param disconnected disconnected agent connection
     */
    public MergeDataTask(Long vmManagerId, List<Long> scanTimestamps,
                         VMManagerToolDAO.VMManagerToolVO vmManagerTool, MergeUtilsInterface utils,
                         Long computerId, boolean disconnected) {
        super(1);
        this.vmManagerId = vmManagerId;
        this.scanTimestamps = scanTimestamps;
        this.vmManagerTool = vmManagerTool;
        this.utils = utils;
        this.computerId = computerId;
        this.disconnected = disconnected;
    }

    /**
     * Free no longer needed memory
     */
    @Override
    protected void freeMemory() {
        // Once scanTimestamps is null, a later processTask call would skip its loop; the DAO is
        // looked up again at the start of processTask, and utils is kept.
        manager = null;
        scanTimestamps = null;
        vmManagerTool = null;
        dao = null;
    }

    /** one minute (in ms) */
    static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Merges each scan of the vm manager and removes the processed scans.
     */
    @Override
    public void processTask() throws Exception {
        LT.trace(CLASSNAME, "doAction", "VM Manager " + vmManagerId
                + " is to be processed...");

        // The test override wins, then the disconnected rule, then the normal rule; scans older
        // than this date are discarded or moved forward.
        Date lastAllowedDate = requestedLastAllowedDate != null ? requestedLastAllowedDate : 
        	disconnected ?  ReaggregateLateHardwareDataUtils.lastAllowedDateForDisconnected() : 
        		ReaggregateLateHardwareDataUtils.getLastAllowedDate();
        dao = DAOFactory.getOrCreate(VMManagerDAO.class);
        
        // Off unless the setting is present; when on, only the last scan of the list is copied
        // into the managed VMs store.
        boolean storeDataAboutAllManagedVMs = ILMTCoreSettings.getInstance()
                .getProperty("storeDataAboutAllManagedVMs",
                        false);

        // iterate over all files/directories and process them
        if (scanTimestamps != null) {
            // An explicit iterator is used because iter.hasNext() tells later steps whether the
            // current scan is the last one in the list.
            Iterator<Long> iter = scanTimestamps.iterator();

            while (iter.hasNext()) {
                Long scanTimestamp = iter.next();
                try {
                    // An IOException from reading goes to the IOException handler, which only
                    // logs; the finally block still deletes the file.
                    CapacityReport report = utils.getCapacityReport(scanTimestamp, vmManagerId);
                    // Besides refreshing and committing the manager record, this sets manager to
                    // null when the stored manager is deleted or belongs to another tool. It
                    // returns the previous last successful operation only on the call that loaded
                    // the manager, and null on later calls.
                    Date previousSuccessfullConnection = updateLastConnectionForVMManager(report);
                    // A null manager means the scan is skipped; because the lookup runs only while
                    // manager is null, the next scan tries it again.
                    if (manager == null) {
                        LT.warning(CLASSNAME, "processTask", "The vm manager" +
                                " with ID '" + vmManagerId +
                                "' reported by VM Tool with computerId '" +
                                vmManagerTool.getOid() +
                                "' already exist and has been marked as deleted, thus, the data" +
                                " coming from this VM manager will be discarded.");
                        continue;
                    }
                    // The file-name timestamp is treated as seconds and cut to whole minutes in
                    // milliseconds; for example 1700000059 gives 1700000059 / 60 = 28333334, and
                    // 28333334 * 60000 = 1700000040000.
                    if (useDateFromFileName) {
                        /*
                         * Rounds the timestamp to full minutes, so that only
                         * one scan-vmmanagerId pair is kept per minute rather
                         * than one per each export done by vm manager.
                         */
                        report.setTimestamp(new Date(scanTimestamp / 60 * 60000));
                    } else {
                        /*
                         * Rounds the timestamp from the report to full
                         * minutes.
                         */
                        report.setTimestamp(new Date(report.getTimestampAsDate().getTime() / ONE_MINUTE_IN_MILLIS * ONE_MINUTE_IN_MILLIS));
                    }
                    // Taken before the timestamp can be moved to the last allowed date or past the
                    // last merge time, so the check against the previous connection uses the time
                    // the scan reported.
                    Date originalScanTime = report.getTimestampAsDate();
                    // Because the comparison uses the rounded time, a scan from the current minute
                    // is not treated as a future scan.
                    if (report.getTimestampAsDate().getTime() > System.currentTimeMillis()) {
                        LT.warning(
                                CLASSNAME,
                                "isScanDateCorrect",
                                "Detected scan from future ("
                                        + report.getTimestampAsDate()
                                        + ") from VM Manager with id: "
                                        + manager.getOid()
                                        + " - discard it and continue.");
                        continue;
                    }
                    // Of several scans older than the last allowed date, only the last one in the
                    // list is kept, with its time raised to that date. For example, with a limit
                    // of 10:00 and scans at 08:00 and 09:00, the 08:00 scan is dropped and the
                    // 09:00 scan is merged as 10:00.
                    if (lastAllowedDate.getTime() > report.getTimestampAsDate()
                            .getTime()) {
                        if (!iter.hasNext()) {
                            report.setTimestamp(lastAllowedDate);
                        } else {
                            // discard the scan
                            LT.trace(CLASSNAME, "doAction", String.format(
                                    "The scan from vm manager %s with id %d from date '%s' is too old and will be discarded.",
                                    manager.getHostName(), manager.getOid(),
                                    report.getTimestampAsDate()));
                            continue;
                        }
                    }
                    // A scan not newer than the last merge is normally dropped, which keeps merge
                    // times strictly increasing.
                    if (manager.getLastMergeTime() != null
                            && manager.getLastMergeTime().getTime() >= report
                            .getTimestampAsDate().getTime()) {
                        // The scan is kept only if it was taken after the previous successful
                        // connection, and that value is non-null only for the first scan of the
                        // run. A kept scan is moved one minute past the last merge; for example,
                        // last merge 12:00, scan 11:58 and previous connection 11:50 give a stored
                        // time of 12:01.
                        if (previousSuccessfullConnection != null && 
                                originalScanTime.after(previousSuccessfullConnection)) {
                            report.setTimestamp(new Date(manager.getLastMergeTime().getTime() + ONE_MINUTE_IN_MILLIS));
                        } else {
                            // discard the scan
                            LT.trace(CLASSNAME, "doAction", String.format(
                                    "The scan from vm manager %s with id %d from date '%s' is too old and will be discarded.",
                                    manager.getHostName(), manager.getOid(),
                                    report.getTimestampAsDate()));
                            continue;
                        }
                    }
                    LT.trace(CLASSNAME, "doAction", String.format(
                            "The scan from vm manager %s with id %d from date '%s' is to be processed...",
                            manager.getHostName(), manager.getOid(),
                            report.getTimestampAsDate()));
                    // Runs the strategy tree on the whole report, using the manager record and
                    // computer id set on the strategy.
                    mergeData(report, lastAllowedDate);
                    // update after each sucessfull parsing
                    manager.setLastMergeTime(report.getTimestampAsDate());
                    // The last merge time is saved and committed after each scan, so a failure on
                    // a later scan does not undo the scans already merged.
                    dao.update(manager);
                    tm.commit();
                    // Passes the merged scan date to the hardware re-aggregation utility so its
                    // recalculation start date can be adjusted.
                    ReaggregateLateHardwareDataUtils.updateFirstToRecalculateDateIfNeeded(report.getTimestampAsDate());
                    numberOfProcessedFiles++;
                    
                    // Only the final scan of the list feeds the managed VMs store, so the store
                    // reflects the newest report that was merged.
                    if (!iter.hasNext() && storeDataAboutAllManagedVMs) {
                        mergeIntoManagedVMs(report);
                    }
                } catch (TransactionException te) {
                    // A transaction failure ends the whole task: the finally block still cleans up
                    // this scan, but any remaining scans are left for a later run.
                    LT.error("Merges data retrieved from VM manager "
                            + "with data obtained from agents - error", te);
                    LT.errorIntoApplicationLogs(
                            "An error occurred while processing data retrieved by VM Manager",
                            te);
                    // an exception which will propagate to upper layers
                    throw new IBMSlmException(te.getErrorCode(), te
                            .getImplementation().getTextParameters());
                } catch (IOException e) {
                    // Only logged; the finally block removes the unreadable file and the loop
                    // moves on.
                    LT.warning(CLASSNAME, "processTask", "The vm manager " +
                            "scan file is no present or it is corrupted, removing " +
                            "it and processing the next one" + e.getMessage());
                    LT.errorIntoApplicationLogs("An error occurred while processing data retrieved by VM Manager",e);
                } catch (Exception e) {
					// it might be any error here - we have to be fault
					// tolerant to errors in data provided by client
                    LT.warning(CLASSNAME, "processTask", String.format("An error "
                            + "occurred while processing data retrieved by VM Manager %s. " +
                            "The data coming from this VM manager will be discarded.",
                            vmManagerId) + e.getMessage());
                    LT.errorIntoApplicationLogs("An error occurred while processing data retrieved by VM Manager",e);
                    // Rolls back whatever the merge left uncommitted, then records status 99 on
                    // the manager in its own commit. Errors from either step are swallowed or
                    // logged so the loop can continue with the next scan.
                    try {
                        tm.rollback();
                    } catch (Exception e1) {
                    }
                    try {
                        manager.setStatus(99);
                        dao.update(manager);
                        tm.commit();
                    } catch (Exception te) {
                        LT.error("Unexcepted error occured:", e);
                    }
                } finally {
                    // Runs for every scan, including ones left through continue, so cached guests
                    // and hosts for this manager never carry over to the next report.
                    try {
                        MergeGuestStrategy
                                .removeProcessedGuestForVMManager(vmManagerId);
                        MergeHostStrategy
                                .removeProcessedHostsForVMManager(vmManagerId);
                    } catch (Exception e) {
                        LT.error(
                                "Error occured during cache data cleaning", e);
                    } finally {
                        // Sits in an inner finally, so the file is removed even when cache
                        // cleaning fails; the flag is only turned off in tests.
                        if (removeProcessedFiles) {
                            try {
                                utils.deleteScanFile(scanTimestamp, vmManagerId);
                            } catch (Exception e) {
                                LT.error(CLASSNAME,
                                        "Error occured during vm manager scan "
                                                + "removal - ignore and process the next scan",
                                        e);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Collects the standalone hosts and the hosts inside clusters, flattens all their guests into
     * one list, and merges that list under this manager id.
     */
    private void mergeIntoManagedVMs(CapacityReport report) throws IBMSlmException, SlmException {
        List<HostLayer> hosts = new ArrayList<HostLayer>();
        hosts.addAll(report.getHostLayer());
        for (ClusterLayer cluster : report.getClusterLayer()) {
            hosts.addAll(cluster.getHostLayer());
        }

        List<GuestLayer> guests = new ArrayList<GuestLayer>();
        for (HostLayer host : hosts) {
            guests.addAll(host.getGuestLayer());
        }

        ManagedVMsDAO vms = DAOFactory.getOrCreate(ManagedVMsDAO.class);
        vms.mergeGuests(guests, vmManagerId);
    }

    /**
     * Returns true at once for any status other than OK or OK_DUPLICATED_UUIDS_DISCARDED.
     * Otherwise it returns true if any host, clustered or standalone, has at least one guest. When
     * it finds none, it logs a warning that points at the configured user's read rights and
     * returns false.
     */
    private boolean anyVMWasCollectedByVMManagerScan(CapacityReport report) {
        if (!report.getStatus().equals(Status.OK) && !report.getStatus().equals(Status.OK_DUPLICATED_UUIDS_DISCARDED)) {
            return true;
        }
        
        for (ClusterLayer cluster : report.getClusterLayer()) {
            for (HostLayer host : cluster.getHostLayer()) {
                if (host.getGuestLayer().size() > 0) {
                    return true;
                }
            }
        }
        for (HostLayer host : report.getHostLayer()) {
            if (host.getGuestLayer().size() > 0) {
                return true;
            }
        }

        LT.warning("There is no virtual machines detected in the vm manager scan "
                + "result. Scan taken by vm manager tool on computer with id "
                + computerId + " to vm manager " + manager.getHostName()
                + " at " + report.getTimestampAsDate()
                + ". Please verify whether defined user (" + manager.getUserName()
                + ") has read rights to all required objects.");
        return false;
    }

    /**
     * @return the numberOfProcessedFiles
     */
    public static long getNumberOfProcessedFiles() {
        return numberOfProcessedFiles;
    }

    /**
     * @param numberOfProcessedFiles
     *            the numberOfProcessedFiles to set
     */
    public static void setNumberOfProcessedFiles(long numberOfProcessedFiles) {
        MergeDataTask.numberOfProcessedFiles = numberOfProcessedFiles;
    }

    /**
     * Looks up the stored manager by remote id only when the field is null; if none exists, it
     * builds a new record with that remote id. Deleted managers and managers bound to a different
     * tool clear the field and return null. Otherwise it copies the report's details onto the
     * record, inserts or updates it, and commits before any data is merged.
     */
    private Date updateLastConnectionForVMManager(CapacityReport report)
            throws TransactionException, IBMSlmException, SlmException {
        Date previousSuccessfullConnection = null;
        boolean isNew = false;
        if (manager == null) {
            // check if any manager exist
            manager = dao.findByIdRemoteId(vmManagerId);
            if (manager == null) {
                isNew = true;
                manager = new VMManagerDAO.VMManagerVO();
                manager.setVmManagerRemoteId(vmManagerId);
            } else {
                previousSuccessfullConnection = manager.getLastSuccessfullOperation();
                if (manager.isDeleted()) {
                    manager = null;
                    return null;
                }
                // A manager can be controlled by only one tool; scans of it from any other tool
                // are rejected here.
                if (manager.getToolId() != vmManagerTool.getOid()) {
                    LT.warning(CLASSNAME, "processTask", "The vm manager" +
                            " with ID '" + vmManagerId +
                            "' reported by VM Tool with computerId '" +
                            vmManagerTool.getOid() +
                            "' is already controlled by VM Tool with computerId '" +
                            manager.getToolId() +
                            "', thus, the data coming from this VM manager will" +
                            " be discarded.");
                    manager = null;
                    return null;
                }
            }
        }
        updateManagerProperties(report, isNew);

        //check if a vm manager may contains any vms
        if (report.getStatus().equals(Status.OK)
              && !anyVMWasCollectedByVMManagerScan(report)) {
            report.setStatus(Status.OK_NO_DATA);
        }

        manager.setToolId(vmManagerTool.getOid());
        manager.setLastSuccessfullOperation(report.getTimestampAsDate());
        // A null comment clears the params; otherwise the comment, passed through
        // StringUtil.subsrt with 1000, becomes the single element of the params array.
        manager.setParams(report.getComment() == null ? null :
                new String[] { StringUtil.subsrt(report.getComment(), 1000) });
        manager.setStatus(Status.toInteger(report.getStatus()));
        manager.setLastModified(new Timestamp(report.getTimestampAsDate().getTime()));
        if (isNew) {
            // Creating a new manager from a central tool raises a flag on the synchronizer class
            // before the insert.
            if (vmManagerTool.getVmToolType() == VMManagerToolType.CENTRAL) {
                VmManagerJavaRubySynchronizator.setNewCentralVMManagersCreated(true);
            }
            dao.insertWithKnownRemoteOID(manager);
        } else {
            dao.update(manager);
        }
        tm.commit();
        return previousSuccessfullConnection;
    }
    
    /**
     * The host name, type and user name are refreshed on every scan. The password and shared
     * credentials are refreshed only for a new manager or for a distributed tool, where an empty
     * password is stored as N/A. The free-text type string is set only when the mapped type
     * integer is 99.
     */
    private void updateManagerProperties(CapacityReport report, boolean isNew) {
        manager.setHostName(report.getUrl());

        updateManagerType(report.getVirtualTechnology());
        updateManagerUserName(report.getLogin());

        if (isNew || vmManagerTool.getVmToolType() == VMManagerToolType.DISTRIBUTED) {
            if (vmManagerTool.getVmToolType() == VMManagerToolType.DISTRIBUTED
                    && (report.getPassword() == null
                            || report.getPassword().length() == 0)) {
                manager.setPassword("N/A"); //$NON-NLS-1$
            } else {
                manager.setPassword(report.getPassword());
            }
            manager.setShareCredentials(report.getSharedCredentials());
        }

        if (manager.getType() == 99) {
            updateManagerTypeString(report.getVirtualTechnology());
        }
    }

    /**
     * The technology text is mapped to a VirtualizationType and stored as that type's integer.
     */
    private void updateManagerType(String virtTechnology) {
        VirtualizationType virtType = VirtualizationType.getByText(virtTechnology);
        int virtTypeInt = VirtualizationType.toInteger(virtType);
        manager.setType(virtTypeInt);    
    }

    /**
     * For distributed tools, a null or empty login is stored as N/A; any other login, or any login
     * from other tool types, is stored as given.
     */
    private void updateManagerUserName(String userName) {
        
        if (vmManagerTool.getVmToolType() == VMManagerToolType.DISTRIBUTED
                && (userName == null || userName.length() == 0)) {
            manager.setUserName("N/A");  //$NON-NLS-1$
        } else {
            manager.setUserName(userName);
        }
    }

    private void updateManagerTypeString(String virtTechnology) {
        // Text longer than 100 characters is cut to its first 99; for example, a 150-character
        // name keeps 99 characters, and a name of exactly 100 characters is kept whole.
        if (virtTechnology.length() > 100) {
            virtTechnology = virtTechnology.substring(0, 99);
        }

        manager.setTypeString(virtTechnology);
    }    

    /**
     * Call the strategy of merge, using the provided entities and data
     *
     * @param report
     *            the vm manager scan to merge
     * @param lastAllowedDate
     *            the last allowed date of the scan data
     */
    private void mergeData(CapacityReport report, Date lastAllowedDate)
            throws IBMSlmException {
        // A test-supplied strategy is reused as is; otherwise each call builds fresh strategies,
        // and only the guest strategy receives the last allowed date.
        MergeRootStrategy strategy;
        if (requestedStrategy != null) {
            strategy = requestedStrategy;
        } else {
            strategy = new MergeRootStrategy(new MergeClusterStrategy(),
                    new MergeHostStrategy(), new MergeGuestStrategy(lastAllowedDate));
        }
        // The report, computer id and manager are all set before process is called, which reads
        // them.
        strategy.setRoot(report);
        strategy.setComputerId(computerId);
        strategy.setVMManager(manager);
        strategy.process();
    }
}
