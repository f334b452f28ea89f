package com.ibm.license.mgmt.ui.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Makes request parameter values harmless before they are put into a page or an answer: the
 * characters that start markup or script (&amp; &lt; &gt; " ' /) are replaced by HTML entities.
 */
public final class CrossSiteScriptingFilter {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private CrossSiteScriptingFilter() {
	}

	/**
	 * Returns the value with the markup characters replaced by HTML entities, null for null.
	 */
	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(value.length());
		// Each character is looked at once, so the '&' of an entity written here is never encoded
		// again. A value that is already encoded gets encoded a second time ("&lt;" becomes
		// "&amp;lt;").
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				encoded.append("&amp;");
				break;
			case '<':
				encoded.append("&lt;");
				break;
			case '>':
				encoded.append("&gt;");
				break;
			case '"':
				encoded.append("&quot;");
				break;
			case '\'':
				encoded.append("&#x27;");
				break;
			case '/':
				encoded.append("&#x2F;");
				break;
			default:
				encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
