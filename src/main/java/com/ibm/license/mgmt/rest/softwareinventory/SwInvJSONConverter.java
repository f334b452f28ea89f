package com.ibm.license.mgmt.rest.softwareinventory;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.ui.util.NumberFormatHelper;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>
 * JSON utility helper class for converting JAVA beans to JSON strings.
 * 
 */
public class SwInvJSONConverter extends AbstractJSONConverter<Object> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static String toJson(ResourceBundle resourceBundle,
			Locale locale, int start, int count, AbstractJsonBean[] beansToConvert, int nmbOfAllRows,
			String label) {
		
		StringBuilder result = new StringBuilder();

		result.append("{");
		
		if (null != label) {
			appendJsonValue(result, "label", label, false);
		} else {
			appendJsonValue(result, "label", "name", false);
		}
		
		appendJsonValue(result, "identifier", "id", false);

		// get number of all rows from the list to indicate number of rows for pagination
		// it is not necessarily as many rows as in "items": because they may be filtered
		appendJsonValue(result, "numRows", nmbOfAllRows + "", false);

		result.append("\"items\": [");

		// Items run from start up to start+count-1, cut off at the array end. For example, start
		// 20, count 10 and 25 beans emit items 20 to 24, while numRows still reports 25.
		for( int i = start; i < (count + start) && i < beansToConvert.length; i++) {
			result.append(toJson(locale, beansToConvert[i].toJsonReadyMap(resourceBundle)));
			result.append(",\n");
		}

		// Every entry ends with ",\n", so a comma exactly two characters from the end belongs to
		// the last entry. With no entries the buffer ends with "[" or "{\n" and nothing is
		// removed.
		deleteTrailingComa(result);
		result.append("]}");

		return result.toString();
	}

	public static String toJson(Locale locale, Map<String, AbstractJsonBean.JsonField> jsonReadyMap) {

		StringBuilder result = new StringBuilder();
		result.append("{\n");

		for (Map.Entry<String, AbstractJsonBean.JsonField> entry : jsonReadyMap.entrySet()) {
			AbstractJsonBean.JsonField jsonField = entry.getValue();

			String formattedValue = null;
			if (jsonField.isFormattable()) {
				// Formattable values are rendered for the given locale and others via toString.
				// Keys follow the map's iteration order.
				formattedValue = NumberFormatHelper.formatObject(jsonField.getValue(), locale);
			} else {
				if (jsonField.getValue() != null) {
					formattedValue = jsonField.getValue().toString();
				} else {
					formattedValue = null;
				}
			}

			appendJsonValue(result, entry.getKey(), formattedValue, jsonField.shouldSkipApostrophe());
		}

		deleteTrailingComa(result);
		result.append("}");

		return result.toString();
	}

	/**
	 * Appends key-value pair to JSON String in format: "key": "value", if the value is not null. If
	 * skipApostrophe param is true, the value will not be enclosed by apostrophes in JSON String.
	 * 
	 * @param sb
	 * @param key
	 * @param value
	 * @param skipApostrophe
	 */
	private static void appendJsonValue(StringBuilder sb, String key, String value, boolean skipApostrophe) {
		// A null value drops the key entirely. With skipApostrophe the value is written unquoted
		// but is still escaped.
		if (value != null) {
			sb.append("\t\"") //$NON-NLS-1$
					.append(key)
					.append(skipApostrophe ? "\":" : "\": \"") //$NON-NLS-1$ //$NON-NLS-2$
					.append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r\n", "&#13;&#10;")
							.replace("\n", "&#10;")).append(skipApostrophe ? ",\n" : "\",\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Removes the last comma in a JSON String.
	 * 
	 * @param sb
	 *            The StringBuilder.
	 */
	private static void deleteTrailingComa(StringBuilder sb) {
		if (sb.length() > 0 && sb.lastIndexOf(",") == sb.length() - 2) {
			sb.deleteCharAt(sb.lastIndexOf(","));
		}
	}

	@Override
	public Object jsonObjectToBean(JSONObject jsonObject) {
		return null;
	}

	public JSONObject beanToJSONObject(Object entity) {
		return null;
	}

}
