/*
 * Turns values into display strings. Double and Long go through ICU locale number formatting,
 * Integer uses plain toString, and any other type uses its own toString.
 */
package com.ibm.license.mgmt.ui.util;

import com.ibm.icu.text.NumberFormat;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Locale;

public class NumberFormatHelper {
	final static String COPYRIGHT = Copyright.COPYRIGHT;

	public static String formatObject(Object object, Locale locale) {
		// A null object gives null, while the typed methods below return an empty string for null.
		if (object == null) {
			return null;
		} else if (object instanceof Double) {
			return formatDouble((Double) object, locale);
		} else if (object instanceof Integer) {
			// Integers ignore the locale: 12345 stays "12345", while Long 12345 under Locale.US
			// becomes "12,345".
			return formatInteger((Integer) object);
		} else if (object instanceof Long) {
			return formatLong((Long) object, locale);
		} else {
			return object.toString();
		}
	}

	public static String formatDouble(Double number, Locale locale) {
		if (number == null) {
			return "";
		}
		return NumberFormat.getInstance(locale).format(number.doubleValue());
	}

	public static String formatInteger(Integer number) {
		if (number == null) {
			return "";
		}
		return number.toString();
	}

	public static String formatLong(Long number, Locale locale) {
		if (number == null) {
			return "";
		}
		return NumberFormat.getInstance(locale).format(number.longValue());
	}
}
