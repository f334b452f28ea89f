package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.ProcessorTypeDAO;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A processor type of the PVU table (ibm.processor_type) with its display values.
 */
public class ProcessorTypeBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Null until load() succeeds, so the getters fail on a ProcessorTypeBO that was never loaded.
	 */
	private ProcessorTypeDAO.ProcessorTypeVO vo;

	/**
	 * @return the processor type of processors not found in the PVU table
	 * @throws IBMSlmException CODDB2002E when it is not stored
	 */
	public static ProcessorTypeBO loadUnknown() throws IBMSlmException {
		ProcessorTypeBO unknown = new ProcessorTypeBO();
		// The unknown processor type row must be in the table, or every call fails with
		// CODDB2002E.
		unknown.load(ProcessorTypeDAO.UNKNOWN_PROCESSOR_TYPE_ID);
		return unknown;
	}

	/**
	 * Loads the processor type.
	 * 
	 * @throws IBMSlmException CODDB2002E when there is no processor type with the id
	 */
	public void load(long oid) throws IBMSlmException {
		ProcessorTypeDAO.ProcessorTypeVO found = HwInventoryDAO.get(ProcessorTypeDAO.class).findById(oid);
		if (found == null) {
			throw new IBMSlmException("CODDB2002E", new Object[] { ProcessorTypeDAO.TABLE_NAME, String.valueOf(oid) });
		}
		// Replaced only when the row is found, so a failed load keeps the type loaded earlier.
		vo = found;
	}

	public long getOid() {
		return vo.getOid();
	}

	public String getVendorDisplayValue() {
		return vo.getVendor();
	}

	public String getBrandDisplayValue() {
		return vo.getBrand();
	}

	public String getTypeDisplayValue() {
		return vo.getType();
	}

	public String getModelDisplayValue() {
		return vo.getModel();
	}
}
