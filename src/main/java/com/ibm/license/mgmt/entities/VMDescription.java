package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

/**
 * Describes a VM manager by its URL and type (VMManagerConstants.VMManagerType number), e.g. one
 * that could not be added and so has no id.
 */
public class VMDescription extends ResourceDescription {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String RESOURCE_TYPE = "VMMAN";

	private static final String URL = "url";

	private static final String VM_TYPE = "type";

	private final String url;

	/**
	 * Short rather than short, so a type the request left out stays null instead of turning into
	 * 0.
	 */
	private final Short vmType;

	/**
	 * @param url
	 *            the VM manager's URL; may be null when the request gave none
	 * @param vmType
	 *            the VM manager's type; may be null when the request gave none
	 */
	public VMDescription(String url, Short vmType) {
		super(RESOURCE_TYPE);
		this.url = url;
		this.vmType = vmType;
	}

	/**
	 * @param desc
	 *            the description part of a JSON description, as written by
	 *            {@link #getResourceDescription()}
	 */
	public static VMDescription getInstance(JSONObject desc) {
		// desc must not be null, as get is called on it directly. The keys must match those
		// written by getResourceDescription.
		return new VMDescription(AbstractJSONConverter.getStringFromObject(desc.get(URL)),
				AbstractJSONConverter.getShortFromObject(desc.get(VM_TYPE)));
	}

	@Override
	protected JSONObject getResourceDescription() {
		JSONObject obj = new JSONObject();
		obj.put(URL, url);
		// Null values are put as well, so both keys are always present in the JSON.
		obj.put(VM_TYPE, vmType);
		return obj;
	}
}
