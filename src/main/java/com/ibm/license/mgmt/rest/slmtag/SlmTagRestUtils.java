package com.ibm.license.mgmt.rest.slmtag;

import com.ibm.license.mgmt.core.actions.rest.RestSUAUtils;
import com.ibm.license.mgmt.dao.slmtag.csv.SlmTagCsvColumn;
import com.ibm.license.mgmt.dao.slmtag.filters.SlmTagExportHistoryFilter;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Parses REST query parameters into an SlmTagExportHistoryFilter, which the caller reads back
 * through getLastFilter.
 */
public class SlmTagRestUtils extends RestSUAUtils
{
	private static final String	COLUMNS_SEPARATOR = ",";
	private SlmTagExportHistoryFilter lastFilter;
	/**
	 * A public string name of this class
	 */
	public final static String CLASS_NAME = SlmTagRestUtils.class.getName();

	public SlmTagRestUtils()
	{
		super(SlmTagExportHistoryFilter.SUPPORTED_CRITERIA,
				SlmTagExportHistoryFilter.STRING_FILTERS,
				SlmTagExportHistoryFilter.NUMERIC_FILTERS,
				SlmTagExportHistoryFilter.DATE_FILTERS,
				SlmTagExportHistoryFilter.DATETIME_FILTERS);
	}

	/**
	 * Verify that the filtered column name is supported and translate it
	 * from the API column name to the SQL name.
	 * 
	 * @param column - filtering column name
	 * @param operator - operator used in the criteria string
	 * @param value - value used in the criteria string for the currently translated column
	 * @return the SQL column name
	 * @throws BadRequestException 
	 */
	public String translateColumnWithValidation(String column, String operator, String value) throws BadRequestException {
		final String METHOD = "translateColumnWithValidation";
		LT.enter(CLASS_NAME, METHOD);
		String translatedColumn;
		
		// Check if filtered column is in the supported criteria list
		if (!supportedFilteringCriteria.contains(column)) {
			LT.error(CLASS_NAME, METHOD, column
					+ " was specified in the criteria parameter and is not a valid column name in currect REST API call context");
			throw new BadRequestException("CODIF2017E", new Object[] { column, value });
		}
		translatedColumn = column;
		boolean found = false;
		for (SlmTagExportHistoryFilter.SlmTagFilterColumns e : SlmTagExportHistoryFilter.SlmTagFilterColumns.values()) {
			if (column.equals(e.getFilterColumn())) {
				found = true;
				translatedColumn = e.getSqlColumn();
			}
		}
		if (!found) {
			LT.error(CLASSNAME, METHOD, column
					+ " was specified in the criteria parameter and is not a valid column name");
			throw new BadRequestException("CODIF2017E", new Object[] { column, " " });
		}
		if (LT.isDebugLoggingMode()) {
			LT.debug(CLASSNAME, METHOD, "column = " + column
					+ ", translatedColumn = " + translatedColumn);
		}
		LT.exit(CLASSNAME, METHOD);
		return translatedColumn;
	}

	/**
	 * Extract parameter values and use them to initiate this action object
	 * 
	 * @param qParams
	 *            Map of parameters
	 * @throws SlmException
	 */
	public void fillCommonActionParams(AbstractAction action, MultivaluedMap<String, String> qParams) throws SlmException
	{
		final String METHOD = "fillCommonActionParams";
		LT.entry(CLASSNAME, METHOD);
		Date startDate = validateDateValue(
				qParams.getFirst("upload[logtime_start]"), "upload[logtime_start]");
		Date endDate = validateDateValue(
				qParams.getFirst("upload[logtime_end]"), "upload[logtime_end]"); 
		if (endDate.getTime() < startDate.getTime()) {
			throw new BadRequestException("CODIF8156E", new Object[] { startDate, endDate });
		}
		// Change hours to 00:00:00 and 23:59:59.997 (GMT)
		DateUtil.trimHoursGMTCalendar(startDate);
		DateUtil.setHoursGmt(endDate, 23, 59, 59, 997);
		SlmTagExportHistoryFilter currentFilter = new SlmTagExportHistoryFilter(startDate, endDate);
		// Paging comes from offset and limit fields set in the base class.
		currentFilter.setRowStart(iOffset);
		currentFilter.setRowCount(iLimit);
		String criteria = qParams.getFirst("criteria");
		if (criteria != null) {
			currentFilter.addFilters(parseCriteria(criteria));
		}
		String columns = qParams.getFirst("columns");
		if (columns != null && columns.length() > 0) {
			// Names are trimmed and matched individually. Unknown names are dropped with only a
			// debug message, and the set collapses duplicates. If every name is unknown, an empty
			// set is still added.
			String[] cols = columns.split(COLUMNS_SEPARATOR);
			Set<SlmTagCsvColumn> colsSet = new HashSet<>();
			for (String column : cols) {
				if (column != null) {
					SlmTagCsvColumn csvCol = SlmTagCsvColumn.findColumnByRequestName(column.trim());
					if (csvCol != null) {
						colsSet.add(csvCol);
					} else {
						if (LT.isDebugLoggingMode()) {
							LT.debug(CLASS_NAME, METHOD, "Can not find CSV definition for column named: " + column);
						}
					}
				}
			}
			currentFilter.addQueryColumns(colsSet);
		}
		// lastFilter is replaced only when parsing completes. On any exception the previous
		// filter, or null, remains.
		this.lastFilter = currentFilter;
		LT.exit(CLASSNAME, METHOD);
	}
    public SlmTagExportHistoryFilter getLastFilter() {
		return lastFilter;
	}
}
