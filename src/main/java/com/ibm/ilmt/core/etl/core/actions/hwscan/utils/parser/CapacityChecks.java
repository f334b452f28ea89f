package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.ParseException;

/**
 * Consistency checks of the numbers a scan group reports.
 */
final class CapacityChecks {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private CapacityChecks() {
	}

	/**
	 * @return whether each of the attributes, where the group reports it, is a number that is not
	 *         negative
	 */
	static boolean areValid(HwScanXmlElement element, String... attributes) {
		for (String attribute : attributes) {
			String value = element.getAttribute(attribute);
			// A blank value counts as not reported and passes. Only a reported value must parse to
			// a number of 0 or more.
			if (value != null && value.trim().length() > 0) {
				try {
					if (element.getCapacity(attribute) < 0) {
						return false;
					}
				} catch (ParseException e) {
					return false;
				}
			}
		}
		// With no attributes given, or none reported, the group passes.
		return true;
	}

	/**
	 * @return whether the attribute value means yes: 1, true, yes or y in any case
	 */
	static boolean isYes(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		// Only "1" counts as a number. For example " Yes " is yes, while "0", "no" and "2" are
		// not.
		return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y");
	}

	/**
	 * @return the attribute's text without surrounding white space, null when it is not reported or blank
	 */
	static String text(HwScanXmlElement element, String attribute) {
		String value = element.getAttribute(attribute);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim();
	}
}
