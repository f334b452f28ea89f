/*
 * Writes products_daily.csv. loadTableData fetches one ProductDailyBean per product and metric
 * through GetProductsDailyAction, which reads the audit temporary table named at construction.
 * loadAndPrintTableData sorts the beans by product name and then metric name, and expands each
 * bean into one row per day. The days are the keys of the bean's license peak history; the
 * calculated and custom values are looked up by the same day, so a day missing from either map
 * leaves that cell null.
 */
package com.ibm.ilmt.core.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.actions.csv.audit.GetProductsDailyAction;
import com.ibm.ilmt.core.beans.csv.ProductDailyBean;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * CSV report generator for products_daily.csv: for each product of the snapshot and metric, one row
 * per day of the report period from the first day with a quantity on, with the calculated and the
 * customized quantity of the day and the license peak reached up to that day.
 */
public class ProductsDailyCSVGenerator extends AbstractAuditReportCsvGenerator<ProductDailyBean> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String GENERATOR_NAME = "products_daily";

	private static final String CLASS_NAME = ProductsDailyCSVGenerator.class.getName();

	/**
	 * Orders by product name, then by metric name; null names sort before any non-null name
	 * instead of throwing, so the names null, "B", "A" order as null, "A", "B".
	 */
	private static final Comparator<ProductDailyBean> COMPARATOR = Comparator
			.comparing(ProductDailyBean::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
			.thenComparing(ProductDailyBean::getMetricName, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

	/**
	 * This is the size of both the header array and each row array; adding a column means raising
	 * it and filling the header and the row at the same position.
	 */
	private static final int COLUMNS_NUMBER = 7;

	public ProductsDailyCSVGenerator(Locale locale, String encoding, boolean isWindows, long computerGroupId,
			Date startDate, Date endDate, TimeZone timeZone, Long sessionId, String auditTempTableName) {
		super(locale, encoding, GENERATOR_NAME, GENERATOR_NAME + ".csv", null, computerGroupId, startDate, endDate,
				isWindows, timeZone, sessionId, auditTempTableName);
	}

	@Override
	protected List<ProductDailyBean> loadTableData() throws IBMSlmException {
		LT.entry(CLASS_NAME, "loadTableData");

		GetProductsDailyAction action = new GetProductsDailyAction(computerGroupId, startDate, endDate, auditTempTableName);
		action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

		LT.exit(CLASS_NAME, "loadTableData");
		return action.getBeans();
	}

	@Override
	protected String[] getColumnNames() {
		String[] columns = new String[COLUMNS_NUMBER];
		int counter = 0;

		columns[counter++] = getLocalizedString("ColumnName.ProductName");
		columns[counter++] = getLocalizedString("ColumnName.ProductGuid");
		columns[counter++] = getLocalizedString("ColumnName.ProductMetric");
		columns[counter++] = getLocalizedString("ColumnName.Date");
		columns[counter++] = getLocalizedString("ColumnName.CalculatedValue");
		columns[counter++] = getLocalizedString("ColumnName.CustomValue");
		columns[counter++] = getLocalizedString("ColumnName.LicensePeakValueToDate");

		return columns;
	}

	@Override
	protected void loadAndPrintTableData() throws IBMSlmException, IOException {
		LT.entry(CLASS_NAME, "loadAndPrintTableData()");

		List<ProductDailyBean> list = loadTableData();
		list.sort(COMPARATOR);

		for (ProductDailyBean bean : list) {
			// The history's iteration order sets the row order within a bean, and a day that is
			// absent from the history gets no row even if a calculated or custom value exists for
			// it.
			for (Map.Entry<LocalDate, Long> day : bean.getHwmHistory().entrySet()) {
				String[] items = new String[COLUMNS_NUMBER];
				int counter = 0;

				Long calculated = bean.getCalculatedValues().get(day.getKey());
				Long custom = bean.getCustomValues().get(day.getKey());

				items[counter++] = bean.getName();
				items[counter++] = bean.getGuid();
				items[counter++] = bean.getMetricName();
				items[counter++] = day.getKey().toString();
				// A missing value stays null here rather than being turned into the text "null" by
				// String.valueOf.
				items[counter++] = calculated == null ? null : String.valueOf(calculated);
				items[counter++] = custom == null ? null : String.valueOf(custom);
				// The license peak to date is the value of the day's history entry itself, so
				// unlike the two columns above it needs no lookup.
				items[counter++] = String.valueOf(day.getValue());

				printRow(items);
			}
		}

		LT.exit(CLASS_NAME, "loadAndPrintTableData()");
	}
}
