package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Describes a computer group in an update status read back from its JSON form (resource type
 * "COMPUTER_GROUP"). The Java side only passes such statuses on, so the description is kept as it was sent.
 */
public class ComputerGroupDescription extends ResourceDescription {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The content is copied in and out, so neither the caller's object nor a returned copy can
	 * change what this instance holds.
	 */
	private final JSONObject description = new JSONObject();

	private ComputerGroupDescription(JSONObject description) {
		super("COMPUTER_GROUP");
		// A null description gives an empty one instead of failing.
		if (description != null) {
			this.description.putAll(description);
		}
	}

	/**
	 * @param desc
	 *            the description part of a JSON description of type "COMPUTER_GROUP"
	 */
	public static ComputerGroupDescription getInstance(JSONObject desc) {
		return new ComputerGroupDescription(desc);
	}

	@Override
	protected JSONObject getResourceDescription() {
		JSONObject copy = new JSONObject();
		copy.putAll(description);
		return copy;
	}
}
