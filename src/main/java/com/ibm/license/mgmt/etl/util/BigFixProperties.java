/*
 * Pairs each property display name with an associated class name string, and exposes both through
 * getters.
 */
package com.ibm.license.mgmt.etl.util;

public enum BigFixProperties {

	SHARED_DISKS_DATA("Remote Shared Disks", 
						 "SAM::SharedDisk"), 
	
						  COMPUTER_NAME("Computer Name", 
									    "SAM::DatasourceReplacement:ComputerName"),
						  
						  IP_ADDRESS("IP Address", 
							         "SAM::DatasourceReplacement::IPAddress"),
					
						LAST_SEEN("Last Report Time", 
						 		  "SAM::DatasourceReplacement::LastSeen"),
						 		  
						/**
						 * This constant has no class name, so getClassName returns null for it.
						 */
						LAST_HW_SCAN("Time of Last Successful Capacity Scan", 
							                   null);
	

	/**
	 * Both fields are final and are set only by the constructor.
	 */
	private final String propertyName;
	private final String className;
	
	private BigFixProperties(String name, String className) {
		this.propertyName = name;
		this.className = className;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getClassName() {
		return className;
	}

}
