package com.ibm.ilmt.core.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.actions.csv.audit.GetProductBundleDetailsAction;
import com.ibm.ilmt.core.beans.csv.ProductBundleReportBean;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.sql.Connection;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * CSV report generator for flexpoints.csv: the FlexPoint bundles applied in the snapshot, each with
 * its license peak in FlexPoints, followed by the products counted in it with their own peaks and
 * those peaks converted to FlexPoints. Subclasses report other types of product bundles the same way.
 */
public class FlexpointsCSVGenerator extends AbstractAuditReportCsvGenerator<ProductBundleReportBean> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String GENERATOR_NAME = "flexpoints";

	private static final String CLASS_NAME = FlexpointsCSVGenerator.class.getName();

	/**
	 * This must equal the number of cells filled in getColumnNames and loadAndPrintTableData. A
	 * tenth cell added without raising it throws ArrayIndexOutOfBoundsException.
	 */
	private static final int COLUMNS_NUMBER = 9;

	private final ProductBundleType bundleType;

	private final String bundleQuantityColumn;

	private final Set<Long> bundleProductIds;

	/**
	 * @param bundleProductIds
	 *            the products that stand for the bundles of the snapshot
	 */
	public FlexpointsCSVGenerator(Locale locale, String encoding, boolean isWindows, long computerGroupId,
			Date startDate, Date endDate, Set<Long> bundleProductIds, TimeZone timeZone, Long sessionId) {
		this(locale, encoding, isWindows, computerGroupId, startDate, endDate, bundleProductIds, timeZone, sessionId,
				GENERATOR_NAME, ProductBundleType.FLEXPOINT, "ColumnName.FlexPoints");
	}

	/**
	 * @param bundleType
	 *            the type of the bundles reported
	 * @param bundleQuantityColumn
	 *            the key of the name of the column with the peaks converted to the bundle's metric
	 */
	protected FlexpointsCSVGenerator(Locale locale, String encoding, boolean isWindows, long computerGroupId,
			Date startDate, Date endDate, Set<Long> bundleProductIds, TimeZone timeZone, Long sessionId,
			String generatorName, ProductBundleType bundleType, String bundleQuantityColumn) {
		// The file name is the generator name plus ".csv", so a subclass passing "cloud_paks"
		// writes cloud_paks.csv.
		super(locale, encoding, generatorName, generatorName + ".csv", null, computerGroupId, startDate, endDate,
				isWindows, timeZone, sessionId, null);
		this.bundleProductIds = bundleProductIds;
		this.bundleType = bundleType;
		this.bundleQuantityColumn = bundleQuantityColumn;
	}

	@Override
	protected List<ProductBundleReportBean> loadTableData() throws IBMSlmException {
		LT.entry(CLASS_NAME, "loadTableData");

		GetProductBundleDetailsAction action = new GetProductBundleDetailsAction(computerGroupId, startDate, endDate,
				bundleType, bundleProductIds);
		// With read uncommitted the report does not wait on locks of running transactions, but it
		// may show rows they have not committed.
		action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

		LT.exit(CLASS_NAME, "loadTableData");
		return action.getBeans();
	}

	@Override
	protected String[] getColumnNames() {
		String[] columns = new String[COLUMNS_NUMBER];
		int counter = 0;

		columns[counter++] = getLocalizedString("ColumnName.PublisherName");
		columns[counter++] = getLocalizedString("ColumnName.ProductName");
		columns[counter++] = getLocalizedString("ColumnName.BundleName");
		columns[counter++] = getLocalizedString("ColumnName.ProductMetric");
		columns[counter++] = getLocalizedString("ColumnName.LicensePeakValue");
		columns[counter++] = getLocalizedString(bundleQuantityColumn);
		columns[counter++] = getLocalizedString("ColumnName.LicensePeakValueDate");
		columns[counter++] = getLocalizedString("ColumnName.ImportedPartNumbers");
		columns[counter++] = getLocalizedString("ColumnName.RecalculationNeeded");

		return columns;
	}

	/**
	 * Prints the rows in the order the bundles are stored: each bundle before the products counted in it.
	 */
	@Override
	protected void loadAndPrintTableData() throws IBMSlmException, IOException {
		LT.entry(CLASS_NAME, "loadAndPrintTableData()");

		// The rows are not sorted here, so the order of the action's beans is the order of the
		// file.
		for (ProductBundleReportBean bean : loadTableData()) {
			String[] items = new String[COLUMNS_NUMBER];
			int counter = 0;

			items[counter++] = bean.getPublisherName();
			items[counter++] = bean.getProductName();
			// A bundle id of 0 is printed as the localized none option instead of a bundle name.
			items[counter++] = bean.getBundleId() == 0L ? getLocalizedString("FlexPoint.NoneOption") : bean.getBundleName();
			items[counter++] = getFinalMetricName(String.valueOf(bean.getMetricTypeId()));
			// -1 stands for no quantity and gives a null cell rather than "-1". The converted
			// quantity below follows the same rule.
			items[counter++] = bean.getQuantity() == -1 ? null : String.valueOf(bean.getQuantity());
			items[counter++] = bean.getFlexpointQuantity() == -1 ? null : String.valueOf(bean.getFlexpointQuantity());
			// The peak date is printed as its UTC calendar day in ISO form (yyyy-MM-dd), whatever
			// the report's timeZone.
			items[counter++] = bean.getQuantityPeakDate() == null ? null
					: bean.getQuantityPeakDate().toInstant().atZone(ZoneOffset.UTC).toLocalDate().toString();
			items[counter++] = bean.getImportedPartNumbers();
			items[counter++] = getBooleanText(bean.isRecalcNeeded());

			printRow(items);
		}

		LT.exit(CLASS_NAME, "loadAndPrintTableData()");
	}
}
