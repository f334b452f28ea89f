package com.ibm.ilmt.core.csv.audit;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.actions.csv.audit.GetOtherMetricDetailsAction;
import com.ibm.ilmt.core.beans.csv.OtherMetricCsvBean;
import com.ibm.ilmt.core.util.aggregation.MetricType;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * CSV report generator for the Installed Products report. 
 *
 */
public class InstallCsvGenerator extends AbstractAuditReportCsvGenerator<OtherMetricCsvBean> {
	/** Copyright for the class. */
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Fully qualified class name. */
	private static final String CLASS_NAME = InstallCsvGenerator.class.getName();

	/** Generator name for INSTALL metric. */
	private static final String GENERATOR_INSTALL_NAME = "install_instances";
	/** Generator name for PVU_WARM_STANDBY metric. */
	private static final String GENERATOR_PVU_WARM_STANDBY_NAME = "pvu_warm_standby";
	/** Generator name for VPC_WARM_STANDBY metric. */
	private static final String GENERATOR_VPC_WARM_STANDBY_NAME = "vpc_warm_standby";

	/** Number of columns. (Constant prevents issues with column counting.) */
	private static final int COLUMNS_NUMBER = 21;
	
	/**
	 * Returns generator name for given metric.
	 * @param metric metric to be returned
	 * @return generator name for given metric
	 */
	public static String getGeneratorNameByMetricType(MetricType metric) {
		// Maps the three supported metrics to generator names. Every other metric type returns
		// null.
		String generatorName = null;
		// A null metric throws NullPointerException here, as switching on a null enum always does.
		switch (metric) {
		case INSTALL:
			generatorName = GENERATOR_INSTALL_NAME;
			break;
		case PVU_WARM_STANDBY:
			generatorName = GENERATOR_PVU_WARM_STANDBY_NAME;
			break;
		case VPC_WARM_STANDBY:
			generatorName = GENERATOR_VPC_WARM_STANDBY_NAME;
			break;
		default:
			break;
		}
		return generatorName;
	}
	
	/** Metric for report. */
	private MetricType metric;

	/**
	 * Creates a new instance of the generator.
	 * 
	 * @param locale Locale to use for naming columns and localizing output.
	 * @param encoding Encoding to use for saving the file.
	 * @param isWindows True when client is Windows-based, False for Linux/UNIX.
	 * @param hwmTableName HWM table name.
	 * @param computerGroupId ID of computer group or 0 for "All computers".
	 * @param startDate Start date indicating the beginning of time period that should be included in report.
	 * @param endDate End date indicating the end of time period that should be included in report.
	 * @param timeZone Time zone of the current logged in user.
	 * @param sessionId ID of report session.
	 * @param metric Metric for report.
	 * @param auditTempTableName Name of table with found computer IDs from GuiSearchCriteria.
	 */
	public InstallCsvGenerator(Locale locale, String encoding, boolean isWindows, String hwmTableName,
			long computerGroupId, Date startDate, Date endDate, TimeZone timeZone, Long sessionId, MetricType metric, String auditTempTableName) {
		// The metric must be INSTALL, PVU_WARM_STANDBY or VPC_WARM_STANDBY. VPC_WARM_STANDBY, for
		// example, gives "vpc_warm_standby" and the file "vpc_warm_standby.csv". Any other metric
		// yields a null name, and the concatenation turns the file name into "null.csv".
		super(locale, encoding, getGeneratorNameByMetricType(metric), getGeneratorNameByMetricType(metric) + ".csv", hwmTableName, computerGroupId, startDate,
				endDate, isWindows, timeZone, sessionId, auditTempTableName);
		this.metric = metric;
	}

	@Override
	protected List<OtherMetricCsvBean> loadTableData() throws IBMSlmException {
		LT.entry(CLASS_NAME, "loadTableData");

		// Rows come from the other-metric details query, filtered by group, period, temp table and
		// this generator's metric. Unlike the full-capacity query, it is not given hwmTableName.
		GetOtherMetricDetailsAction action = new GetOtherMetricDetailsAction(
				computerGroupId, startDate, endDate, auditTempTableName, metric);
		// The action must run before getBeans is read.
		action.executeWithChosenIsolationLevel(1);

		LT.exit(CLASS_NAME, "loadTableData");
		return action.getBeans();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String[] getColumnNames() {
		LT.entry(CLASS_NAME, "getColumnNames()");

		String[] columns = new String[COLUMNS_NUMBER];
		int counter = 0;

		// Inventory start and end lead this layout, and it has no processor or capacity columns.
		// Header order must match the cell order in loadAndPrintTableData, and the count must stay
		// within COLUMNS_NUMBER.
		columns[counter++] = getLocalizedString("ColumnName.ProdInvStart");
		columns[counter++] = getLocalizedString("ColumnName.ProdInvEnd");
		columns[counter++] = getLocalizedString("ColumnName.PublisherName");
		columns[counter++] = getLocalizedString("ColumnName.ImportedPartNumbers");
		columns[counter++] = getLocalizedString("ColumnName.ProductName");
		columns[counter++] = getLocalizedString("ColumnName.BundleName");
		columns[counter++] = getLocalizedString("ColumnName.LicensePeakValue");
		columns[counter++] = getLocalizedString("ColumnName.LicensePeakValueTime");
		columns[counter++] = getLocalizedString("ColumnName.RecalculationNeeded");
		columns[counter++] = getLocalizedString("ColumnName.CurrentServerName");
		columns[counter++] = getLocalizedString("ColumnName.Computer");
		columns[counter++] = getLocalizedString("ColumnName.ComputerDeleted");
		columns[counter++] = getLocalizedString("ColumnName.Os");
		columns[counter++] = getLocalizedString("ColumnName.Ip_Address");
		columns[counter++] = getLocalizedString("ColumnName.ProductRelease");
		columns[counter++] = getLocalizedString("ColumnName.Component");
		columns[counter++] = getLocalizedString("ColumnName.Path");
		columns[counter++] = getLocalizedString("ColumnName.UnconfirmedProductInstance");
		columns[counter++] = getLocalizedString("ColumnName.LastSeen");
		columns[counter++] = getLocalizedString("ColumnName.ExclusionComment");
		columns[counter++] = getLocalizedString("ColumnName.FirstSeen");

		LT.exit(CLASS_NAME, "getColumnNames()");
		return columns;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadAndPrintTableData() throws IBMSlmException, IOException {
		LT.entry(CLASS_NAME, "loadAndPrintTableData()");

		List<OtherMetricCsvBean> list = loadTableData();

		// Sorted in place, so the loaded list must be modifiable.
		Collections.sort(list, OtherMetricCsvBean.COMPARATOR);

		for (OtherMetricCsvBean bean : list) {
			String[] items = new String[COLUMNS_NUMBER + (metric.equals(MetricType.INSTALL) ? 2 : 0)];
			int counter = 0;

			// Start has no null check and must always be set. A null end leaves its cell null.
			items[counter++] = dateTimeOutputFormatWithMs.format(bean.getProdInvStart());
			items[counter++] = bean.getProdInvEnd() == null ? null : dateTimeOutputFormatWithMs.format(bean.getProdInvEnd());
			items[counter++] = bean.getPublisherName();
			items[counter++] = bean.getImportedPartNumbers();
			items[counter++] = bean.getProductName();
			items[counter++] = bean.getBundleId() == 0L ? getLocalizedString("FlexPoint.NoneOption")
					: bean.getBundleName();
			// The single metric value fills the license peak value column.
			items[counter++] = String.valueOf(bean.getMetricValue());
			items[counter++] = dateTimeOutputFormatWithMs.format(bean.getHwmTimestamp());
			items[counter++] = getBooleanText(bean.isRecalculationNeeded());
			items[counter++] = bean.getNodeName();
			items[counter++] = bean.getComputer();
			items[counter++] = getBooleanText(bean.isComputerDeleted());
			items[counter++] = bean.getComputerOs();
			items[counter++] = bean.getComputerIpAddress();
			items[counter++] = bean.getComputerProductRelease();
			items[counter++] = bean.getComputerComponentName();
			// A path of "-1" is replaced by the localized not-available text. The other two
			// reports write the path as it is.
			items[counter++] = "-1".equals(bean.getComputerComponentPath()) ? getLocalizedString("DataCondition.NotAvailable")
					: bean.getComputerComponentPath();
			items[counter++] = getBooleanText(bean.isUnconfirmedProductInstance());
			items[counter++] = bean.getComputerLastSeen() != null ? dateTimeOutputFormat.format(bean
					.getComputerLastSeen()) : null;
			// Reason -1 gives an empty cell. Otherwise the localized reason is written, followed
			// by ": " and the comment only when the comment has non-blank text.
			short exclusionReason = bean.getComputerReason();
			String exclusionComment = bean.getComputerComment();
			items[counter++] = exclusionReason == -1 ? "" : getLocalizedString("ExclusionReason."
					+ exclusionReason)
					+ ((exclusionComment == null || exclusionComment.trim().length() == 0) ? "" : ": "
							+ exclusionComment);

			items[counter++] = bean.getComputerFirstSeen() != null ? dateTimeOutputFormat.format(bean
					.getComputerFirstSeen()) : null;

			printRow(items);
		}

		LT.exit(CLASS_NAME, "loadAndPrintTableData()");
	}

}
