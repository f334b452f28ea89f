package com.ibm.license.mgmt.dao.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Excluded target type constants with their database ids
 *
 */
public enum ExcludedTargetType {
	/**
	 * The id is the stored database value and is independent of ordinal(), which is 0 here.
	 */
	COMPUTER((short)1);
	
	  static final String COPYRIGHT = Copyright.COPYRIGHT;
	private final short id;
	
	private ExcludedTargetType(short id) {
		this.id = id;
	}
	
	public short getId() {
		return id;
	}
}
