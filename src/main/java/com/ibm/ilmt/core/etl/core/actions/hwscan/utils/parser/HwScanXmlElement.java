/*
 * Base for the records built from each scan group. It defines the tag names the parser matches and
 * keeps a name-to-text map of attribute values filled through putAttribute. Subclasses list which
 * attribute names they accept and define their own consistency rule, and typed getters read the
 * map.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class HwScanXmlElement {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String HARDWARE = "Hardware";
	public static final String COMPONENT_ID = "ComponentID";
	public static final String PHYSICAL_PROCESSOR = "PhysicalProcessor";
	public static final String LPAR = "Lpar";
	public static final String OPERATING_SYSTEM = "OperatingSystem";
	public static final String VIRTUAL_MACHINE = "VirtualMachine";
	public static final String VIRTUAL_LAYER = "VirtualLayer";
	public static final String VIRTUAL_MACHINE_GUEST = "VirtualMachineGuest";
	public static final String PUBLIC_CLOUD_GUEST = "PublicCloudGuest";
	public static final String LOGICAL_DOMAIN = "LogicalDomains";
	
	private Map<String, String> attributes = new HashMap<String, String>();

	public abstract String[] getSupportedAttributes();
	
	/**
	 * A linear, case-sensitive scan of the names the subclass supplies.
	 */
	public boolean isAttributeSupported(String name){
		boolean result = false;
		for(String element : getSupportedAttributes()){
			if(element.equals(name)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void putAttribute(String key, String value){
		attributes.put(key, value);
	}
	
	protected String getAttribute(String key) {
		return attributes.get(key);
	}	
	
	// Capacity in hundredths; -100 when the attribute is missing or empty
	protected long getCapacity(String attributeName) throws ParseException {
		long capacity = -100;
		String capString = getAttribute(attributeName);
	    NumberFormat format = NumberFormat.getInstance(Locale.US);
		// The text is parsed with US formatting, so "," is a grouping separator and "." the
		// decimal point, and then moved two decimal places: "2.5" gives 250, "1,000" gives 100000,
		// and "0.125" gives 12 because longValue drops the rest. Text with no leading number
		// throws ParseException.
		if(capString != null && capString.length()>0)
			capacity = BigDecimal.valueOf(format.parse(capString).doubleValue()).movePointRight(2).longValue();
		return capacity;
	}
	
	public abstract boolean isConsistent();
}
