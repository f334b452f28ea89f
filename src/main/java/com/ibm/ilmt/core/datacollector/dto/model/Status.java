package com.ibm.ilmt.core.datacollector.dto.model;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of the last attempt of the VM Manager data collector to read a VM manager, as the
 * capacity report and the collector's status file carry it. The server keeps it as the number of
 * {@link #toInteger(Status)} in sam.vm_managers.status; the server sets 98 (inactive) and 99 (the
 * import of the report failed) itself.
 */
@XmlType(name = "StatusType")
@XmlEnum
public enum Status {

	/** not read yet */
	PENDING(0),
	OK(1),
	/** some hosts or guests could not be read */
	PARTIALLY_OK(2),
	/** guests or hosts with the same UUID were left out */
	OK_DUPLICATED_UUIDS_DISCARDED(3),
	/** read, but no guests were found (the server sets it on import) */
	OK_NO_DATA(4),
	CONNECTION_FAILED(5),
	/** the credentials were refused, the collector tries again */
	INVALID_CREDENTIALS_ATTEMPTING(6),
	/** the credentials were refused too often, the collector stopped trying */
	INVALID_CREDENTIALS_SUSPENDED(7),
	/** the VM manager did not answer in time too often, the collector stopped trying */
	HARD_TIMEOUT_SUSPENDED(8),
	/** another configuration reads the same VM manager */
	DUPLICATED_ADDRESS(9),
	/** another configuration has the same id */
	DUPLICATED_ID(10),
	UNKNOWN_PROBLEM(11);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The number the server stores. Numbers must stay unique and unchanged, or stored rows would
	 * mean another status; 98 and 99 are taken by the server.
	 */
	private final int code;

	private Status(int code) {
		this.code = code;
	}

	/**
	 * @return the status as the XML of the report writes it
	 */
	public String value() {
		// The XML writes the constant's name, so renaming a constant changes what reports carry.
		return name();
	}

	/**
	 * @return the number the server stores for the status (sam.vm_managers.status)
	 */
	public static int toInteger(Status status) {
		// A null status throws NullPointerException.
		return status.code;
	}
}
