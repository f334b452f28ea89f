package com.ibm.license.mgmt.dao.slmtag.csv;

import com.ibm.license.mgmt.dao.slmtag.SlmTagSqlColumn;
import com.ibm.license.mgmt.dao.slmtag.SlmTagTable;
import com.ibm.license.mgmt.util.database.DBColumnType;

import java.util.Set;

/**
 * Class for request column names in SLM TAG export request and SQL names for
 * the columns.
 */
public enum SlmTagCsvColumn {

	/** Computer name column */
	COMPUTER_NAME("computer.name", SlmTagSqlColumn.COMPUTER_NAME, "SlmTagColumnName.ComputerName"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Datasource name column */
	DATA_SOURCE("computer.datasource_name", SlmTagSqlColumn.COMPUTER_DATASOURCE_NAME, "SlmTagColumnName.DataSource"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Computer last seen column */
	COMPUTER_LAST_SEEN("computer.last_seen", SlmTagSqlColumn.COMPUTER_LAST_SEEN, "SlmTagColumnName.ComputerLastSeen"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Computer operating system column */
	OS_SYSTEM("computer.os", SlmTagSqlColumn.COMPUTER_OS_NAME, "SlmTagColumnName.OperatingSystem"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Computer DNS name column */
	DNS_NAME("computer.dns_name", SlmTagSqlColumn.COMPUTER_DNS_NAME, "SlmTagColumnName.DNSName"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Computer remote ID column */
	COMPUTER_ID("computer.remote_id", SlmTagSqlColumn.COMPUTER_REMOTE_ID, "SlmTagColumnName.ComputerID"), //$NON-NLS-1$ //$NON-NLS-2$
	/** Computer IP address column */
	IP_ADDRESS("computer.ip_address", SlmTagSqlColumn.COMPUTER_IP_ADDRESS, "SlmTagColumnName.Ip_Address"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tag software name */
	SOFTWARE_NAME("software_name", SlmTagSqlColumn.SLM_TAG_USAGE_NAME, "SlmTagColumnName.SoftwareName"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tag Instance */
	INSTANCE("instance", SlmTagSqlColumn.SLM_TAG_INSTANCE, "SlmTagColumnName.Instance"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tag Type */
	TYPE("metric_type", SlmTagSqlColumn.SLM_TAG_METRIC_TYPE, "SlmTagColumnName.Type"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tag Sub Type */
	SUB_TYPE("metric_sub_type", SlmTagSqlColumn.SLM_TAG_METRIC_SUB_TYPE, "SlmTagColumnName.SubType"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tag path */
	TAGS_PATH("path", SlmTagSqlColumn.SLM_TAG_PATH, "SlmTagColumnName.TagsPath"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tags value start time*/
	START_TIME("", SlmTagSqlColumn.SLM_TAG_VALUE_START_DATE, "SlmTagColumnName.StartTime"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tags value end time*/
	END_TIME("", SlmTagSqlColumn.SLM_TAG_VALUE_END_DATE, "SlmTagColumnName.EndTime"), //$NON-NLS-1$ //$NON-NLS-2$
	/** SLM Tags value  */
	VALUE("", SlmTagSqlColumn.SLM_TAG_VALUE_VALUE, "SlmTagColumnName.Value"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * This is empty for START_TIME, END_TIME and VALUE, which cannot be selected by request name.
	 */
	private final String requestName;
	
	private final SlmTagSqlColumn sqlName;
	
	private final String propertyName;
	
	/**
	 * Creates a enum value. 
	 * @param reqName request name of the column
	 * @param sqlIn SQL name of the column 
	 * @param propName name of the property which holds the column name
	 */
	private SlmTagCsvColumn(final String reqName, final SlmTagSqlColumn sqlIn, final String propName) {
		requestName = reqName;
		sqlName = sqlIn;
		propertyName = propName;
	}

	/**
	 * Gets request name
	 * @return name for the column in the request
	 */
	public String getRequestName() {
		return requestName;
	}
	
	/**
	 * Gets SQL name
	 * @return name of the column in the database
	 */
	public String getSqlName() {
		return sqlName.getSqlName();
	}
	
	/**
	 * Gets column type
	 * @return type of the column 
	 */
	public DBColumnType getColumnType() {
		return sqlName.getType();
	}
	
	/**
	 * Returns the table that owns the SQL column, which is used to decide whether that table has
	 * to be part of the query.
	 */
	public SlmTagTable getTable() {
		return sqlName.getTable();
	}
	
	/**
	 * Gets property name which contains the column name 
	 * @return name of the property which holds the column name
	 */
	public String getPropertyName() {
		return propertyName;
	}
	
	/**
	 * Finds column enum value by it's request name.
	 * If no such value is found null is returned
	 * @param value request name of the column
	 * @return column enum value for request name 
	 */
	public static SlmTagCsvColumn findColumnByRequestName(final String value) {
		// Three columns share the empty request name, so a lookup with "" always returns
		// START_TIME, the first of them in declaration order. A null value matches nothing and
		// returns null.
		for (final SlmTagCsvColumn column : SlmTagCsvColumn.values()) {
			if (column.getRequestName().equals(value)) {
				return column;
			}
		}
		return null;
	}
	
	/**
	 * Creates a string which contains concatenation of all
	 * SQL names of given columns
	 * @param columns set if the columns which SQL names should be concatenated
	 * @return all column names concatenated, separated by ', '
	 */
	public static String getSqlNames(final Set<SlmTagCsvColumn> columns) {
		final StringBuilder sb = new StringBuilder();
		int i = 1;
		// Walks the enum rather than the given set, so names always come out in declaration order
		// whatever the set's iteration order is. For example, {VALUE, COMPUTER_NAME} gives the
		// computer name's SQL name, then ", ", then the value's SQL name.
		for (final SlmTagCsvColumn c : SlmTagCsvColumn.values()) {
			if (columns.contains(c)) {
				// i counts the names appended so far, so the separator goes only before the second
				// and later names. An empty set gives "", and a null set throws
				// NullPointerException.
				if (i != 1) {
					sb.append(", "); //$NON-NLS-1$
				}
				sb.append(c.getSqlName());
				++i;
			}
		}
		return sb.toString();
	}
}
