package com.ibm.license.mgmt.etl.inventory.builder.catalog;

import com.ibm.license.mgmt.bl.catalog.CatalogBO;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Retrieves the last catalog modified times from the ADM database and compares
 * them with the timestamps of the SAM catalog.
 * 
 */
public class DetectCatalogChangedAction extends AbstractAction {
	
	/**
	 * Null until doAction runs, and null when nothing was imported; a null stored time makes the
	 * matching flag false.
	 */
	Timestamp lastImportedCatalogTime = null;

	Timestamp lastImportedIBMCatalogTime = null;

	Timestamp samChargeUnitsTime = null;

	Date admCatalogTime = null;

	boolean catalogChanged = false;

	boolean chargeUnitsChanged = false;

	boolean ibmCatalogChanged = false;

	/**
	 * Reads all four times first, then derives the flags; the flag methods read the fields set
	 * here, so the reads must come before them. The getters return these values after the run.
	 */
	@Override
	protected void doAction() throws SlmException {
		// Collect all times

		// ADM catalog base time
		admCatalogTime = getADMCatalogTime();

		// SAM charge units time
        samChargeUnitsTime = getSAMChargeUnitsTimePrivate();

		// Last imported catalog time
		lastImportedCatalogTime = getSAMCatalogTime();

		// Last imported IBM catalog time
		lastImportedIBMCatalogTime = getIBMCatalogTime();

		// Detect which catalog-related flags changed
		chargeUnitsChanged = isChargeUnitsChangedPrivate();
		// The catalog and IBM catalog flags both compare against the same CATALOG_LAST_MODIFIED
		// value.
		catalogChanged = isCatalogChangedPrivate();
		ibmCatalogChanged = isIBMCatalogChangedPrivate();
	}

	/**
	 * Returns true if the catalog has changed (the last imported catalog time
	 * is newer than the current CATALOG_LAST_MODIFIED time)
	 */
	private boolean isCatalogChangedPrivate() throws SlmException {
		// If there is no stored date
		// we will not consider it as changed
		return (lastImportedCatalogTime == null) ? false
				: (admCatalogTime
						.getTime() < lastImportedCatalogTime.getTime());
	}

	/**
	 * Returns true if the ibm catalog has changed (the last imported IBM
	 * catalog time is newer than the current CATALOG_LAST_MODIFIED time)
	 */
	private boolean isIBMCatalogChangedPrivate() throws SlmException {
		// If there is no stored date
		// we will not consider it as changed
		return (lastImportedIBMCatalogTime == null) ? false
				: (admCatalogTime
						.getTime() < lastImportedIBMCatalogTime.getTime());
	}

	/**
	 * Returns true if the charge units have changed (the last imported charge
	 * units time is newer than the current CHARGE_UNITS_LAST_MODIFIED time)
	 */
	private boolean isChargeUnitsChangedPrivate() throws SlmException {

		boolean result = false;

		// If there is no stored date
		// we will not consider it as changed
		if (samChargeUnitsTime != null) {
			// A flag is set only when the imported time is strictly later. For example, ADM 1000
			// ms against imported 1500 ms gives true, while 1500 against 1500 gives false. The ADM
			// time is read only here and is not kept in a field.
			result = (getADMChargeUnitsTime().getTime() < samChargeUnitsTime
					.getTime());
		}
		return result;
	}

	private Date getADMCatalogTime() throws SlmException {
		return ControlBO.getDateValue("CATALOG_LAST_MODIFIED");
	}

	private Timestamp getSAMCatalogTime() throws SlmException {
		return CatalogBO.getLastImportedCatalogTimestamp();
	}

	private Timestamp getIBMCatalogTime() throws SlmException {
		return CatalogBO.getLastImportedIBMCatalogTimestamp();
	}

	private Date getADMChargeUnitsTime() throws SlmException {
		return ControlBO
				.getDateValue("CHARGE_UNITS_LAST_MODIFIED");
	}

	private Timestamp getSAMChargeUnitsTimePrivate() throws SlmException {
		return CatalogBO.getLastImportedChargeUnitsTimestamp();
	}

	/**
	 * @return the lastImportedCatalogTime
	 */
	public Timestamp getLastImportedCatalogTime() {
		return lastImportedCatalogTime;
	}

	/**
	 * @return the lastImportedIBMCatalogTime
	 */
	public Timestamp getLastImportedIBMCatalogTime() {
		return lastImportedIBMCatalogTime;
	}

	/**
	 * @return the catalogChanged
	 */
	public boolean isCatalogChanged() {
		return catalogChanged;
	}

	/**
	 * @return the ibmCatalogChanged
	 */
	public boolean isIBMCatalogChanged() {
		return ibmCatalogChanged;
	}

	/**
	 * @return the chargeUnitsChanged
	 */
	public boolean isChargeUnitsChanged() {
		return chargeUnitsChanged;
	}

	/**
	 * @return the samChargeUnitsTime
	 */
	public Timestamp getSAMChargeUnitsTime() {
		return samChargeUnitsTime;
	}
}
