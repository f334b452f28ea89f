package com.ibm.ilmt.common.util.constants;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the system properties (sam.control_values) that the import core reads through ILMTCoreSettings.
 * SlmSystem hands these, and only these, on to ILMTCoreSettings when they are loaded or changed.
 */
public final class ILMTCorePropertyNames {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Unmodifiable and looked up by exact, case-sensitive name; a new core property must be listed
	 * here or it never reaches ILMTCoreSettings.
	 */
	public static final Set<String> allILMTCoreProperties = Collections.unmodifiableSet(new HashSet<String>() {
		{
			// late hardware data (ReaggregateLateHardwareDataUtils)
			add("maxWaitingForHardwareData");
			add("maxWaitingForHardwareDataFromDisconnected");
			// audit snapshot (ILMTCoreAuditSnapshot)
			add("includeProductsDailyInAuditSnapshot");
			// VM manager data import (MergerUtils, MergeDataTask)
			add("validateVMManagersData");
			add("storeDataAboutAllManagedVMs");
			add("storeHwDataForAllVMManagerNodes");
			// server tags (ILMTCoreSettings.updateServerTagTemplate(s))
			add("standaloneServerTagTemplate");
			// These two must equal the template names in ILMTCoreSettings, which picks them out by
			// exact key.
			add("managedServerTagTemplate");
		}
	});

	private ILMTCorePropertyNames() {
	}
}
