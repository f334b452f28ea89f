/*
 * Record for the PublicCloudGuest group. The parser stores only its CloudName attribute, which
 * getCloudName reads back, and isConsistent always accepts it.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

public class PublicCloudGuest extends HwScanXmlElement{
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	public static final String CLOUD_NAME = "CloudName";
	
	private static final String[] SUPPORTED_ATTRIBUTES = new String[]{CLOUD_NAME};

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}
		
	public String getCloudName(){
		return getAttribute(CLOUD_NAME);
	}
	
	// no specific consistency checks
	public boolean isConsistent() {
		return true;
	}
}
