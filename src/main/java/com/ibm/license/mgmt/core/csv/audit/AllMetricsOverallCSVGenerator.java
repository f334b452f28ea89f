/*
 * Produces the audit snapshot summary CSV: one row per report bean with publisher, product,
 * bundle, metric, peak value, part numbers and recalculation flag. loadTableData runs a report
 * query over the group, date range and filter, and while reading the beans it records which
 * products sit under each bundle per metric, the set of bundle types and the ids of products whose
 * bundle type is not NONE. loadAndPrintTableData drives that load, so the three getters only show
 * data after it has run.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.core.actions.report.GetReportAction;
import com.ibm.license.mgmt.core.csv.CsvNames;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class AllMetricsOverallCSVGenerator extends
		AbstractAuditReportCsvGenerator<ReportBean> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String GENERATOR_NAME = "audit_snapshot_summary"; //$NON-NLS-1$

	private static final String CLASS_NAME = AllMetricsOverallCSVGenerator.class.getName();

	/**
	 * Must equal the number of cells filled in both getColumnNames and loadAndPrintTableData; a
	 * smaller value throws ArrayIndexOutOfBoundsException, a larger one leaves null cells.
	 */
	private static final int COLUMNS_NUMBER = 7;
	
	/**
	 * Keyed by metric type, then flex id, to the product ids seen under it; repeated loads add to
	 * it rather than replace it.
	 */
	private Map<Integer, Map<Long,  Set<Long>>> productsUnderBundlesPerMetric = new HashMap<>();

	private Set<Short> bundleTypes;
	
	private Set<Long> bundleProductIds;
	
	private ReportFilter reportFilter;

	public AllMetricsOverallCSVGenerator(Locale locale,
			String fileEncoding,
			boolean isWindows, long computerGroupId,
			Date startDate, Date endDate, ReportFilter reportFilter,
			TimeZone tz, Long sid) {
		super(locale, fileEncoding, GENERATOR_NAME, GENERATOR_NAME + ".csv", //$NON-NLS-1$ //$NON-NLS-2$
				computerGroupId, startDate, endDate, isWindows, tz, sid);
		this.reportFilter = new ReportFilter(reportFilter);
	}

	@Override
	protected ReportBean[] loadTableData() throws SlmException {

		LT.entry(CLASS_NAME, "loadTableData"); //$NON-NLS-1$

		GetReportAction action = new GetReportAction();
		action.setStartDate(this.startDate);
		action.setEndDate(this.endDate);
		action.setReportGroupId(this.computerGroupId);
		action.setFilters(this.reportFilter);
		action.setColumns(ReportFilter.defaultColumnsForCSVInAuditTrail);
		// Reads uncommitted data, so the figures may include rows from transactions not yet
		// committed.
		action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
		List<ReportBean> beans = action.getBeans();
		// Two beans with metric 3, flex id 10 and products 100 and 101 give {3: {10: {100, 101}}};
		// the HashSet drops repeated product ids.
		for(ReportBean b : beans) {
			Map<Long,  Set<Long>> productsUnderBundle = productsUnderBundlesPerMetric.get(b.getMetricType());
			if(productsUnderBundle == null) {
				productsUnderBundle = new HashMap<>();
				productsUnderBundlesPerMetric.put(b.getMetricType(), productsUnderBundle);
			}
			Set<Long> products = productsUnderBundle.get(b.getFlexId());
			if(products == null) {
				products = new HashSet<>();
				productsUnderBundle.put(b.getFlexId(), products);
			}
			products.add(b.getProductId());
		}
		bundleTypes = beans.stream().map(ReportBean::getBundleType).collect(Collectors.toSet());
		// Keeps only products whose bundle type differs from the id of ProductBundleType.NONE.
		bundleProductIds = beans.stream().filter(bean -> bean.getBundleType() != ProductBundleType.NONE.getId()).map(ReportBean::getProductId).collect(Collectors.toSet());
		LT.exit(CLASS_NAME, "loadTableData"); //$NON-NLS-1$

		return beans.toArray(new ReportBean[0]);

	}

	@Override
	protected String[] getColumnNames() {

		LT.entry(CLASS_NAME, "getColumnNames()"); //$NON-NLS-1$

		String[] columns = new String[COLUMNS_NUMBER];
		int counter = 0;


		columns[counter++] = getLocalizedString(CsvNames.COLUMN_NAME_PUBLISHER_NAME);
		columns[counter++] = getLocalizedString(CsvNames.COLUMN_NAME_PRODUCT_NAME);
		columns[counter++] = getLocalizedString(CsvNames.COLUMN_NAME_BUNDLE_NAME);
		columns[counter++] = getLocalizedString(CsvNames.COLUMN_NAME_PRODUCT_METRIC);
		columns[counter++] = getLocalizedString(CsvNames.COLUMN_NAME_LICENSE_PEAK_VALUE);
		columns[counter++] = getLocalizedString(CsvNames.COLUMN_NAME_IMPORTED_PART_NUMBERS);
		columns[counter++] = getLocalizedString(CsvNames.COLUMN_NAME_RECALCULATION_NEEDED);

		LT.exit(CLASS_NAME, "getColumnNames()"); //$NON-NLS-1$

		return columns;
	}

	@Override
	protected void loadAndPrintTableData() throws SlmException, IOException {
		LT.entry(CLASS_NAME, "loadAndPrintTableData()"); //$NON-NLS-1$

		ReportBean[] array = loadTableData();
		
		for (ReportBean bean : array) {

			int counter = 0;
			String[] items = new String[COLUMNS_NUMBER];

			items[counter++] = bean.getPublisherName();
			items[counter++] = bean.getProductName();
			// A bundle id of 0 prints the localized none-option text instead of a bundle name.
			items[counter++] = bean.getBundleId() == 0 ? getLocalizedString(CsvNames.FLEX_NONE) : bean.getBundleName();
			// Goes through getFinalMetricName, so a metric without localized text shows its
			// default name.
			items[counter++] = getFinalMetricName(String.valueOf(bean.getMetricType()));
			// A quantity of -1 becomes a null cell rather than the text "-1".
			items[counter++] = (bean.getQuantity() == -1 ? null : String.valueOf(bean.getQuantity()));
			items[counter++] = bean.getImportedPartNumbers();
			items[counter++] = getBooleanText(bean.isRecalcNeeded());

			printRow(items);

		}

		LT.exit(CLASS_NAME, "loadAndPrintTableData()"); //$NON-NLS-1$
	}

	public Map<Integer,  Map<Long,  Set<Long>>> getProductsUnderBundlesPerMetricMap() {
		return productsUnderBundlesPerMetric;
	}

	/**
	 * Null until loadTableData has run, and replaced rather than merged on each later load, as is
	 * getBundleProductIds.
	 */
	public Set<Short> getBundleTypes() {
		return bundleTypes;
	}

	public Set<Long> getBundleProductIds() {
		return bundleProductIds;
	}
	
}
