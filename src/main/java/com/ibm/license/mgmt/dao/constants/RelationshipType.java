/*
 * Gives each relationship kind a name string, the same as its constant name here, and a short
 * database value; the constructor takes the name first, then the value.
 */
package com.ibm.license.mgmt.dao.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Relationship type constants with their names and database values.
 * 
 */
public enum RelationshipType {
	FREE("FREE", (short) 0),
	CHARGED("CHARGED", (short) 1),
	INSTALL("INSTALL", (short) 2);

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private final short value;
	private final String name;

	private RelationshipType(String name, short value) {
		this.value = value;
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public short getValue() {
		return value;
	}
}
