/*
 * Holds the settings of one SLM tag export: a date range, the set of CSV columns to select and,
 * through its parent container, the request filters. A static block sorts every filterable column
 * of the nested enum into sets by request name and by column type. After construction, callers
 * widen the column set with addQueryColumns and then ask containsTableInColumnOrFilter whether a
 * given table is touched by any selected column or active filter.
 */
package com.ibm.license.mgmt.dao.slmtag.filters;

import com.ibm.license.mgmt.dao.slmtag.SlmTagSqlColumn;
import com.ibm.license.mgmt.dao.slmtag.SlmTagTable;
import com.ibm.license.mgmt.dao.slmtag.csv.SlmTagCsvColumn;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.database.DBColumnType;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.FiltersContainer;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class SlmTagExportHistoryFilter extends FiltersContainer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Start date for the SLM Tag Export data
	 */
	public static final String START_DATE = "upload[logtime_start]"; //$NON-NLS-1$
	
	/**
	 * End date for the SLM Tag Export data
	 */
	public static final String END_DATE = "upload[logtime_end]"; //$NON-NLS-1$
	
	/**
	 * Specification which columns should be shown in the export 
	 */
	public static final String COLUMNS = "columns"; //$NON-NLS-1$
	
	/**
	 * Request names that filters can target; several equal the request names of SlmTagCsvColumn,
	 * for example computer.name.
	 */
	public static final String COMPUTER_ID = "computer.id"; //$NON-NLS-1$
	public static final String COMPUTER_NAME = "computer.name"; //$NON-NLS-1$
	public static final String COMPUTER_DATASOURCE = "computer.datasource"; //$NON-NLS-1$
	public static final String COMPUTER_DATASOURCE_NAME = "computer.datasource_name"; //$NON-NLS-1$
	public static final String COMPUTER_LAST_SEEN = "computer.last_seen"; //$NON-NLS-1$
	public static final String COMPUTER_OS = "computer.os"; //$NON-NLS-1$
	public static final String COMPUTER_DNS_NAME = "computer.dns_name"; //$NON-NLS-1$
	public static final String COMPUTER_IP_ADDRESS = "computer.ip_address"; //$NON-NLS-1$
	public static final String COMPUTER_REMOTE_ID = "computer.remote_id"; //$NON-NLS-1$
	public static final String COMPUTER_COMPUTER_GROUPS = "computer.computer_groups"; //$NON-NLS-1$
	public static final String COMPUTER_DATASOURCE_GROUPS = "computer.datasource_groups"; //$NON-NLS-1$
	
	public static final String SLM_TAG_INSTANCE = "instance"; //$NON-NLS-1$
	public static final String SLM_TAG_METRIC_TYPE = "metric_type"; //$NON-NLS-1$
	public static final String SLM_TAG_METRIC_SUB_TYPE = "metric_sub_type"; //$NON-NLS-1$
	public static final String SLM_TAG_METRIC_FIRST_SEEN = "metric_first_seen";
	public static final String SLM_TAG_METRIC_LAST_SEEN = "metric_last_seen";
	public static final String SLM_TAG_MAX_TREND_VALUE = "max_trend_value";
	public static final String SLM_TAG_SOFTWARE_NAME = "software_name"; //$NON-NLS-1$
	public static final String SLM_TAG_PATH = "path"; //$NON-NLS-1$
	
	/**
	 * SUPPORTED_CRITERIA holds request names, while the four type sets hold SQL column names; all
	 * five are filled once in the static block below.
	 */
	public static final Set<String> SUPPORTED_CRITERIA = new HashSet<String>();
	public static final Set<String> STRING_FILTERS = new HashSet<String>();
	public static final Set<String> NUMERIC_FILTERS = new HashSet<String>();
	public static final Set<String> DATE_FILTERS = new HashSet<String>();
	public static final Set<String> DATETIME_FILTERS = new HashSet<String>();
	
	/**
	 * Starts with START_TIME, END_TIME and VALUE and only grows; nothing in this class removes
	 * entries.
	 */
	private Set<SlmTagCsvColumn> queryColumns;
	private final Date startDate;
	private final Date endDate;
	
	static {
		// Each filter column goes into SUPPORTED_CRITERIA and into exactly one type set; BOOLEAN
		// and SMALLINT count as numeric. Any other column type throws AssertionError here, which
		// fails class initialization.
		for (final SlmTagFilterColumns e : SlmTagFilterColumns.values()) {
			SUPPORTED_CRITERIA.add(e.getFilterColumn());
			switch (e.getColumnType()) {
			case STRING:
				STRING_FILTERS.add(e.getSqlColumn());
				break;
			case BIGINT:
			case SMALLINT:
			case BOOLEAN:
				NUMERIC_FILTERS.add(e.getSqlColumn());
				break;
			case DATE:
				DATE_FILTERS.add(e.getSqlColumn());
				break;
			case TIMESTAMP:
				DATETIME_FILTERS.add(e.getSqlColumn());
				break;
			default:
				throw new AssertionError(e.getSqlColumn());
			}
		}
	}
	
	/**
	 * The dates are stored as given, with no null or ordering check. Seeding the three value
	 * columns means SlmTagCsvColumn.getSqlNames on this set always has at least three names.
	 */
	public SlmTagExportHistoryFilter(final Date startDate, final Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
		queryColumns = new HashSet<SlmTagCsvColumn>();
		queryColumns.add(SlmTagCsvColumn.START_TIME);
		queryColumns.add(SlmTagCsvColumn.END_TIME);
		queryColumns.add(SlmTagCsvColumn.VALUE);
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
	
	/**
	 * Entries already present collapse because the target is a set.
	 */
	public void addQueryColumns(final Set<SlmTagCsvColumn> set) {
		queryColumns.addAll(set);
	}
	
	/**
	 * Returns the live set, so changes made by a caller change what this filter queries.
	 */
	public Set<SlmTagCsvColumn> getQueryColumns() {
		return queryColumns;
	}
	
	/**
	 * Builds two sets of SQL names for the table, one from filter columns and one from CSV
	 * columns, then answers true if any active filter or any selected query column matches. For
	 * example, with no filters and only the three seeded columns, another table is reported only
	 * if START_TIME, END_TIME or VALUE belongs to it.
	 */
	public boolean containsTableInColumnOrFilter(final SlmTagTable table) {
		//we always have to have inner join so we don't need to check the filters
		if (SlmTagTable.SLM_USAGE_VALUES.equals(table)) {
			return true;
		}
		final Set<String> filters = new HashSet<String>();
		for (final SlmTagFilterColumns c : SlmTagFilterColumns.values()) {
			if (c.getTable().equals(table)) {
				filters.add(c.getSqlColumn());
			}
		}
		
		// Holds every CSV column of this table, selected or not; the loop below narrows this to
		// the selected ones.
		final Set<String> columns = new HashSet<String>();
		for (final SlmTagCsvColumn c : SlmTagCsvColumn.values()) {
			if (c.getTable().equals(table)) {
				columns.add(c.getSqlName());
			}
		}
		
		// getFilters may return null, meaning no filters, so the null check is needed; filters are
		// matched by their SQL column name, not their request name.
		final AbstractFilter[] afs = this.getFilters();
		if (afs != null) {
			for (final AbstractFilter af : afs) {
				if (filters.contains(af.getColumnName())) {
					return true;
				}
			}
		}
		final Set<SlmTagCsvColumn> qc = getQueryColumns();
		for (final SlmTagCsvColumn cc : qc) {
			if(columns.contains(cc.getSqlName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps each filterable request name to an SlmTagSqlColumn, from which the SQL name, table and
	 * type are read.
	 */
	public enum SlmTagFilterColumns {
		COMPUTER_ID(SlmTagExportHistoryFilter.COMPUTER_ID, SlmTagSqlColumn.COMPUTER_ID),
		COMPUTER_NAME(SlmTagExportHistoryFilter.COMPUTER_NAME, SlmTagSqlColumn.COMPUTER_NAME),
		/**
		 * The request name is computer.datasource, not computer.datasource_name, and it maps to
		 * the datasource ID column.
		 */
		COMPUTER_DATASOURCE_ID(COMPUTER_DATASOURCE, SlmTagSqlColumn.COMPUTER_DATASOURCE_ID),
		
		COMPUTER_LAST_SEEN(SlmTagExportHistoryFilter.COMPUTER_LAST_SEEN, SlmTagSqlColumn.COMPUTER_LAST_SEEN),
		COMPUTER_OS_NAME(COMPUTER_OS, SlmTagSqlColumn.COMPUTER_OS_NAME),
		COMPUTER_DNS_NAME(SlmTagExportHistoryFilter.COMPUTER_DNS_NAME, SlmTagSqlColumn.COMPUTER_DNS_NAME),
		COMPUTER_IP_ADDRESS(SlmTagExportHistoryFilter.COMPUTER_IP_ADDRESS, SlmTagSqlColumn.COMPUTER_IP_ADDRESS),
		COMPUTER_REMOTE_ID(SlmTagExportHistoryFilter.COMPUTER_REMOTE_ID, SlmTagSqlColumn.COMPUTER_REMOTE_ID),
		COMPUTER_COMPUTER_GROUPS(SlmTagExportHistoryFilter.COMPUTER_COMPUTER_GROUPS, SlmTagSqlColumn.COMPUTER_COMPUTER_GROUPS),
		COMPUTER_DATASOURCE_GROUPS(SlmTagExportHistoryFilter.COMPUTER_DATASOURCE_GROUPS, SlmTagSqlColumn.COMPUTER_DATASOURCE_GROUPS),
		
		SLM_TAG_INSTANCE(SlmTagExportHistoryFilter.SLM_TAG_INSTANCE, SlmTagSqlColumn.SLM_TAG_INSTANCE),
		SLM_TAG_METRIC_TYPE(SlmTagExportHistoryFilter.SLM_TAG_METRIC_TYPE, SlmTagSqlColumn.SLM_TAG_METRIC_TYPE),
		SLM_TAG_METRIC_SUB_TYPE(SlmTagExportHistoryFilter.SLM_TAG_METRIC_SUB_TYPE, SlmTagSqlColumn.SLM_TAG_METRIC_SUB_TYPE),
		SLM_TAG_METRIC_FIRST_SEEN(SlmTagExportHistoryFilter.SLM_TAG_METRIC_FIRST_SEEN, SlmTagSqlColumn.SLM_TAG_METRIC_FIRST_SEEN),
		SLM_TAG_METRIC_LAST_SEEN(SlmTagExportHistoryFilter.SLM_TAG_METRIC_LAST_SEEN, SlmTagSqlColumn.SLM_TAG_METRIC_LAST_SEEN),
		/**
		 * The request name max_trend_value differs from this constant's name.
		 */
		SLM_TAG_METRIC_MAX_VALUE(SLM_TAG_MAX_TREND_VALUE, SlmTagSqlColumn.SLM_TAG_METRIC_MAX_VALUE),
		/**
		 * Uses software_name as its request name, the same one SlmTagCsvColumn.SOFTWARE_NAME uses
		 * for this SQL column.
		 */
		SLM_TAG_USAGE_NAME(SLM_TAG_SOFTWARE_NAME, SlmTagSqlColumn.SLM_TAG_USAGE_NAME),
		SLM_TAG_PATH(SlmTagExportHistoryFilter.SLM_TAG_PATH, SlmTagSqlColumn.SLM_TAG_PATH);
		
		private final String filter;
		private final SlmTagSqlColumn sql;

		private SlmTagFilterColumns(final String filterColumn, final SlmTagSqlColumn sqlColumn) {
			this.filter = filterColumn;
			this.sql = sqlColumn;
		}

		public String getFilterColumn() {
			return filter;
		}

		public String getSqlColumn() {
			return sql.getSqlName();
		}
		
		public SlmTagTable getTable() {
			return sql.getTable();
		}
		
		public DBColumnType getColumnType() {
			return sql.getType();
		}
	}
}
