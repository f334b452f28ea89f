/*
 * Maps each bundle kind to the short value stored in the database; toString returns that number as
 * text, not the constant name, so SIMPLE prints as "0".
 */
package com.ibm.license.mgmt.dao.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Bundle type constants with their database values
 *
 */
public enum BundleType {
	SIMPLE((short)0),
	COMPLEX_SERVER_DEFINED((short)1),
	COMPLEX_USER_DEFINED((short)2);
	
	  static final String COPYRIGHT = Copyright.COPYRIGHT;
	private final short dbValue;
	
	private BundleType(short dbValue) {
		this.dbValue = dbValue;
	}
	
	public short getDbValue() {
		return dbValue;
	}
	
	public String toString() {
		return String.valueOf(dbValue);
	}
}
