/*
 * Writes the RVU full-capacity audit report as CSV. loadTableData runs
 * GetRvuFullCapacityDetailsAction for the hwm table, computer group, date range and audit temp
 * table given to the constructor. loadAndPrintTableData sorts the beans by product and then node,
 * and prints each one as a 24-cell row. getColumnNames supplies the matching localized header, so
 * both methods must keep the same column order. Unlike the PVU sub-capacity report, there are no
 * per-core PVU, limit or VCPU columns, and full core capacity is reported instead.
 */
package com.ibm.ilmt.core.csv.audit;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.actions.csv.audit.GetRvuFullCapacityDetailsAction;
import com.ibm.ilmt.core.beans.csv.CsvServerComment;
import com.ibm.ilmt.core.beans.csv.RvuFullCapacityCsvBean;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RvuFullCapacityCsvGenerator extends AbstractAuditReportCsvGenerator<RvuFullCapacityCsvBean> {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String GENERATOR_NAME = "rvu_full_capacity";
    
    private static final String CLASS_NAME = RvuFullCapacityCsvGenerator.class.getName();

    /**
     * Sorts by product name first and then node name, with case-sensitive String.compareTo. Null
     * names throw NullPointerException during Collections.sort.
     */
    private static final Comparator<RvuFullCapacityCsvBean> FULL_COMPARATOR = new Comparator<RvuFullCapacityCsvBean>() {
        @Override
        public int compare(RvuFullCapacityCsvBean o1, RvuFullCapacityCsvBean o2) {
            //Sort by product name, then by node
            int result = o1.getProductName().compareTo(o2.getProductName());
            if (result == 0) result = o1.getNodeName().compareTo(o2.getNodeName());
            return result;
        }
    };

    /**
     * Must equal the number of cells filled in both getColumnNames and loadAndPrintTableData. An
     * extra assignment overflows the array, and a missing one leaves a trailing null.
     */
    private static final int COLUMNS_NUMBER = 24;

    public RvuFullCapacityCsvGenerator(Locale locale, String encoding, boolean isWindows, String hwmTableName, long computerGroupId, Date startDate, Date endDate, TimeZone timeZone, Long sessionId, String auditTempTableName) {
        // The super constructor expects isWindows after the dates, so its argument order differs
        // from this constructor's.
        super(locale, encoding, GENERATOR_NAME, "rvu_full_capacity.csv", hwmTableName, computerGroupId, startDate, endDate, isWindows, timeZone, sessionId, auditTempTableName);
    }

    @Override
    protected List<RvuFullCapacityCsvBean> loadTableData() throws IBMSlmException {
        LT.entry(CLASS_NAME, "loadTableData");

        GetRvuFullCapacityDetailsAction action = new GetRvuFullCapacityDetailsAction(hwmTableName, computerGroupId, startDate, endDate, auditTempTableName);
        // Runs the query at READ_UNCOMMITTED, so rows not yet committed by other transactions can
        // appear in the report.
        action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

        LT.exit(CLASS_NAME, "loadTableData");
        // The list is sorted in place by loadAndPrintTableData, so it must be a modifiable list.
        return action.getBeans();
    }

    @Override
    protected String[] getColumnNames() {
        LT.entry(CLASS_NAME, "getColumnNames()");

        // Filled by position. The index comments must match the cells produced for each bean.
        String[] columns = new String[COLUMNS_NUMBER];

        int counter = 0;

        columns[counter++] = getLocalizedString("ColumnName.PublisherName");                        // 0
        columns[counter++] = getLocalizedString("ColumnName.ImportedPartNumbers");                  // 1
        columns[counter++] = getLocalizedString("ColumnName.ProductName");                          // 2
        columns[counter++] = getLocalizedString("ColumnName.BundleName");                           // 3
        columns[counter++] = getLocalizedString("ColumnName.LicensePeakValue");                     // 4
        columns[counter++] = getLocalizedString("ColumnName.LicensePeakValueTime");                 // 5
        columns[counter++] = getLocalizedString("ColumnName.RecalculationNeeded");                  // 6

        columns[counter++] = getLocalizedString("ColumnName.ServerName");                           // 7
        columns[counter++] = getLocalizedString("ColumnName.Processor");                            // 8
        columns[counter++] = getLocalizedString("ColumnName.ProcessorBrandString");                 // 9
        columns[counter++] = getLocalizedString("ColumnName.CpuCoreFullCapacity");                  // 10
        columns[counter++] = getLocalizedString("ColumnName.ServerComment");                        // 11

        columns[counter++] = getLocalizedString("ColumnName.VirtualizationLayerId");                // 12

        columns[counter++] = getLocalizedString("ColumnName.Computer");                             // 13
        columns[counter++] = getLocalizedString("ColumnName.ComputerDeleted");                      // 14
        columns[counter++] = getLocalizedString("ColumnName.Os");                                   // 15
        columns[counter++] = getLocalizedString("ColumnName.Ip_Address");                           // 16
        columns[counter++] = getLocalizedString("ColumnName.ProductRelease");                       // 17
        columns[counter++] = getLocalizedString("ColumnName.Component");                            // 18
        columns[counter++] = getLocalizedString("ColumnName.Path");                                 // 19
        columns[counter++] = getLocalizedString("ColumnName.UnconfirmedProductInstance");           // 20
        columns[counter++] = getLocalizedString("ColumnName.LastSeen");                             // 21

        columns[counter++] = getLocalizedString("ColumnName.ExclusionComment");                     // 22
        columns[counter++] = getLocalizedString("ColumnName.FirstSeen");                            // 23

        LT.exit(CLASS_NAME, "getColumnNames()");
        return columns;
    }

    @Override
    protected void loadAndPrintTableData() throws IBMSlmException, IOException {
        LT.entry(CLASS_NAME, "loadAndPrintTableData()");

        List<RvuFullCapacityCsvBean> list = loadTableData();
        // A stable sort, so beans that tie on product and node keep the load order.
        Collections.sort(list, FULL_COMPARATOR);

        for (RvuFullCapacityCsvBean bean : list)
        {
            String[] items = new String[COLUMNS_NUMBER];

            int counter = 0;

            items[counter++] = bean.getPublisherName();                                             // 0
            items[counter++] = bean.getImportedPartNumbers();                                       // 1
            items[counter++] = bean.getProductName();                                               // 2
            // A bundle id of 0 shows the localized "none" option instead of the bundle name.
            items[counter++] = (bean.getBundleId() == 0L) ? getLocalizedString("FlexPoint.NoneOption") : bean.getBundleName();   // 3
            items[counter++] = String.valueOf(bean.getProductRvus());                               // 4
            // The peak time is formatted with milliseconds and without a null check.
            items[counter++] = dateTimeOutputFormatWithMs.format(bean.getHwmTimestamp());           // 5
            items[counter++] = getBooleanText(bean.isRecalculationNeeded());                        // 6

            items[counter++] = bean.getNodeName();                                                  // 7
            items[counter++] = bean.getProcessor();                                                 // 8
            items[counter++] = bean.getProcessorBrandString();                                      // 9
            items[counter++] = String.valueOf(bean.getNodeCpuCoreFullCap());                        // 10
            // Only ALL_EXCLUDED and INCOMPLETE map to localized text. Any other value, including
            // null, gives an empty cell.
            String serverComment = "";
            if (CsvServerComment.ALL_EXCLUDED.equals(bean.getServerComment())) {
                serverComment = getLocalizedString("ServerComment.AllExcluded");
            } else if (CsvServerComment.INCOMPLETE.equals(bean.getServerComment())) {
                serverComment = getLocalizedString("ServerComment.Incomplete");
            }
            items[counter++] = serverComment;                                                       // 11

            items[counter++] = String.valueOf(bean.getVmId());                                      // 12

            items[counter++] = bean.getComputer();                                                  // 13
            items[counter++] = getBooleanText(bean.isComputerDeleted());                            // 14
            items[counter++] = bean.getComputerOs();                                                // 15
            items[counter++] = bean.getComputerIpAddress();                                         // 16
            items[counter++] = bean.getComputerProductRelease();                                    // 17
            items[counter++] = bean.getComputerComponentName();                                     // 18
            items[counter++] = bean.getComputerComponentPath();                                     // 19
            items[counter++] = getBooleanText(bean.isUnconfirmedProductInstance());                 // 20
            // A null last-seen date leaves a null cell, which printRow then handles.
            items[counter++] = bean.getComputerLastSeen() != null ? dateTimeOutputFormat.format(bean.getComputerLastSeen()) : null;   // 21

            short exclusionReason = bean.getComputerReason();
            // The comment is used exactly as stored, with any newlines kept, unlike the PVU
            // sub-capacity report, which replaces them with spaces.
            String exclusionComment = bean.getComputerComment();
            // A reason of -1 gives an empty cell and ignores the comment, because the ternary
            // covers the whole concatenation. Any other reason gives its localized text, plus ": "
            // and the comment when the comment is non-null and not blank. For example, reason 2
            // with comment "lab" gives the ExclusionReason.2 text plus ": lab".
            items[counter++] = ((exclusionReason == -1) ? "" : getLocalizedString("ExclusionReason." + exclusionReason)
                    + ((exclusionComment == null) || (exclusionComment.trim().length() == 0) ? "" : (": " + exclusionComment)));    // 22

            // A null first-seen date gives a null cell, in the same way as the last-seen cell.
            items[counter++] = bean.getComputerFirstSeen() != null ? dateTimeOutputFormat.format(bean.getComputerFirstSeen()) : null; // 23

            // Writes one row per bean, in sorted order, with cells in header order.
            printRow(items);
        }

        LT.exit(CLASS_NAME, "loadAndPrintTableData()");
    }
}
