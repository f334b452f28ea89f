package com.ibm.ilmt.core.etl.core.actions.hwscan.utils;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.bl.vut.ValueUnitsTableHandler;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.ProcessorTypeDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the import of a batch of capacity scans reads once and shares between its threads: the PVU
 * tables of the scan days and the processor brands of the IBM Z machine types.
 */
public class CapacityScanCache {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = CapacityScanCache.class.getName();

	/**
	 * No leading '/', so the resource is looked up in this class's package.
	 */
	private static final String ZLINUX_MACHINE_TYPES_RESOURCE = "zlinux_machine_types.properties";

	/** processor brand (family) of each IBM Z machine type, e.g. 2964 = z13 */
	public final Map<String, String> zLinuxMachinesTypesMap;

	/** PVU table by GMT day (start of the day in milliseconds) */
	private final Map<Long, ValueUnitsTableHandler> valueUnitsTables = new ConcurrentHashMap<Long, ValueUnitsTableHandler>();

	public CapacityScanCache() {
		// Filled completely in the constructor and made unmodifiable, so the import's threads can
		// read it without locking.
		zLinuxMachinesTypesMap = Collections.unmodifiableMap(loadZLinuxMachineTypes());
	}

	/**
	 * @return the PVU table in force on the (GMT) day of the date, read in the current transaction
	 *         the first time the day is asked for
	 */
	public ValueUnitsTableHandler getValueUnitsTableHandlerForDate(Date date) throws IBMSlmException {
		// The key is the start of the GMT day in milliseconds, so all scans of one GMT day share a
		// table. A copy of the date is passed, so the caller's date is left as is.
		Long day = Long.valueOf(DateUtil.trimHoursGMTCalendar(new Date(date.getTime())));
		ValueUnitsTableHandler table = valueUnitsTables.get(day);
		if (table == null) {
			// Two threads may both read the same day's table; putIfAbsent keeps the first, and
			// both callers return that one.
			table = new ValueUnitsTableHandler(HwInventoryDAO.get(ProcessorTypeDAO.class)
					.findAllWithValueUnitsAt(new java.sql.Date(day.longValue())));
			ValueUnitsTableHandler other = valueUnitsTables.putIfAbsent(day, table);
			if (other != null) {
				table = other;
			}
		}
		return table;
	}

	private static Map<String, String> loadZLinuxMachineTypes() {
		Map<String, String> machineTypes = new HashMap<String, String>();
		InputStream in = CapacityScanCache.class.getResourceAsStream(ZLINUX_MACHINE_TYPES_RESOURCE);
		// A missing resource gives an empty map, which is logged but is not an error.
		if (in == null) {
			LT.warning(CLASSNAME, "loadZLinuxMachineTypes", ZLINUX_MACHINE_TYPES_RESOURCE + " not found");
			return machineTypes;
		}
		try {
			Properties properties = new Properties();
			properties.load(in);
			for (String machineType : properties.stringPropertyNames()) {
				// Values are trimmed; keys are kept as read.
				machineTypes.put(machineType, properties.getProperty(machineType).trim());
			}
		} catch (IOException e) {
			LT.warning(CLASSNAME, "loadZLinuxMachineTypes", "Cannot read " + ZLINUX_MACHINE_TYPES_RESOURCE + ": "
					+ e.getLocalizedMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// already read
			}
		}
		return machineTypes;
	}
}
