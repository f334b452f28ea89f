package com.ibm.ilmt.core.dao.constants;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Types of the virtualization layers of a node (ibm.vm / adm.vm, column type), from the physical
 * node down to the virtual machine.
 */
public enum VMType {

	/**
	 * The ids are stored in the type column, so neither the values nor their mapping may change.
	 */
	NODE((short) 0),
	SHARED_POOL((short) 1),
	VIRTUAL_SHARED_POOL((short) 2),
	LPAR((short) 3),
	RSET((short) 4),
	VM((short) 5);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final short id;

	private VMType(short id) {
		this.id = id;
	}

	/**
	 * @return the type stored in the vm tables
	 */
	public short getId() {
		return id;
	}
}
