package com.ibm.ilmt.core.datacollector.dto.model;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The program that wrote a capacity report.
 */
@XmlType(name = "SourceType")
@XmlEnum
public enum Source {

	/** the standalone VM Manager data collector */
	STDC;

	/**
	 * The XML carries the constant's name, so renaming STDC changes the reports written and makes
	 * older ones fail to read.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;
}
