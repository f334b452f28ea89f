package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A PhysicalProcessor group: one processor chip (package) of the machine.
 */
public class PhysicalProcessor extends HwScanXmlElement {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String MANUFACTURER = "Manufacturer";
	public static final String FAMILY = "Family";
	public static final String TYPE = "Type";
	public static final String BRANDNAME = "Brandname";
	public static final String CORE_PER_PACKAGE_COUNT = "CorePerPackageCount";
	public static final String ACTIVE_PROCESSOR_COUNT = "ActiveProcessorCount";

	/** separator of the parts of a processor type qualifier (BEL) */
	private static final char QUALIFIER_SEPARATOR = (char) 7;

	private static final String[] SUPPORTED_ATTRIBUTES = new String[] { MANUFACTURER, FAMILY, TYPE, BRANDNAME,
			CORE_PER_PACKAGE_COUNT, ACTIVE_PROCESSOR_COUNT };

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	/** @return the processor vendor, e.g. Intel */
	public String getManufacturer() {
		return CapacityChecks.text(this, MANUFACTURER);
	}

	/** @return the processor brand, e.g. Xeon or POWER9 */
	public String getFamily() {
		return CapacityChecks.text(this, FAMILY);
	}

	public void setFamily(String family) {
		// The stored value feeds the brand part of the processor type qualifier.
		putAttribute(FAMILY, family);
	}

	/** @return the processor model */
	public String getType() {
		return CapacityChecks.text(this, TYPE);
	}

	/** @return the brand string the processor reports, e.g. Intel(R) Xeon(R) CPU E5-2680 v4 @ 2.40GHz */
	public String getBrandname() {
		return CapacityChecks.text(this, BRANDNAME);
	}

	/** @return the number of cores of the chip */
	public String getCorePerPackageCount() {
		// This is text, not parsed, because it may be Unknown. The qualifier takes it as reported.
		return CapacityChecks.text(this, CORE_PER_PACKAGE_COUNT);
	}

	public void setCorePerPackageCount(String corePerPackageCount) {
		putAttribute(CORE_PER_PACKAGE_COUNT, corePerPackageCount);
	}

	/** @return the number of logical processors (threads) the chip runs */
	public String getActiveProcessorCount() {
		return CapacityChecks.text(this, ACTIVE_PROCESSOR_COUNT);
	}

	/**
	 * @return the processor type qualifier stored with the PROCESSOR_TYPE measure: vendor, brand,
	 *         cores per chip and model, separated by BEL; a part not reported is empty
	 */
	public String getProcessorTypeQualifier() {
		// Three separators are always written, so each part keeps its position. Intel, no family,
		// 14 cores and model 79 give Intel<BEL><BEL>14<BEL>79.
		StringBuilder qualifier = new StringBuilder();
		qualifier.append(orEmpty(getManufacturer())).append(QUALIFIER_SEPARATOR);
		qualifier.append(orEmpty(getFamily())).append(QUALIFIER_SEPARATOR);
		qualifier.append(orEmpty(getCorePerPackageCount())).append(QUALIFIER_SEPARATOR);
		// The model comes last, with no separator after it.
		qualifier.append(orEmpty(getType()));
		return qualifier.toString();
	}

	/** the number of logical processors, where reported, is a number (the cores per chip may be Unknown) */
	public boolean isConsistent() {
		return CapacityChecks.areValid(this, ACTIVE_PROCESSOR_COUNT);
	}

	private static String orEmpty(String value) {
		// Keeps a missing part as an empty field. StringBuilder would otherwise append the text
		// "null".
		return value == null ? "" : value;
	}
}
