package com.ibm.ilmt.common.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The processor type found for a computer in the PVU table, with the processor value units
 * (PVUs) per core that the table assigns to it.
 */
public class ProcessorValue {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final long oid;

	private final String brand;

	private final Integer valueUnits;

	/**
	 * @param oid id of the processor type (1 is the unknown processor type)
	 * @param brand processor brand, as in the PVU table
	 * @param valueUnits PVUs per core
	 */
	public ProcessorValue(long oid, String brand, Integer valueUnits) {
		// All fields are final, so a ProcessorValue never changes after it is built.
		this.oid = oid;
		this.brand = brand;
		// Boxed, so null is accepted here; a caller unboxing it must check for null first.
		this.valueUnits = valueUnits;
	}

	public long getOid() {
		return oid;
	}

	public String getBrand() {
		return brand;
	}

	public Integer getValueUnits() {
		return valueUnits;
	}
}
