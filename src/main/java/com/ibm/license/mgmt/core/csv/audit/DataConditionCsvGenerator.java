/*
 * Builds a plain-text data-condition summary for an audit snapshot, with one labelled line per
 * item. The items include product version, report period, computer group, applied filters, PVU
 * table and catalog versions, generated CSV columns, import, aggregation and recalculation status,
 * and computer health statistics. The constructor pre-formats the filter text and sizes the row
 * count. loadTableData runs the data-condition action once and fills a String array in a fixed
 * order. loadAndPrintTableData prints that array by walking the same order, pairing each value
 * with a localized label, so the two methods must stay in step.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.license.mgmt.beans.csv.CustomFieldBean;
import com.ibm.license.mgmt.core.actions.GetSoftwareTitleNamesForReaggrAction;
import com.ibm.license.mgmt.core.actions.csv.audit.GetDataConditionAction;
import com.ibm.license.mgmt.core.actions.csv.service.GetFlexpointBundlesFromViewAction;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.hwinventory.ComputerHealthHistoryDAO;
import com.ibm.license.mgmt.dao.sam.MetricDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.RelativeDateFilter;
import com.ibm.license.mgmt.etl.core.actions.GetSystemGlobalAction;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.aggregation.ReaggregationProgress;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.ArrayFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A single-cell text report: each printed row is a localized label followed by a value that
 * already carries its own line break and tab indent.
 */
public class DataConditionCsvGenerator extends AbstractAuditReportCsvGenerator<Object> {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = DataConditionCsvGenerator.class.getName();

	private static final String GENERATOR_NAME = "data_condition";

	/**
	 * Number of value slots: 20 with the import status row and health rows, 19 when import status
	 * is excluded. The 20 are 5 header items, 3 period items, 3 group and filter items, 3 version
	 * and CSV items, import, aggregation, recalculation, and 3 health rows.
	 */
	private int ROWS_NUMBER = 20;

	private static final String LIST_SEPARATOR_SUFIX = "\t";

	/**
	 * Filter column whose array values are metric type ids, shown as metric names joined by
	 * commas.
	 */
	public static final String COLUMN_NAME_LICENSE_USAGE = "am.metric_type_id";
	
	private static final String COLUMN_NAME_FLEXBUNDLE = "am.bundle_id";
	
	private static final String COLUMN_NAME_BUNDLE_TABLE = "am.bundle_type";

	/**
	 * Passed to the data-condition action to choose which metrics it reports on.
	 */
	private Set<MetricType> metricTypes;

	/**
	 * Filter description built once in the constructor, or empty when the report filter has no
	 * filters.
	 */
	private String usedFilters;

	/**
	 * Maps each generated CSV file name to its column names; may be null when no CSVs were
	 * generated.
	 */
	private Map<String, Object[]> allCsvsColumnNames;

	private TimeZone timeZone;

	private String userName;

	private String attachmentName;

	private Map<String, CustomFieldBean> customFields;

	/**
	 * When false, the import status row is neither filled nor printed, and the array has one slot
	 * fewer.
	 */
	private boolean includeImportStatus = true;

	/**
	 * Cleared by loadTableData when no usable health history exists, so the three health rows are
	 * then skipped when printing.
	 */
	private boolean includeHealthStatistics = true;

	/**
	 * Aggregation dates per metric id, merged over the action's own map so these entries win for
	 * the same id.
	 */
	private Map<Short, Date> ilmtAggregationStatus;

	/**
	 * Input to the action; the version actually printed is read back from the action afterwards.
	 */
	private Date pvuTableVersion;

	public DataConditionCsvGenerator(final Locale locale, final String encoding, final boolean isWindows,
			final long computerGroupId, final Date startDate, final Date endDate, final ReportFilter reportFilter,
			final Map<String, CustomFieldBean> customFields, final Map<String, Object[]> allCsvsColumnNames,
			final Set<MetricType> metricTypes, final TimeZone timeZone, final Long sessionId,
			final String attachmentName, final String userName, final boolean includeImportStatus,
			final Map<Short, Date> ilmtAggregationStatus, final Date pvuTableVersion) {
		super(locale, encoding, GENERATOR_NAME, "data_condition.txt", computerGroupId, startDate, endDate,
				isWindows, timeZone, sessionId);

		setPrintRowNumber(false);

		this.customFields = customFields;
		// Needs customFields to be set first, because getUsedFiltersFromParams looks filter
		// columns up in it.
		this.usedFilters = getUsedFiltersFromParams(reportFilter);

		this.allCsvsColumnNames = allCsvsColumnNames;
		this.metricTypes = metricTypes;

		this.timeZone = timeZone;
		this.userName = userName;
		// An empty attachment name is replaced by localized "no attachment" text.
		if (attachmentName.equals("")) {
			this.attachmentName = getLocalizedString("DataCondition.NoAuditAttachment");
		} else {
			this.attachmentName = attachmentName;
		}
		this.includeImportStatus = includeImportStatus;
		if (!includeImportStatus) {
			// Drops the import status slot, so 20 becomes 19.
			ROWS_NUMBER--;
		}

		this.ilmtAggregationStatus = ilmtAggregationStatus;

		this.pvuTableVersion = pvuTableVersion;
	}

	@Override
	protected String[] loadTableData() throws SlmException {
		LT.entry(CLASSNAME, "loadTableData");

		String[] values = new String[ROWS_NUMBER];
		String separator = getSeparatorText();

		GetDataConditionAction action = new GetDataConditionAction();

		action.setMetricTypes(metricTypes);
		action.setComputerGroupId(computerGroupId);
		action.setPvuTableVersion(pvuTableVersion);
		action.setStartDate(startDate);
		action.setEndDate(endDate);
		// A single query action supplies the group name, PVU and catalog versions, import,
		// aggregation and health data read below.
		action.executeWithChosenIsolationLevel(1);

		GetSystemGlobalAction systemGlobalAction = new GetSystemGlobalAction();
		systemGlobalAction.setName("version");
		systemGlobalAction.execute();
		String version = systemGlobalAction.getValue();

		int counter = 0;

		values[counter++] = separator + SlmSystem.getInstance().getProductName() + " " + version;
		values[counter++] = separator + userName;
		values[counter++] = separator + DateUtil.getTimestampStringFromDate(new Date(), locale, timeZone);
		values[counter++] = separator
				+ DateUtil.getTimestampStringFromDate(SlmSystem.getInstance().getDbCreationDay(), locale, timeZone);
		values[counter++] = separator + attachmentName;

		// Report start and end are dates formatted in GMT. The generation and install timestamps
		// above use the user's time zone.
		values[counter++] = separator + DateUtil.getDateStringFromDate(startDate, locale, DateUtil.gmtTimeZone());
		values[counter++] = separator + DateUtil.getDateStringFromDate(endDate, locale, DateUtil.gmtTimeZone());
		values[counter++] = separator + timeZone.getID();

		values[counter++] = separator + computerGroupId;
		values[counter++] = separator
				+ (computerGroupId == AggregationGroup.ALL_COMPUTERS_GROUP_ID ? getLocalizedString("DataCondition.AllComputers")
						: action.getComputerGroupName());

		// usedFilters already begins with a separator, so it is used as it stands. Only the
		// fallback text needs one prefixed.
		values[counter++] = usedFilters.length() == 0 ? separator + getLocalizedString("DataCondition.NoFilterApplied")
				: usedFilters;

		// Shadows the field: this is the PVU table version returned by the action, and null prints
		// "not available".
		Date pvuTableVersion = action.getPvuTableVersion();
		values[counter++] = separator + (pvuTableVersion == null ? getLocalizedString("DataCondition.NotAvailable")
				: DateUtil.getDateStringFromDate(pvuTableVersion, locale, DateUtil.gmtTimeZone()));

		String catalogVersion = action.getCatalogVersion();
		Date catalogLastModified = action.getCatalogLastModification();
		// Built before the null check but used only when a catalog version exists. The result has
		// the form "version (short last-modified timestamp)".
		String finalVersion = catalogVersion + " ("
				+ DateUtil.getShortTimestampStringFromDate(catalogLastModified, locale, timeZone) + ")";

		values[counter++] = separator + (catalogVersion == null ? getLocalizedString("DataCondition.NotAvailable")
				: finalVersion);

		String allColunNamesString = getAllCsvsColumnNamesString();
		values[counter++] = allColunNamesString.length() == 0
				? separator + getLocalizedString("DataCondition.NoCsvFileGenerated") : allColunNamesString;

		if (includeImportStatus) {
			String importStatusString = getImportStatus(action.isLastImportSuccess(), action.getLastImportDate());
			values[counter++] = importStatusString.length() == 0
					? separator + getLocalizedString("DataCondition.NotAvailable") : importStatusString;
		}

		Map<Short, Date> allMetricsAggregationStatus = action.getAggregationStatus();
		// Mutates the map returned by the action. Supplied entries replace the action's entries
		// for the same metric id.
		allMetricsAggregationStatus.putAll(ilmtAggregationStatus);

		String aggregationStatusString = getAggregationStatus(allMetricsAggregationStatus);
		values[counter++] = aggregationStatusString.length() == 0
				? separator + getLocalizedString("DataCondition.NotAvailable") : aggregationStatusString;

		String recalculationStatusString = getRecalculationStatus(startDate);
		// An empty list of titles means no recalculation is needed. Otherwise the "needed" text is
		// followed by one indented line per title.
		values[counter++] = separator + (recalculationStatusString.length() == 0
				? getLocalizedString("DataCondition.RecalculationNotNeeded")
				: getLocalizedString("DataCondition.RecalculationNeeded") + recalculationStatusString);

		ComputerHealthHistoryDAO.ComputerHealthHistoryStatistics historyStat = action.getComputerHealthHistory();
		// Without history, a positive computer count and a history start date, the three health
		// rows are skipped. The guard also keeps calculatePercentage from dividing by zero.
		if (historyStat == null || historyStat.getComputersSum() <= 0
				|| historyStat.getHistoryStartDate() == null) {
			includeHealthStatistics = false;
			ROWS_NUMBER -= 3;
		} else {
			// Shows the peak number of disconnected computers and the disconnected share of the
			// summed computer count.
			values[counter++] = separator
					+ getLocalizedString("DataCondition.NumberOfDisconnectedValue",
							new String[] { String.valueOf(historyStat.getDisconnectedComputersMax()),
									calculatePercentage(historyStat.getComputersSum(),
											historyStat.getDisconnectedComputersSum()) });

			StringBuilder computerHealth = new StringBuilder();
			computerHealth.append(separator);
			computerHealth.append(
					getLocalizedString("DataCondition.DataAccuracy.DelayedDataUpload", new String[] { calculatePercentage(
							historyStat.getComputersSum(), historyStat.getDelayedDataUploadSum()) }));
			computerHealth.append(separator);
			computerHealth.append(
					getLocalizedString("DataCondition.DataAccuracy.OutdatedCapacityScan", new String[] { calculatePercentage(
							historyStat.getComputersSum(), historyStat.getOutdatedCapacitySum()) }));
			computerHealth.append(separator);
			computerHealth
					.append(getLocalizedString("DataCondition.DataAccuracy.MissingSoftwareScan", new String[] { calculatePercentage(
							historyStat.getComputersSum(), historyStat.getMissingSoftwareSum()) }));
			values[counter++] = computerHealth.toString();

			// The footer names the history start date only when history begins after both the
			// report start and the database creation day, meaning the statistics cover only part
			// of the period.
			if (historyStat.getHistoryStartDate().after(startDate)
					&& historyStat.getHistoryStartDate().after(SlmSystem.getInstance().getDbCreationDay())) {
				values[counter++] = getLocalizedString("DataCondition.DataAccuracy.FooterWithData",
						new String[] { DateUtil.getDateStringFromDate(historyStat.getHistoryStartDate(), locale, DateUtil.gmtTimeZone()) });
			} else {
				values[counter++] = getLocalizedString("DataCondition.DataAccuracy.Footer");
			}
		}

		LT.exit(CLASSNAME, "loadTableData");

		return values;
	}

	/**
	 * "##%" multiplies by 100 and prints no fraction digits.
	 */
	private DecimalFormat percentageFormat = new DecimalFormat("##%");

	/**
	 * Ratio of value to computersSum. For example, 50 of 200 gives 0.25, formatted as "25%".
	 * Callers guarantee computersSum is positive.
	 */
	private String calculatePercentage(final long computersSum, final long value) {
		return percentageFormat.format((double) value / computersSum);
	}

	/**
	 * Lists file names on lines indented one tab and each of their columns on lines indented two
	 * tabs. Returns empty when the map is null or empty, so the caller prints "no CSV file
	 * generated".
	 */
	private String getAllCsvsColumnNamesString() {
		String result = "";
		String separator = getSeparatorText();

		if (allCsvsColumnNames == null) {
			return result;
		}

		for (String filename : allCsvsColumnNames.keySet()) {
			result += separator + filename;

			for (Object columnName : allCsvsColumnNames.get(filename)) {
				result += separator + LIST_SEPARATOR_SUFIX + columnName;
			}
		}

		return result;
	}

	/**
	 * Returns empty when there is no import date. A null success flag is reported as a failed
	 * import.
	 */
	private String getImportStatus(final Boolean importSuccess, final Date importDate) throws SlmException {
		String result = "";
		String separator = getSeparatorText();

		if (importDate != null) {
			result += separator;
			if (importSuccess != null && importSuccess) {
				result += getLocalizedString(
						"DataCondition.ImportSuccess",
						new Object[] { DateUtil.getTimestampStringFromDate(importDate, locale, timeZone) });
			} else {
				result += getLocalizedString("DataCondition.ImportFailed",
						new Object[] { DateUtil.getTimestampStringFromDate(importDate, locale, timeZone) });
			}
		}

		return result;
	}

	/**
	 * Produces one line per metric id, showing either the last aggregation date (a GMT date) or
	 * "not yet done".
	 */
	private String getAggregationStatus(final Map<Short, Date> aggregationLastDates) throws SlmException {
		String result = "";
		String separator = getSeparatorText();
		for (Short metricId : aggregationLastDates.keySet()) {
			result += separator;

			String metricName;
			// FLEXPOINT takes its name from a dedicated localized key, falling back to the default
			// metric names from MetricDAO. Every other metric goes through getFinalMetricName.
			if (metricId.equals(MetricType.FLEXPOINT.getId())) {
				metricName = getLocalizedString("DataCondition.AggregationStatus.MetricName." + metricId.toString());
				if (metricName.contains("DataCondition.MetricName.")) {
					metricName = MetricDAO.defaultMetricsNames.get(new Long(metricId));
				}
			} else {
				metricName = getFinalMetricName(metricId.toString());
			}

			Date aggregationDate = aggregationLastDates.get(metricId);
			if (aggregationDate == null) {
				result += getLocalizedString("DataCondition.AggregationNotYetDone", new Object[] { metricName });
			} else {
				result += getLocalizedString("DataCondition.LastAggregationDate",
						new Object[] { metricName, DateUtil.getDateStringFromDate(aggregationDate, locale, DateUtil.gmtTimeZone()) });
			}
		}

		return result;
	}

	/**
	 * Queries the software titles that need reaggregation from startDate for this computer group
	 * and returns one indented line per title. An empty result means nothing needs recalculation.
	 */
	private String getRecalculationStatus(final Date startDate) throws SlmException {
		String result = "";
		String separator = getSeparatorText();

		GetSoftwareTitleNamesForReaggrAction namesAction = new GetSoftwareTitleNamesForReaggrAction();
		namesAction.setStartDate(startDate);
		namesAction.setComputerGroupId(computerGroupId);
		namesAction.executeWithChosenIsolationLevel(1);

		// Checked once, so either every listed title carries the "running" marker or none does.
		boolean isRunning = ReaggregationProgress.isRunning(computerGroupId);
		for (String productName : namesAction.getSoftwareTitleNames()) {
			result += separator + LIST_SEPARATOR_SUFIX + productName
					+ (isRunning ? " " + getLocalizedString("DataCondition.RecalculationRunning") : "");
		}

		return result;
	}

	@Override
	protected void loadAndPrintTableData() throws SlmException, IOException {
		LT.entry(CLASSNAME, "loadAndPrintTableData");

		// Must run first: besides returning the values, it sets includeHealthStatistics, which is
		// checked below.
		String[] values = loadTableData();

		int counter = 0;

		printRow(new String[] { getLocalizedString("DataCondition.SnapshotGeneratedIn") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.SnapshotGeneratedBy") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.SnapshotGeneratedAt") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.LMTInstallDate") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.AuditAttachmentName") + values[counter++] });

		printRow(new String[] { getLocalizedString("DataCondition.StartDate") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.EndDate") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.TimeZone") + values[counter++] });

		printRow(new String[] { getLocalizedString("DataCondition.ComputerGroupId") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.ComputerGroupName") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.UsedFilters") + values[counter++] });

		printRow(new String[] { getLocalizedString("DataCondition.PvuTableVersion") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.CatalogVersion") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.CsvsColumnNames") + values[counter++] });
		// Both flags below must match the choices loadTableData made, or counter would pair labels
		// with the wrong values.
		if (includeImportStatus) {
			printRow(new String[] { getLocalizedString("DataCondition.ImportStatus") + values[counter++] });
		}
		printRow(new String[] { getLocalizedString("DataCondition.AggregationStatus") + values[counter++] });
		printRow(new String[] { getLocalizedString("DataCondition.RecalculationStatus") + values[counter++] });

		if (includeHealthStatistics) {
			// Number of disconnected computers.
			printRow(new String[] { getLocalizedString("DataCondition.NumberOfDisconnectedTitle") + values[counter++] });

			// Data accuracy.
			printRow(new String[] { getLocalizedString("DataCondition.DataAccuracyTitle") + values[counter++] });

			// The footer row has no label of its own.
			printRow(new String[] { values[counter++] });
		}

		LT.exit(CLASSNAME, "loadAndPrintTableData");
	}

	@Override
	public String getCsvRepresentation(final Object object) {
		String result = "";

		if (object != null && object.toString() != null) {
			result = object.toString();
		}

		return result;
	}

	/**
	 * Each filter becomes a "name operator value" line followed by a line holding its localized
	 * connector. The trailing connector line is then cut off.
	 */
	private String getUsedFiltersFromParams(final ReportFilter reportFilter) {
		String result = "";
		String separator = getSeparatorText();

		if (reportFilter.getFilters() != null) {
			AbstractFilter[] filters = reportFilter.getFilters();
			String connector = null;
			for (AbstractFilter af : filters) {
				// Connector, field and operator texts are all looked up as localized keys built
				// from the filter's raw values.
				connector = getLocalizedString("DataCondition.Filter.Connector." + af.getConnector());

				String columnName = af.getColumnName();
				String name;
				// Custom fields are shown by their display name; other columns are shown through a
				// localized column-name key.
				if (customFields.containsKey(columnName)) {
					name = getLocalizedString("DataCondition.Filter.CustomField",
							new Object[] { customFields.get(columnName).getName() });
				} else {
					columnName = translateColumnName(columnName);
					name = getLocalizedString("DataCondition.Filter.Field",
							new Object[] { getLocalizedString("DataCondition.Filter.Name." + columnName) });
				}
				String operator = getLocalizedString("DataCondition.Filter.Operator." + getOperatorKey(af.getOperator()));
				Object value = getFilterValue(af);

				result += separator + getLocalizedString("DataCondition.Filter.NameOperatorValue",
						new Object[] { name, operator, value }) + separator + connector;
			}
			// Removes the final separator plus connector. Because connector holds the last
			// filter's text, the removed length matches what was appended. For example, two
			// filters give "A, AND, B, AND", which becomes "A, AND, B".
			if (result.length() > (separator + connector).length()) {
				result = result.substring(0, result.length() - (separator + connector).length());
			}
		}

		return result;
	}

	private String translateColumnName(final String columnName) {
		if (columnName.equals(ReportFilter.METRIC_THRESHOLD_DELTA)) {
			return "threshold_delta";
		} else {
			return columnName;
		}
	}

	/**
	 * Array filters on metric, flexpoint bundle or bundle type columns are turned into
	 * comma-joined readable names. Other filters keep their raw value, with relative dates,
	 * booleans and float custom fields translated.
	 */
	private Object getFilterValue(final AbstractFilter af) {
		Object value;
		if (DataConditionCsvGenerator.COLUMN_NAME_LICENSE_USAGE.equals(af.getColumnName())) {
			StringJoiner sj = new StringJoiner(", "); //$NON-NLS-1$
			for (Object v : ((ArrayFilter) af).getArray()) {
				sj.add(getFinalMetricName(v.toString()));
			}
			value = sj.toString();
		} else if (DataConditionCsvGenerator.COLUMN_NAME_FLEXBUNDLE.equals(af.getColumnName())) {
			value = getFlexpointFilterValue((ArrayFilter) af);
		} else if (DataConditionCsvGenerator.COLUMN_NAME_BUNDLE_TABLE.equals(af.getColumnName())) {
			value = getBundleTypeFilterValue((ArrayFilter) af);
		} else {
			value = af.getValue();

			// Relative-date values match either the signed or the unsigned pattern. The flag tells
			// getRelativeValueTranslation how many leading characters form the key.
			if (Filter.relativeDateOperators.contains(af.getOperator())) {
				String valueString = String.valueOf(value);
				if (RelativeDateFilter.RELATIVE_DATE_AGO_AHEAD_REGEX.matcher(valueString).matches()) {
					boolean hasSignCharacter = true;
					value = getRelativeValueTranslation(valueString, hasSignCharacter);
				} else if (RelativeDateFilter.RELATIVE_DATE_AGO_AHEAD_REPLACED_REGEX.matcher(valueString).matches()) {
					boolean hasSignCharacter = false;
					value = getRelativeValueTranslation(valueString, hasSignCharacter);
				} else if ("NOW".equals(value)) { //$NON-NLS-1$
					value = getLocalizedString("DataCondition.Filter.Value.NOW"); //$NON-NLS-1$
				}
			} else if (customFields.containsKey(af.getColumnName())) {
				if (customFields.get(af.getColumnName()).isBoolean()) {
					value = getLocalizedString("DataCondition.Filter.Value." + value); //$NON-NLS-1$
				} else if (customFields.get(af.getColumnName()).isFloat()) {
					BigDecimal d = new BigDecimal(value.toString());
					// Float custom-field values are divided by 1000 at 34-digit precision. For
					// example, "2500" becomes "2.5".
					d = d.divide(BigDecimal.valueOf(1000), MathContext.DECIMAL128);
					value = d.toString();
				}
			}
		}
		return value;
	}

	/**
	 * The localized key is built from the value's leading one or two characters plus its last
	 * character, and the extracted unit count is passed as the message argument.
	 */
	private Object getRelativeValueTranslation(final String valueString, final boolean hasSignCharacter) {
		int units = RelativeDateFilter.extractRelativeUnits(valueString, hasSignCharacter);

		return getLocalizedString(
				"DataCondition.Filter.Value." + valueString.substring(0, hasSignCharacter ? 2 : 1) //$NON-NLS-1$
						+ valueString.substring(valueString.length() - 1),
				new Object[] { units });
	}

	/**
	 * Maps operator symbols to localized-key suffixes. Unrecognized operators are passed through
	 * unchanged as their own suffix.
	 */
	private Object getOperatorKey(final String operator) {
		if ("=".equals(operator)) {
			return "Equals"; //$NON-NLS-1$
		} else if ("!=".equals(operator)) {
			return "DoesNotEqual"; //$NON-NLS-1$
		} else if ("<=".equals(operator)) {
			return "LowerOrEqual"; //$NON-NLS-1$
		} else if (">=".equals(operator)) {
			return "GreaterOrEqual"; //$NON-NLS-1$
		} else if ("is null".equals(operator)) {
			return "IsNULL"; //$NON-NLS-1$
		} else if ("is not null".equals(operator)) {
			return "IsNotNULL"; //$NON-NLS-1$
		} else if ("in".equals(operator)) {
			return "InSet"; //$NON-NLS-1$
		} else if ("not in".equals(operator)) {
			return "NotInSet"; //$NON-NLS-1$
		} else if ("==".equals(operator)) {
			return "ExactMatch"; //$NON-NLS-1$
		} else {
			return operator;
		}
	}

	/**
	 * Every value starts with this, so it prints on a new line indented by one tab under its
	 * label.
	 */
	private String getSeparatorText() {
		return getNewLineText() + LIST_SEPARATOR_SUFIX;
	}

	@Override
	protected String[] getColumnNames() {
		return new String[0];
	}

	/**
	 * Each bundle type id is shown through its own localized key, and the results are joined with
	 * commas.
	 */
	private String getBundleTypeFilterValue(final ArrayFilter af) {
		Long[] ids = (Long[]) af.getArray();
		return Stream.of(ids).map(id -> getLocalizedString("DataCondition.BundleType." + id))
				.collect(Collectors.joining(", ")); //$NON-NLS-1$
	}

	/**
	 * Looks up bundle names and adds id 0 as the localized "none" option. If the lookup throws
	 * SlmException, the error is logged and the raw ids are listed instead.
	 */
	private String getFlexpointFilterValue(final ArrayFilter af) {
		String value = null;
		try {
			GetFlexpointBundlesFromViewAction action = new GetFlexpointBundlesFromViewAction();
			action.execute();
			Map<Long, String> bundles = action.getBundleNames();
			bundles.put(0L, getLocalizedString("FlexPoint.NoneOption")); //$NON-NLS-1$
			value = getBundlesNamesById((Long[]) af.getArray(), bundles);
		} catch (SlmException e) {
			StringJoiner sj = new StringJoiner(", "); //$NON-NLS-1$
			LT.error("Unable to get flexpoint bundles names"); //$NON-NLS-1$
			for (Object v : af.getArray()) {
				sj.add(v.toString());
			}
			value = sj.toString();
		}
		return value;
	}

	/**
	 * Ids with no known name are shown as the number itself.
	 */
	private String getBundlesNamesById(final Long[] ids, final Map<Long, String> bundles) {
		return Stream.of(ids).map(id -> bundles.getOrDefault(id, String.valueOf(id)))
				.collect(Collectors.joining(", "));//$NON-NLS-1$
	}
}
