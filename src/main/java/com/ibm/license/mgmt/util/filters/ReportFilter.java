/*
 * Builds the SQL text that report queries are put together from: short table aliases, column
 * expressions qualified by those aliases, CASE expressions that choose flexpoint-corrected values,
 * and the plain labels given to result columns. The constants are layered: aliases feed column
 * expressions, and column expressions feed the CASE expressions. Changing an alias therefore
 * changes every expression built on it, except where a prefix spells the alias out literally.
 * Static sets then sort filter keys into string, date and numeric kinds and list the columns of
 * each export. The class has no instance state, and both constructors defer to FiltersContainer.
 */
package com.ibm.license.mgmt.util.filters;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReportFilter extends FiltersContainer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/* master report table aliases */
	public static final String SAM_PUBLISHERS_ALIAS = "pub";
	public static final String SAM_SOFTWARE_TITLES_ALIAS = "st";
	public static final String SAM_SOFTWARE_TITLES_RELEASE_ALIAS = "str";
	/**
	 * Shares the value "sc" with SERVER_CORETYPE_ALIAS, so COMPONENT_NAME and PROCESSOR_NAME both
	 * resolve against whichever table the query binds to sc.
	 */
	public static final String SAM_SOFTWARE_COMPONENTS_ALIAS = "sc";
	public static final String AGGR_METRIC_ALIAS = "am";
	public static final String METRIC_ALIAS = "m";
	public static final String AGGR_METRIC_THRESHOLDS_ALIAS = "amt";
	public static final String NODE_ALIAS = "n";
	public static final String SERVER_CORETYPE_ALIAS = "sc";
	public static final String COMPUTERS_HW_ALIAS = "chw";
	/**
	 * Same value "m" as METRIC_ALIAS, so expressions built from either name refer to one table
	 * alias.
	 */
	public static final String METRIC_TYPE_ALIAS = "m";
	public static final String FILE_PATHS_ALIAS = "fp";
	public static final String PROD_INV_ALIAS = "pi";
	/**
	 * Qualified metric name; numericFilters lists it, so it is filtered as a number.
	 */
	public static final String METRIC_VALUE = METRIC_ALIAS + ".name";
	
	public static final String FLEXPOINT_PEAK_VALUES_ALIAS = "fpv";
	public static final String FLEXPOINTS_QUANTITY = FLEXPOINT_PEAK_VALUES_ALIAS + ".quantity";
	public static final String FLEXPOINT_PEAK_DATE = FLEXPOINT_PEAK_VALUES_ALIAS + ".flexpoint_peak_date";
	public static final String FLEXPOINTS_FLEXPOINT_QUANTITY = FLEXPOINT_PEAK_VALUES_ALIAS + ".flexpoint_quantity";
	
	/**
	 * Raw aggregated quantity with no flexpoint correction; ALL_METRICS_QUANTITY below falls back
	 * to it. With fpv.quantity null and am.quantity 10, that expression gives 10; with
	 * fpv.quantity 12, it gives 12 whatever am.quantity holds.
	 */
	public static final String METRIC_QUANTITY = AGGR_METRIC_ALIAS + ".quantity";
	// use quantity corrected by flexpoint if one was found (fpv.quantity is not null) 
	public static final String ALL_METRICS_QUANTITY = " ( case when " + FLEXPOINTS_QUANTITY + " is null then "
			+ METRIC_QUANTITY + " else " + FLEXPOINTS_QUANTITY + " end ) ";
	
	public static final String METRIC_THRESHOLD = AGGR_METRIC_THRESHOLDS_ALIAS + ".threshold";
	/**
	 * Removing this leading part from METRIC_CUSTOM_FIELD_PREFIX leaves "custom_field_", which
	 * equals API_COL_METRIC_CUSTOM_FIELD_PREFIX. A custom field name can thus move between the two
	 * forms by cutting or adding "metric_".
	 */
	public static final String METRIC_CUSTOM_FIELD_PREFIX_DIFF = "metric_";
	public static final String METRIC_CUSTOM_FIELD_PREFIX = "metric_custom_field_";
	public static final String API_METRIC_CUSTOM_FIELD_PREFIX = "custom_field_";
	/**
	 * Writes "amt." literally instead of using AGGR_METRIC_THRESHOLDS_ALIAS, so renaming that
	 * alias does not change this prefix.
	 */
	public static final String METRIC_CUSTOM_FIELD_FULL_PREFIX = "amt." + METRIC_CUSTOM_FIELD_PREFIX;
	/**
	 * Threshold minus the flexpoint-corrected quantity. If a threshold exists and the quantity
	 * equals MetricType.CALCULATED_NO_DATA, it yields MetricType.CALCULATED_MAX_VALUE instead.
	 * Example: threshold 100 and quantity 80 give 20. With no threshold, the SQL subtraction
	 * yields null. The tabs inside the string are only whitespace to SQL.
	 */
	public static final String ALL_METRIC_THRESHOLD_DELTA = "  ( case when (" + METRIC_THRESHOLD + " is not null and "
			+ ALL_METRICS_QUANTITY +
			" = " + MetricType.CALCULATED_NO_DATA + ") "
			+ "\t\tthen " + MetricType.CALCULATED_MAX_VALUE
			+ " else " + "(" + METRIC_THRESHOLD + "-" + ALL_METRICS_QUANTITY + ") end ) ";

	/**
	 * Same rule as ALL_METRIC_THRESHOLD_DELTA, but it compares against am.quantity alone and
	 * ignores any fpv correction.
	 */
	public static final String METRIC_THRESHOLD_DELTA = "  ( case when (" + METRIC_THRESHOLD + " is not null and "
			+ METRIC_QUANTITY + " = " + MetricType.CALCULATED_NO_DATA + ") "
			+ "\t\tthen " + MetricType.CALCULATED_MAX_VALUE
			+ " else " + "(" + METRIC_THRESHOLD + "-" + METRIC_QUANTITY + ") end ) ";

	/**
	 * Takes pd.end_time when bundle_id is 0 or the bundle type differs from
	 * ProductBundleType.NONE's id; otherwise it takes fpv.flexpoint_peak_date. The query must bind
	 * both pd and fpv. ProductBundleType.NONE.getId() is a method call, so this string is built at
	 * class initialization and is not a compile-time constant.
	 */
	public static final String QUANTITY_PEAK_DATE = " (case when (" + AGGR_METRIC_ALIAS + ".bundle_id = 0 OR " 
			+ AGGR_METRIC_ALIAS + ".bundle_type <> " + ProductBundleType.NONE.getId()
			+ ") then pd.end_time else " + FLEXPOINT_PEAK_DATE + " end )";

	/**
	 * Uses the alias htimes, which no constant here defines, so the query itself has to bind it.
	 * The same holds for pn, bundle_st, bundles and agent_excluded_targets below.
	 */
	public static final String QUANTITY_PEAK_TIME = "htimes.hwm_time";
	public static final String PVUS_LIMIT = AGGR_METRIC_ALIAS + ".pvus_limit";
	public static final String PVUS = AGGR_METRIC_ALIAS + ".pvus";
	public static final String CORES_LIMIT = AGGR_METRIC_ALIAS + ".cores_limit";
	public static final String CORES = AGGR_METRIC_ALIAS + ".cores";
	public static final String METRIC_TYPE_ID = AGGR_METRIC_ALIAS + ".metric_type_id";
	public static final String IMPORTED_PART_NUMBERSID = "pn.part_numbers";

	public static final String METRIC_NAME = METRIC_ALIAS + ".display_name";
	public static final String METRIC_CODE_NAME = METRIC_ALIAS + ".code_name";
	public static final String NODE_NAME = NODE_ALIAS + ".tag";
	public static final String NODE_ID = NODE_ALIAS + ".id";
	public static final String NODE_TYPE_ID = NODE_ALIAS + ".type_id";
	public static final String PROCESSOR_NAME = SERVER_CORETYPE_ALIAS + ".processor_name";

	public static final String COMPUTER_NAME = COMPUTERS_HW_ALIAS + ".hostname";
	public static final String COMPUTER_OS = COMPUTERS_HW_ALIAS + ".os_full_name";
	public static final String COMPUTER_IP =COMPUTERS_HW_ALIAS + ".ip";
 	/**
 	 * A bare label, not an alias-qualified column; COMPUTER_LAST_SEEN_FOR_ORDER reuses it so that
 	 * ordering refers to the result column.
 	 */
 	public static final String COMPUTER_LAST_SEEN = "chw_last_seen";
 	/**
 	 * Uses deleted_time when it is set and last_seen otherwise, cut to a date, so a deleted
 	 * computer reports its deletion day. The leading and trailing spaces are part of the value
 	 * that dateFilters matches.
 	 */
 	public static final String COMPUTER_LAST_SEEN_DATE = " cast(coalesce(chw.deleted_time,chw.last_seen) as date) ";
 	public static final String COMPUTER_FIRST_SEEN_DATE = " chw.creation_time ";
 	public static final String COMPUTER_LAST_SEEN_FOR_ORDER = COMPUTER_LAST_SEEN;
	public static final String COMPUTER_RELEASE_VERSION = SAM_SOFTWARE_TITLES_RELEASE_ALIAS + ".release";  // varchar2
	
	public static final String PUBLISHER_NAME = SAM_PUBLISHERS_ALIAS + ".name";

	public static final String PUBLISHER_NAME__ALL_PROD_CSV = "publisher_name";
	public static final String PRODUCT_NAME = SAM_SOFTWARE_TITLES_ALIAS + ".name";
	public static final String PRODUCT_ID = SAM_SOFTWARE_TITLES_ALIAS + ".id";
	public static final String PRODUCT_IS_IBM = SAM_SOFTWARE_TITLES_ALIAS + ".is_ibm";	
	public static final String PRODUCT_GUID = SAM_SOFTWARE_TITLES_ALIAS + ".guid";
	public static final String BUNDLE_ID = AGGR_METRIC_ALIAS + ".bundle_id";
	public static final String FLEX_ID = AGGR_METRIC_ALIAS + ".flex_id";
	public static final String BUNDLE_TYPE = AGGR_METRIC_ALIAS + ".bundle_type";
	public static final String BUNDLE_GUID = "bundle_st.guid";
	public static final String BUNDLE_NAME = "bundles.name";
 	public static final String BUNDLE_METRIC_TYPE = "bundles.metric_id";
 	public static final String BUNDLE_FACTOR = FLEXPOINT_PEAK_VALUES_ALIAS + ".factor";
 	public static final String BUNDLE_DIVIDER = FLEXPOINT_PEAK_VALUES_ALIAS + ".divider";

	private static final String COMPONENT_NAME = SAM_SOFTWARE_COMPONENTS_ALIAS
		+ ".name";
	/**
	 * Resolves to sc.id. Together with COMPONENT_NAME it forms COMPUTER_COMPONENT through SQL ||,
	 * so name X and id 7 give "X 7".
	 */
	private static final String COMPONENT_VERSION = SAM_SOFTWARE_COMPONENTS_ALIAS
		+ ".id";
	public static final String COMPUTER_COMPONENT = "( " + COMPONENT_NAME + " || ' ' || "
			+ COMPONENT_VERSION + ")";
	/**
	 * Same text as COL_COMPUTER_COMPONENT, so ordering names the output label rather than
	 * repeating the concatenation.
	 */
	public static final String COMPUTER_COMPONENT_FOR_ORDER = "component"; // varchar2
	public static final String COMPUTER_PATH = FILE_PATHS_ALIAS + ".path";   // varchar2
	public static final String COMPUTER_EXCLUDED_REASON = "agent_excluded_targets.reason";   // varchar2
	public static final String COMPUTER_EXCLUDED_COMMENT = "agent_excluded_targets.comment";   // varchar2
	public static final String COMPUTER_DELETED_TIME = COMPUTERS_HW_ALIAS + ".deleted_time";
	public static final String COMPUTER_DEFAULT_RULE_APPLIED = PROD_INV_ALIAS + ".bundle_type";
	
	/**
	 * The COL_ constants are labels for result columns, and API_COL_ constants give other names
	 * for some of the same data. The trailing comments note the SQL type.
	 */
	public static final String COL_PRODUCT_ID = "productid";  // number(16)
	public static final String API_COL_PRODUCT_ID = "product_id";  // number(16)
	public static final String COL_BUNDLE_ID = "bundle_id";  // number(16)
	public static final String COL_FLEX_ID = "flex_id";  // number(16)
	public static final String COL_NODE_ID = "nodeid";  // number(16)
	public static final String COL_NODE_TYPE_ID = "nodetypeid";  // number(16)
	public static final String COL_VM_ID = "vmid";  // VARCHAR
	public static final String COL_COMPUTER_NAME = "computername";   // varchar2
	public static final String COL_COMPUTER_OS = "operatingsystem";   // varchar2
	public static final String COL_COMPUTER_LAST_SEEN = "lastseen";   // date last seen
	public static final String COL_COMPUTER_FIRST_SEEN = "firstseen";   // date first seen
	public static final String COL_COMPUTER_IP = "ip";   // varchar2
	public static final String COL_COMPUTER_RELEASE_VERSION = "installedsoftware";   // varchar2
	public static final String COL_COMPUTER_COMPONENT = "component"; // varchar2
	public static final String COL_COMPUTER_PATH = "path";
	public static final String COL_COMPUTER_EXCLUDED_REASON = "excludedreason";
	public static final String COL_COMPUTER_EXCLUDED_COMMENT = "excludedcomment";  

	public static final String COL_COMPUTER_DELETED_TIME = "deletedtime";  // date
	public static final String COL_COMPUTER_DEFAULT_RULE_APPLIED = "defaultruleapplied";
	public static final String COL_VCPU = "vcpu";
	public static final String COL_PROCESSOR_NAME = "processor";   // varchar2
	public static final String COL_CORES_LIMIT = "coreslimit"; // number
	public static final String COL_CORES = "cores"; // number
	public static final String COL_PVUS_LIMIT = "pvuslimit"; // number
	public static final String COL_PVUS = "pvus"; // number
	public static final String COL_NODE_NAME = "nodename";  // varchar(64)
	public static final String COL_PRODUCT_NAME = "product"; // varchar(64)
	public static final String COL_BUNDLE_NAME = "bundle_name"; // varchar
	public static final String COL_BUNDLE_TYPE = "bundle_type"; // number
	public static final String COL_BUNDLE_GUID = "bundle_guid"; // varchar
	public static final String COL_BUNDLE_METRIC_TYPE = "bundle_metric_type"; // number
	public static final String COL_BUNDLE_FACTOR = "product_bundle_ratio_factor"; // number
	public static final String COL_BUNDLE_DIVIDER = "product_bundle_ratio_divider"; // number

	public static final String API_COL_PRODUCT_NAME = "product_name"; // varchar(64)
	public static final String COL_PUBLISHER_NAME = "publisher"; // varchar(64)
	public static final String API_COL_PUBLISHER_NAME = "product_publisher_name"; // varchar(64)
	public static final String COL_COMMENT = "comment"; // varchar(4000)
	public static final String COL_METRIC_TYPE = "metrictype"; // number
	public static final String API_COL_METRIC_TYPE = "metric_id"; // number
	public static final String COL_STARTDATE = "startdate"; // date
	public static final String COL_ENDDATE = "enddate"; // date
	public static final String COL_QUANTITY = "quantity"; // real
	public static final String API_COL_QUANTITY = "hwm_quantity"; // real
	public static final String COL_QUANTITY_PEAK_TIME = "hwm_peak_time"; // date
	public static final String COL_QUANTITY_PEAK_DATE = "peak_date"; // date
	public static final String COL_THRESHOLD = "threshold"; // real
	public static final String COL_THRESHOLD_DELTA = "threshold_delta"; // real
	public static final String COL_HWM = "hwm"; // number
	public static final String COL_IS_CUSTOM = "is_custom"; // boolean
	public static final String COL_ISDEFAULTRULEAPPLIED = "isdefaultruleapplied"; // boolean
	public static final String COL_ISCOMPUTERDELETED = "iscomputerdeleted"; // boolean
	public static final String COL_ROLLUP_HISTORY = "rollup_history"; // string
	public static final String COL_TIME = "time"; // date
	public static final String COL_IS_RECALC_NEEDED = "isreaggregationneeded"; // boolean
	public static final String API_COL_IS_RECALC_NEEDED = "is_reaggregation_needed"; // boolean
	public static final String COL_IS_RECALC_RUNNING = "isreaggregationrunning"; // boolean

	public static final String COL_IMPORTED_PART_NUMBERS = "imported_part_numbers";
	/**
	 * Dotted path into the rollup_history column, giving "rollup_history.time"; the next line
	 * builds "rollup_history.hwm" the same way.
	 */
	public static final String COL_ROLLUP_HISTORY_TIME = COL_ROLLUP_HISTORY + "." + COL_TIME; // date
	public static final String COL_ROLLUP_HISTORY_HWM = COL_ROLLUP_HISTORY + "." + COL_HWM; // number
	public static final String API_COL_METRIC_CODE_NAME = "metric_code_name"; // string
	public static final String API_COL_METRIC_NAME = "metric_name"; // string
	public static final String API_COL_PRODUCT_GUID = "product_family_guid"; // string

	public static final String COL_ALL_METRICS_BUNDLE_METRIC_CONTRIBUTION = "bundle_metric_contribution";
	/**
	 * Returns -1 when no fpv.flexpoint_quantity is present, for example when no flexpoint row
	 * joined, so the column is never null.
	 */
	public static final String ALL_METRICS_BUNDLE_METRIC_CONTRIBUTION = "( case when "
		+ FLEXPOINTS_FLEXPOINT_QUANTITY + " is null then -1 else " + FLEXPOINTS_FLEXPOINT_QUANTITY + " end )";

	public static final String STARTDATE = "start_date";
	public static final String ENDDATE = "end_date";
	public static final String COMMENT = "customer_comment";
	public static final String REPORT_GROUP_ID = "report_group_id";

	public static final String COMPUTER_GROUP_ID = "computerGroupId";
	public static final String ETL_RUNNING = "etlRunning";

	/**
	 * Distinct int codes 0, 1 and 2; nothing in this class reads them.
	 */
	public static final int NOCOMMENT = 0;
	public static final int INCOMPLETE = 1;
	public static final int ALLEXCLUDED = 2; 

	/**
	 * Membership is by exact string equality, so a filter key must match the expression text
	 * exactly, such as "st.name", not the label "product". The literal "customer_comment" has the
	 * same text as COMMENT. These sets are public, non-final and mutable.
	 */
	public static Set<String> stringFilters = new HashSet<String>(
			Arrays.asList(
						COMPUTER_NAME,
						COMPUTER_IP,
						COMPUTER_OS,
						COMPUTER_RELEASE_VERSION,
						PROCESSOR_NAME,
						PRODUCT_NAME,
						NODE_NAME,
						"customer_comment",
						PUBLISHER_NAME,
						PRODUCT_GUID,
						METRIC_CODE_NAME,
						METRIC_NAME));

	/**
	 * Mixes padded SQL expressions with the unqualified names start_date and end_date, so the
	 * spaces in COMPUTER_LAST_SEEN_DATE and COMPUTER_FIRST_SEEN_DATE must be kept for lookups to
	 * match.
	 */
	public static Set<String> dateFilters = new HashSet<String>(
			Arrays.asList(COMPUTER_LAST_SEEN_DATE, COMPUTER_FIRST_SEEN_DATE, STARTDATE, ENDDATE));

	/**
	 * Holds qualified columns, whole CASE expressions such as ALL_METRICS_QUANTITY and
	 * METRIC_THRESHOLD_DELTA, and bare names such as vcpu and report_group_id. Editing any of
	 * those constants changes the key that is matched here.
	 */
	public static Set<String> numericFilters = new HashSet<String>(
			Arrays.asList(CORES_LIMIT, CORES, PVUS_LIMIT, PVUS, PRODUCT_ID, NODE_ID, REPORT_GROUP_ID, 
					METRIC_TYPE_ID, METRIC_VALUE, ALL_METRICS_QUANTITY, METRIC_QUANTITY, METRIC_THRESHOLD,
					METRIC_THRESHOLD_DELTA,
					COL_VCPU,
					BUNDLE_ID, BUNDLE_TYPE, BUNDLE_FACTOR, BUNDLE_DIVIDER));

	/**
	 * Mostly labels, but three entries are qualified expressions: am.metric_type_id, am.bundle_id
	 * and am.bundle_type. Being a HashSet, it records membership only, not column order.
	 */
	public static Set<String> defaultColumnsForCSVInAuditTrail = new HashSet<String>(
			Arrays.asList(
						COL_PUBLISHER_NAME,
						COL_PRODUCT_NAME,
						COL_PRODUCT_ID,
						METRIC_TYPE_ID,
						BUNDLE_ID,
						BUNDLE_TYPE,
						COL_BUNDLE_NAME,
						COL_QUANTITY,
						COL_IMPORTED_PART_NUMBERS,
						COL_IS_RECALC_NEEDED
						));

	/**
	 * Compared with the audit trail set, it drops the product id and adds
	 * bundle_metric_contribution and peak_date.
	 */
	public static Set<String> defaultColumnsForFlexpointCSVInAuditSnapshot = new HashSet<String>(
			Arrays.asList(
						COL_PUBLISHER_NAME,
						COL_PRODUCT_NAME,
						METRIC_TYPE_ID,
						BUNDLE_ID,
						BUNDLE_TYPE,
						COL_BUNDLE_NAME,
						COL_QUANTITY,
						COL_ALL_METRICS_BUNDLE_METRIC_CONTRIBUTION,
						COL_QUANTITY_PEAK_DATE,
						COL_IMPORTED_PART_NUMBERS,
						COL_IS_RECALC_NEEDED
						));

	/**
	 * Includes bundle guid, metric type, divider and factor and the rollup history entries, but no
	 * publisher or threshold columns.
	 */
	public static Set<String> rhmExportColumns = new HashSet<String>(
			Arrays.asList(
						COL_PRODUCT_ID,
						COL_PRODUCT_NAME,
						COL_BUNDLE_TYPE,
						// Quantity
						COL_QUANTITY,
						API_COL_METRIC_CODE_NAME,
						COL_METRIC_TYPE,
						COL_ROLLUP_HISTORY_HWM,
						COL_ROLLUP_HISTORY_TIME,
						COL_BUNDLE_ID,
						COL_BUNDLE_GUID,
						COL_BUNDLE_METRIC_TYPE,
						COL_FLEX_ID,
						COL_BUNDLE_NAME,
						API_COL_PRODUCT_GUID,
						COL_ALL_METRICS_BUNDLE_METRIC_CONTRIBUTION,
						COL_BUNDLE_DIVIDER,
						COL_BUNDLE_FACTOR
						));

	/**
	 * Every entry also appears in allColumns, so the defaults are a strict subset of it.
	 */
	public static Set<String> defaultColumns = new HashSet<String>(
			Arrays.asList(
						COL_PUBLISHER_NAME,
						COL_PRODUCT_ID,
						COL_PRODUCT_NAME,
						// Quantity
						COL_QUANTITY,
						COL_METRIC_TYPE,
						COL_IS_RECALC_NEEDED,
						COL_IS_RECALC_RUNNING,
						COL_ROLLUP_HISTORY_HWM,
						COL_ROLLUP_HISTORY_TIME,
						// End Quantity
						COL_THRESHOLD,
						COL_THRESHOLD_DELTA,
						COL_IMPORTED_PART_NUMBERS
						));

	/**
	 * Superset of defaultColumns and allAPIColumns; it adds the bundle, flex, peak date and ratio
	 * columns.
	 */
	public static Set<String> allColumns = new HashSet<String>(
			Arrays.asList(
						COL_PUBLISHER_NAME,
						COL_PRODUCT_ID,
						COL_PRODUCT_NAME,
						COL_BUNDLE_ID,
						COL_FLEX_ID,
						COL_BUNDLE_NAME,
						API_COL_PRODUCT_GUID,
						// Quantity
						COL_QUANTITY,
						COL_ALL_METRICS_BUNDLE_METRIC_CONTRIBUTION,
						COL_METRIC_TYPE,
						API_COL_METRIC_NAME,
						API_COL_METRIC_CODE_NAME,
						COL_BUNDLE_METRIC_TYPE,
						COL_IS_RECALC_NEEDED,
						COL_IS_RECALC_RUNNING,
						COL_ROLLUP_HISTORY_HWM,
						COL_ROLLUP_HISTORY_TIME,
						// End Quantity
						COL_THRESHOLD,
						COL_THRESHOLD_DELTA,
						COL_IMPORTED_PART_NUMBERS,
						COL_QUANTITY_PEAK_DATE,
						COL_QUANTITY_PEAK_TIME,
						COL_BUNDLE_DIVIDER,
						COL_BUNDLE_FACTOR
						));

	/**
	 * Every entry also appears in allColumns; it leaves out the bundle, flex, rollup history and
	 * peak date columns.
	 */
	public static Set<String> allAPIColumns = new HashSet<String>(
			Arrays.asList(
						COL_PUBLISHER_NAME,
						COL_PRODUCT_ID,
						COL_PRODUCT_NAME,
						API_COL_PRODUCT_GUID,
						// Quantity
						COL_QUANTITY,
						COL_METRIC_TYPE,
						API_COL_METRIC_NAME,
						API_COL_METRIC_CODE_NAME,
						COL_IS_RECALC_NEEDED,
						COL_IS_RECALC_RUNNING,
						COL_THRESHOLD,
						COL_THRESHOLD_DELTA,
						COL_IMPORTED_PART_NUMBERS,
						COL_QUANTITY_PEAK_TIME
						));
		
	/**
	 * The class declares no instance fields, so all construction is done by FiltersContainer.
	 */
	public ReportFilter() {
		super();
	}

	/**
	 * Copy constructor; whatever is copied is copied by FiltersContainer, since nothing here adds
	 * state.
	 */
	public ReportFilter(ReportFilter filter) {
		super(filter);
	}
}
