package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.text.ParseException;

/**
 * The Lpar group: the capacity of the machine (node) and of the partition the computer runs in,
 * with the shared processor pools between them; on Linux on IBM Z also the LPAR group and the
 * processors of the LPAR by kind. Capacities are in hundredths of a processor (or core), -100 when
 * not reported.
 */
public class Lpar extends ZLinuxLayer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String NODE_CAPACITY = "NodeCapacity";
	public static final String NODE_CAPACITY_IN_CORES = "NodeCapacityInCores";
	public static final String NODE_TOTAL_CORE_COUNT = "NodeTotalCoreCount";
	public static final String SHARED_POOL_ID = "SharedPoolID";
	public static final String SHARED_POOL_CAPACITY_IN_CORES = "SharedPoolCapacityInCores";
	public static final String PHYSICAL_SHARED_POOL_CAPACITY_IN_CORES = "PhysicalSharedPoolCapacityInCores";
	public static final String LPAR_ID = "LparID";
	public static final String LPAR_CAPACITY = "LparCapacity";
	public static final String LPAR_CAPACITY_IN_CORES = "LparCapacityInCores";
	public static final String LPAR_CAPPED = "LparCapped";
	public static final String LPAR_SHARED_TYPE = "LparSharedType";
	public static final String LPAR_ENTITLEMENT = "LparEntitlement";
	public static final String LPAR_ONLINE_VP_COUNT = "LparOnlineVPCount";
	public static final String LPAR_ONLINE_PROCESSOR_COUNT = "LparOnlineProcessorCount";
	public static final String SERIAL_NUMBER = "SerialNumber";
	public static final String GROUP_NAME = "GroupName";
	public static final String GROUP_CP_CAPACITY = "GroupCPCapacity";
	public static final String GROUP_IFL_CAPACITY = "GroupIFLCapacity";
	public static final String GROUP_ZIIP_CAPACITY = "GroupZiipCapacity";

	/** the capacities of the group besides the processor counts of Linux on IBM Z */
	private static final String[] CAPACITIES = new String[] { NODE_CAPACITY, NODE_CAPACITY_IN_CORES,
			NODE_TOTAL_CORE_COUNT, SHARED_POOL_CAPACITY_IN_CORES, PHYSICAL_SHARED_POOL_CAPACITY_IN_CORES, LPAR_CAPACITY,
			LPAR_CAPACITY_IN_CORES, LPAR_ENTITLEMENT, LPAR_ONLINE_VP_COUNT, LPAR_ONLINE_PROCESSOR_COUNT,
			GROUP_CP_CAPACITY, GROUP_IFL_CAPACITY, GROUP_ZIIP_CAPACITY };

	/**
	 * SharedPoolID, LparID, LparCapped, LparSharedType, SerialNumber and GroupName are text. They
	 * are accepted here but left out of CAPACITIES, so they are never checked as numbers.
	 */
	private static final String[] SUPPORTED_ATTRIBUTES = withZLinuxCapacities(NODE_CAPACITY, NODE_CAPACITY_IN_CORES,
			NODE_TOTAL_CORE_COUNT, SHARED_POOL_ID, SHARED_POOL_CAPACITY_IN_CORES, PHYSICAL_SHARED_POOL_CAPACITY_IN_CORES,
			LPAR_ID, LPAR_CAPACITY, LPAR_CAPACITY_IN_CORES, LPAR_CAPPED, LPAR_SHARED_TYPE, LPAR_ENTITLEMENT,
			LPAR_ONLINE_VP_COUNT, LPAR_ONLINE_PROCESSOR_COUNT, SERIAL_NUMBER, GROUP_NAME, GROUP_CP_CAPACITY,
			GROUP_IFL_CAPACITY, GROUP_ZIIP_CAPACITY);

	public String[] getSupportedAttributes() {
		return SUPPORTED_ATTRIBUTES;
	}

	/** @return the processors (sockets) of the machine */
	public long getNodeCapacity() throws ParseException {
		return getCapacity(NODE_CAPACITY);
	}

	/** @return the active cores of the machine */
	public long getNodeCapacityInCores() throws ParseException {
		return getCapacity(NODE_CAPACITY_IN_CORES);
	}

	/** @return all cores of the machine, active or not */
	public long getNodeTotalCoreCount() throws ParseException {
		return getCapacity(NODE_TOTAL_CORE_COUNT);
	}

	public String getSharedPoolId() {
		// Text, not a capacity; null when not reported or blank.
		return CapacityChecks.text(this, SHARED_POOL_ID);
	}

	/** @return the cores of the (virtual) shared processor pool the partition uses */
	public long getSharedPoolCapacityInCores() throws ParseException {
		return getCapacity(SHARED_POOL_CAPACITY_IN_CORES);
	}

	/** @return the cores of the physical shared processor pool of the machine */
	public long getPhysicalSharedPoolCapacityInCores() throws ParseException {
		return getCapacity(PHYSICAL_SHARED_POOL_CAPACITY_IN_CORES);
	}

	public String getLparId() {
		// Text, not a capacity; null when not reported or blank.
		return CapacityChecks.text(this, LPAR_ID);
	}

	/** @return the processors of the partition */
	public long getLparCapacity() throws ParseException {
		return getCapacity(LPAR_CAPACITY);
	}

	/** @return the cores the partition can use */
	public long getLparCapacityInCores() throws ParseException {
		return getCapacity(LPAR_CAPACITY_IN_CORES);
	}

	public boolean isLparCapped() {
		// A missing or unrecognised value reads as not capped.
		return CapacityChecks.isYes(getAttribute(LPAR_CAPPED));
	}

	/** @return whether the partition uses shared (not dedicated) processors */
	public boolean isLparSharedType() {
		// A missing or unrecognised value reads as dedicated.
		return CapacityChecks.isYes(getAttribute(LPAR_SHARED_TYPE));
	}

	/** @return the processor entitlement of the partition */
	public long getLparEntitlement() throws ParseException {
		return getCapacity(LPAR_ENTITLEMENT);
	}

	/** @return the virtual processors online in the partition */
	public long getLparOnlineVpCount() throws ParseException {
		return getCapacity(LPAR_ONLINE_VP_COUNT);
	}

	/** @return the logical processors online in the partition */
	public long getLparOnlineProcessorCount() throws ParseException {
		return getCapacity(LPAR_ONLINE_PROCESSOR_COUNT);
	}

	/** @return the serial number of the machine as the partition reports it */
	public String getSerialNumber() {
		return CapacityChecks.text(this, SERIAL_NUMBER);
	}

	/** @return the LPAR group (capacity group) of the partition on IBM Z */
	public String getGroupName() {
		return CapacityChecks.text(this, GROUP_NAME);
	}

	public long getGroupCPCapacity() throws ParseException {
		// This is the capacity of the LPAR group for CPs. The IFL and zIIP getters below read the
		// same way for their kinds of processor.
		return getCapacity(GROUP_CP_CAPACITY);
	}

	public long getGroupIFLCapacity() throws ParseException {
		return getCapacity(GROUP_IFL_CAPACITY);
	}

	public long getGroupZiipCapacity() throws ParseException {
		return getCapacity(GROUP_ZIIP_CAPACITY);
	}

	/** all capacities, where reported, are numbers that are not negative */
	public boolean isConsistent() {
		// One reported value that is not a number, or is negative, fails the whole group. The
		// processor counts of Linux on IBM Z are checked on every platform, but only where
		// reported.
		return CapacityChecks.areValid(this, CAPACITIES) && CapacityChecks.areValid(this, ZLINUX_CAPACITIES);
	}
}
