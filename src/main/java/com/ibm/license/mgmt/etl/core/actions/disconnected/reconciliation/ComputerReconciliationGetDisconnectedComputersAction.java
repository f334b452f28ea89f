/*
 * Finds the newest disconnected scan package for each endpoint in the datasource's directory,
 * reads the computer.yml inside it, and builds one ComputerReconciliationVO for each endpoint
 * whose package name and computer.yml agree on the endpoint id. doAction first scans only file
 * names, keeping a map from endpoint id to the newest file and its date. It then opens just those
 * packages through DisconnectedScansFilesDispatcher. The collected records are sorted, and within
 * each run of records with the same name and IP only the first is flagged current. Results are
 * read through getComputers after the action has run.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected.reconciliation;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.dao.bigfix.reconciliation.ComputerReconciliationDAO.ComputerReconciliationVO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.etl.core.actions.disconnected.DisconnectedScansFilesDispatcher;
import com.ibm.license.mgmt.etl.core.actions.disconnected.SupportedScanFilesUTIL;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.yamlparser.YAMLParser;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComputerReconciliationGetDisconnectedComputersAction extends AbstractAction {
    /**
     * Mutable holder for the newest package seen so far for one endpoint; doAction updates its
     * fields in place instead of replacing the map entry.
     */
    private class FileDateInfo {
        public String fileName;

        public Date date;

        public FileDateInfo(final String fileName, final Date date) {
            this.date = date;
            this.fileName = fileName;
        }
    }

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = ComputerReconciliationGetDisconnectedComputersAction.class.getName();

    private static final String COMPUTER_FILENAME = "computer.yml";

    private DatasourceDatabaseBO datasource;

    /**
     * Filled by doAction and handed out unchanged by getComputers.
     */
    private List<ComputerReconciliationVO> computers;

    public ComputerReconciliationGetDisconnectedComputersAction(final DatasourceDatabaseBO datasource) {
        this.datasource = datasource;
        computers = new LinkedList<ComputerReconciliationVO>();
    }

    /**
     * Decodes the bytes as UTF-8 and parses them as YAML. Any exception is logged as a warning and
     * turns into a null result, which doAction treats as skip this package. That includes the
     * NullPointerException raised when the package has no computer.yml entry and bs is null.
     */
    private Map<String, String> loadComputerEntries(final byte[] bs) {
        Map<String, String> result = null;
        try {
            result = YAMLParser.parse(new String(bs, "UTF-8"));
        } catch (Exception e) {
            String message = "Invalid computer.yml file. Following error occured: " + e.getMessage();
            LT.warning(message);
        }
        return result;
    }

    @Override
    protected void doAction() throws SlmException {
        final String METHOD = "doAction";
        LT.enter(CLASSNAME, METHOD);
        LT.debug("Getting Disconnected computers for datasource id = " + datasource.getDatasourceId()
                + ". Getting IP Address property ids.");
        // The datasource's database value is used as the path of the directory that holds the
        // disconnected packages.
        File disconnectedDirectory = new File(datasource.getDatabase());
        // Accepts names made of twelve digits, a dash, an endpoint id and a zip or tar.gz
        // extension in all lower or all upper case. For 123456789012-ep-1.zip, group 1 is
        // 123456789012, which is parsed as the scan date, and group 2 is ep-1, because the greedy
        // middle group keeps every dash after the first.
        Pattern disconnectedOutputPattern = Pattern
                .compile("\\A(\\d{12})-(.*)\\.(zip|tar\\.gz|ZIP|TAR\\.GZ)\\z");
        Map<String, FileDateInfo> latestFilesByEndpoint = new HashMap<String, FileDateInfo>();
        for (File file : disconnectedDirectory.listFiles()) {
            if (file.isFile()) {
                Matcher m = disconnectedOutputPattern.matcher(file.getName());
                if (m.matches() && m.groupCount() == 3) {
                    String endpointID = m.group(2);
                    Date scanDate = DBDateUtility.parseScanDate(m.group(1));
                    FileDateInfo info = latestFilesByEndpoint.get(endpointID);
                    if (info == null) {
                        latestFilesByEndpoint.put(endpointID, new FileDateInfo(file.getName(), scanDate));
                    } else if (scanDate.after(info.date)) {
                        info.date = scanDate;
                        info.fileName = file.getName();
                    }
                }
            }
        }
        for (String endpointId : latestFilesByEndpoint.keySet()) {
            FileDateInfo info = latestFilesByEndpoint.get(endpointId);
            DisconnectedScansFilesDispatcher.setupDispatcher(datasource.getDatasourceId(),
                    new File(datasource.getDatabase()));

            // Only the newest package per endpoint is opened; older ones were already dropped
            // during the name scan.
            Map<String, byte[]> files = DisconnectedScansFilesDispatcher.getUncompressScanContent(info.fileName);
            Map<String, String> computerEntries = loadComputerEntries(files.get(COMPUTER_FILENAME));
            if (computerEntries == null) {
                continue;
            }

            // A computer.yml without the endpoint id field yields null here, which fails the
            // equality test below and skips the package.
            String endpointIdFromComputerYML = computerEntries
                    .get(SupportedScanFilesUTIL.ComputerYmlFields.ENDPOINT_ID.getValue());
            /* Skip packages whose computer.yml belongs to a different endpoint than the package name says */
            if (!endpointId.equals(endpointIdFromComputerYML)) {
                LT.debug("Endpoint id from computer.yml files does not match "
                        + "with id from package name - skip package and continue");
                continue;
            }
            ComputerReconciliationVO computerInfo = new ComputerReconciliationVO();

            computerInfo.setName(computerEntries.get(SupportedScanFilesUTIL.ComputerYmlFields.COMPUTER_NAME.getValue()));
            // Last seen comes from the date in the package file name, not from anything inside
            // computer.yml.
            computerInfo.setLastSeen(info.date);
            computerInfo.setEndpointId(endpointIdFromComputerYML);

            String computerIp = computerEntries.get(SupportedScanFilesUTIL.ComputerYmlFields.IP_ADDRESS.getValue());
            if (computerIp == null) {
                computerIp = "";
            }
            // Each run of whitespace becomes one newline, and a trailing newline is added if
            // missing. So a b becomes a\nb\n, and a missing or empty IP field becomes a single
            // newline.
            computerIp = computerIp.replaceAll("\\s+", "\n");

            if (computerIp.endsWith("\n")) {
                computerInfo.setIpAddress(computerIp);
            } else {
                computerInfo.setIpAddress(computerIp + "\n");
            }
            computers.add(computerInfo);
        }
        // Relies on the natural ordering of ComputerReconciliationVO to place records with the
        // same name and IP next to each other. The loop below compares each record only with the
        // first record of the current run, so whichever sorts first in a run is the one marked
        // current.
        Collections.sort(computers);
        ComputerReconciliationVO currentForGivenNameAndIpPair = null;
        for (ComputerReconciliationVO vo : computers) {
            if (currentForGivenNameAndIpPair == null) {
                currentForGivenNameAndIpPair = vo;
                currentForGivenNameAndIpPair.setCurrent(true);
            } else {
                if (vo.sameNameAndIp(currentForGivenNameAndIpPair)) {
                    vo.setCurrent(false);
                } else {
                    currentForGivenNameAndIpPair = vo;
                    currentForGivenNameAndIpPair.setCurrent(true);
                }
            }
        }
        LT.exit(CLASSNAME, METHOD);
    }

    public List<ComputerReconciliationVO> getComputers() {
        return computers;
    }
}
