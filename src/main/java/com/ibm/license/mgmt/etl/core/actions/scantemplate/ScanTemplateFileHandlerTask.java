/*
 * Imports one computer's uploaded scanned-disks file into its scan template rows. processTask
 * unpacks the upload (zip or tar.gz) and keeps its first entry. It then finds or creates the
 * computer's LastImportedScan record for type shared_info and skips the file when the stored sha1
 * equals the upload's. Otherwise, if the entry name is digits followed by _scanneddisks.csv, the
 * CSV is parsed into templates keyed by name and compared with the computer's current templates.
 * New ones are inserted, and changed or vanished ones are updated. The sha1 is then stored and
 * ScanTempleteStatistics counts the work. Any exception is logged and the transaction rolled back,
 * not passed on.
 */
package com.ibm.license.mgmt.etl.core.actions.scantemplate;

import com.ibm.license.mgmt.bl.system.LastImportedScanBO;
import com.ibm.license.mgmt.dao.DAO.PersistentVO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.ScanTemplateType;
import com.ibm.license.mgmt.dao.sam.ScanTemplatesDAO;
import com.ibm.license.mgmt.dao.sam.ScanTemplatesDAO.ScanTemplatesVO;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks.UploadSharedDisksToTempAction;
import com.ibm.license.mgmt.etl.core.actions.download.CompressedScanFileUtils;
import com.ibm.ilmt.core.scheduler.parallel.tasks.AbstractTransactionTask;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.pdf.csv.CSVParser;
import com.ibm.license.mgmt.pdf.csv.CSVRecord;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ScanTemplateFileHandlerTask extends AbstractTransactionTask {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = ScanTemplateFileHandlerTask.class.getSimpleName();
    /**
     * matches() must cover the whole name, so "123_scanneddisks.csv" is accepted while
     * "abc_scanneddisks.csv" and "123_scanneddisks.csv.bak" are not.
     */
    private static final String SCAN_TEMPLATE_INFO_NAME_PATTERN = "([0-9]+)_scanneddisks(\\.csv)";
    private static final String scanFilePrefix = "shared_info";
    /**
     * Column positions in each CSV record: internal id, template type name, name, and mount state.
     */
    private static final int COLUMN_INTERNAL_ID = 0;
    private static final int COLUMN_TYPE = 1;
    private static final int COLUMN_NAME = 2;
    private static final int COLUMN_MOUNT_POINT = 3;

    protected LastImportedScanBO lisBO;

    private byte[] fileContent;
    private String fileExt;
    private String sha1;
    private Long computerId;
    private Long datasourceId;
    private Pattern scanFileNamePattern = Pattern.compile(SCAN_TEMPLATE_INFO_NAME_PATTERN);
    
    public ScanTemplateFileHandlerTask(byte[] fileContent, String fileExt, Long computerId, String sha1, Long datasourceId) {
        super(1);
        this.fileContent = fileContent;
        this.fileExt = fileExt;
        this.computerId = computerId;
        this.sha1 = sha1;
        this.datasourceId = datasourceId;
    }
    
    @Override
    protected void freeMemory() {
        lisBO = null;
        fileContent = null;
        fileExt = null;
        sha1 = null;
        computerId = null;
        datasourceId = null;
        
    }

    public String getName() {
        return "Scan Template upload for the computerId: " + computerId;
    }
    
    @Override
    protected void processTask() throws Exception {
        final String METHOD = "processTask";
        LT.enter(CLASSNAME, METHOD);
        try {
            Map.Entry<String, byte[]> unzippedFile = this.uncompressContentFiles(fileContent, fileExt);
            // Releases the packed bytes right after unpacking, so they can be collected while the
            // import runs.
            fileContent = null;
            fileExt = null;
            if (unzippedFile != null) {

                try {
                    // A newly created record has no sha1, so the first file for a computer always
                    // passes the check below.
                    lisBO = LastImportedScanBO.findByComputerAndScanType(computerId, scanFilePrefix);
                    if (lisBO == null) {
                        lisBO = new LastImportedScanBO();
                         // create new LastImportedScan based on computerId/scanType pair
                        lisBO.setComputerId(computerId);
                        lisBO.setScanType(scanFilePrefix);
                        lisBO.insert();
                    }
                } catch (SlmException e) {
                    LT.warning(CLASSNAME, "processTask", e.getLocalizedMessage());
                    throw e;
                }
    
                // If the name check fails, the sha1 is not stored, so the same upload is examined
                // again next time.
                if (lisBO.getSha1() == null || (!lisBO.getSha1().equals(sha1))) {
                    // check whether the file name is valid
                    if (isValidFileName(unzippedFile.getKey())) {
                        
                        LT.debug(CLASSNAME + "::" + METHOD + " - file " + unzippedFile.getKey());
                        // The unpacked bytes are decoded as UTF-8 before CSV parsing.
                        BufferedReader bfReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(unzippedFile.getValue()),"UTF-8"));
                        importTheScanTemplateFile(computerId, bfReader, datasourceId);

                        // The sha1 is stored only after the import returned normally. If the
                        // import throws, this is skipped and the catch rolls the transaction back.
                        lisBO.setSha1(sha1);
                        lisBO.update();

                        ScanTempleteStatistics.increaseNumberOfProcessedFiles();
                    }
                }
            }
        } catch (Exception e) {
            LT.warning(CLASSNAME, METHOD, "Some error occured during importing the scan template info from files for endpoint : " + computerId + ".");
            // The exception is swallowed after the rollback, so the task itself ends normally and
            // only the warning records the failure.
            TransactionManagerFactory.getTransactionManager().rollback();
        }
        LT.exit(CLASSNAME, METHOD);
    }
    
    
    
    /**
     * Compares the parsed file with the stored templates by name. Inserts are the detected
     * templates that are not equal to a current one and are not marked deleted, so an unmounted
     * disk is never inserted as new. Each current template missing from the file is set deleted
     * and updated, even if it was already deleted. One whose internal id, deleted flag or type
     * differs is replaced by the detected template, which takes over its oid. Example: stored
     * "/data" with id 5, file "/data" with id 7, so the file's row is updated under the stored
     * oid.
     */
    public static void importTheScanTemplateFile(Long computerId, Reader reader, Long datasourceId) throws SlmException, IOException {
        ScanTemplatesDAO dao = (ScanTemplatesDAO) DAOFactory.getOrCreate(ScanTemplatesDAO.class);
        Map<String, ScanTemplatesDAO.ScanTemplatesVO> detectedScanTemplates = parseScanTemplatesFile(computerId, reader);
        Map<String, ScanTemplatesDAO.ScanTemplatesVO> currentScanTemplates = dao.findAllForComputer(computerId);
        
        Set<PersistentVO> newScanTemplates = new HashSet<>();
        newScanTemplates.addAll(detectedScanTemplates.values());
        // Which detected rows count as already present depends on how ScanTemplatesVO defines
        // equality.
        newScanTemplates.removeAll(currentScanTemplates.values());
        newScanTemplates = newScanTemplates.stream().filter(x -> !((ScanTemplatesVO) x).isDeleted()).collect(Collectors.toSet());
        
        Set<PersistentVO> scanTemplatesToUpdate = new HashSet<>();
        
        for (ScanTemplatesVO vo : currentScanTemplates.values()) {
            ScanTemplatesVO detected = detectedScanTemplates.get(vo.getName());
           
            if (detected == null) {
            	// no longer detected: mark as deleted
            	vo.setDeleted(true);
            	scanTemplatesToUpdate.add(vo);
            } else if (!Objects.equals(detected.getInternalId(), vo.getInternalId()) || !(detected.isDeleted() == vo.isDeleted()) || !Objects.equals(detected.getType(), vo.getType())) {
                detected.setOid(vo.getOid());
                scanTemplatesToUpdate.add(detected);
            }
        }
        
        dao.insertAll(newScanTemplates);
        ScanTempleteStatistics.increaseNumberOfNewScanTemplates(newScanTemplates.size());
        // The update count includes templates that were only marked deleted.
        dao.updateAll(scanTemplatesToUpdate);
        ScanTempleteStatistics.increaseNumberOfNewUpdatedTemplates(scanTemplatesToUpdate.size());
    }
    
    /**
     * Builds one template per valid record, keyed by name, so a later record with the same name
     * replaces an earlier one. A record whose internal id has already been seen is skipped. Any
     * exception while reading a record, such as a non-numeric id or a missing column, drops just
     * that record with a debug log.
     */
    public static Map<String, ScanTemplatesVO> parseScanTemplatesFile(Long computerId, Reader reader) throws IOException {
        Map<String, ScanTemplatesVO> scanTemplates = new HashMap<>();
        Set<Long> seenInternalIds = new HashSet<>();
        for (CSVRecord csvRecord : new CSVParser(reader)) {
            ScanTemplatesVO vo = new ScanTemplatesVO();
            vo.setComputerId(computerId);
            try {
                Long internalId = Long.valueOf(csvRecord.get(COLUMN_INTERNAL_ID));
                if (seenInternalIds.contains(internalId)) {
                    // was processed earlier
                    LT.warning("ParseScanTemplatesFile: ID " + internalId + " already processed, skipping.");
                    continue;
                }
                // The id is recorded before type and name are read, so if this record then fails,
                // a later record with the same id is still skipped.
                seenInternalIds.add(internalId);
                vo.setInternalId(internalId);
                vo.setType(ScanTemplateType.getInstanceByName(csvRecord.get(COLUMN_TYPE)).getId());
                String name = csvRecord.get(COLUMN_NAME);
                if (vo.getType().equals(ScanTemplateType.CIFS.getId())) {
                    // CIFS names are reformatted before being used as the key, so they compare in
                    // the same form as the stored names.
                    name = UploadSharedDisksToTempAction.checkAndCorrectFormatOfCIFSExportDirectory(name);
                }
                vo.setName(name);
                // Only the text "unmounted", in any letter case, marks the template deleted. Any
                // other value leaves it active.
                vo.setDeleted(csvRecord.get(COLUMN_MOUNT_POINT).equalsIgnoreCase("unmounted"));
                scanTemplates.put(name, vo);
            } catch (Exception e) {
                LT.debug("ParseScanTemplatesFile: Invalid record in the parsing CSV file", e);
            }
        }
        return scanTemplates;
    }
    
    /**
     * Only the exact extensions "zip" and "tar.gz" are accepted, and anything else throws
     * CODIF8148E. Just the first entry the returned map yields is kept. For an empty archive,
     * next() throws NoSuchElementException, which processTask turns into a rollback.
     */
    protected Entry<String, byte[]> uncompressContentFiles(byte[] fileContent, String fileExt) throws SlmException {
        final String METHOD = "uncompressContentFiles";
        
        Entry<String, byte[]> result = null;
        if (fileExt.equals("zip")) {
            Map<String, byte[]> zipContents = CompressedScanFileUtils.uncompressZipFile(fileContent);
            result = zipContents.entrySet().iterator().next(); // get the first file
        } else if (fileExt.equals("tar.gz")) {
            Map<String, byte[]> zipContents = CompressedScanFileUtils.uncompressTarGzFile(fileContent);
            result = zipContents.entrySet().iterator().next(); // get the first file
        } else {
            // not supported
            LT.warning(CLASSNAME, METHOD, "File extension is not supported: " + fileExt);
            throw new SlmException("CODIF8148E");
        }

        return result;
    }
    
    protected boolean isValidFileName(String filename) {
        // file name is XXXX_scanneddisks.csv where XXXX is numeric
        Matcher m = scanFileNamePattern.matcher(filename);
        return m.matches();
    }
}
