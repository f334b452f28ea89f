package com.ibm.ilmt.core.beans;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.math.BigDecimal;
import java.util.Properties;

/**
 * Capacity that an administrator declares for a computer in the subcapacity.cfg file of the
 * capacity scan archive, where the scan cannot measure it:
 * <ul>
 * <li>Linux on IBM Z without the topology API: SYSTEM_ACTIVE_PROCESSORS (processors of the machine),
 * SHARED_POOL_CAPACITY (processors of the shared pool), PROCESSOR_TYPE (IFL or CP: the pool the
 * partition uses), MACHINE_TYPE (e.g. 2964);</li>
 * <li>AIX: NODE_CAPACITY_IN_PACKAGES (processor chips of the machine) and NODE_CAPACITY_IN_CORES
 * (cores of the machine);</li>
 * <li>Linux on POWER5+ quad-core modules: POWER5_QCM=true.</li>
 * </ul>
 */
public class CapacityBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = CapacityBean.class.getName();

	private static final String SYSTEM_ACTIVE_PROCESSORS = "SYSTEM_ACTIVE_PROCESSORS";
	private static final String SHARED_POOL_CAPACITY = "SHARED_POOL_CAPACITY";
	private static final String PROCESSOR_TYPE = "PROCESSOR_TYPE";
	private static final String MACHINE_TYPE = "MACHINE_TYPE";
	private static final String NODE_CAPACITY_IN_PACKAGES = "NODE_CAPACITY_IN_PACKAGES";
	private static final String NODE_CAPACITY_IN_CORES = "NODE_CAPACITY_IN_CORES";
	private static final String POWER5_QCM = "POWER5_QCM";

	/** capacity in hundredths that is not declared */
	private static final long NOT_DECLARED = -100L;

	private final int systemActiveProcessors;
	private final int sharedPoolCapacity;
	private final String processorType;
	private final String machineType;
	private final long nodeCapacityInPackages;
	private final long nodeCapacityInCores;
	private final boolean runningOnPower5QCM;

	/**
	 * @param settings the entries of subcapacity.cfg
	 */
	public CapacityBean(Properties settings) {
		systemActiveProcessors = getCount(settings, SYSTEM_ACTIVE_PROCESSORS);
		sharedPoolCapacity = getCount(settings, SHARED_POOL_CAPACITY);
		processorType = getText(settings, PROCESSOR_TYPE);
		machineType = getText(settings, MACHINE_TYPE);
		nodeCapacityInPackages = getHundredths(settings, NODE_CAPACITY_IN_PACKAGES);
		nodeCapacityInCores = getHundredths(settings, NODE_CAPACITY_IN_CORES);
		// Boolean.parseBoolean ignores case, so "TRUE" counts as true. Any other text gives false,
		// and so does an absent key (null).
		runningOnPower5QCM = Boolean.parseBoolean(getText(settings, POWER5_QCM));
	}

	/** @return the processors of the machine, 0 when not declared */
	public int getSystemActiveProcessors() {
		return systemActiveProcessors;
	}

	/** @return the processors of the shared pool, 0 when not declared */
	public int getSharedPoolCapacity() {
		return sharedPoolCapacity;
	}

	/** @return the kind of processors of the shared pool (IFL or CP), null when not declared */
	public String getProcessorType() {
		return processorType;
	}

	/** @return the machine type, null when not declared */
	public String getMachineType() {
		return machineType;
	}

	/** @return the processor chips of the machine in hundredths, -100 when not declared */
	public long getNodeCapacityInPackages() {
		return nodeCapacityInPackages;
	}

	/** @return the cores of the machine in hundredths, -100 when not declared */
	public long getNodeCapacityInCores() {
		return nodeCapacityInCores;
	}

	/** @return whether the machine has POWER5+ quad-core modules */
	public boolean isRunningOnPower5QCM() {
		return runningOnPower5QCM;
	}

	private static String getText(Properties settings, String key) {
		String value = settings.getProperty(key);
		// A missing key and a blank or whitespace-only value both read as absent (null). Otherwise
		// the value is trimmed, so " 4 " is taken as "4".
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	private static int getCount(Properties settings, String key) {
		String value = getText(settings, key);
		if (value != null) {
			try {
				// A value with a fraction, such as "2.5", fails to parse here. It is logged and
				// gives 0, the same as an undeclared count.
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				LT.warning(CLASSNAME, "getCount", "subcapacity.cfg: " + key + " is not a whole number: " + value);
			}
		}
		return 0;
	}

	private static long getHundredths(Properties settings, String key) {
		String value = getText(settings, key);
		if (value != null) {
			try {
				// The value is moved two places and any remaining fraction is dropped: "1.5" gives
				// 150, "1.257" gives 125 and "0.004" gives 0. Exponent forms are accepted too:
				// "2E1" gives 2000.
				return new BigDecimal(value).movePointRight(2).longValue();
			} catch (NumberFormatException e) {
				LT.warning(CLASSNAME, "getHundredths", "subcapacity.cfg: " + key + " is not a number: " + value);
			}
		}
		// A value that is not a number reads as not declared (-100), the same as a missing key.
		return NOT_DECLARED;
	}
}
