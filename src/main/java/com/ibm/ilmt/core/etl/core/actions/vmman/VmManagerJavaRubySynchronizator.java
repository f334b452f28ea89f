package com.ibm.ilmt.core.etl.core.actions.vmman;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Tells the Rails side, after a VM manager import, whether the import created VM managers reported
 * by the central VM manager tool; their configuration must then be handed to that tool.
 */
public final class VmManagerJavaRubySynchronizator {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Volatile, so the value one thread sets is seen by the thread that reads it afterwards. It
	 * keeps its value until set again; reading does not reset it.
	 */
	private static volatile boolean newCentralVMManagersCreated = false;

	private VmManagerJavaRubySynchronizator() {
	}

	/**
	 * @return whether the last import created VM managers of the central VM manager tool (read by the
	 *         Rails host after the import)
	 */
	public static boolean isNewCentralVMManagersCreated() {
		return newCentralVMManagersCreated;
	}

	public static void setNewCentralVMManagersCreated(boolean created) {
		newCentralVMManagersCreated = created;
	}
}
