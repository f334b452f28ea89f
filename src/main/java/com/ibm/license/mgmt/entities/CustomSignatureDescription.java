package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Describes a custom signature of the software catalog in an update status read back from its JSON form (resource type
 * "CUSTOM_CATALOG"). The Java side only passes such statuses on, so the description is kept as it was sent.
 */
public class CustomSignatureDescription extends ResourceDescription {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The content is copied in and out, so neither the caller's object nor a returned copy can
	 * change what this instance holds.
	 */
	private final JSONObject description = new JSONObject();

	private CustomSignatureDescription(JSONObject description) {
		super("CUSTOM_CATALOG");
		// A null description gives an empty one.
		if (description != null) {
			this.description.putAll(description);
		}
	}

	/**
	 * @param desc
	 *            the description part of a JSON description of type "CUSTOM_CATALOG"
	 */
	public static CustomSignatureDescription getInstance(JSONObject desc) {
		return new CustomSignatureDescription(desc);
	}

	@Override
	protected JSONObject getResourceDescription() {
		JSONObject copy = new JSONObject();
		copy.putAll(description);
		return copy;
	}
}
