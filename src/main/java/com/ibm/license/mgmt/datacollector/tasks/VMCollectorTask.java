/*
 * Runs one scheduled data collection against a configured VM manager and turns the result into a
 * capacity report XML file in the scan output directory. processTask loads or creates the
 * persisted VMStatus and returns early for duplicate or locked configurations. Otherwise it
 * connects in a loop, which may retry with corrected parameters from
 * ConfigurationMistakesResolver, then retrieves the hierarchy, preprocesses and filters it, and
 * saves the report and status. The static timestamp set and call counter are shared by all
 * instances, so that report file names stay unique across the collectors of one period.
 * setupStaticFields must set the collector count before that period starts.
 */
package com.ibm.license.mgmt.datacollector.tasks;

import com.ibm.ilmt.core.datacollector.dto.converter.ConverterUtils;
import com.ibm.ilmt.core.datacollector.dto.model.CapacityReport;
import com.ibm.ilmt.core.datacollector.dto.model.ReportType;
import com.ibm.ilmt.core.datacollector.dto.model.Source;
import com.ibm.ilmt.core.datacollector.dto.model.Status;
import com.ibm.ilmt.core.datacollector.dto.resource.JaxbValidator;
import com.ibm.ilmt.core.datacollector.dto.resource.Parser;
import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.Cluster;
import com.ibm.ilmt.core.util.vmmanager.model.Guest;
import com.ibm.ilmt.core.util.vmmanager.model.Host;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationManager;
import com.ibm.license.mgmt.datacollector.configuration.DataCollectorProperties;
import com.ibm.license.mgmt.datacollector.configuration.VMConfiguration;
import com.ibm.license.mgmt.datacollector.exception.AbstractVMMANException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.status.StatusUtils;
import com.ibm.license.mgmt.datacollector.status.impl.XmlPersistenceStatusManager;
import com.ibm.license.mgmt.datacollector.status.model.VMStatus;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.datacollector.util.OS;
import com.ibm.license.mgmt.util.TextTools;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.ConnectionParameters;
import com.ibm.license.mgmt.vmmanager.Connector;
import com.ibm.license.mgmt.vmmanager.ConnectorFactory;
import com.ibm.license.mgmt.vmmanager.preprocessing.PreprocessingDetails;
import com.ibm.license.mgmt.vmmanager.preprocessing.PreprocessorUtil;
import javax.xml.ws.WebServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Tasks compare equal when their URL, login and manager type give the same hash, so two tasks for
 * the same manager account count as one collector.
 */
public class VMCollectorTask extends CollectorTask {

    /**
     * Counts getUniqueGZIPFileName calls in the current scanning period. While it is 0 the next
     * call seeds timestamps from files already in the output directory, and it is reset to 0 once
     * it reaches vmCollectorsCount.
     */
    private static int createUniqueGZIPFileNameMethodExecutionCount;
    /**
     * Number of calls that make up one scanning period, set by setupStaticFields. While it is 0,
     * each call to getUniqueGZIPFileName ends the period at once, because a count of 1 is already
     * >= 0.
     */
    private static int vmCollectorsCount;

    private static final String CLASS_NAME = VMCollectorTask.class.getName();

    /**
     * Epoch seconds already used in report file names, kept in descending order by the reversed
     * comparator. A false return from add marks a taken second, which getUniqueGZIPFileName uses
     * to find a free one.
     */
    private static Set<Long> timestamps = new TreeSet<Long>(new Comparator<Long>() {
        public int compare(Long l1, Long l2) {
            return l2.compareTo(l1);
        }
    });

    // VM configuration.
    protected VMConfiguration configuration;

    /**
     * Directory that receives finished report files. Debug collection writes to the debug temp
     * folder instead.
     */
    private String scanOutputDir;
    /**
     * When true, status is never persisted and reports are written straight to the debug upload
     * path, without the unchanged-report check or hash bookkeeping.
     */
    private boolean debugDataCollect = false;
    private String debugDataFolder = null;
    /**
     * Once set by forceUpload() it stays true for the life of the task. It bypasses the
     * unchanged-report check and gives the cache file a "_force" suffix.
     */
    private boolean forceUpload = false;

    // A facility for detecting and fixing configuration mistakes
    ConfigurationMistakesResolver configurationResolver;

    /**
     * Classification of the latest connection failure, set by updateConnectionStatus. It is kept
     * across loop iterations and across runs so the resolver can pick the next parameters.
     */
    VMManagerConstants.ConnectionStatus connStatus = VMManagerConstants.ConnectionStatus.UNKNOWN;
    /**
     * Value of connStatus before the latest update. connectionStatusCorrected compares the two to
     * tell whether the last parameter change got further.
     */
    VMManagerConstants.ConnectionStatus previousStatus = VMManagerConstants.ConnectionStatus.UNKNOWN;

    /**
     * Creates a collection task with given argument.
     * 
     * @param configuration VM Manager configuration from wich we can retrieve hostname, password and username.
     * @param scanOutputDir output directory where scanned VM Manager data will be sent.
     * @param intervalInMinutes the interval between runs of this task.
     */
    public VMCollectorTask(VMConfiguration configuration, String scanOutputDir, int intervalInMinutes) {
        super(configuration, intervalInMinutes);
        // Kept here as a VMConfiguration so the task can read and change the URL, login, manager
        // type, lock flag and duplicate markers.
        this.configuration = configuration;
        this.scanOutputDir = scanOutputDir;
    }

    public void forceUpload() {
        this.forceUpload = true;
    }

    public void setDebugDataCollect(boolean debugDataCollect) {
        this.debugDataCollect = debugDataCollect;
    }

    public void setDebugDataFolder(String debugDataFolder) {
        this.debugDataFolder = debugDataFolder;
    }

    /**
     * Runs the task.
     */
    @Override
    public void processTask() throws Exception {

        // Reuses the persisted status for this configuration file, so failure counts and the last
        // scan hash carry over between runs.
        VMStatus status = setStatus();

        Date scanDate = new Date();
        // The duplicate address case is checked first and still writes a report carrying its
        // status; the duplicated ID case only persists the status.
        if (configuration.isDuplicate()) {
            handleDuplicateConfiguration(status, scanDate);
            return;
        } else if (configuration.isDuplicatedID()) {
            handleDuplicateIDConfiguration(status);
            return;
        }

        // Holds the exception reported at the end: the one from the first attempt with the
        // configured parameters, or, if a connection later succeeded but data retrieval failed,
        // that later exception.
        Exception firstConnectionException = null;

        ConnectionParameters connectionParameters = createConfigurationProperties();

        int connectionNumber = 0;
        boolean connectionSuccessful = false;
        boolean unprocessableData = false;

        // When fixing is disabled the loop body runs only once, because the break after the try
        // block is always taken.
        boolean fixParametersEnabled = ConfigurationManager.getConfiguration().getMainConfiguration().isFixParametersEnabled();
        
        // A facility for detecting and fixing configuration mistakes
        configurationResolver = new ConfigurationMistakesResolver(configuration.getManagerType(),
                ConfigurationManager.getConfiguration().getMainConfiguration().isHttpConnectionAllowed());

        // The loop runs while connectionNumber <= this value, so up to value + 1 connections are
        // tried; with 2, the configured parameters plus two corrected sets.
        int fixParametersAttempts = ConfigurationManager.getConfiguration().getMainConfiguration().getFixParametersAttempts();

        Root root = null;
        ManagerInfo managerInfo = null;

        // Set before the lock check, so a locked run still records its attempt;
        // saveResultsIntoFile uses this date as the report timestamp and the start of the transfer
        // window.
        status.setLastScanAttempt(scanDate);

        if (configuration.isCommunicationLocked()) {
            handleCommunicatinoLocked(status);
            return;
        }

        while (connectionNumber <= fixParametersAttempts) {
            try {
                // A new connector is created on every pass because the manager type and protocol
                // in connectionParameters may have changed since the last attempt.
                Connector connector = ConnectorFactory.createConnector(connectionParameters,
                        ConfigurationManager.getConfiguration().getMainConfiguration().isTrustAllCertificates(), debugDataCollect, debugDataFolder,
                        ConfigurationManager.getConfiguration().getMainConfiguration().isCollectingHostnamesEnabled(),
                        ConfigurationManager.getConfiguration().getMainConfiguration().isCollectingHostSerialsEnabled());
                // The password always comes from the configuration; corrected parameter sets
                // change only the URL, login, manager type and protocol.
                connector.connect(connectionParameters.getUrl(), connectionParameters.getLogin(), getPassword(), getTimeout());
                // Set as soon as connect returns, before any data is retrieved. A later failure in
                // retrieveInfo, retrieveHierarchy or process then reaches the catch with this flag
                // true and is treated as a data failure rather than a connection failure.
                connectionSuccessful = true;
                
                // update parameters in configuration only if this is not the connection with the parameters taken from configuration
                if (connectionNumber > 0) {
                    // A corrected parameter set that connected is written to the configuration
                    // file at once, before data retrieval, so the next run starts from it even if
                    // this run's retrieval fails.
                    writeParametersToConfiguration(connectionParameters);
                    saveUpdatedVMConfig();
                }

                managerInfo = connector.retrieveInfo();
                root = connector.retrieveHierarchy(managerInfo);
                connector.disconnect();
                // process returns null when preprocessing and UUID filtering are both disabled;
                // updateManagerSuccess treats null details as a plain OK.
                PreprocessingDetails details = process(root);
                updateManagerSuccess(status, scanDate, details, connectionParameters.getUrl());
            } catch (Exception e) {
                // The failure is classified before the resolver is asked for new parameters,
                // because provideNewParametersToFixConfigurationMistakes reads connStatus and
                // previousStatus.
                updateConnectionStatus(e, status);
                LT.info(CLASS_NAME, "processTask()", String.format("(%s): Exception while processing VM Manager URL: %s", configuration.getFileName(),
                        connectionParameters.getUrl()));
                LT.error(CLASS_NAME, "processTask()", e);
                if (connectionNumber == 0) {
                    // Only the configured parameters are registered here as attempted, and their
                    // exception kept for the final report.
                    configurationResolver.addConnectionParametersToAttemptedSet(connectionParameters);
                    firstConnectionException = e;
                }
                if (e instanceof VmManagerException) {
                    if (((VmManagerException) e).getErrorCode() == "CODVM0002E") {
                        connectionSuccessful = false;
                    }
                }
                if (connectionSuccessful) {
                    // A connection that worked but whose data could not be processed ends the loop
                    // at the next check and is reported as a failure with this exception.
                    unprocessableData = true;
                    LT.debug(CLASS_NAME, "processTask()", "successful connection found but data retrieval failed");
                    firstConnectionException = e;
                }
                if (connectionNumber <= fixParametersAttempts) {
                    CLILogger.logMessage(e instanceof VmManagerException ? ((VmManagerException) e).getErrorCode() : "CODVM0000E",
                            new Object[] { configuration.getFileName() }, "processTask()");
                }
            }
            if (!fixParametersEnabled || connectionSuccessful) {
                break;
            }
            // Returns empty when the resolver has no further variant for the current connection
            // status, which ends the retries.
            Optional<ConnectionParameters> newParamsOptional = provideNewParametersToFixConfigurationMistakes(connectionParameters);
            if (!newParamsOptional.isPresent()) {
                // in this case we give up (there is no more parameter variants to check)
                break;
            }
            connectionParameters = newParamsOptional.get();
            connectionNumber++;
        }
        // Single-element array used as an out-parameter for the saved file path; the path it
        // receives is not read afterwards.
        String[] pathTab = { "" };
        // On failure a report is still written with a null hierarchy, so the failure status
        // reaches the output directory along with the persisted status.
        if (!connectionSuccessful || unprocessableData) {
            CLILogger.printAndLogMessage(firstConnectionException instanceof VmManagerException ? ((VmManagerException) firstConnectionException).getErrorCode()
                    : "CODVM0000E", new Object[] { configuration.getFileName() }, "processTask()");
            updateManagerFailure(status, firstConnectionException);
            saveResultsIntoFile(null, status, pathTab);
            persistStatus(status);
            return;
        }
        
		// If the report cannot be written, the success status is replaced by UNKNOWN_PROBLEM
		// before it is persisted.
		if (!saveResultsIntoFile(root, status, pathTab)) {
			status.setStatus(Status.UNKNOWN_PROBLEM);
			persistStatus(status);
			return;
		}
        // Persisted after saving because saveResultsIntoFile may have set a new scan hash and last
        // transfer date on the status.
        persistStatus(status);

        LT.info(CLASS_NAME, "processTask()",
                String.format("(%s): Virtualization hierarchy " + (status.getStatus().equals(Status.PARTIALLY_OK) ? "partially" : "successfully")
                        + " retrieved from VM Manager at %s (%s)", configuration.getFileName(), connectionParameters.getUrl(), configuration.getManagerType()));
        LT.info(CLASS_NAME, "processTask()", String.format("(%s): VM Manager info: %s", configuration.getFileName(), managerInfo.toString()));

        LT.debug(CLASS_NAME, "processTask()", String.format("(%s): Retrieved the following hierarchy: %s ", configuration.getFileName(), root.toString()));
        CLILogger.printAndLogMessage("CODSV0001I", new Object[] { configuration.getFileName(), connectionParameters.getUrl() }, "processTask");
    }

    /**
     * Marks the task as suspended without any connection attempt. The status is persisted and then
     * sent in a report with no hierarchy, whose comment keeps the params stored by the failure
     * that set the lock.
     */
    private void handleCommunicatinoLocked(VMStatus status) throws DataCollectorException {
        LT.info(CLASS_NAME, "processTask()", String.format("(%s): Communication with VM Manager: %s, is locked due to continuous invalid credentials or hard timeout",
                configuration.getFileName(), configuration.getUrl()));
        CLILogger.printAndLogMessage("CODSV0010I", new Object[] { configuration.getFileName() }, "processTask()");
        status.setStatus(Status.INVALID_CREDENTIALS_SUSPENDED);
        persistStatus(status);
        // Save the status into capacity report even if no connection has been attempted.
        String[] pathTab = { "" };
        saveResultsIntoFile(null, status, pathTab);
    }

    /**
     * Builds the first parameter set from the stored configuration; a protocol is set only if a
     * communication interface is configured. An exception from getPassword propagates out of
     * processTask.
     */
    protected ConnectionParameters createConfigurationProperties() throws Exception, DataCollectorException {
        ConnectionParameters connectionParameters = new ConnectionParameters(configuration.getUrl(), configuration.getLogin(), getPassword(),
                configuration.getManagerType(), configuration.isClusterInfoWithSharedCredentials(), getTimeout());
        if (configuration.getCommunicationInterface() != null) {
            connectionParameters.setProtocol(configuration.getCommunicationInterface());
        }
        return connectionParameters;
    }

    protected int getTimeout() throws DataCollectorException {
        // Converts the configured timeout from seconds to milliseconds, for example 60 gives
        // 60000.
        return ConfigurationManager.getConfiguration().getMainConfiguration().getConnectionTimeOut() * 1000;
    }

    /**
     * Logs and reports the failure to read the password, then rethrows it so the calling step
     * aborts.
     */
    protected String getPassword() throws Exception {
        try {
            return configuration.getPassword();
        } catch (Exception e) {
            LT.error(CLASS_NAME, "processTask()", e);
            CLILogger.printAndLogMessage("CODSV0023E", new Object[] { configuration.getUrl() }, "processTask()");
            throw e;
        }
    }

    /**
     * Uses its own current date rather than the run's scan date, stores the name of the other
     * configuration file as params, and writes no report file.
     */
    protected void handleDuplicateIDConfiguration(VMStatus status) throws DataCollectorException {
        status.setStatus(Status.DUPLICATED_ID);
        status.setLastScanAttempt(new Date());
        status.setParams(configuration.getFileNameOfDuplicatedConfig());
        persistStatus(status);
        LT.debug(CLASS_NAME, "processTask(", "Marking " + configuration.getUrl() + " as duplicated ID");
        CLILogger.printAndLogMessage("CODSV0016I", new Object[] { configuration.getFileName(), configuration.getFileNameOfDuplicatedConfig() }, "processTask()");
    }

    /**
     * Stores the duplicated address as the status params and writes a report with no hierarchy, so
     * the duplicate status is uploaded.
     */
    protected void handleDuplicateConfiguration(VMStatus status, Date scanDate) throws DataCollectorException {
        status.setStatus(Status.DUPLICATED_ADDRESS);
        status.setLastScanAttempt(scanDate);
        status.setParams(configuration.getDuplicatedAddress());
        persistStatus(status);
        // Save the status into capacity report even if no connection has been attempted.
        String[] pathTab = { "" };
        saveResultsIntoFile(null, status, pathTab);
        LT.debug(CLASS_NAME, "processTask(", "Marking " + configuration.getUrl() + " as duplicate");
        CLILogger.printAndLogMessage("CODSV0015I", new Object[] { configuration.getFileName(), configuration.getFileNameOfDuplicatedConfig() }, "processTask()");
    }

    /**
     * Getting status of the given VMManager, if no information about this VMManager is persisted, new status is generated.
     * 
     * @return status of the given VMManager.
     */
    VMStatus setStatus() {
        // The lookup key is the configuration file name; a new status holds only that name until
        // the run fills it in.
        VMStatus status = XmlPersistenceStatusManager.getVMStatus(configuration.getFileName());
        if (status == null) {
            status = new VMStatus();
            status.setFileName(configuration.getFileName());
        }
        return status;
    }

    private void persistStatus(VMStatus status) throws DataCollectorException {
        // Debug collection leaves the persisted status untouched, so debug runs do not affect
        // failure counts, hashes or transfer dates.
        if (!debugDataCollect) {
            XmlPersistenceStatusManager.persist(status);
        }
    }

    /**
     * Converts the virtualization hierarchy of the given VM Manager into a
     * capacity report and saves it as a file into the scanOutputDir, unless
     * the report has not changed within the transfer period.
     * 
     * @param root
     *            virtualization hierarchy collected from the given VMManager.
     * @param status
     *            status of the VM Manager collector task.
     * @param pathTab
     *            its first element receives the path of the saved file, or an
     *            empty string if no file was saved.
     * @return <tt>false</tt> if saving the results failed, <tt>true</tt> otherwise.
     */
    private boolean saveResultsIntoFile(Root root, VMStatus status, String pathTab[]) {
        // The first block only works out names and paths; a failure there returns false before any
        // file is written.
        File tmpFile = null;
        File destFile = null;
        pathTab[0] = "";
        try {
            // A new timestamp is used up even when the report is later skipped as unchanged.
            String name = getUniqueGZIPFileName(scanOutputDir, configuration.getId());
            if (debugDataCollect) {
                pathTab[0] = ConfigurationHelper.getDebugDataTempFolderPath() + File.separator + "upload" + File.separator + name;
            } else {
                pathTab[0] = scanOutputDir + File.separator + name;
            }
            destFile = new File(pathTab[0]);
            String cachePath = ConfigurationHelper.getCachePath();
            // The cache directory is created on demand because the report is first written there
            // and then moved into the output directory.
            File cacheDir = new File(cachePath);
            if (cacheDir != null && !cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            if (forceUpload) {
                tmpFile = new File(cachePath + File.separator + name + "_force");
            } else {
                tmpFile = new File(cachePath + File.separator + name);
            }
        } catch (Exception exception) {
            LT.info(CLASS_NAME, "saveResultsIntoFile()",
                    String.format("(%s): Exception while saving capacity reports into output directory: %s", configuration.getFileName(), destFile == null ? null : destFile.getName()));
            LT.error(CLASS_NAME, "saveResultsIntoFile()", exception);
            CLILogger.printAndLogMessage("CODSV0063E", new Object[] { configuration.getFileName(), scanOutputDir }, "saveResultsIntoFile");
            pathTab[0] = "";
            return false;
        }

        BufferedOutputStream newOut = null;
        try {
            // root is null on the failure, duplicate and locked paths, in which case the report
            // carries only the status and configuration fields.
            CapacityReport report = convertRootIntoCapacityReport(root, status);
            // add agent id into report
            report.setId(configuration.getId());
            // compute new hash
            BigInteger hash = CapacityReport.sha256HashCode(report);

            // Start of the transfer window: last scan attempt minus the transfer period, in UTC.
            // With an attempt at 12:00 and a period of 60 minutes the window starts at 11:00, so a
            // matching report last transferred at 11:30 is skipped.
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            cal.setTime(status.getLastScanAttempt());
            cal.add(Calendar.MINUTE, -ConfigurationManager.getConfiguration().getMainConfiguration().getTransferPeriod());
            if (debugDataCollect) {
                // Debug output goes straight to destFile, without going through the cache folder
                // and without updating the hash or transfer date.
                newOut = new BufferedOutputStream(new FileOutputStream(destFile));
                JaxbValidator.validateRequiredRecursive(report);
                new Parser().marshallCapacityReport(report, newOut);
                newOut.flush();
                newOut.close();
            } else if (ConfigurationManager.getConfiguration().getMainConfiguration().getTransferPeriod() != 0
                    && status.getScanHash() != null
                    && new BigInteger(status.getScanHash()).equals(hash)
                    && status.getLastDataTransfer() != null
                    && !status.getLastDataTransfer().before(cal.getTime())
                    && !status.getLastDataTransfer().after(new Date())
                    && !forceUpload) {
                // Reached only when the transfer period is nonzero, the stored hash equals the new
                // one, the last transfer lies between the window start and now, and no upload is
                // forced; a last transfer dated in the future does not count.
                LT.info(CLASS_NAME, "saveResultsIntoFile()",
                        "There is no changes in the current scan results in comparison to the previous scan - scan results not transfered to the agent");
                pathTab[0] = "";
            } else {
                if (forceUpload) {
                        LT.info(CLASS_NAME, "Uploading data due to 'force' option");
                    }
                // The next scan's unchanged check compares against these two values; the transfer
                // date is the scan attempt time, not the time of writing.
                status.setScanHash(hash.toString());
                status.setLastDataTransfer(status.getLastScanAttempt());
                // The report is fully written and closed in the cache folder before it is placed
                // in the output directory.
                newOut = new BufferedOutputStream(new FileOutputStream(tmpFile));
                JaxbValidator.validateRequiredRecursive(report);
                new Parser().marshallCapacityReport(report, newOut);
                newOut.flush();
                newOut.close();
                // renameTo returns false rather than throwing when the move fails, so a byte copy
                // is used as a fallback; the cache file is removed in the finally block either
                // way.
                if (!tmpFile.renameTo(destFile)) {
                    LT.info(CLASS_NAME, "saveResultsIntoFile()",
                            "An error occured when ranameing the file stored in cache folder to a file in agent upload dir, trying to copy the file byte by byte...");
                    OS.copyFile(tmpFile, destFile);
                }
            }

        } catch (Exception exception) {

            LT.info(CLASS_NAME, "saveResultsIntoFile()",
                    String.format("(%s): Exception while saving capacity reports into file: %s", configuration.getFileName(), destFile == null ? null : destFile
                            .getName()));
            LT.error(CLASS_NAME, "saveResultsIntoFile()", exception);

            CLILogger.printAndLogMessage("CODSV0062E", new Object[] { configuration.getFileName(), (destFile == null ? null : destFile.getName()) },
                    "saveResultsIntoFile");

            // Close the output stream and delete the destFile before returning.
            if (newOut != null) {
                try {
                    newOut.close();
                } catch (Exception e) { /* Ignore this one. */
                }
            }

            try {
                destFile.delete();
            } catch (Exception e) { /* Ignore this one. */
            }

            pathTab[0] = "";
            return false;

        } finally {
            // Runs on every path after the first block; after a successful rename the file no
            // longer exists and the delete simply has no effect.
            try {
                tmpFile.delete();
            } catch (Exception e) { /* Ignore this one, */
            }
        }
        // Also returned when the report was skipped as unchanged; pathTab then holds an empty
        // string.
        return true;
    }

    /**
     * Crates a file name of the form vmman_scan_&{vmManagerId}_&{timestamp}.xml
     * guaranteuing that file with this name does not exist in the specified directory
     * @param scanOutputDirName directory in wich file will be created
     * @param vmManagerId VM Manager id placed in the file name
     * @return Unique file name in the spcified directory
     * @throws IOException
     */
    private static synchronized String getUniqueGZIPFileName(String scanOutputDirName, long vmManagerId) throws IOException {
        // Synchronized because all instances share the static set and counter. Names have the form
        // vmman_scan_<id>_<seconds>.xml, and the second is bumped until unused: if 100 and 101 are
        // taken and the clock reads 100, the name uses 102.
        long newTimestamp;
        StringBuilder uniqueFileName = new StringBuilder("vmman_scan_"); //$NON-NLS-1$

        // At the start of a period, files already in the directory seed the set, so a new name
        // never reuses their timestamps.
        if (createUniqueGZIPFileNameMethodExecutionCount == 0) {
            File scanOutputDirectory = new File(scanOutputDirName);
            scanOutputDirectory.mkdirs();

            String[] fileNameList = scanOutputDirectory.list(new FilenameFilter() {
                public boolean accept(File directory, String fileName) {
                    return (fileName.startsWith("vmman_scan_") && fileName.endsWith(".xml")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            });

            if (fileNameList != null) {
                for (int i = 0; i < fileNameList.length; i++) {
                    try {
                        // For a name such as vmman_scan_7_<seconds>.xml this leaves
                        // 7_<seconds>.xml; the part after the first underscore is taken, and its
                        // first ten characters are parsed as seconds.
                        String tmp = fileNameList[i].substring("vmman_scan_".length()); //$NON-NLS-1$
                        tmp = tmp.split("_")[1]; //$NON-NLS-1$
                        long timestamp = Long.parseLong(tmp.substring(0, 10));
                        timestamps.add(timestamp);
                    } catch (NumberFormatException e) {
                        LT.info(CLASS_NAME, "createUniqueGZIPFile()", String.format("(%s): Cannot parse timestamp in file: ", scanOutputDirName + File.separator
                                + fileNameList[i]));
                        LT.error(CLASS_NAME, "createUniqueGZIPFile()", e);
                    }
                }
            }
        }

        // Seconds since the epoch, which matches the ten-digit timestamps parsed from existing
        // files.
        newTimestamp = new Date().getTime() / 1000;

        if (!timestamps.add(newTimestamp)) {
            do {
                newTimestamp++;
            } while (!timestamps.add(newTimestamp));
        }

        uniqueFileName.append(vmManagerId);
        uniqueFileName.append("_");
        uniqueFileName.append(newTimestamp);
        uniqueFileName.append(".xml"); //$NON-NLS-1$

        String uniqueFileNameString = uniqueFileName.toString();
        createUniqueGZIPFileNameMethodExecutionCount++;

        // Once every collector has taken a name, the set is cleared, so the next period starts
        // again from the directory contents.
        if (createUniqueGZIPFileNameMethodExecutionCount >= vmCollectorsCount) {
            // We start new scanning period.
            timestamps.clear();
            createUniqueGZIPFileNameMethodExecutionCount = 0;
        }

        return uniqueFileNameString;
    }

    /*
     * Utility methods.
     */

    private CapacityReport convertRootIntoCapacityReport(Root root, VMStatus status) throws DatatypeConfigurationException, ParseException, DataCollectorException {
        CapacityReport report = new CapacityReport();

        // The virtualization type text is derived from the configured manager type, so a corrected
        // manager type also changes this field.
        report.setVirtualTechnology(VirtualizationType.getVirtualTypeFromVMManagerType(configuration.getManagerType()).getText());
        report.setSource(Source.STDC);
        report.setProtocolVersion(1);
        report.setReportType(ReportType.FULL);
        report.setTimestamp(status.getLastScanAttempt());

        // Login and encrypted password are added only when credential transfer is enabled; the
        // shared credentials flag is always sent.
        if (ConfigurationManager.getConfiguration().getMainConfiguration().isTransferCredentials()) {
            report.setLogin(configuration.getLogin());
            report.setPassword(configuration.getEncryptedPassword());
        }
        report.setSharedCredentials(configuration.isClusterInfoWithSharedCredentials());
        report.setStatus(status.getStatus());
        report.setUrl(configuration.getUrl());
        // Status params carry the duplicate address, URL or error detail, or null after a
        // successful scan.
        report.setComment(status.getParams());

        ConverterUtils.fillRootIntoCapacityReport(root, report, false);

        return report;
    }

    /**
     * Update given VM Manager status in case of a successfull connection.
     * 
     * @param status
     *            status of the VM Manager collector task to be updated.
     * 
     * @param scanDate
     *            the date of the scan attempt.
     * 
     *            If the data was processed partially, the status will be set
     *            as Status.PARTIALLY_OK. If duplicated UUIDs were discarded,
     *            the status will be set as Status.OK_DUPLICATED_UUIDS_DISCARDED.
     *            Otherwise the status will be set as Status.OK.
     * @throws DataCollectorException
     */
    private void updateManagerSuccess(VMStatus status, Date scanDate, PreprocessingDetails details, final String url) throws DataCollectorException {

        // Precedence is partial processing, then discarded duplicate UUIDs, then OK; null details
        // always lead to OK.
        if (details != null && details.isProcessedPartially()) {
            status.setStatus(Status.PARTIALLY_OK);
            if (configuration.getManagerType().equals(VMManagerConstants.VMManagerType.XEN_MANAGER)) {
                LT.warning(CLASS_NAME, "updateManagerSuccess()",
                        "There was some problem during collecting number of cores for some virtual machines (XenManager Tool not installed?). To check the "
                                + " problematic vm list check previous log messages.");
            } else if (configuration.getManagerType().equals(VMManagerConstants.VMManagerType.MICROSOFT_HYPER_V)) {
                LT.warning(CLASS_NAME, "updateManagerSuccess()",
                        "There was some problem during collecting data from some hosts in clusters To check the "
                                + " problematic hosts list check previous log messages.");
            } else {
                LT.warning(CLASS_NAME, "updateManagerSuccess()",
                        "There was some problem during collecting data from vm manager. Status set to 'Data partially collected'");
            }
        } else if (details != null && (details.isDuplicatedGuestUUIDs() || details.isDuplicatedHostUUIDs())) {
            status.setStatus(Status.OK_DUPLICATED_UUIDS_DISCARDED);
            // Joins the host part, a line separator plus the guest part, and the duplicated guest
            // hostnames, each only when present.
            String msg = ((details.isDuplicatedHostUUIDs()) ? "Discarded UUIDs for hosts: " + details.getDuplicatedHostUUIDs() + "." : "")
                    + ((details.isDuplicatedGuestUUIDs()) ? System.getProperty("line.separator") + "Discarded UUIDs for guests: " + details.getDuplicatedGuestUUIDs()
                            + "." : "") + ((details.isDuplicatedGuestHostnames()) ? details.getDuplicatedGuestHostnames() : "");
            LT.warning(CLASS_NAME, "updateManagerSuccess()", String.format("(%s): Duplicates of UUIDs are found on VM Manager, URL: %s. " + msg, configuration
                    .getFileName(), url));
        } else {
            // The serial number warning only logs; it is skipped for KVM_RHEV_M managers and does
            // not change the OK status.
            if (details != null && details.getNumberOfHostWithoutSerialNumber().intValue() > 0
                    && !configuration.getManagerType().equals(VMManagerConstants.VMManagerType.KVM_RHEV_M)) {
                String msg = "(%s):" + " For " + details.getNumberOfHostWithoutSerialNumber() + " hosts it was not possible to collect serial number data.";
                LT.warning(CLASS_NAME, "updateManagerSuccess()", String.format(msg, configuration.getFileName(), url));
            }
            status.setStatus(Status.OK);
        }
        // A successful scan clears the params and the failure count, so credential failures start
        // counting from zero again.
        status.setLastSuccessfullScan(scanDate);
        status.setParams(null);
        status.setFailuresNumber(0);
    }

    /**
     * VmManagerException is mapped by StatusUtils, which also receives the current status; any
     * other exception, such as a password or I/O error, becomes UNKNOWN_PROBLEM.
     */
    private void updateManagerFailure(VMStatus vmStatus, Exception e) throws AbstractVMMANException {

        Status s;
        if (e instanceof VmManagerException) {
            s = StatusUtils.convertExceptionToStatus((VmManagerException) e, vmStatus);
        } else {
            s = Status.UNKNOWN_PROBLEM;
        }
        vmStatus.setStatus(s);
        // If status means that username and password became invalid or hard
        // timeout appeared, url and error message must be kept on failures.
        // Otherwise url and error message must be removed.
        if (s == Status.INVALID_CREDENTIALS_ATTEMPTING || s == Status.INVALID_CREDENTIALS_SUSPENDED) {
            // Only invalid credential statuses increase the failure count; connection failures and
            // hard timeouts keep the params but not the count.
            vmStatus.incrementNumberOfFailures();
            setParams(vmStatus, (VmManagerException) e);
        } else if (s == Status.CONNECTION_FAILED || s == Status.HARD_TIMEOUT_SUSPENDED) {
            setParams(vmStatus, (VmManagerException) e);
        } else {
            // Delete the message.
            vmStatus.setParams(null);
        }

        // A suspended status locks the configuration and saves it, so later runs stop in
        // handleCommunicatinoLocked before any connection attempt.
        if (s == Status.INVALID_CREDENTIALS_SUSPENDED || s == Status.HARD_TIMEOUT_SUSPENDED) {
            configuration.setCommunicationLocked(true);
            saveUpdatedVMConfig();
        }
    }

    /**
     * Set parameter field from status.
     * 
     * @param vmStatus
     *            VM Manager status
     * @param e
     *            the exception thrown during the collecting data from VM
     *            Manager.
     */
    private void setParams(VMStatus vmStatus, VmManagerException e) {
        // For Hyper-V the single exception parameter becomes the params, and if there is not
        // exactly one, the previous params stay; other managers store the configured URL.
        if (configuration.getManagerType().equals(VMManagerConstants.VMManagerType.MICROSOFT_HYPER_V)) {
            if (e.getParams() != null && e.getParams().length == 1) {
                vmStatus.setParams((String) e.getParams()[0]);
            }
        } else {
            vmStatus.setParams(configuration.getUrl());
        }
    }

    /**
     * Returns a hash code of the collector. Hash code is based on VM Manager
     * URL, login and VM Manager type.
     * 
     * @return hash code of the hosts collector.
     */
    @Override
    public int hashCode() {
        // Hashes the plain concatenation of URL, login and manager type text.
        StringBuilder sb = new StringBuilder(configuration.getUrl());
        sb.append(configuration.getLogin());
        sb.append(configuration.getManagerType().toString());
        return sb.toString().hashCode();
    }

    /**
     * Compares this collector against specified other object.
     * 
     * @param obj
     *            the object to compare this against.
     * @return <tt>true</tt> if collectors <tt>URL</tt>s, <tt>login</tt>s and
     *         <tt>VM Manager type</tt>s are equal,<tt>false</tt> otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is decided by comparing hashCode values only.
        return obj instanceof VMCollectorTask && hashCode() == ((VMCollectorTask) obj).hashCode();
    }

    public String getName() {
        // Produces text such as "VM Data Collection for the vmmanager(<url>,<interval>)".
        return new StringBuilder("VM Data Collection for the vmmanager(").append(configuration.getUrl()).append(",").append(getIntervalPropertyAsString())
                .append(")").toString();
    }

    /**
     * Must be called with the number of collectors before a scanning period. It clears the shared
     * timestamps and counter so the next file name rescans the output directory.
     */
    public static void setupStaticFields(int vmCollectorsCount) {
        VMCollectorTask.vmCollectorsCount = vmCollectorsCount;
        timestamps.clear();
        createUniqueGZIPFileNameMethodExecutionCount = 0;
    }

    /**
     * Counts hosts without a serial number, both top-level and inside clusters, when serial
     * collection is enabled. If preprocessing and UUID filtering are both off it returns null, so
     * those counts and the partial flag are not used.
     */
    private PreprocessingDetails process(Root root) throws DataCollectorException {
        PreprocessingDetails details = new PreprocessingDetails();
        details.setProcessedPartially(root.isProcessedPartially());

        if (ConfigurationManager.getConfiguration().getMainConfiguration().isCollectingHostSerialsEnabled()) {

            for (Host h : root.getHosts()) {
                if (h.getSerialNumber() == null) {
                    details.increaseNumberOfHostWithoutSerialNumber();
                }
            }
            for (Cluster c : root.getClusters()) {
                for (Host h : c.getHosts()) {
                    if (h.getSerialNumber() == null) {
                        details.increaseNumberOfHostWithoutSerialNumber();
                    }
                }
            }
        }

        if (!ConfigurationManager.getConfiguration().getMainConfiguration().isPreprocessingEnabled()
                && !ConfigurationManager.getConfiguration().getMainConfiguration().isUuidFilteringEnabled()) {
            LT.debug(CLASS_NAME, "process()", "nothing to do...");
            return null;
        }

        // rebuild root before preprocessing and filtering
        long startTime = System.currentTimeMillis();
        // The hierarchy is rebuilt before preprocessing and filtering run on it.
        root.rebuild();
        LT.debug(CLASS_NAME, "process()", "Root rebuild finished, time: " + (System.currentTimeMillis() - startTime) + "ms");

        if (ConfigurationManager.getConfiguration().getMainConfiguration().isPreprocessingEnabled()) {
            // apply preprocessing
            PreprocessorUtil.applyPreprocessors(root, details);
        } else {
            LT.debug(CLASS_NAME, "applyPreprocessors()", "preprocessing disabled");
        }
        // remove guests whose UUIDs are not in the filter list
        applyUUIDfilters(root);

        return details;
    }

    /**
     * Keeps only guests whose normalized external id is in the configured filter set, then removes
     * hosts and clusters left empty. Copies of each collection are iterated so that removals do
     * not disturb the loops.
     */
    void applyUUIDfilters(Root root) throws DataCollectorException {
        if (!ConfigurationManager.getConfiguration().getMainConfiguration().isUuidFilteringEnabled()) {
            LT.debug(CLASS_NAME, "applyUUIDfilters()", "UUID filtering disabled");
            return;
        }

        LT.debug(CLASS_NAME, "applyUUIDfilters()", "start UUID filtering");

        long startTime = System.currentTimeMillis();

        Set<String> filters = ConfigurationManager.getConfiguration().getFilters();

        // clusters
        Set<Cluster> clusters = new HashSet<Cluster>(root.getClusters());
        for (Cluster cluster : clusters) {
            // hosts in cluster
            Set<Host> hosts = new HashSet<Host>(cluster.getHosts());
            for (Host host : hosts) {
                Set<Guest> guests = new HashSet<Guest>(host.getVMs());
                for (Guest guest : guests) {
                    if (!filters.contains(TextTools.normalizeUUID(guest.getExtId()))) {
                        // remove guest
                        host.remove(guest);
                        LT.debug(CLASS_NAME, "applyUUIDfilters()", "removed guest " + guest.getExtId());
                    }
                }

                // leave host if nonempty
                if (host.getVMs().size() == 0) {
                    // remove empty host from cluster
                    cluster.remove(host);
                    LT.debug(CLASS_NAME, "applyUUIDfilters()", "removed empty host " + host.getExtId());
                }
            }

            // leave cluster if nonempty
            if (cluster.getHosts().size() == 0) {
                root.remove(cluster);
                LT.debug(CLASS_NAME, "applyUUIDfilters()", "removed empty cluster " + cluster.getExtId());
            }
        }

        // hosts
        Set<Host> hosts = new HashSet<Host>(root.getHosts());
        for (Host host : hosts) {
            // host guests
            Set<Guest> guests = new HashSet<Guest>(host.getVMs());
            for (Guest guest : guests) {
                if (!filters.contains(TextTools.normalizeUUID(guest.getExtId()))) {
                    // remove guest
                    host.remove(guest);
                    LT.debug(CLASS_NAME, "applyUUIDfilters()", "removed guest " + guest.getExtId());
                }
            }

            // leave host if nonempty
            if (host.getVMs().size() == 0) {
                root.remove(host);
                LT.debug(CLASS_NAME, "applyUUIDfilters()", "removed empty host " + host.getExtId());
            }
        }

        LT.debug(CLASS_NAME, "applyUUIDfilters()", "UUID filtering finished, time: " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Writes the configuration to its file in the configuration folder; a failure is only logged,
     * so the in-memory changes still apply for this run.
     */
    protected void saveUpdatedVMConfig() {
        LT.info(CLASS_NAME, "saveUpdatedVMConfig()", String.format("(%s): Updating VM Manager configuration", configuration.getFileName()));
        try {
            DataCollectorProperties.writeVMConfiguration(new File(ConfigurationHelper.getConfigurationFolderPath() + File.separator + configuration.getFileName()),
                    configuration);
        } catch (AbstractVMMANException e) {
            LT.warning(CLASS_NAME, "saveUpdatedVMConfig()", String
                    .format("(%s):  Exception while saving updated configuration", configuration.getFileName()));
        }
    }

    /**
     * Copies the parameters that worked into the configuration; the protocol is mapped to a
     * communication interface by its number.
     */
    protected void writeParametersToConfiguration(ConnectionParameters connectionParameters) {
        configuration.setUrl(connectionParameters.getUrl());
        configuration.setLogin(connectionParameters.getLogin());
        configuration.setManagerType(connectionParameters.getManagerType());
        if (connectionParameters.getProtocol() != null) {
            configuration.setCommunicationInterface(VMManagerConstants.VMManagerCommunicationInterface.findByNum(connectionParameters.getProtocol().getNum()));
        }
    }

    /**
     * Restores only the URL and login from the configuration, plus the protocol for Hyper-V on
     * Windows when an interface is set; the manager type is left as it is.
     */
    private void resetParametersFromConfiguration(ConnectionParameters connectionParameters) {
        connectionParameters.setUrl(configuration.getUrl());
        connectionParameters.setLogin(configuration.getLogin());
        if (configuration.getManagerType().equals(VMManagerConstants.VMManagerType.MICROSOFT_HYPER_V) && configuration.getCommunicationInterface() != null
                && OS.getOs() == OS.Platform.windows) {
            connectionParameters.setProtocol(configuration.getCommunicationInterface());
        }
    }

    /**
     * When the last change did not raise the connection status, the parameters are reset to the
     * configured values before the resolver picks the next variant.
     */
    protected Optional<ConnectionParameters> provideNewParametersToFixConfigurationMistakes(ConnectionParameters connectionParameters) {
        if (!connectionStatusCorrected(previousStatus, connStatus)) {
            // connection status has not been advanced, reset parameters from configuration for getNextConfiguration() to
            // determine next parameters to attempt changes.
            resetParametersFromConfiguration(connectionParameters);
        }
        Optional<ConnectionParameters> newParameters = configurationResolver.getNextConfiguration(connStatus, connectionParameters);
        return newParameters;
    }

    private boolean connectionStatusCorrected(VMManagerConstants.ConnectionStatus previous, VMManagerConstants.ConnectionStatus current) {
        // True only when the current status has a strictly greater wage than the previous one.
        return current.wage > previous.wage;
    }

    /**
     * Checks run in order and the first match sets connStatus: "HTTP 301 Moved Permanently" gives
     * HTTP_BAD_REQUEST, "Unrecognized SSL message" gives HTTP_REDIRECT in any letter case, and
     * text that matches nothing gives CONNECTION_FAILED.
     */
    protected void translateExceptionToConnectionStatus(final String errorMsg) {
        if (errorMsg.contains("Wrong Protocol")) {
            connStatus = VMManagerConstants.ConnectionStatus.HTTP_REDIRECT;
        }
        // Bad Request
        else if (errorMsg.contains("HTTP 30") || errorMsg.contains("Moved Permanently") || errorMsg.contains("Moved Temporarily")) {
            connStatus = VMManagerConstants.ConnectionStatus.HTTP_BAD_REQUEST;
        }
        // Bad Request
        else if (errorMsg.contains("HTTP 400") || errorMsg.contains("Bad Request") || errorMsg.contains("400 for URL") || errorMsg.contains("Host unreachable")) {
            connStatus = VMManagerConstants.ConnectionStatus.HTTP_BAD_REQUEST;
        }
        // (503) Service Unavailable
        else if (errorMsg.contains("HTTP 500") || errorMsg.contains("HTTP 503") || errorMsg.contains("503 for URL") || errorMsg.contains("Service Unavailable")
                || errorMsg.contains("Internal Server Error")) {
            connStatus = VMManagerConstants.ConnectionStatus.SERVICE_UNAVAILABLE;
        } else if (errorMsg.contains("UnknownHostException")) {
            connStatus = VMManagerConstants.ConnectionStatus.UNKNOWN_HOST;
        }
        // Not found
        else if (errorMsg.contains("Not Found") || errorMsg.contains("HTTP 404")) {
            connStatus = VMManagerConstants.ConnectionStatus.HTTP_NOT_FOUND;
        }
        // Invalid credentials
        else if (errorMsg.contains("Unauthorized") || errorMsg.contains("credentials given by the user are incorrect")) {
            connStatus = VMManagerConstants.ConnectionStatus.INVALID_CREDENTIALS;
        } else if (errorMsg.contains("Connection refused")) {
            connStatus = VMManagerConstants.ConnectionStatus.CONNECTION_REFUSED;
        } else if (errorMsg.contains("Method Not Allowed")) {
            connStatus = VMManagerConstants.ConnectionStatus.HTTP_BAD_REQUEST;
        } else if (errorMsg.contains("SSLHandshakeException")) {
            // A handshake failure that mentions a certificate exception is classed as a bad
            // certificate; any other handshake failure is an SSL/TLS error.
            if (errorMsg.contains("CertificateException")) {
                connStatus = VMManagerConstants.ConnectionStatus.BAD_CERTIFICATE;
            } else {
                connStatus = VMManagerConstants.ConnectionStatus.SSLTLS_ERROR;
            }
        } else if (errorMsg.contains("SocketTimeoutException") || errorMsg.contains("Connection timed out")) {
            connStatus = VMManagerConstants.ConnectionStatus.CONNECTION_TIMEOUT;
        } else if (errorMsg.contains("Unexpected end of file from server")) {
            connStatus = VMManagerConstants.ConnectionStatus.UNEXPECTED_END;
        } else if (errorMsg.toLowerCase().contains("unrecognized ssl message")) {
            connStatus = VMManagerConstants.ConnectionStatus.HTTP_REDIRECT;
        } else if (errorMsg.contains("Authentication Error")) {
            connStatus = VMManagerConstants.ConnectionStatus.AUTHENTICATION_ERROR;
        } else {
            connStatus = VMManagerConstants.ConnectionStatus.CONNECTION_FAILED;
        }
    }

    /**
     * Saves the old status first so connectionStatusCorrected can compare. Checks run in order: a
     * WebServiceException cause, a socket timeout two causes deep, then VmManagerException
     * details; any other exception gives UNKNOWN.
     */
    protected void updateConnectionStatus(Exception e, VMStatus status) throws DataCollectorException {
        previousStatus = connStatus;
        Throwable cause = e.getCause();

        if (cause != null && cause instanceof WebServiceException) {
            WebServiceException transportException = (WebServiceException) cause;
            translateExceptionToConnectionStatus(transportException.getMessage());
        } else if (cause != null && cause.getCause() instanceof SocketTimeoutException) {
            connStatus = VMManagerConstants.ConnectionStatus.CONNECTION_TIMEOUT;
        } else if (e instanceof VmManagerException) {
            // The error code CODVM0003E maps straight to invalid credentials without looking at
            // the messages.
            if (((VmManagerException) e).getErrorCode().equals("CODVM0003E")) {
                connStatus = VMManagerConstants.ConnectionStatus.INVALID_CREDENTIALS;
            } else {
                // Each parameter and then the message is translated in turn, so the last one
                // translated wins; with no parameters and a null message, connStatus keeps its
                // previous value.
                Object[] params = ((VmManagerException) e).getParams();
                if (params != null) {
                    for (Object singleParam : params) {
                        translateExceptionToConnectionStatus(singleParam.toString());
                    }
                }
                if (e.getMessage() != null) {
                    translateExceptionToConnectionStatus(e.getMessage());
                }
            }
        } else {
            connStatus = VMManagerConstants.ConnectionStatus.UNKNOWN;
        }
    }
}
