/*
 * Holds the message-bundle keys that the CSV generators pass to getLocalizedString for header
 * labels, data-condition text, audit-trail wording and fixed options, so localized text is looked
 * up by key rather than written into the generators. Keys are grouped by their first segment:
 * General, ColumnName, ExclusionReason, DataCondition, AuditTrails, ReadmeFile and FlexPoint.
 * Constants ending with a dot are incomplete keys that need a suffix appended, as
 * getFinalMetricName does with a metric id.
 */
package com.ibm.license.mgmt.core.csv;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Map messageBundle names
 */
@SuppressWarnings({ "nls", "squid:S1192" })
public class CsvNames {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// Package-private, like GENERAL_NO and COLUMN_NAME_ROW_NUMBER, so only classes in this package
	// can reach these keys.
	static final String GENERAL_YES = "General.Yes";

	static final String GENERAL_NO = "General.No";

	static final String COLUMN_NAME_ROW_NUMBER = "ColumnName.RowNo";

	// Column header keys; AllMetricsOverallCSVGenerator uses seven of them, and the order it lists
	// them in is the order its row cells must follow.
	public static final String COLUMN_NAME_MODIFICATION_TYPE = "ColumnName.ModificationType";

	public static final String COLUMN_NAME_MODIFIED_BY = "ColumnName.ModifiedBy";

	public static final String COLUMN_NAME_MODIFICATION_DATE = "ColumnName.ModificationDate";

	public static final String COLUMN_NAME_DETAILS = "ColumnName.Details";

	// First header of the audit snapshot summary, matched by the publisher name cell in each row.
	public static final String COLUMN_NAME_PUBLISHER_NAME = "ColumnName.PublisherName";

	public static final String COLUMN_NAME_IMPORTED_PART_NUMBERS = "ColumnName.ImportedPartNumbers";

	public static final String COLUMN_NAME_PRODUCT_NAME = "ColumnName.ProductName";

	public static final String COLUMN_NAME_BUNDLE_NAME = "ColumnName.BundleName";

	public static final String COLUMN_NAME_PRODUCT_METRIC = "ColumnName.ProductMetric";

	// Its column in the summary holds the bean quantity, left null when that quantity is -1.
	public static final String COLUMN_NAME_LICENSE_PEAK_VALUE = "ColumnName.LicensePeakValue";

	// Last summary column, filled from getBooleanText applied to the bean's recalculation flag.
	public static final String COLUMN_NAME_RECALCULATION_NEEDED = "ColumnName.RecalculationNeeded";

	public static final String COLUMN_NAME_SERVER_NAME = "ColumnName.ServerName";
	
	public static final String COLUMN_NAME_PROCESSOR = "ColumnName.Processor";

	public static final String COLUMN_NAME_PROCESSOR_BRAND_STRING = "ColumnName.ProcessorBrandString";

	public static final String COLUMN_NAME_COMPUTER = "ColumnName.Computer";

	public static final String COLUMN_NAME_COMPUTER_DELETED = "ColumnName.ComputerDeleted";

	public static final String COLUMN_NAME_OS = "ColumnName.Os";

	public static final String COLUMN_NAME_IP_ADDRESS = "ColumnName.Ip_Address";

	public static final String COLUMN_NAME_PRODUCT_RELEASE = "ColumnName.ProductRelease";

	public static final String COLUMN_NAME_COMPONENT = "ColumnName.Component";

	public static final String COLUMN_NAME_PATH = "ColumnName.Path";

	public static final String COLUMN_NAME_UNCONFIRMED_PRODUCT_INSTANCE = "ColumnName.UnconfirmedProductInstance";

	public static final String COLUMN_NAME_LAST_SEEN = "ColumnName.LastSeen";

	public static final String COLUMN_NAME_FIRST_SEEN = "ColumnName.FirstSeen";

	public static final String COLUMN_NAME_EXCLUSION_COMMENT = "ColumnName.ExclusionComment";

	public static final String COLUMN_NAME_START_DATE = "ColumnName.StartDate";

	public static final String COLUMN_NAME_END_DATE = "ColumnName.EndDate";
	
	public static final String COLUMN_NAME_CHARGED = "ColumnName.Charged";

	public static final String EXCLUSION_REASON_PREFIX = "ExclusionReason.";

	public static final String DATA_CONDITION_ALL_COMPUTERS = "DataCondition.AllComputers";

	// The custom-field and field keys below are complete keys, not names appended to
	// DATA_CONDITION_FILTER_NAME_PREFIX, so they do not start with it.
	public static final String DATA_CONDITION_FILTER_CONNECTOR_PREFIX = "DataCondition.Filter.Connector.";

	public static final String DATA_CONDITION_FILTER_NAME_PREFIX = "DataCondition.Filter.Name.";

	public static final String DATA_CONDITION_FILTER_NAME_CUSTOM_FIELD = "DataCondition.Filter.CustomField";

	public static final String DATA_CONDITION_FILTER_NAME_FIELD = "DataCondition.Filter.Field";

	public static final String DATA_CONDITION_FILTER_OPERATOR_PREFIX = "DataCondition.Filter.Operator.";

	public static final String DATA_CONDITION_FILTER_VALUE_PREFIX = "DataCondition.Filter.Value.";

	public static final String DATA_CONDITION_FILTER_TEXT = "DataCondition.Filter.NameOperatorValue";

	public static final String DATA_CONDITION_START_DATE = "DataCondition.StartDate";

	public static final String DATA_CONDITION_END_DATE = "DataCondition.EndDate";

	public static final String DATA_CONDITION_TIME_ZONE = "DataCondition.TimeZone";

	public static final String DATA_CONDITION_AGGREGATION_STATUS = "DataCondition.AggregationStatus";

	public static final String DATA_CONDITION_RECALCULATION_STATUS = "DataCondition.RecalculationStatus";

	public static final String DATA_CONDITION_CATALOG_VERSION = "DataCondition.CatalogVersion";

	public static final String DATA_CONDITION_PVU_TABLE_VERSION = "DataCondition.PvuTableVersion";

	public static final String DATA_CONDITION_COMPUTER_GROUP_ID = "DataCondition.ComputerGroupId";

	public static final String DATA_CONDITION_COMPUTER_GROUP_NAME = "DataCondition.ComputerGroupName";

	// NotAvailable, RecalculationRunning, RecalculationNeeded and RecalculationNotNeeded are
	// complete keys with no dot at the end, unlike the metric-name prefixes that follow.
	public static final String DATA_CONDITION_NOT_AVAILABLE = "DataCondition.NotAvailable";

	public static final String DATA_CONDITION_RECALCULATION_RUNNING = "DataCondition.RecalculationRunning";

	public static final String DATA_CONDITION_RECALCULATION_NEEDED = "DataCondition.RecalculationNeeded";

	public static final String DATA_CONDITION_RECALCULATION_NOT_NEEDED = "DataCondition.RecalculationNotNeeded";

	public static final String DATA_CONDITION_AGGREGATION_NOT_YET_DONE_FOR_METRIC = "DataCondition.AggregationNotYetDone";
	
	// Prefix completed with a numeric metric id in getFinalMetricName; that method also treats any
	// localized result still containing this prefix as a missing translation.
	public static final String DATA_CONDITION_METRIC_NAME = "DataCondition.MetricName.";

	// Starts with the aggregation status key plus a dot, so it differs from
	// DATA_CONDITION_AGGREGATION_STATUS only once a suffix is appended.
	public static final String DATA_CONDITION_AGGREGATION_STATUS_METRIC_NAME = "DataCondition.AggregationStatus.MetricName.";

	// Ends with a dot even though its name lacks PREFIX, so it too needs a suffix to form a full
	// key.
	public static final String DATA_CONDITION_BUNDLE_TYPE = "DataCondition.BundleType.";

	public static final String DATA_CONDITION_LAST_AGGREGATION_DATE_FOR_METRIC = "DataCondition.LastAggregationDate";

	public static final String DATA_CONDITION_ROW_USED_FILTERS = "DataCondition.UsedFilters";

	public static final String DATA_CONDITION_NO_FILTER_APPLIED = "DataCondition.NoFilterApplied";

	public static final String DATA_CONDITION_CSVS_COLUMN_NAMES = "DataCondition.CsvsColumnNames";

	public static final String DATA_CONDITION_NO_CSV_FILE_GENERATED = "DataCondition.NoCsvFileGenerated";

	public static final String DATA_CONDITION_SNAPSHOT_GENERATED_IN = "DataCondition.SnapshotGeneratedIn";

	public static final String DATA_CONDITION_SNAPSHOT_GENERATED_BY = "DataCondition.SnapshotGeneratedBy";

	public static final String DATA_CONDITION_SNAPSHOT_GENERATED_AT = "DataCondition.SnapshotGeneratedAt";
	
	public static final String DATA_CONDITION_AUDIT_ATTACHMENT_NAME = "DataCondition.AuditAttachmentName";

	public static final String DATA_CONDITION_NO_AUDIT_ATTACHMENT = "DataCondition.NoAuditAttachment";

	public static final String DATA_CONDITION_LMT_INSTALL_DATE = "DataCondition.LMTInstallDate";

	public static final String DATA_CONDITION_IMPORT_STATUS = "DataCondition.ImportStatus";

	public static final String DATA_CONDITION_IMPORT_FAILED = "DataCondition.ImportFailed";

	public static final String DATA_CONDITION_IMPORT_SUCCESS = "DataCondition.ImportSuccess";

	public static final String DATA_CONDITION_NUMER_OF_DISCONNECTED_TITLE = "DataCondition.NumberOfDisconnectedTitle";

	public static final String DATA_CONDITION_NUMER_OF_DISCONNECTED_VALUE = "DataCondition.NumberOfDisconnectedValue";

	public static final String DATA_CONDITION_DATA_ACCURACY_TITLE = "DataCondition.DataAccuracyTitle";

	public static final String DATA_CONDITION_DATA_ACCURACY_DELAYED_DATA_UPLOAD = "DataCondition.DataAccuracy.DelayedDataUpload";

	public static final String DATA_CONDITION_DATA_ACCURACY_OUTDATED_CAPACITY_SCAN = "DataCondition.DataAccuracy.OutdatedCapacityScan";

	public static final String DATA_CONDITION_DATA_ACCURACY_MISSING_SOFTWARE_SCAN = "DataCondition.DataAccuracy.MissingSoftwareScan";

	public static final String DATA_CONDITION_DATA_ACCURACY_FOOTER = "DataCondition.DataAccuracy.Footer";

	public static final String DATA_CONDITION_DATA_ACCURACY_FOOTER_WITH_DATE = "DataCondition.DataAccuracy.FooterWithData";

	// The three Details keys after AUDIT_TRAILS_COLUMN_DETAILS_PREFIX begin with that prefix, so a
	// suffix appended to it can produce one of them, for example the prefix plus
	// ProductWithMetric.
	public static final String AUDIT_TRAILS_COLUMN_MODIFICATION_TYPE_PREFIX = "AuditTrails.ModificationType.";

	public static final String AUDIT_TRAILS_COLUMN_DETAILS_PREFIX = "AuditTrails.Details.";
	
	public static final String AUDIT_TRAILS_PRODUCT_WITH_METRIC = "AuditTrails.Details.ProductWithMetric";
	
	public static final String AUDIT_TRAILS_CHARGED_RELATION = "AuditTrails.Details.ChargedRelation";
	
	public static final String AUDIT_TRAILS_NOT_CHARGED_RELATION = "AuditTrails.Details.NotChargedRelation";

	public static final String AUDIT_TRAILS_VM_MANAGERS_DETAILS_PREFIX = "AuditTrails.VmType.";
	
	public static final String AUDIT_TRAILS_USER_DELETED = "AuditTrails.userDeleted";

	public static final String README_FILE_CONTENT = "ReadmeFile.Content";

	// Printed by AllMetricsOverallCSVGenerator in the bundle column when a bean's bundle id is 0.
	public static final String FLEX_NONE = "FlexPoint.NoneOption";
	
	// Private and empty, so the class is never instantiated and its constants are reached only
	// statically.
	private CsvNames(){
		//private constructor to protect the static fields of the class
	}

}
