package com.ibm.license.mgmt.rest.slmtag;

import com.ibm.license.mgmt.dao.slmtag.csv.SlmTagCsvColumn;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Builds the localized header line for the export-history CSV.
 */
public class SlmTagExportHistoryTranslator {
	
	private static final String CLASS_NAME = SlmTagExportHistoryTranslator.class.getName();

	private static final String PROPERTIES_BASE_NAME = "com.ibm.license.mgmt.core.csv.CsvGenerators";
	
	private ResourceBundle bundle = null;
	
	private String separator;

	public SlmTagExportHistoryTranslator(Locale locale, String separator) {
		super();
		this.separator = separator;
		// Missing locale bundles fall back per ResourceBundle lookup rules. A missing base bundle
		// throws MissingResourceException.
		this.bundle = ResourceBundle.getBundle(PROPERTIES_BASE_NAME, locale);
	}
	
	/**
	 * Returns the Localized column names as a CSV string separated by <b>separator</b>
	 * @param columns the columns to include
	 * @return
	 */
	public String getCSVColumnNames(Set<SlmTagCsvColumn> columns) {
		LT.entry(CLASS_NAME, "getCSVColumnNames()");
		StringBuilder builder = new StringBuilder();
		// Separators go only between names, with no trailing separator or line break.
		List<String> columnNames = getColumnNames(columns);
		int i = 1;
		for (String columnName : columnNames) {
			if (i != 1) {
				builder.append(this.separator);	
			}
			builder.append(columnName);
			i++;
		}
		LT.exit(CLASS_NAME, "getCSVColumnNames()");
		return builder.toString();
	}
	
	/**
	 * Gets localized list of column names
	 * @return
	 */
	private List<String> getColumnNames(Set<SlmTagCsvColumn> columns) {
		LT.entry(CLASS_NAME, "getColumnNames()");
		List<String> names = new ArrayList<>(20);
		// Put column names in order defined in SlmTagCsvColumn
		for (SlmTagCsvColumn c : SlmTagCsvColumn.values()) {
			if (columns.contains(c)) {
				names.add(getLocalizedString(c.getPropertyName()));
			}
		}
		
		LT.exit(CLASS_NAME, "getColumnNames()");
		return names;
	}
	
	/**
	 * Gets localized string for a given key.
	 * @param key - properties key
	 * @return for missing properties returns its name (key, propertyName) and displays a warning. It should not happen in production.
	 */
	private String getLocalizedString(String key) {
		String value = "";
		try {
			value = bundle.getString(key);
		} catch (MissingResourceException e) {
			LT.warning("Translation not found for key: " + key );
			return key;
		}
		
		return value;
	}
}
