package com.ibm.ilmt.core.datacollector.dto.model;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * What a capacity report covers.
 */
@XmlType(name = "ReportTypeType")
@XmlEnum
public enum ReportType {

	/** the whole virtualization hierarchy the VM manager showed */
	FULL;

	/**
	 * The XML carries the constant's name, so renaming FULL changes the reports written and makes
	 * older ones fail to read.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
}
