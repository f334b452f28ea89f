/*
 * Three kinds of VM manager tool, each with a short id; getById maps 0, 1 and 2 back and throws
 * for anything else.
 */
package com.ibm.ilmt.core.dao.vmman;

public enum VMManagerToolType {

	DISTRIBUTED((short)0),
	CENTRAL((short)1),
	LOCAL((short)2);
	
	short id;
	
	VMManagerToolType(short id) {
		this.id=id;
	}
	
	public short getId() {
		return id;
	}
	
	public static VMManagerToolType getById(short id) {
		if (id == 0) return DISTRIBUTED;
		if (id == 1) return CENTRAL;
		if (id == 2) return LOCAL;
		throw new RuntimeException("No type of id " + id);
	}
	
}
