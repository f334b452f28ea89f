/*
 * Builds JSON text by string concatenation for a paged grid response. The output starts with a
 * label, identifier and row-count header, then holds an items array built from each bean's field
 * map. Every value is escaped and followed by a comma, and deleteTrailingComa strips the last
 * comma before each closing bracket. Null values are left out entirely.
 */
package com.ibm.license.mgmt.ui.util;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class JsonFormatter {
	final static String COPYRIGHT = Copyright.COPYRIGHT;

	public static String toJson(ResourceBundle resourceBundle, Locale locale, int start, int rows, AbstractJsonBean[] array, int nmbOfAllRows, Long clientsCount) {
		return toJson(resourceBundle, locale, start, rows, array, nmbOfAllRows, null, clientsCount);
	}

	public static String toJson(ResourceBundle resourceBundle, Locale locale, int start, int rows, AbstractJsonBean[] array, int nmbOfAllRows, String labelValue,
			Long clientsCount) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		if (null != labelValue)
			appendJsonValue(sb, "label", labelValue, false);
		else
			appendJsonValue(sb, "label", "name", false);
		appendJsonValue(sb, "identifier", "id", false);
		appendJsonValue(sb, "numRows", Integer.toString(nmbOfAllRows), false);
		if(clientsCount != null)
			appendJsonValue(sb, "clientsCount", Long.toString(clientsCount), false);
		sb.append("\"items\": [");
		// Takes at most rows beans from start, stopping at the array end; for example, start 20,
		// rows 10 and length 25 give indices 20 to 24. If start is at or past the length, the
		// items list is empty.
		for (int i = start; i < rows + start && i < array.length; i++) {
			sb.append(toJson(locale, array[i].toJsonReadyMap(resourceBundle)));
			sb.append(",\n");
		}
		// Only the comma after the last item sits second from the end; with no items the buffer
		// ends in "[" and nothing is removed.
		deleteTrailingComa(sb);
		sb.append("]}");
		return sb.toString();
	}

	public static String toJson(Locale locale, Map<String, AbstractJsonBean.JsonField> itemToTransform) {
		StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		for (Map.Entry<String, AbstractJsonBean.JsonField> item : itemToTransform.entrySet()) {
			AbstractJsonBean.JsonField itemValue = item.getValue();
			String itemValueToTransform = null;			
			// Formattable values get locale-aware text, so a Double 1234.5 under Locale.GERMANY
			// becomes "1.234,5".
			if (itemValue.isFormattable()) {
				itemValueToTransform = NumberFormatHelper.formatObject(itemValue.getValue(), locale);
			} else if (itemValue.getValue() != null) {
				itemValueToTransform = itemValue.getValue().toString();
			} else {
				itemValueToTransform = null;
			}
			// A null value writes nothing, so that key is missing from the item.
			appendJsonValue(sb, item.getKey(), itemValueToTransform, itemValue.shouldSkipApostrophe());
		}
		deleteTrailingComa(sb);
		sb.append("}");
		return sb.toString();
	}

	private static void appendJsonValue(StringBuilder sb, String key, String value, boolean skipApostrophe) {
		if (value != null) {
			sb.append("\t\"");
			sb.append(key);
			// With skipApostrophe the value is written unquoted, though it is still escaped.
			sb.append(skipApostrophe ? "\":" : "\": \"");
			// Backslashes must be doubled first, or the backslashes added for quotes would be
			// doubled too. CRLF is replaced before LF so that a bare CR is not left behind.
			sb.append(value.replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\r\n", "&#13;&#10;")
					.replace("\n", "&#10;")); 
			sb.append(skipApostrophe ? ",\n" : "\",\n");
		}
	}

	private static void deleteTrailingComa(StringBuilder sb) {
		if (sb.length() > 0) {
			// Deletes the comma only when just the newline follows it.
			if (sb.lastIndexOf(",") == sb.length() - 2) {
				sb.deleteCharAt(sb.lastIndexOf(","));
			}
		}
	}
}
