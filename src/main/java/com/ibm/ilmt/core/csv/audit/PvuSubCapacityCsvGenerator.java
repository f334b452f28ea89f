/*
 * Writes the PVU sub-capacity audit report as CSV. loadTableData runs
 * GetPvuSubCapacityDetailsAction over the hwm table, computer group, date range and audit temp
 * table given to the constructor. loadAndPrintTableData sorts the returned beans by product and
 * then node, and turns each bean into one 30-cell row passed to printRow. getColumnNames builds
 * the localized header in the same positional order, so a column added, removed or moved in one
 * method must be matched in the other. Labels, booleans and dates are rendered with inherited
 * helpers and formatters.
 */
package com.ibm.ilmt.core.csv.audit;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.actions.csv.audit.GetPvuSubCapacityDetailsAction;
import com.ibm.ilmt.core.beans.csv.CsvServerComment;
import com.ibm.ilmt.core.beans.csv.PvuSubCapacityCsvBean;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PvuSubCapacityCsvGenerator extends AbstractAuditReportCsvGenerator<PvuSubCapacityCsvBean> {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME = PvuSubCapacityCsvGenerator.class.getName();
    
    /**
     * Orders rows by product name and then node name, using String.compareTo. That comparison is
     * case-sensitive and goes by UTF-16 code units, so "Zeta" sorts before "alpha". Both names
     * must be non-null, or sorting throws NullPointerException.
     */
    private static final Comparator<PvuSubCapacityCsvBean> SUB_COMPARATOR = new Comparator<PvuSubCapacityCsvBean>() {
        @Override
        public int compare(PvuSubCapacityCsvBean o1, PvuSubCapacityCsvBean o2) {
            //Sort by product name, then by node
            int result = o1.getProductName().compareTo(o2.getProductName());
            if (result == 0) result = o1.getNodeName().compareTo(o2.getNodeName());
            return result;
        }
    };

    private static final String GENERATOR_NAME = "pvu_sub_capacity";
    /**
     * Sizes both the header array and every row array. It must equal the number of counter++
     * assignments in each method. With one assignment too many the method throws
     * ArrayIndexOutOfBoundsException; with one too few the last cell stays null.
     */
    private static final int COLUMNS_NUMBER = 30;

    public PvuSubCapacityCsvGenerator(Locale locale, String encoding, boolean isWindows, String hwmTableName, long computerGroupId, Date startDate, Date endDate, TimeZone timeZone, Long sessionId, String auditTempTableName) {
        // The super constructor takes isWindows after the dates, while this constructor takes it
        // third, so the arguments cannot be forwarded in the same order. The generator name and
        // the output file name are fixed here.
        super(locale, encoding, GENERATOR_NAME, "pvu_sub_capacity.csv", hwmTableName, computerGroupId, startDate, endDate, isWindows, timeZone, sessionId, auditTempTableName);
    }

    @Override
    protected List<PvuSubCapacityCsvBean> loadTableData() throws IBMSlmException {
        LT.entry(CLASS_NAME, "loadTableData");

        GetPvuSubCapacityDetailsAction action = new GetPvuSubCapacityDetailsAction(hwmTableName, computerGroupId, startDate, endDate, auditTempTableName);
        // READ_UNCOMMITTED allows dirty reads, so the report may include rows that other
        // transactions have not yet committed.
        action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

        LT.exit(CLASS_NAME, "loadTableData");
        // The caller sorts this list in place with Collections.sort, so the list the action
        // returns must be modifiable.
        return action.getBeans();
    }

    @Override
    protected String[] getColumnNames() {
        LT.entry(CLASS_NAME, "getColumnNames()");
        
        // The counter walks the array from 0. The trailing index comments must stay in step with
        // the matching cells in loadAndPrintTableData.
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
        columns[counter++] = getLocalizedString("ColumnName.PvuPerCore");                           // 10
        columns[counter++] = getLocalizedString("ColumnName.CustomPvuPerCore");                     // 11
        columns[counter++] = getLocalizedString("ColumnName.CpuCoreSubCapacityLimit");              // 12
        columns[counter++] = getLocalizedString("ColumnName.CpuCoreSubCapacity");                   // 13
        columns[counter++] = getLocalizedString("ColumnName.PvuSubCapacityLimit");                  // 14
        columns[counter++] = getLocalizedString("ColumnName.PvuSubCapacity");                       // 15
        columns[counter++] = getLocalizedString("ColumnName.ServerComment");                        // 16

        columns[counter++] = getLocalizedString("ColumnName.VCPU");                                 // 17
        columns[counter++] = getLocalizedString("ColumnName.VirtualizationLayerId");                // 18

        columns[counter++] = getLocalizedString("ColumnName.Computer");                             // 19
        columns[counter++] = getLocalizedString("ColumnName.ComputerDeleted");                      // 20
        columns[counter++] = getLocalizedString("ColumnName.Os");                                   // 21
        columns[counter++] = getLocalizedString("ColumnName.Ip_Address");                           // 22
        columns[counter++] = getLocalizedString("ColumnName.ProductRelease");                       // 23
        columns[counter++] = getLocalizedString("ColumnName.Component");                            // 24
        columns[counter++] = getLocalizedString("ColumnName.Path");                                 // 25
        columns[counter++] = getLocalizedString("ColumnName.UnconfirmedProductInstance");           // 26
        columns[counter++] = getLocalizedString("ColumnName.LastSeen");                             // 27

        columns[counter++] = getLocalizedString("ColumnName.ExclusionComment");                     // 28
        columns[counter++] = getLocalizedString("ColumnName.FirstSeen");                            // 29

        LT.exit(CLASS_NAME, "getColumnNames()");
        return columns;
    }

    @Override
    protected void loadAndPrintTableData() throws IBMSlmException, IOException {
        LT.entry(CLASS_NAME, "loadAndPrintTableData()");

        List<PvuSubCapacityCsvBean> list = loadTableData();
        // Collections.sort is stable, so beans with equal product and node names keep the order in
        // which the action returned them.
        Collections.sort(list, SUB_COMPARATOR);

        for (PvuSubCapacityCsvBean bean : list)
        {
            String[] items = new String[COLUMNS_NUMBER];

            int counter = 0;

            items[counter++] = bean.getPublisherName();                                             // 0
            items[counter++] = bean.getImportedPartNumbers();                                       // 1
            items[counter++] = bean.getProductName();                                               // 2
            // A bundle id of 0 prints the localized "none" option text in place of the bundle
            // name, whatever getBundleName holds.
            items[counter++] = (bean.getBundleId() == 0L) ? getLocalizedString("FlexPoint.NoneOption") : bean.getBundleName();   // 3
            items[counter++] = String.valueOf(bean.getProductPvus());                               // 4
            // Uses the millisecond formatter and has no null check, unlike the last-seen and
            // first-seen cells, which test for null before formatting.
            items[counter++] = dateTimeOutputFormatWithMs.format(bean.getHwmTimestamp());           // 5
            items[counter++] = getBooleanText(bean.isRecalculationNeeded());                        // 6

            items[counter++] = bean.getNodeName();                                                  // 7
            items[counter++] = bean.getProcessor();                                                 // 8
            items[counter++] = bean.getProcessorBrandString();                                      // 9
            items[counter++] = String.valueOf(bean.getPvuPerCore());                                // 10
            items[counter++] = getBooleanText(bean.isCustomPvuPerCore());                           // 11
            items[counter++] = String.valueOf(bean.getNodeCpuCoreSubCapLimit());                    // 12
            items[counter++] = String.valueOf(bean.getNodeCpuCoreSubCap());                         // 13
            items[counter++] = String.valueOf(bean.getNodePvuSubCapLimit());                        // 14
            items[counter++] = String.valueOf(bean.getNodePvuSubCap());                             // 15
            // Only the two known CsvServerComment values are translated to localized text. Any
            // other value, including null, leaves the cell as an empty string.
            String serverComment = "";
            if (CsvServerComment.ALL_EXCLUDED.equals(bean.getServerComment())) {
                serverComment = getLocalizedString("ServerComment.AllExcluded");
            } else if (CsvServerComment.INCOMPLETE.equals(bean.getServerComment())) {
                serverComment = getLocalizedString("ServerComment.Incomplete");
            }
            items[counter++] = serverComment;                                                       // 16

            // The VCPU value goes through formatDoubleWithUnlimited rather than String.valueOf,
            // unlike the other numeric cells in this row.
            items[counter++] = formatDoubleWithUnlimited(bean.getVCPU());                           // 17

            items[counter++] = String.valueOf(bean.getVmId());                                      // 18

            items[counter++] = bean.getComputer();                                                  // 19
            items[counter++] = getBooleanText(bean.isComputerDeleted());                            // 20
            items[counter++] = bean.getComputerOs();                                                // 21
            items[counter++] = bean.getComputerIpAddress();                                         // 22
            items[counter++] = bean.getComputerProductRelease();                                    // 23
            items[counter++] = bean.getComputerComponentName();                                     // 24
            items[counter++] = bean.getComputerComponentPath();                                     // 25
            items[counter++] = getBooleanText(bean.isUnconfirmedProductInstance());                 // 26
            // A missing last-seen date puts null in the cell rather than an empty string. How that
            // null is written is up to printRow.
            items[counter++] = bean.getComputerLastSeen() != null ? dateTimeOutputFormat.format(bean.getComputerLastSeen()) : null;   // 27

            short exclusionReason = bean.getComputerReason();
            // Each newline in the exclusion comment becomes a space, so the cell text stays on one
            // line. A null comment stays null.
            String exclusionComment = bean.getComputerComment() != null ? bean.getComputerComment().replaceAll("\n", " ") : null;
            // The ternary covers the whole concatenation, so a reason of -1 gives an empty cell
            // even when a comment exists. Otherwise the localized reason text is followed by ": "
            // and the comment, but only if the comment is non-blank. For example, reason 3 with
            // comment "moved" gives the ExclusionReason.3 text plus ": moved". Reason 3 with
            // comment "  " gives only the reason text.
            items[counter++] = ((exclusionReason == -1) ? "" : getLocalizedString("ExclusionReason." + exclusionReason)
                    + ((exclusionComment == null) || (exclusionComment.trim().length() == 0) ? "" : (": " + exclusionComment)));    // 28

            items[counter++] = bean.getComputerFirstSeen() != null ? dateTimeOutputFormat.format(bean.getComputerFirstSeen()) : null; // 29

            // Cells are written in array order, which must match the header order from
            // getColumnNames.
            printRow(items);
        }

        LT.exit(CLASS_NAME, "loadAndPrintTableData()");
    }
}
