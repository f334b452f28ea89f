package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Describes a user in an update status read back from its JSON form (resource type
 * "USER"). The Java side only passes such statuses on, so the description is kept as it was sent.
 */
public class UserDescription extends ResourceDescription {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The content is copied in and out, so the caller's object and returned copies never alias
	 * this one.
	 */
	private final JSONObject description = new JSONObject();

	private UserDescription(JSONObject description) {
		super("USER");
		// A null description gives an empty one.
		if (description != null) {
			this.description.putAll(description);
		}
	}

	/**
	 * @param desc
	 *            the description part of a JSON description of type "USER"
	 */
	public static UserDescription getInstance(JSONObject desc) {
		return new UserDescription(desc);
	}

	@Override
	protected JSONObject getResourceDescription() {
		JSONObject copy = new JSONObject();
		copy.putAll(description);
		return copy;
	}
}
