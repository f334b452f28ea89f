package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Describes a contract in an update status read back from its JSON form (resource type
 * "CONTRACTS"). The Java side only passes such statuses on, so the description is kept as it was sent.
 */
public class ContractDescription extends ResourceDescription {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The content is copied in and out, so the caller's object and returned copies stay
	 * independent of this one.
	 */
	private final JSONObject description = new JSONObject();

	private ContractDescription(JSONObject description) {
		super("CONTRACTS");
		// A null description yields an empty one.
		if (description != null) {
			this.description.putAll(description);
		}
	}

	/**
	 * @param desc
	 *            the description part of a JSON description of type "CONTRACTS"
	 */
	public static ContractDescription getInstance(JSONObject desc) {
		return new ContractDescription(desc);
	}

	@Override
	protected JSONObject getResourceDescription() {
		JSONObject copy = new JSONObject();
		copy.putAll(description);
		return copy;
	}
}
