/*
 * Imports the scan packages of one disconnected endpoint into the database and into a per-computer
 * folder of scan files. processTask walks the packages in the TreeSet's order. The first accepted
 * package supplies computer.yml, computer_properties.yml and scanner_status.yml, which validate
 * the endpoint, create or refresh the computer record and store its properties. Later packages add
 * scan files and a package scan that no earlier package supplied, and they update the health flags
 * and the currently processing scan time. A DataCompletnessStatus shared by every step records
 * which scan types were already taken, and the health record is inserted or updated at the end.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected.task;

import com.ibm.license.mgmt.bl.download.ScanFileDownloadBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ComputerPropertyDAO;
import com.ibm.license.mgmt.dao.dbo.ComputerPropertyDAO.ComputerPropertyVO;
import com.ibm.license.mgmt.dao.dbo.RawDatasourceFileDAO;
import com.ibm.license.mgmt.dao.dbo.RawDatasourceFileDAO.RawDatasourceFileVO;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedComputerDAO.DisconnectedComputerVO;
import com.ibm.license.mgmt.dao.disconnected.DisconnectedHealhStatus;
import com.ibm.license.mgmt.dao.disconnected.ProcessingDisconnectedScansDAO;
import com.ibm.license.mgmt.dao.disconnected.StandaloneComputersStatusDetailsDAO;
import com.ibm.license.mgmt.dao.sam.ComputerHealthDAO;
import com.ibm.license.mgmt.dao.sam.ComputerHealthDAO.ComputerHealthVO;
import com.ibm.license.mgmt.dao.sam.RawPackageScanDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.core.actions.disconnected.DisconnectedScannerProcessingStatistics;
import com.ibm.license.mgmt.etl.core.actions.disconnected.DisconnectedScansFilesDispatcher;
import com.ibm.license.mgmt.etl.core.actions.disconnected.ProcessingScanInfo;
import com.ibm.license.mgmt.etl.core.actions.disconnected.SupportedScanFilesUTIL;
import com.ibm.license.mgmt.etl.core.actions.disconnected.SupportedScanFilesUTIL.ComputerYmlFields;
import com.ibm.ilmt.core.scheduler.parallel.tasks.AbstractTransactionTask;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.yamlparser.YAMLParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This task extracts standalone computers and files from disconnected scans.
 * 
 */
public class ImportDisconnectedComputerTask
		extends AbstractTransactionTask {

    /* copyright string variable */
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * Name of the status entry inside a package; it is read only from the first accepted package
     * and removed from the content map before file extraction.
     */
    public static final String STATUS_FILENAME = "scanner_status.yml";
    
    /**
     * Entry whose presence contentValid requires; it is parsed only for the first accepted package
     * and removed from the content of every package before extraction.
     */
    public static final String COMPUTER_FILENAME = "computer.yml";

    /**
     * Optional entry whose keys are merged into the computer.yml entries without overriding keys
     * that computer.yml already has.
     */
    public static final String COMPUTER_PROPERTIES_FILENAME = "computer_properties.yml";

    /**
     * Package scan entry; processPackageFile imports it into the database instead of writing it as
     * a file, and that import is attempted at most once per task.
     */
    public static final String PACKAGE_SCAN_FILENAME = "package_scan.xml";

    /**
     * An endpoint ID longer than this many characters makes the first package be rejected.
     */
    private static final int MAX_UNIQUE_ID_LENGTH = 512;

    /**
     * Property ID passed to the raw package scan insert.
     */
    private static final int PACKAGE_PROPERTY_ID_RAW = -1;
    
    /**
     * Largest package_scan.xml, in bytes, that processPackageFile imports; a larger one is not
     * inserted.
     */
    private static final int MAX_PACKAGE_SIZE = 2097150;
    
    /**
     * Accepts 1 to 18 digits, optionally followed by any single character and up to 18 more
     * digits; group 1 holds the main version and group 2 the separator plus the custom digits.
     */
    private static final Pattern catalogFormatPattern = Pattern
            .compile("\\A(\\d{1,18})(.(\\d{0,18})){0,1}\\z");
    
    /**
     * Keys that computer.yml must contain; validateProperties rejects the package if either one is
     * missing.
     */
    private static final Set<String> REQUIRED_PROPERTIES = new HashSet<String>() {
        {
            add("Computer Name");
            add(ComputerYmlFields.OPERATING_SYSTEM.getValue());
        }

    };

    /**
     * Lower-case prefixes, one of which the operating system value must start with once that value
     * is lower-cased.
     */
    private static final Set<String> SUPPORTED_OS_PREFIXES = new HashSet<String>() {
        {
            add("win");
            add("linux");
            add("aix");
            add("sun");
            add("hp-ux");
            add("ibm i");
        }
    };

    /**
     * Fallback property IDs that getPreconfiguredPropertyID uses when DisconnectedImportCache has
     * no ID for the key.
     */
    private static final Map<String, Long> PRECONFIGURED_PROPERTIES = new HashMap<String, Long>() {
        {
            put("IP Address", -1L);
            put("Computer Name", -2L);
            put("DNS Name", -3L);
            put("Operating System", -4L);
        }
    };

    /**
     * Keys that processProperties accepts without storing them as computer properties; only the
     * keys are checked, and setComputerHealth reads both values straight from the entries.
     */
    private static final Map<String, Long> CUSTOM_PROPERTIES = new HashMap<String, Long>() {
        {
            put("Agent Version", 0L);
            put("Catalog Version", 0L);
        }
    };

    /**
     * Passed to freezeDate at task start and cleared by freeMemory.
     */
    private Timestamp currentImportTime;

    private Long datasourceId;

    /**
     * Passed with the scan time to the raw datasource file insert.
     */
    private Long sequence;

    /**
     * Starts as the ID taken from the package name and is replaced by the full ID from
     * computer.yml once that ID passes the prefix check.
     */
    private String endpointUniqueID;

    /**
     * Packages of this endpoint in the set's order; the first element supplies the initial
     * computer record.
     */
    private TreeSet<ProcessingScanInfo> scansToProcess;

    /**
     * Shared record of the scan types and features already taken; once complete() is true, further
     * packages are not unpacked.
     */
    private DataCompletnessStatus status;

    /**
     * Record taken from the first package; it may be null until
     * createStandAloneComputerAndDBOComputerIfNeeded inserts one.
     */
    private DisconnectedComputerVO disconnectedComputer;

    private DisconnectedComputerDAO disconnectedComputerDAO;

    /**
     * Indicate the main scan used to import the computer, Status file and
     * compute.yml will be only be accepted from this scan
     */
    private boolean firstScan = true;

    /**
     * Merged entries from computer.yml and computer_properties.yml of the first accepted package;
     * set to null when validateProperties rejects the package.
     */
    private Map<String, String> computerEntries;

    /**
     * Built once by setComputerHealth and written in the finally block of processTask.
     */
    private ComputerHealthVO computerHealthVO;
    
    /**
     * Parsed status file of the first accepted package; null when that package had none or it
     * failed, in which case the health flags follow the scan types found.
     */
    private DisconnectedHealhStatus healthStatus;
    
    /**
     * When true, the computer.yml endpoint ID must match the ID from the package name by prefix;
     * the constructor sets it from the system property
     * validateEndpointIDWithFileNameForDisconnected, which defaults to true.
     */
    private boolean validateEndpointIDMatching = true;
    
    /**
     * Setter for computer endpoint id verification.
     */
    public void setValidateEndpointIDMatching(boolean value) {
    	// Overrides the value that the constructor read from the system property; it only has an
    	// effect if called before processTask.
    	validateEndpointIDMatching = value;
    }
    
    /**
     * Creates new task instance.
     * 
     * @param currentImportTime - the current import time
     * @param datasourceId - the ID of the datasource
     * @param sequence - the sequence number
     * @param endpointUniqueID - the unique ID of the endpoint
     * @param scansToProcess - the scans to process
     */
    public ImportDisconnectedComputerTask(Timestamp currentImportTime,
            Long datasourceId, Long sequence, String endpointUniqueID,
            TreeSet<ProcessingScanInfo> scansToProcess) {
        super(1);
        this.currentImportTime = currentImportTime;
        this.datasourceId = datasourceId;
        this.sequence = sequence;
        this.endpointUniqueID = endpointUniqueID;
        this.scansToProcess = scansToProcess;

        this.status = new DataCompletnessStatus();
        // The initial computer record comes from the first element in the set's ordering; an empty
        // set makes first() throw NoSuchElementException.
        this.disconnectedComputer = scansToProcess.first().getComputerVO();
        //set flag to false to disable validation 
        validateEndpointIDMatching = SlmSystem.getInstance().getProperty("validateEndpointIDWithFileNameForDisconnected", true);
    }

    /**
     * Processes given computer scans.
     */
    public void processTask() throws Exception {
        this.disconnectedComputerDAO = DAOFactory
                .getOrCreate(DisconnectedComputerDAO.class);
        ProcessingDisconnectedScansDAO processingDAO = DAOFactory
                .getOrCreate(ProcessingDisconnectedScansDAO.class);
        try {

            // Freezes the database date at the formatted import time before any import work; the
            // finally block undoes this even when a package throws.
            DBUtility.freezeDate(getConnection(),
                    DBDateUtility.formatDate(currentImportTime));
            
            // Each package ends in one of three ways: it is imported and recorded; it is moved to
            // the invalid folder without being recorded; or, once the status reports complete, it
            // is recorded and counted as skipped without being unpacked.
            for (ProcessingScanInfo scanToProcess : scansToProcess) {
                if(!status.complete()) {
                    Map<String, byte[]> scanContent = DisconnectedScansFilesDispatcher
                            .getUncompressScanContent(scanToProcess
                                    .getFileName());
    
                        // contentValid rejects a package that could not be unpacked or that lacks
                        // computer.yml, before any parsing happens.
                        if (contentValid(scanContent, scanToProcess.getFileName())) {
                            if (processStanaloneScanContent(scanToProcess, scanContent)) {
                                // firstScan is cleared only after a package is accepted, so a
                                // rejected first package leaves the next package to supply
                                // computer.yml, the status file and the computer record.
                                firstScan = false;
                                processingDAO.insertNew(datasourceId, scanToProcess.getFileName());
                                DisconnectedScannerProcessingStatistics.increaseNumberOfImportedFiles();
                            } else {
                                // A package that passes contentValid but is rejected during
                                // processing goes to the invalid folder in the same way as one
                                // that fails contentValid.
                                DisconnectedScansFilesDispatcher.moveFileToFolderOrDelete(scanToProcess
                                        .getFileName(), DisconnectedScansFilesDispatcher.invalidFolder, false);
                                DisconnectedScannerProcessingStatistics.increaseNumberOfInvalidFiles();
                            }
                        } else {
                            DisconnectedScansFilesDispatcher.moveFileToFolderOrDelete(scanToProcess.getFileName(),
                                    DisconnectedScansFilesDispatcher.invalidFolder, false);
                            DisconnectedScannerProcessingStatistics.increaseNumberOfInvalidFiles();
                        }
                        // Drops the reference to the unpacked content before the next package is
                        // unpacked.
                        scanContent = null;
                    } else {
                        // Recorded in the same table as imported packages, but counted as skipped.
                        processingDAO.insertNew(datasourceId, scanToProcess
                                .getFileName());
                        DisconnectedScannerProcessingStatistics.increaseNumberSkippedFiles();
                    }
                }
        } finally {
            // Runs even after an exception, so health gathered from the packages processed so far
            // is kept; the row is inserted when none exists for the computer ID, updated
            // otherwise, and not written at all when no package reached setComputerHealth.
            if (computerHealthVO != null) {
                if (!DAOFactory.getOrCreate(ComputerHealthDAO.class)
                        .checkIfExists(disconnectedComputer.getComputerId())) {
                    DAOFactory.getOrCreate(ComputerHealthDAO.class).insert(
                            computerHealthVO);
                } else {
                    DAOFactory.getOrCreate(ComputerHealthDAO.class).update(
                            computerHealthVO);
                }
            }
            DBUtility.unfreezeDate(getConnection());
        }
    }

    /**
     * Verifies the scan package content, extract computer scan information and
     * files that need to be imported.
     * 
     * @param scanToProcess - the disconnected scan to process
     * @param scanContent - map storing the content of the package.
     * @return true if the package was processed, false if it was skipped as invalid
     * @throws SlmException in case of invalid data.
     */
    @SuppressWarnings("unchecked")
    private boolean processStanaloneScanContent(ProcessingScanInfo scanToProcess,
            Map<String, byte[]> scanContent) throws SlmException {
        if (LT.isDebugLoggingMode()) {
            LT.debug("Processing scan package: " + scanToProcess.getFileName() + ". Scan time: " 
                    + scanToProcess.getScanTime());
        }

        if (firstScan) {
            // Parsed only for the first accepted package; a parse failure leaves computerEntries
            // null, and the endpoint ID check below turns that into a rejection.
            this.computerEntries = loadComputerEntries(scanContent
                    .get(COMPUTER_FILENAME), scanToProcess.getFileName());
            if (scanContent.containsKey(COMPUTER_PROPERTIES_FILENAME)) {
                Map<String, String> customComputerEntries = loadComputerEntries(
                        scanContent.get(COMPUTER_PROPERTIES_FILENAME),
                        scanToProcess.getFileName());
                // computer.yml takes precedence: if both files have Agent Version, the
                // computer.yml value is kept, and only keys absent from computer.yml are added.
                if (computerEntries != null && customComputerEntries != null) {
                    for (String customPropertyKey : customComputerEntries.keySet()) {
                        // Original computer.yml properties always precedes
                        // properties from computer_properties.yml
                        if (!computerEntries.containsKey(customPropertyKey))
                            computerEntries.put(customPropertyKey, customComputerEntries.get(customPropertyKey));
                    }
                }
                // Removing the YAML entries here keeps them out of the extraction loop, which
                // later runs over every remaining entry.
                scanContent.remove(COMPUTER_PROPERTIES_FILENAME);
            }
            scanContent.remove(COMPUTER_FILENAME);
            // A null map here means that computer.yml could not be parsed.
            if (this.computerEntries == null || !this.computerEntries.containsKey(ComputerYmlFields.ENDPOINT_ID.getValue())) {
                LT.warning("Missing property: " + ComputerYmlFields.ENDPOINT_ID.getValue()
                                + " in the " + COMPUTER_FILENAME + " file. Skipping package: "
                                + scanToProcess.getFileName());
                return false;
            }

            final String uniqueID = this.computerEntries.get(ComputerYmlFields.ENDPOINT_ID.getValue()).toString();
            if (uniqueID.length() > MAX_UNIQUE_ID_LENGTH) {
                LT.warning("The value of the " + ComputerYmlFields.ENDPOINT_ID.getValue() + 
                        " property in the " + COMPUTER_FILENAME + " file is longer than "
                        + MAX_UNIQUE_ID_LENGTH + " characters. Skipping package: "
                        + scanToProcess.getFileName());
                return false;
            }
            if (uniqueID.length() == 0) {
                LT.warning("The value of the " + ComputerYmlFields.ENDPOINT_ID.getValue() + 
                        " property in the " + COMPUTER_FILENAME + " file is empty.."
                        + " Skipping package: " + scanToProcess.getFileName());
                return false;
            }
            // The check passes when either the raw ID or the form returned by
            // getFileNameVersionOfEndpointId starts with the ID from the package name; for
            // example, a name ID of abc accepts abc123.
            if (this.validateEndpointIDMatching && !uniqueID.startsWith(this.endpointUniqueID) && !disconnectedComputerDAO.getFileNameVersionOfEndpointId(uniqueID).startsWith(this.endpointUniqueID)) {
                LT.warning("The value of the " + ComputerYmlFields.ENDPOINT_ID.getValue() + 
                        " property in the " + COMPUTER_FILENAME + " does not match endpoint ID from package name. Skipping package: "
                        + scanToProcess.getFileName());
                return false;
            }
            // From here on endpointUniqueID holds the full ID, which is used if a new computer
            // record has to be inserted and is shown by getName.
            this.endpointUniqueID = uniqueID;
            
            // Only the value true, in any letter case, sets these flags; any other value or a
            // missing key leaves them as they were.
            if (this.computerEntries.containsKey(ComputerYmlFields.VMMANAGER_PRESENT.getValue())) {
                String present = this.computerEntries.get(ComputerYmlFields.VMMANAGER_PRESENT.getValue());
                if (present != null && present.equalsIgnoreCase("true")) {
                    status.setVMMANUploadsPresent(true);
                }
            }
            if (this.computerEntries.containsKey(ComputerYmlFields.VTECH_ENABLED_PRESENT.getValue())) {
                String present = this.computerEntries.get(ComputerYmlFields.VTECH_ENABLED_PRESENT.getValue());
                if (present != null && present.equalsIgnoreCase("true")) {
                    status.setVTechEnabled(true);
                }
            }


            // Validation comes before computer creation, so a package with missing or unsupported
            // data never creates records.
            if (!validateProperties(scanToProcess)) {
                return false;
            }
            
            createStandAloneComputerAndDBOComputerIfNeeded(scanToProcess);

            // The status file is read only here, so only the first accepted package can supply the
            // health status.
            if (scanContent.containsKey(STATUS_FILENAME)) {
                healthStatus = processStatus(
                        scanContent.get(STATUS_FILENAME), scanToProcess.getFileName());
                scanContent.remove(STATUS_FILENAME);
            }
            
            // Properties are written after the computer exists, because processProperties looks
            // them up by its computer ID.
            processProperties(scanToProcess);

        } else {
            // Later packages still carry computer.yml; removing it keeps it out of file
            // extraction.
            scanContent.remove(COMPUTER_FILENAME);
        }

        // Only one package scan is imported per task: once one is present, the package_scan.xml of
        // each later package is dropped.
        if (!status.isAnyPackageScanPresent()) {
            processPackageFile(scanToProcess, scanContent);
        } else {
            scanContent.remove(PACKAGE_SCAN_FILENAME);
        }

        // By this point the YAML and package entries have been removed, so extraction sees only
        // scan files.
        extractFiles(scanToProcess, scanContent);
        scanContent = null;

        // Health is computed after extraction, so the status flags include the scan types that
        // this package added.
        setComputerHealth(scanToProcess);
        
        // The currently processing scan time only moves forward: it is set when this scan is later
        // than both the currently processing and the last processed scan, and a null time passes
        // its check. With 10:00 processing and 09:00 processed, an 11:00 scan updates it and a
        // 09:30 scan does not.
        if ( (disconnectedComputer.getCurrentlyProcessingScan() == null || 
                disconnectedComputer.getCurrentlyProcessingScan()
                .before(scanToProcess.getScanTime())) && 
                (disconnectedComputer.getLastProcessedScan() == null ||
                disconnectedComputer.getLastProcessedScan().before(scanToProcess.getScanTime()))) {
            disconnectedComputer.setCurrentlyProcessingScan(scanToProcess.getScanTime());
            disconnectedComputerDAO.updateCurrentlyProcessingScan(disconnectedComputer);
        }

        return true;
    }

    /**
     * Parses the status YAML, copies only the fields that DisconnectedHealhStatus supports, and
     * stores them for the computer; any exception yields null, so setComputerHealth falls back to
     * the scan types found. The local status hides the completeness field of the same name.
     */
    private DisconnectedHealhStatus processStatus(byte[] bs, String packageName) {
        DisconnectedHealhStatus status = null;
        try {
            status = new DisconnectedHealhStatus();
            String s = new String(bs, "UTF-8");
            Map<String, String> statusContent = YAMLParser.parse(s);
            for (Map.Entry<String, String> e : statusContent.entrySet()) {
                if (DisconnectedHealhStatus.supportedFileds.contains(e.getKey()))
                    status.setFiled(e.getKey(), e.getValue());
            }
            // Storage happens before the return, so a storage failure makes the method return null
            // even though parsing succeeded.
            DAOFactory.getOrCreate(StandaloneComputersStatusDetailsDAO.class).updateStatus(disconnectedComputer.getComputerId(), status);
        } catch (Exception e) {
            String message = "Invalid " + STATUS_FILENAME + " file in package: "
                    + packageName + ". The health status for the computer with ID: " + disconnectedComputer.getComputerId() 
                    + " will not be updated. Following error occured: " + e.getMessage();
            LT.warning(message);
            status = null;
        }

        return status;
    }

    /**
     * Computes health information about a given computer
     * 
     */
    private void setComputerHealth(ProcessingScanInfo scanToProcess) {
        // The health record is built once, from the first package that reaches this method; later
        // calls only adjust the three success flags, and only when there is no status file.
        if (computerHealthVO == null) {
            computerHealthVO = new ComputerHealthVO();
            computerHealthVO.setComputerID(disconnectedComputer.getComputerId());

            // A missing Agent Version gives an empty agent version and an empty scanner version.
            String agentVersion = computerEntries.containsKey("Agent Version") ? computerEntries.get("Agent Version")
                    .toString().trim() : "";
            computerHealthVO.setAgentVersion(agentVersion);
            computerHealthVO.setScannerVersion(agentToScannerVersion(agentVersion));

           
            Long catalogVersion = null;
            Long customCatalogVersion = 0L;
            // A value that does not match leaves the catalog version null and the custom version
            // 0. For 1234.5, group 1 gives 1234 and group 2 gives .5, whose dot is removed to give
            // custom version 5; for 1234, group 2 is null, so the custom version is 0.
            if (computerEntries.containsKey("Catalog Version")) {
                Matcher m = catalogFormatPattern.matcher(computerEntries.get("Catalog Version")
                        .toString());
                if (m.matches()) {
                    catalogVersion = new Long(m.group(1));
                    if (m.groupCount() >= 2) {
                        String stringCustomCatalogVersion = m.group(2) == null ? "" : m.group(2);
                        // Remove the dot, leaving only the digits of the custom part
                        stringCustomCatalogVersion = stringCustomCatalogVersion.replace(".", "");
                        customCatalogVersion = stringCustomCatalogVersion.length() > 0
                                ? new Long(stringCustomCatalogVersion).longValue()
                                        : 0L;
                    }
                }
            }
            computerHealthVO.setCatalogVersion(catalogVersion);
            computerHealthVO.setCustomCatalogVersion(customCatalogVersion);
            
            
            // A status code of 0 counts as success and any other code as failure; a field missing
            // from the status file leaves the matching health value unset.
            if (healthStatus != null) {
                if (healthStatus.getLastHwScanSuccessTime() != null) {
                    computerHealthVO.setLastHwScanSuccess(healthStatus.getLastHwScanSuccessTime());
                }
                
                if (healthStatus.getLastSoftwareScanTime() != null) {
                    computerHealthVO.setLastScanAttempt(healthStatus.getLastSoftwareScanTime());
                }
                
                if (healthStatus.getLastCatalogScanStatus() != null) {
                    computerHealthVO.setCatalogScanSuccessful(healthStatus
                            .getLastCatalogScanStatus().intValue() == 0);
                }

                if (healthStatus.getLastIsoScanStatus() != null) {
                    computerHealthVO.setIdtagScanSuccessful(healthStatus.getLastIsoScanStatus()
                            .intValue() == 0);
                }
                
                if (healthStatus.getLastPackageScanStatus() != null) {
                    computerHealthVO.setPackageScanSuccessful(healthStatus
                            .getLastPackageScanStatus().intValue() == 0);
                }
            } else {
                // Without a status file, the scan time of this package is used as the last scan
                // attempt.
                computerHealthVO.setLastScanAttempt(scanToProcess.getScanTime());
            }
        } 
        // Without a status file, each success flag follows whether that scan type has been found:
        // it becomes true once the type is found, and a null flag stays null while nothing is
        // found. A package that supplies a catalog scan after one that did not turns that flag
        // from null to true.
        if (healthStatus == null) {
            if ( (computerHealthVO.isCatalogScanSuccessful() == null && 
                        status.isAnyCatalogScanPresent()) || 
                        (computerHealthVO.isCatalogScanSuccessful() != null && computerHealthVO.isCatalogScanSuccessful()
                            != status.isAnyCatalogScanPresent())) {
                computerHealthVO.setCatalogScanSuccessful(status.isAnyCatalogScanPresent());
            }
  
            if ( (computerHealthVO.isIdtagScanSuccessful() == null && 
                    status.isAnyISOTagsScanPresent()) || 
                    (computerHealthVO.isIdtagScanSuccessful() != null && computerHealthVO.isIdtagScanSuccessful()
                            != status.isAnyISOTagsScanPresent())) {
                computerHealthVO.setIdtagScanSuccessful(status.isAnyISOTagsScanPresent());
            }
            if ( (computerHealthVO.isPackageScanSuccessful() == null && 
                    status.isAnyPackageScanPresent()) || 
                    (computerHealthVO.isPackageScanSuccessful() != null && computerHealthVO.isPackageScanSuccessful()
                            != status.isAnyPackageScanPresent())) {
                computerHealthVO.setPackageScanSuccessful(status.isAnyPackageScanPresent());
            }
        }
    }
    
    /**
     * Takes the text between the first space and the first hyphen when a hyphen follows the space,
     * then cuts the result to 99 characters; for "Agent 9.2-100" it returns 9.2. A value with no
     * space, or with no hyphen after the space, is only cut to length.
     */
    private static String agentToScannerVersion(String agentVersion) {
        String result = agentVersion;

        if (result != null) {
            if (result.indexOf(' ') != -1 && result.indexOf('-') > result.indexOf(' ')) {
                result = result.substring(result.indexOf(' ') + 1);
                result = result.substring(0, result.indexOf('-'));
            }
           
            if (result.length() > 99) {
                result = result.substring(0, 99);
            }
        }

        return result;
    }

    /**
     * Extracts raw files.
     * 
     * @param scanToProcess the scan to process
     * @param scanContent map storing the content of the scan package.
     */
    private void extractFiles(ProcessingScanInfo scanToProcess,
            Map<String, byte[]> scanContent) {
        if (LT.isDebugLoggingMode()) {
            LT.debug("Extracting files from: " + scanToProcess.getFileName());
        }

        // The agent folder is created before the loop, so every write goes to an existing
        // directory.
        String agentSubDir = getOrCreateAgentScanFilesSubDirectory(disconnectedComputer.getId());
        String sha1Directory = getSHA1Directory();
        List<RawDatasourceFileVO> toInsertList = new LinkedList<RawDatasourceFileVO>();
        try {
            for (Entry<String, byte[]> currentFile : scanContent.entrySet()) {
                if (LT.isDebugLoggingMode()) {
                    LT.debug("Processing file: " + currentFile.getKey());
                }
                // A null mapping marks the file as unsupported and releases its bytes; an empty
                // mapping leaves the entry untouched and writes nothing.
                String mappingString = SupportedScanFilesUTIL.SUPPORTED_SCAN_FILES_MAPPING.get(currentFile
                        .getKey());
                if (mappingString == null) {
                    LT.info("Skipping file: " + currentFile.getKey() + ". Unsupported file in: "
                            + scanToProcess.getFileName());
                    scanContent.put(currentFile.getKey(), null);
                } else if (mappingString.length() > 0) {

                    // A scan type already taken from an earlier package of this task is not
                    // written again.
                    if (status.alreadyProcessed(currentFile.getKey())) {
                        if (LT.isDebugLoggingMode()) {
                            LT.debug("Skipping existing scan type: " + currentFile.getKey());
                        }
                        scanContent.put(currentFile.getKey(), null);
                        continue;
                    }

                    // The target is the agent folder plus the mapping, with the placeholder
                    // replaced by the disconnected computer ID; the record keeps this relative
                    // path, while the bytes go under the SHA-1 directory.
                    mappingString = mappingString.replace(
                            "%REMOTE_ID_PLACEHOLDER%", disconnectedComputer.getId()
                                    .toString());
                    String fullFilePath = agentSubDir + File.separator + mappingString;
                    String absoluteFilePath = sha1Directory + fullFilePath;
                    File f = new File(absoluteFilePath);
                    // An existing file at the target is deleted first, so this package's copy
                    // replaces it.
                    if (f.exists()) {
                        if (LT.isDebugLoggingMode()) {
                            LT.debug("Removing existing file: " + absoluteFilePath
                                    + ". The file will be overwritten.");
                        }
                        f.delete();
                    }

                    // The record is added and the scan type is marked only after the write
                    // succeeds; a failing file is skipped unmarked, so a later package of this
                    // task can still supply that type.
                    try {
                        RawDatasourceFileVO vo = new RawDatasourceFileVO();
                        vo.setFilePath(fullFilePath);
                        vo.setFileSize(currentFile.getValue().length);
                        vo.setSha1(getSha1FromByteArray(currentFile.getValue()));
                        Files.write(Paths.get(absoluteFilePath), currentFile
                            .getValue());
                        toInsertList.add(vo);
                        status.updateStatus(currentFile.getKey());
                        // Setting the value to null frees the bytes as soon as they are written,
                        // while the key stays in the map being iterated.
                        scanContent.put(currentFile.getKey(), null);
                    } catch (Exception e) {
                        LT.warning("Some error occured when copy file " + currentFile.getKey()
                                + " into " + absoluteFilePath
                                + " ignore and continue for the rest of the files. Error message: "
                                + e.getMessage());
                    }
                }
            }
        } finally {
            // Records for the files written so far are inserted in one batch even if the loop
            // ended early; a failed insert is not rethrown, so those files remain on disk without
            // records.
            if (toInsertList.size() > 0) {
                try {
                    DAOFactory.getOrCreate(RawDatasourceFileDAO.class).insertAll(
                            scanToProcess.getScanTime(), sequence, toInsertList);
                } catch (SlmException e) {
                    LT.warning("Some error occured when creating new records in dbo.raw_datasource_files table");
                }
            }
        }
    }

    /**
     * One digest per thread, created on first use and reset before each hash, so no state carries
     * over between calls.
     */
    private ThreadLocal<MessageDigest> digest = new ThreadLocal<MessageDigest>();

    /**
     * Computes the SHA-1 hash of the given bytes.
     * 
     * @param inputBytes Byte array to be hashed using SHA1
     * @return Resulting hash, or null if hashing failed
     */
    private byte[] getSha1FromByteArray(byte[] inputBytes) {
        try {
            if (this.digest.get() == null) {
                this.digest.set(MessageDigest.getInstance("SHA-1"));
            }
            this.digest.get().reset();
            this.digest.get().update(inputBytes);
            return this.digest.get().digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates a directory for the agent and returns it name.
     * 
     * @param id - the ID of the disconnected computer
     * @return the agent directory name relative to the SHA-1 directory
     */
    private String getOrCreateAgentScanFilesSubDirectory(Long id) {
        // The directory and any missing parents are created on first use; the relative name is
        // returned because records store paths relative to the SHA-1 directory.
        String agentScanFilesSubdirectory = getAgentScanFilesSubdirectory(id);
        File f = new File(getSHA1Directory() + agentScanFilesSubdirectory);
        if (!f.exists()) {
            f.mkdirs();
        }

        return agentScanFilesSubdirectory;
    }

    /**
     * @return returns the path to the SHA-1 directory
     */
    private String getSHA1Directory() {
        // The datasource ID is appended directly to the scan archive path, so datasource 7 gives
        // that path followed by 7, UploadManager and sha1, joined by the platform separator.
        return ScanFileDownloadBO.getScanArchivesPath() + datasourceId + File.separatorChar
                + "UploadManager" + File.separatorChar + "sha1";
    }

    /**
     * @param id - the ID of the disconnected computer
     * @return returns the folder in which scan files for the given computer should be stored
     */
    String getAgentScanFilesSubdirectory(Long id) {
        // Spreads computers over 100 buckets by the last two decimal digits of the ID; ID 12345
        // gives /45/12345 where the separator is /.
        return File.separatorChar + Long.toString(id % 100) + File.separatorChar + id;
    }

    /**
     * Process that package file from the scan.
     * 
     * @param scanToProcess the disconnected scan.
     * @param scanContent map storing the content of the scan package.
     */
    private void processPackageFile(ProcessingScanInfo scanToProcess,
            Map<String, byte[]> scanContent) {

        if (LT.isDebugLoggingMode()) {
            LT.debug("Processing package files from: " + scanToProcess.getFileName());
        }

        byte[] packageFile = scanContent.get(PACKAGE_SCAN_FILENAME);
        if (packageFile != null) {
            // An oversized package scan returns before its entry is removed and before the
            // presence flag is set.
            if (packageFile.length > MAX_PACKAGE_SIZE) {
                LT.warning("Package scan " + PACKAGE_SCAN_FILENAME
                        + " has reached limit size of " + MAX_PACKAGE_SIZE
                        + " from file: " + scanToProcess.getFileName());
                return;
            }            
            // After decoding, the byte array and its map entry are released, so only the string is
            // held.
            String packageString = new String(packageFile, StandardCharsets.UTF_8);
            packageFile = null;
            scanContent.remove(PACKAGE_SCAN_FILENAME);
            // Remove the XML declaration and the root element wrapper lines
            if (packageString.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TivoliCitRegistryScan>") 
                    && packageString.endsWith("</TivoliCitRegistryScan>\n")) {
                int truncateIndex = 0;
                for (int i = 0; i < 2; i++) {
                    truncateIndex = packageString.indexOf('\n', truncateIndex + 1);
                }
                packageString = packageString.substring(truncateIndex + 1);
                truncateIndex=  packageString.length();
                for (int i = 0; i < 2; i++) {
                    truncateIndex = packageString.lastIndexOf('\n', truncateIndex - 1);
                }
                packageString = packageString.substring(0, truncateIndex);
            }
            
            // The first package's computer.yml passed validateProperties, so the operating system
            // key is present; a value starting with win, in any letter case, marks the computer as
            // Windows.
            boolean isWindows = computerEntries.get(ComputerYmlFields.OPERATING_SYSTEM.getValue())
                    .toString().toLowerCase().startsWith("win");

            // A failed insert is caught, so the rest of the package is still processed.
            try {
                //The insertion of the package data into the database
                RawPackageScanDAO rawDAO = DAOFactory.getOrCreate(RawPackageScanDAO.class);
                rawDAO.insertNew(isWindows, PACKAGE_PROPERTY_ID_RAW, disconnectedComputer.getComputerId(), packageString);
            } catch (Exception e) {
                LT.warning(
                        "processPackageFile",
                        "The insertion of the package data into the database failed.", e);
            }

            // The flag is set whether or not the insert succeeded, and that stops later packages'
            // package scans from being imported.
            status.setAnyPackageScanPresent(true);
        }
    }

    /**
     * Sorts the entries into inserts and updates, comparing them with the computer's stored
     * properties keyed by property ID, then writes each list in one batch; an entry that is
     * neither preconfigured, custom nor a known computer.yml field is listed as skipped.
     */
    private void processProperties(ProcessingScanInfo scanToProcess) throws SlmException {
        if (LT.isDebugLoggingMode()) {
            LT.debug("Processing properties " + computerEntries.keySet() + " in: " + COMPUTER_FILENAME
                    + " from: " + scanToProcess.getFileName());
        }
        ComputerPropertyDAO propDAO = DAOFactory.getOrCreate(ComputerPropertyDAO.class);
        Map<Long, ComputerPropertyVO> currentProperties = propDAO
                .findAllComputerProperties(disconnectedComputer.getComputerId());
        List<ComputerPropertyVO> toInsert = new LinkedList<ComputerPropertyVO>();
        List<ComputerPropertyVO> toUpdate = new LinkedList<ComputerPropertyVO>();

        // Preconfigured properties are checked first, so a key that is both preconfigured and a
        // known field is still stored.
        for (Entry<String, String> e : computerEntries.entrySet()) {
            if (processPreconfiguredProperty(toInsert, toUpdate, currentProperties, e)
                || processCustomProperty(e)
                    || ComputerYmlFields.allFields.contains(e.getKey())) {
                continue;
            }

            LT.info("Skipping property: " + e + " in: " + COMPUTER_FILENAME + " from: "
                    + scanToProcess.getFileName());
        }

        if (toInsert.size() > 0) {
            propDAO.insertAll(disconnectedComputer.getComputerId(), toInsert);
        }

        if (toUpdate.size() > 0) {
            propDAO.updateAll(toUpdate);
        }

    }

    /**
     * Custom properties are accepted here but not stored; setComputerHealth reads their values
     * itself.
     */
    private boolean processCustomProperty(Map.Entry<String,String> e) {
        if (CUSTOM_PROPERTIES.containsKey(e.getKey())) {
            return true;
        }
        return false;
    }

    boolean processPreconfiguredProperty(List<ComputerPropertyVO> toInsert,
            List<ComputerPropertyVO> toUpdate, Map<Long, ComputerPropertyVO> currentProperties,
            Entry<String, String> e) {
        Long propertyID = getPreconfiguredPropertyID(e.getKey());
        if (propertyID != null) {
            String key = e.getKey().trim();
            String value = e.getValue().trim();

            if (key.equals("IP Address")) {
                value = value.replaceAll("\\s+", "\n");
            }
            if (!key.equals(ComputerYmlFields.OPERATING_SYSTEM.getValue()) && (key.equals("IP Address") || value.contains("\n"))
                    && !value.endsWith("\n")) {
                value += "\n";
            }

            // A property with no stored row is inserted, one whose stored value differs is
            // updated, and an equal value is left alone.
            ComputerPropertyVO vo = currentProperties.get(propertyID);
            if (vo == null) {
                vo = new ComputerPropertyVO();
                vo.setComputerPropertyId(propertyID);
                vo.setValue(value);
                toInsert.add(vo);
            } else if (!vo.getValue().equals(value)) {
                vo.setValue(value);
                toUpdate.add(vo);
            }
            return true;
        }
        return false;
    }

    /**
     * The import cache takes precedence over the built-in IDs; a key known to neither gives null,
     * which marks the entry as not preconfigured.
     */
    Long getPreconfiguredPropertyID(String key) {
        if (DisconnectedImportCache.getComputerProperties().containsKey(key)) {
            return DisconnectedImportCache.getComputerProperties().get(key);
        }
        return PRECONFIGURED_PROPERTIES.get(key);
    }

    /**
     * @param scanToProcess
     * @throws SlmException
     */
    private void createStandAloneComputerAndDBOComputerIfNeeded(ProcessingScanInfo scanToProcess)
            throws SlmException {
        // A computer seen for the first time is inserted with endpointUniqueID, which by this
        // point holds the full ID from computer.yml.
        if (disconnectedComputer == null) {
            disconnectedComputer = new DisconnectedComputerVO();
            disconnectedComputer.setUniqueID(this.endpointUniqueID);
            disconnectedComputerDAO.insertNew(datasourceId, disconnectedComputer);
        }
        // ensureRawComputer and updateComputerLastSeen run only for the first accepted package;
        // createComputer runs whenever the record still lacks a computer ID, using this package's
        // scan time.
        if (firstScan) {
            disconnectedComputerDAO.ensureRawComputer(disconnectedComputer.getId());
        }
        if (disconnectedComputer.getComputerId() == null) {
            disconnectedComputerDAO.createComputer(datasourceId, disconnectedComputer, scanToProcess
                    .getScanTime());
        } else if (firstScan) {
            disconnectedComputerDAO.updateComputerLastSeen(disconnectedComputer
                    .getComputerId(), scanToProcess.getScanTime());
        }
    }

    private boolean validateProperties(ProcessingScanInfo scanToProcess) {
        if (LT.isDebugLoggingMode()) {
            LT.debug("Validating properties for: " + scanToProcess.getFileName());

        }

        // A rejection clears computerEntries, so the next package starts from its own
        // computer.yml.
        for (String propertyToCheck : REQUIRED_PROPERTIES) {
            if (!this.computerEntries.containsKey(propertyToCheck)) {
                LT.warning("Missing property: " + propertyToCheck + " in the " + COMPUTER_FILENAME
                        + " file. Skipping package: " + scanToProcess.getFileName());
                this.computerEntries = null;
                return false;
            }
        }

        String os = this.computerEntries.get(ComputerYmlFields.OPERATING_SYSTEM.getValue()).toString();
        boolean osFound = false;
        // Linux x86_64 matches linux after lower-casing, while a value such as Solaris matches no
        // prefix and the package is rejected.
        for (String osPrefix : SUPPORTED_OS_PREFIXES) {
            if (os.toLowerCase().startsWith(osPrefix)) {
                osFound = true;
                break;
            }
        }

        if (!osFound) {
            LT.warning("Specified Operating System: " + os + " in the " + COMPUTER_FILENAME
                    + " does not conform to Operating System naming rules. Skipping package: "
                    + scanToProcess.getFileName());
            this.computerEntries = null;
            return false;
        }

        return true;
    }

    /**
     * Loads computer entries from a YAML file inside the scan package.
     * 
     * @param bs - the content of the YAML file
     * @param packageName - the name of the processed package
     * @return the parsed entries, or null if the file could not be parsed
     */
    private Map<String, String> loadComputerEntries(byte[] bs, String packageName) {
        Map<String, String> result = null;
        try {
            // A missing entry gives a null array, which makes the String constructor throw; like a
            // parse failure, this is caught and the method returns null.
            result = YAMLParser.parse(new String(bs, "UTF-8"));
        } catch (Exception e) {
            String message = "Invalid " + COMPUTER_FILENAME + " file. Following error occured: "
                    + e.getMessage();
            LT.warning(message);
        }

        return result;
    }

    /**
     * Performs a few simple check on if the content file received is not valid and can't be
     * processed
     * 
     * @param scanContent
     * @return true is package looks valid
     */
    private boolean contentValid(Map<String, byte[]> scanContent, String scanName) {
        // A null map means that unpacking failed or produced nothing.
        if (scanContent == null) {
            LT.warning("Empty scan content or some problems occured when uncompressing file. Skipping package: "
                    + scanName);
            return false;
        }

        if (!scanContent.containsKey(COMPUTER_FILENAME)) {
            LT.warning("Missing " + COMPUTER_FILENAME + " file. Skipping package: " + scanName);
            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.ibm.license.mgmt.scheduler.parallel.tasks.AbstractTransactionTask#freeMemory()
     */
    protected void freeMemory() {
        // Drops references so a finished task does not keep its data; after this, getName shows
        // the endpoint as null.
        this.currentImportTime = null;
        this.datasourceId = null;
        this.sequence = null;
        this.scansToProcess = null;
        this.endpointUniqueID = null;
        this.status = null;
        this.disconnectedComputer = null;
        this.disconnectedComputerDAO = null;
        this.computerEntries = null;
        this.computerHealthVO = null;
    }

    public String getName() {
        // Uses the current endpointUniqueID, which is the package-name ID until the computer.yml
        // value replaces it.
        return "ImportDisconnected for endpoint: " + endpointUniqueID;
    }

}
