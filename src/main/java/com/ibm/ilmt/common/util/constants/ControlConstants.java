package com.ibm.ilmt.common.util.constants;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Names of the controls that the import core owns. They are read through adm.control_all_v, the view
 * over the controls of the application and of the import core, instead of adm.control.
 */
public final class ControlConstants {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the control names kept by the import core: the day its database schema was created */
	public static final Set<String> allILMTCoreConstants = Collections.unmodifiableSet(new HashSet<String>() {
		{
			// The set is unmodifiable: names are fixed here, and lookups are by exact,
			// case-sensitive name.
			add("DB_CREATION");
		}
	});

	private ControlConstants() {
	}
}
