/*
 * Turns a JSON configuration object into a VMManagerToolConfigBean and rejects malformed input
 * with IllegalArgumentException. The public method copies each simple member of the configuration
 * object into the bean's main settings as a string. It then passes each entry of the VM manager
 * array to toVMManager, which reads the fields through the number, string and bool helpers. Those
 * helpers accept both typed JSON values and their string forms, so a quoted number or boolean is
 * read like the typed one.
 */
package com.ibm.ilmt.core.datacollector.dto.config;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;

/**
 * Reads a data collector configuration from JSON:
 * 
 * <pre>
 * { "configuration": { "vmm_polling_time_interval": 30, ... },
 *   "vmmanagers": [ { "vmmanagerid": 1, "url": "https://vcenter/sdk", "login": "...", "password": "...",
 *                     "type": 1, "sharecredentials": false, "deleted": false, "protocol": null } ] }
 * </pre>
 * 
 * Both members are optional. The VM manager members are those of the server's VM manager JSON; a
 * deleted VM manager needs only its id.
 */
public class VMmanagerToolConfigJSONConverter {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CONFIGURATION = "configuration"; //$NON-NLS-1$
	private static final String VM_MANAGERS = "vmmanagers"; //$NON-NLS-1$
	private static final String VM_MANAGER_ID = "vmmanagerid"; //$NON-NLS-1$
	private static final String URL = "url"; //$NON-NLS-1$
	private static final String LOGIN = "login"; //$NON-NLS-1$
	private static final String PASSWORD = "password"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String SHARE_CREDENTIALS = "sharecredentials"; //$NON-NLS-1$
	private static final String DELETED = "deleted"; //$NON-NLS-1$
	private static final String PROTOCOL = "protocol"; //$NON-NLS-1$

	/**
	 * @throws IllegalArgumentException
	 *             when the JSON does not have the expected members and types
	 */
	public VMManagerToolConfigBean jsonObjectToVMManagerToolConfigBean(JSONObject json) {
		if (json == null) {
			throw new IllegalArgumentException("No configuration given"); //$NON-NLS-1$
		}
		VMManagerToolConfigBean bean = new VMManagerToolConfigBean();
		Object settings = json.get(CONFIGURATION);
		if (settings != null) {
			for (Map.Entry<Object, Object> entry : asObject(settings, CONFIGURATION).entrySet()) {
				Object value = entry.getValue();
				// A nested object or array cannot be stored as a single string setting, so it is
				// refused.
				if (value instanceof JSONObject || value instanceof JSONArray) {
					throw new IllegalArgumentException("The setting " + entry.getKey() + " must be a simple value"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// A JSON null is stored as the empty string and any other value through
				// String.valueOf, so 30 becomes "30" and true becomes "true".
				bean.getMainSettings().put((String) entry.getKey(), value == null ? "" : String.valueOf(value)); //$NON-NLS-1$
			}
		}
		Object managers = json.get(VM_MANAGERS);
		if (managers != null) {
			if (!(managers instanceof JSONArray)) {
				throw new IllegalArgumentException(VM_MANAGERS + " must be an array"); //$NON-NLS-1$
			}
			// Each array element must be an object; a null or numeric item fails in asObject with
			// a message naming the vmmanagers member.
			for (Object item : (JSONArray) managers) {
				bean.getVmManagers().add(toVMManager(asObject(item, VM_MANAGERS)));
			}
		}
		return bean;
	}

	private static VMManagerToolConfigBean.VMManager toVMManager(JSONObject json) {
		VMManagerToolConfigBean.VMManager manager = new VMManagerToolConfigBean.VMManager();
		// The id is required in every entry, deleted or not; longValue truncates a fractional
		// number, so 1.9 becomes 1.
		manager.setId(number(json, VM_MANAGER_ID, true).longValue());
		manager.setDeleted(bool(json, DELETED));
		// Only an entry that is not deleted needs a non-blank url and a type; a deleted one keeps
		// a null url and type 0.
		if (!manager.isDeleted()) {
			String url = string(json, URL);
			if (url == null || url.trim().isEmpty()) {
				throw new IllegalArgumentException("The VM manager " + manager.getId() + " has no " + URL); //$NON-NLS-1$ //$NON-NLS-2$
			}
			manager.setUrl(url.trim());
			manager.setType(number(json, TYPE, true).shortValue());
		}
		// Login, password and sharecredentials are read for deleted entries too; absent members
		// give null and false.
		manager.setLogin(string(json, LOGIN));
		manager.setPassword(string(json, PASSWORD));
		manager.setShareCredentials(bool(json, SHARE_CREDENTIALS));
		Number protocol = number(json, PROTOCOL, false);
		manager.setProtocol(protocol == null ? null : Short.valueOf(protocol.shortValue()));
		return manager;
	}

	private static JSONObject asObject(Object value, String name) {
		if (!(value instanceof JSONObject)) {
			throw new IllegalArgumentException(name + " must hold JSON objects"); //$NON-NLS-1$
		}
		return (JSONObject) value;
	}

	private static Number number(JSONObject json, String name, boolean required) {
		Object value = json.get(name);
		// Null means absent only for an optional member; for a required one it falls through to
		// the exception, since null is neither a Number nor a String.
		if (value == null && !required) {
			return null;
		}
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof String) {
			try {
				// The string is trimmed first, so " 7 " gives 7; "1.5" fails Long parsing and is
				// reported as not a number.
				return Long.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				// reported below
			}
		}
		throw new IllegalArgumentException(name + " must be a number: " + value); //$NON-NLS-1$
	}

	private static String string(JSONObject json, String name) {
		Object value = json.get(name);
		// Any non-null value, including a number or boolean, is returned in its string form.
		return value == null ? null : String.valueOf(value);
	}

	private static boolean bool(JSONObject json, String name) {
		Object value = json.get(name);
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Strings match case-insensitively, so "TRUE" gives true; anything else, such as 1 or
		// "yes", is refused.
		if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) { //$NON-NLS-1$ //$NON-NLS-2$
			return Boolean.parseBoolean(String.valueOf(value));
		}
		throw new IllegalArgumentException(name + " must be true or false: " + value); //$NON-NLS-1$
	}
}
