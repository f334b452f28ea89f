package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Describes a custom field of contracts in an update status read back from its JSON form (resource type
 * "CONTRACT_CUSTOM_FIELD"). The Java side only passes such statuses on, so the description is kept as it was sent.
 */
public class ContractCustomFieldDescription extends ResourceDescription {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The content is copied in and out, so neither the caller's object nor a returned copy can
	 * change what is held here.
	 */
	private final JSONObject description = new JSONObject();

	private ContractCustomFieldDescription(JSONObject description) {
		super("CONTRACT_CUSTOM_FIELD");
		// A null description gives an empty one rather than an error.
		if (description != null) {
			this.description.putAll(description);
		}
	}

	/**
	 * @param desc
	 *            the description part of a JSON description of type "CONTRACT_CUSTOM_FIELD"
	 */
	public static ContractCustomFieldDescription getInstance(JSONObject desc) {
		return new ContractCustomFieldDescription(desc);
	}

	@Override
	protected JSONObject getResourceDescription() {
		JSONObject copy = new JSONObject();
		copy.putAll(description);
		return copy;
	}
}
