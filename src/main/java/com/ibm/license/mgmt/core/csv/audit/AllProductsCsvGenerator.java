/*
 * Builds a CSV of product instances for one computer group and time window. loadAndPrintTableData
 * fetches beans through GetAllInstancesDetailsAction, sorts them by product name, metric id and
 * server name, and writes one row of COLUMNS_NUMBER cells per bean, in the same cell order as
 * getColumnNames. The constructor keeps only the publisher filters of the incoming report filter,
 * and loadTableData passes them to the action. Each printed row adds its product id to a set that
 * callers read through getProductIds once printing has run; before that the set is empty.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.license.mgmt.beans.report.AllProductBean;
import com.ibm.license.mgmt.core.actions.csv.audit.GetAllInstancesDetailsAction;
import com.ibm.license.mgmt.core.actions.csv.audit.GetDetailsActionHelper;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The class generates the bundling_definitions.csv (List with all products and
 * instances).
 * <p>
 */
public class AllProductsCsvGenerator extends
        AbstractAuditReportCsvGenerator<AllProductBean> {
    public final static String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String GENERATOR_NAME = "bundling_definitions"; //$NON-NLS-1$
    private static final String CLASS_NAME = AllProductsCsvGenerator.class
            .getName();
    /**
     * Orders by product name, then metric id, then server name, with a null server name placed
     * before any non-null one. For example, two beans equal on name and metric, one with a null
     * server and one with "srvA", compare as -1, so the null one prints first. Product name and
     * metric id are dereferenced without checks, so they must be non-null.
     */
    private static final Comparator<AllProductBean> OTHER_COMPARATOR = 
    	new Comparator<AllProductBean>() {
        public int compare(AllProductBean o1,AllProductBean o2) {
            int result = o1.getProductName().compareTo(o2.getProductName());
            if (result == 0) {
                result = o1.getMetricId().compareTo(o2.getMetricId());

                if (result == 0) {
                    if (o1.getServerName() == null) {
                        if (o2.getServerName() == null) {
                            result = 0;
                        } else {
                            result = -1;
                        }
                    } else {
                        if (o2.getServerName() == null) {
                            result = 1;
                        } else {
                            result = o1.getServerName().compareTo(
                                    o2.getServerName());
                        }
                    }
                }
            }
            return result;
        }
    };
    /**
     * Must match both the header entries filled in getColumnNames and the cells filled per row. A
     * new column without raising this throws ArrayIndexOutOfBoundsException, and a value left too
     * high leaves null trailing cells.
     */
    private static final int COLUMNS_NUMBER = 22;

    // set with all productIds of the printed rows
    private Set<Long> productIds = new HashSet<Long>();

    /**
     * Holds only the publisher filters extracted in the constructor, not the full filter the
     * caller passed.
     */
    private ReportFilter reportFilter;

    /**
     * Instantiates a new <code>AllProductsCsvGenerator</code>.
     */
    public AllProductsCsvGenerator(Locale locale, String encoding,
            boolean isWindows, 
            long computerGroupId, Date startDate, 
            Date endDate, ReportFilter reportFilter, TimeZone timeZone, Long sessionId) {
        super(locale, encoding, GENERATOR_NAME, GENERATOR_NAME + ".csv",
        		computerGroupId, startDate, endDate, isWindows, timeZone, sessionId);
        // reportFilter must be non-null because getFilters() is called on it directly.
        this.reportFilter = GetDetailsActionHelper
                .extractPublisherFilters(reportFilter.getFilters());
    }

    @Override
    protected AllProductBean[] loadTableData() throws SlmException {
        LT.entry(CLASS_NAME, "loadTableData"); //$NON-NLS-1$
       
        GetAllInstancesDetailsAction action = new GetAllInstancesDetailsAction(
                this.computerGroupId, this.startDate, this.endDate, 
                this.reportFilter);
        // READ_UNCOMMITTED isolation means the rows read may include changes other transactions
        // have not committed.
        action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

        LT.exit(CLASS_NAME, "loadTableData"); //$NON-NLS-1$
        return action.getBeans();
    }

    @Override
    protected String[] getColumnNames() {
        LT.entry(CLASS_NAME, "getColumnNames()");  //$NON-NLS-1$
        // The order of these header keys must stay aligned with the order cells are assigned in
        // loadAndPrintTableData.
        String[] columns = new String[COLUMNS_NUMBER];
        int counter = 0;
        columns[counter++] = getLocalizedString("ColumnName.PublisherName"); //$NON-NLS-1$;
        columns[counter++] = getLocalizedString("ColumnName.ImportedPartNumbers"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.ProductName"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.BundleName"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.ProductMetric"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.ServerName"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.Processor"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.ProcessorBrandString"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.Computer"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.ComputerDeleted"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.Os"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.Ip_Address"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.ProductRelease"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.Component"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.Path"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.UnconfirmedProductInstance"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.LastSeen"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.StartDate"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.EndDate"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.ExclusionComment"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.Charged"); //$NON-NLS-1$
        columns[counter++] = getLocalizedString("ColumnName.FirstSeen"); //$NON-NLS-1$
        LT.exit(CLASS_NAME, "getColumnNames()"); //$NON-NLS-1$
        return columns;
    }

    @Override
    protected void loadAndPrintTableData() throws SlmException, IOException {
        LT.entry(CLASS_NAME, "loadAndPrintTableData()"); //$NON-NLS-1$
        AllProductBean [] array = loadTableData();
       
        // Sorts the action's array in place, so rows print in comparator order rather than query
        // order.
        Arrays.sort(array, OTHER_COMPARATOR);

        for (AllProductBean bean : array) {
        	String[] items = new String[COLUMNS_NUMBER];
        	// Every bean adds its id, and the HashSet keeps one entry per product however many
        	// instance rows it has.
        	productIds.add(bean.getProductId());
        	int counter = 0;
        	items[counter++] = bean.getPublisherName();
        	items[counter++] = bean.getImportedPartNumbers();
        	items[counter++] = bean.getProductName();
        	// A bundle id of 0 prints the localized "none" text instead of the bundle name.
        	items[counter++] = bean.getBundleId() == 0 ? getLocalizedString("FlexPoint.NoneOption") 
        			: bean
        			.getBundleName();
        	// getMetricId() must be non-null; its string form is the key passed to
        	// getFinalMetricName.
        	items[counter++] = getFinalMetricName(bean.getMetricId().toString());
        	items[counter++] = bean.getServerName();
        	items[counter++] = bean.getProcessor();
        	items[counter++] = bean.getProcessorBrandString();
        	items[counter++] = bean.getComputer();
        	items[counter++] = getBooleanText(bean.isComputerDeleted());
        	items[counter++] = bean.getOs();
        	items[counter++] = bean.getIp();
        	items[counter++] = bean.getProductRelease();
        	items[counter++] = bean.getComponentName();
        	// Only the exact path "-1" is replaced by the localized not-available text; any other
        	// value, including null, is printed as is.
        	items[counter++] = "-1".equals(bean.getPath()) ? getLocalizedString("DataCondition.NotAvailable") : bean.getPath(); //$NON-NLS-1$ //$NON-NLS-2$
        	items[counter++] = getBooleanText(bean.isUnconfirmed());
        	items[counter++] = dateTimeOutputFormatWithMs.format(bean.getLastSeen());
        	items[counter++] = dateTimeOutputFormatWithMs.format(bean.getStartDate());
        	// End dates that fall in year 9999 in GMT print as an empty cell; all others are
        	// formatted with milliseconds.
        	items[counter++] = isMaxDate(bean.getEndDate()) ? "" : dateTimeOutputFormatWithMs.format(bean.getEndDate()); //$NON-NLS-1$
        	items[counter++] = getExclusionComment(bean);
        	items[counter++] = getBooleanText(bean.isCharged());
        	items[counter++] = dateTimeOutputFormatWithMs.format(bean.getFirstSeen());
        	printRow(items);
        }
      
        LT.exit(CLASS_NAME, "loadAndPrintTableData()"); //$NON-NLS-1$
    }

    /**
     * Reads the year from a GMT calendar, so the result does not depend on the report's time zone.
     * A null endDate throws NullPointerException.
     */
    private boolean isMaxDate(Timestamp endDate) {
        Calendar calendar = DateUtil.gmtCalendar();
        calendar.setTimeInMillis(endDate.getTime());
        return calendar.get(Calendar.YEAR) == 9999;
    }

    /**
     * Get a reference to the set with all product ids of the printed rows
     */
    public Set<Long> getProductIds() {
        // Returns the field itself, so later printing runs add to the same set the caller holds.
        return this.productIds;
    }

    /**
     * A reason of -1 gives an empty cell even when a comment exists. Otherwise the cell is the
     * localized text for "ExclusionReason.<reason>", plus ": " and the comment when the comment is
     * non-blank. For example, reason 2 with comment "old\nbox" gives the ExclusionReason.2 text
     * followed by ": old box". Newlines become spaces so the comment stays on one CSV line.
     */
    private String getExclusionComment(AllProductBean bean) {
        short exclusionReason = bean.getExclusionReason();
        // Replace new line with blank space
        String exclusionComment = bean.getExclusionComment() != null ? bean
                .getExclusionComment().replaceAll("\n", " ") : null; //$NON-NLS-1$ //$NON-NLS-2$
        return exclusionReason == -1 ? "" : getLocalizedString(  //$NON-NLS-1$
                "ExclusionReason." + exclusionReason) //$NON-NLS-1$
                + (exclusionComment == null
                || exclusionComment.trim().length() == 0 ? "" : ": " + exclusionComment); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    
}
