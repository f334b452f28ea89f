/*
 * Converts VMManager beans to and from JSON objects with lower-cased keys, carrying last-modified
 * as a UTC "yyyy-MM-dd HH:mm:ss.SSS" string through a per-instance SimpleDateFormat.
 * beanToJSONObject leaves the password out, and beanToJSONObjectWithPassword adds it to that same
 * object. jsonObjectToBean reads the password key along with the other fields, but it does not
 * read status back, so that bean field keeps its starting value.
 */
package com.ibm.license.mgmt.rest.vmmanagers;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.entities.VMManager;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class VMManagerJSONConverter extends AbstractJSONConverter<VMManager> {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String VM_MANAGER_ID = "VMManagerId".toLowerCase(Locale.US);
	private static final String VM_MANAGER_TOOL_ID = "VMManagerToolId".toLowerCase(Locale.US);
	private static final String VM_MANAGER_TOOL_TYPE = "VMManagerToolType".toLowerCase(Locale.US);
	private static final String URL = "URL".toLowerCase(Locale.US);
	private static final String LOGIN = "Login".toLowerCase(Locale.US);
	private static final String PASSWORD = "Password".toLowerCase(Locale.US);
	private static final String TYPE = "Type".toLowerCase(Locale.US);
	private static final String STATUS = "Status".toLowerCase(Locale.US);
	private static final String SHARE_CREDENTIALS = "ShareCredentials".toLowerCase(Locale.US);
	private static final String DELETED = "Deleted".toLowerCase(Locale.US);
	private static final String PROTOCOL = "Protocol".toLowerCase(Locale.US);
    private static final String LAST_MODIFIED = "LastModified".toLowerCase(Locale.US);

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final TimeZone TZ = TimeZone.getTimeZone("UTC");
    
    private SimpleDateFormat dateFormatUTC;
    
    /**
     * A UTC GregorianCalendar makes format and parse interpret times in UTC instead of the JVM
     * default zone, matching the software-instance converter's format.
     */
    public VMManagerJSONConverter() {
    	dateFormatUTC = new SimpleDateFormat(FORMAT);
    	dateFormatUTC.setCalendar(new GregorianCalendar(TZ));
    }
	
	@Override
	public JSONObject beanToJSONObject(VMManager vm) {
		JSONObject jo = new JSONObject();
		jo.put(VM_MANAGER_ID, vm.getId());
		jo.put(VM_MANAGER_TOOL_ID, vm.getVmManagerToolId());	
		jo.put(VM_MANAGER_TOOL_TYPE, vm.getVmManagerToolType());
		jo.put(URL, vm.getUrl());
		jo.put(LOGIN, vm.getLogin());
		jo.put(TYPE, vm.getType());
		jo.put(STATUS, vm.getStatus());
		jo.put(SHARE_CREDENTIALS, vm.getShareCredentials());
		jo.put(DELETED, vm.getDeleted());	
		jo.put(PROTOCOL, vm.getProtocol());
		// The formatter receives getLastModified directly, so the manager must have a non-null
		// last-modified date.
		jo.put(LAST_MODIFIED, dateFormatUTC.format(vm.getLastModified()));

		return jo;
	}
	
	/**
	 * Builds on beanToJSONObject, so the result has the same keys plus the password.
	 */
	public JSONObject beanToJSONObjectWithPassword(VMManager vm) {
		JSONObject object = beanToJSONObject(vm);
		object.put(PASSWORD, vm.getPassword());
		
		return object;
	}

	@Override
	public VMManager jsonObjectToBean(JSONObject jo) {
		VMManager vm = new VMManager();
		vm.setId(getLongObjectFromObject(jo.get(VM_MANAGER_ID)));
		vm.setVmManagerToolId(getLongObjectFromObject(jo.get(VM_MANAGER_TOOL_ID)));
		vm.setVmManagerToolType(getShortFromObject(jo.get(VM_MANAGER_TOOL_TYPE)));
		vm.setUrl(getStringFromObject(jo.get(URL)));
		vm.setLogin(getStringFromObject(jo.get(LOGIN)));
		vm.setPassword(getStringFromObject(jo.get(PASSWORD)));
		vm.setType(getShortFromObject(jo.get(TYPE)));
		vm.setShareCredentials(getBooleanFromObject(jo.get(SHARE_CREDENTIALS)));
		vm.setDeleted(getBooleanFromObject(jo.get(DELETED)));
		vm.setProtocol(getShortFromObject(jo.get(PROTOCOL)));
		
		String lastModified = getStringFromObject(jo.get(LAST_MODIFIED));
		Date lastModifiedDate = null;
		// A missing key or a string not matching FORMAT leaves last-modified null, because the
		// ParseException is dropped.
		try {
			if (lastModified != null) {
				lastModifiedDate = dateFormatUTC.parse(lastModified);
			}
		} catch (ParseException e) { 
		}
		
		vm.setLastModified(lastModifiedDate);
		
		return vm;
	}
}
