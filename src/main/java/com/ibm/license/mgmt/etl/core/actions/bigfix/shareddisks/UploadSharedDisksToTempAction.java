/*
 * Turns per-computer shared-disk text into computer-to-disk relation rows and registers shared
 * disks not seen before, then writes both in one action. Callers pass each computer's text to
 * processShareDisksData, which splits it into lines and then into three values per line, resolves
 * the disk type, normalizes CIFS export directories and looks the directory up in the map given to
 * the constructor. An unknown directory gets the next ID above the highest seen, is added to that
 * map and is queued as a new share. doAction then inserts the new shares, commits, inserts the
 * queued relations into the temporary table and resets both queues.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix.shareddisks;

import com.ibm.license.mgmt.bl.sam.SharedDiskBO;
import com.ibm.license.mgmt.dao.sam.ScanTemplateType;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO.SharedDiskComputerRelVO;
import com.ibm.license.mgmt.dao.sam.SharedDiskDAO.SharedDiskVO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UploadSharedDisksToTempAction extends AbstractAction {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASSNAME = UploadSharedDisksToTempAction.class.getName();

    public static final String DATA_SEPARATOR = ",";

    public static final String NEW_DATA_SEPARATOR = ";";

    /**
     * Highest shared-disk OID assigned so far; each new disk takes the next value.
     */
    private long maxSharedDisksID = 0;

    /**
     * Keyed by export directory and modified in place when a disk is registered, so later lines,
     * and any holder of the same map, see new disks.
     */
    Map<String, SharedDiskDAO.SharedDiskVO> allShares = null;

    List<SharedDiskDAO.SharedDiskVO> newShares = new ArrayList<>();

    List<SharedDiskDAO.SharedDiskComputerRelVO> sharedDisksRels = new ArrayList<>();

    public UploadSharedDisksToTempAction(Map<String, SharedDiskDAO.SharedDiskVO> allShares) {
        this.allShares = allShares;
        // Example: OIDs 4, 9 and 7 give 9, so the first new disk gets 10; an empty map gives 0 and
        // the first new disk gets 1.
        maxSharedDisksID = allShares.values().stream().mapToLong(w -> w.getOid()).max().orElse(0L);
    }

    @Override
    protected void doAction() throws SlmException {
        String METHOD = "doAction";
        LT.enter(CLASSNAME, METHOD);
        LT.debug(CLASSNAME + "::" + METHOD + ": Uploading shared disks data to temporary table (" + getNumberToUpload() + " records).");
        // Shares are inserted and committed before the relations, which carry the OIDs of the
        // shares registered here.
        SharedDiskBO.insertAll(newShares);
        // clear newShares
        newShares = new ArrayList<SharedDiskDAO.SharedDiskVO>();
        commit();
        SharedDiskBO.insertAllRelsToTemp(sharedDisksRels);
        // Resetting both queues means a later doAction does not insert the same rows again, and
        // getNumberToUpload then returns 0.
        sharedDisksRels = new ArrayList<>();
        LT.exit(CLASSNAME, METHOD);
    }

    public void processShareDisksData(long computerId, String sharedDisksData) throws SlmException {
        List<SharedDiskComputerRelVO> tmp = parseSharedDisksAnalysisRecord(computerId, sharedDisksData);
        sharedDisksRels.addAll(tmp);
    }

    /**
     * Counts only queued relations, not new shares, so the log line in doAction reports relations.
     */
    public int getNumberToUpload() {
        return sharedDisksRels.size();
    }

    /**
     * Whitespace-only lines are skipped, and any line whose mapping throws is logged and dropped,
     * so one bad line never stops the rest of the record.
     */
    private List<SharedDiskComputerRelVO> parseSharedDisksAnalysisRecord(long computerId, String record) {
        String METHOD = "parseSharedDisksAnalysisRecord";
        List<SharedDiskComputerRelVO> result = new ArrayList<>();
        // This splits based on all known line endings: \n, \r or \r\n
        String[] lines = record.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) {
                SharedDiskComputerRelVO vo = null;
                try {
                    vo = mapToSharedDiskRel(lines[i], computerId);
                } catch (Throwable e) {
                    LT.warning(getWarningMessage(METHOD, computerId, lines[i]));
                    continue;
                }
                // A null result means the line failed validation or had an unsupported type; both
                // cases were already logged.
                if (vo != null) {
                    result.add(vo);
                }
            }

        }
        return result;
    }

    /**
     * If shared disk type is not supported, such data is not mapped.
     */
    private SharedDiskComputerRelVO mapToSharedDiskRel(String line, long computerId) throws ParseException {
        // Values are separated by ';' if the line contains it, otherwise by ','
        String[] parts = null;
        // A line containing ';' anywhere is split only on ';', so "NFS;host:/a,b;/mnt" keeps the
        // comma inside the directory. String.split drops trailing empty values, so "NFS;dir;"
        // yields two parts and fails validation.
        if (line.contains(NEW_DATA_SEPARATOR)) {
            parts = line.split(NEW_DATA_SEPARATOR);
        } else {
            parts = line.split(DATA_SEPARATOR);
        }
        // Validation checks the untrimmed parts, so a value of only spaces passes there and
        // becomes empty after trimming below.
        if (!validateSharedDiskLine(line, parts, computerId)) {
            return null;
        }

        ScanTemplateType type = null;
        try {
            // An unknown type name is reported by IllegalArgumentException; it is logged at info
            // level and the line yields no relation.
            type = ScanTemplateType.getInstanceByName(parts[0].trim());
        } catch (IllegalArgumentException e) {
            LT.info(CLASSNAME, "mapToSharedDiskRel",
                    "Unsupported type of shared disk: " + parts[0].trim() + "(" + line + ").");
            return null;
        }
        // We need to check here if export directory of CIFS shared disk is in normalized format
        String exportDirectory = parts[1].trim();
        // Only CIFS directories are normalized before the lookup, so "srv:/share" and
        // "//srv/share" resolve to the same disk.
        if (type.equals(ScanTemplateType.CIFS)) {
            exportDirectory = checkAndCorrectFormatOfCIFSExportDirectory(exportDirectory);
        }
        String mountPoint = parts[2].trim();

        // Reuse a known shared disk or register a new one
        SharedDiskVO sharedDiskVO = allShares.get(exportDirectory);
        if (sharedDiskVO == null) {
            sharedDiskVO = new SharedDiskVO();
            sharedDiskVO.setType(type);
            sharedDiskVO.setExportedDirectory(exportDirectory);
            // Pre-increment: the counter is raised first, so the new OID is never equal to an
            // existing one from the map.
            sharedDiskVO.setOid(++maxSharedDisksID);
            // Cache for future imports
            allShares.put(exportDirectory, sharedDiskVO);
            // Cache new registered SharedDisks
            newShares.add(sharedDiskVO);
        }
        return new SharedDiskComputerRelVO(computerId, sharedDiskVO.getOid(), mountPoint);
    }

    /**
     * Normalizes a CIFS export directory to the //server/... form. A directory
     * not starting with "//" gets the prefix and its first ":/" replaced by "/".
     */
    public static String checkAndCorrectFormatOfCIFSExportDirectory(String exportDirectory) {
        String result = exportDirectory;
        // Example: "srv:/data/x" becomes "//srv/data/x", and "srv/data" becomes "//srv/data";
        // "//srv/a" is returned unchanged. Only the first ":/" is replaced.
        if (!result.startsWith("//")) {
            result = "//" + result.replaceFirst(":/", "/");
        }
        return result;
    }

    /**
     * Returns false, after a warning naming the computer, when there are not exactly three values
     * or any value is empty.
     */
    private static boolean validateSharedDiskLine(String line, String[] parts, long computerId) {
        String METHOD = "validateSharedDiskLine";
        boolean valid = true;
        if (parts.length != 3) {
            LT.warning(CLASSNAME, METHOD,
                    "Incorrect number of values in line (should be 3): '" + line + "'. Skipping share disks record from computer " + computerId + ".");
            valid = false;
        } else {
            if (parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
                LT.warning(CLASSNAME, METHOD, "Empty values in line: '" + line
                        + "'. Skipping share disks record from computer " + computerId + ".");
                valid = false;
            }
        }
        return valid;
    }

    private String getWarningMessage(String METHOD, long computerId, String line) {
        return CLASSNAME + "::" + METHOD + ": Invalid format of share disks information records (" + line
                + "). Skipping share disks record from computer " + computerId + ".";
    }
}
