package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * An attribute element of a group (e.g. &lt;SerialNumber&gt; in &lt;ComponentID&gt;) while it is
 * parsed: its name and the text read so far.
 */
public class SimpleElement extends HwScanXmlElement {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String[] NO_ATTRIBUTES = new String[0];

	private final String name;

	/**
	 * Null until setValue is called. setValue replaces the text, so text that arrives in several
	 * pieces must be joined before it is set.
	 */
	private String value;

	public SimpleElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** an attribute element holds text only */
	public String[] getSupportedAttributes() {
		return NO_ATTRIBUTES;
	}

	public boolean isConsistent() {
		// The element holds no attributes to check, so it always passes.
		return true;
	}
}
