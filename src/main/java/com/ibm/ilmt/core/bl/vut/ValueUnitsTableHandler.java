package com.ibm.ilmt.core.bl.vut;

import com.ibm.ilmt.common.util.constants.ProcessorTypeValues;
import com.ibm.ilmt.core.dao.hwinventory.ProcessorTypeDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Collections;
import java.util.List;

/**
 * The PVU table in force on one day: the processor types with their internal values and PVUs per
 * core, and the PVUs per core of processors not in the table.
 */
public class ValueUnitsTableHandler {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final List<ProcessorTypeDAO.ProcessorTypeVO> processorTypes;

	private final Integer unknownValueUnits;

	/**
	 * @param processorTypes the processor types with the PVUs per core of the day; the unknown
	 *            processor type among them gives the PVUs of processors not in the table
	 *            (ProcessorTypeValues.UNK_PVU_PER_CORE when it is not there)
	 */
	public ValueUnitsTableHandler(List<ProcessorTypeDAO.ProcessorTypeVO> processorTypes) {
		// A read-only view, not a copy: changes the caller later makes to the list show through
		// getProcessorTypes.
		this.processorTypes = Collections.unmodifiableList(processorTypes);
		Integer unknown = ProcessorTypeValues.UNK_PVU_PER_CORE;
		for (ProcessorTypeDAO.ProcessorTypeVO processorType : processorTypes) {
			// Only an unknown type entry that has a value overrides the default. If several
			// entries match, the last one in the list wins.
			if (processorType.getOid() == ProcessorTypeDAO.UNKNOWN_PROCESSOR_TYPE_ID && processorType.getValueUnits() != null) {
				unknown = processorType.getValueUnits();
			}
		}
		this.unknownValueUnits = unknown;
	}

	public List<ProcessorTypeDAO.ProcessorTypeVO> getProcessorTypes() {
		return processorTypes;
	}

	/** @return the PVUs per core of processors not in the table */
	public Integer getUnknownValueUnits() {
		return unknownValueUnits;
	}
}
