package com.ibm.ilmt.migrator;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * State of the schema of a {@link SchemaMigratorAction}, compared with the scripts of its folder.
 */
public enum MigratorStatus {

	/** not read from the database yet */
	UNKNOWN,

	/** some scripts of the folder are not applied yet */
	MIGRATION_NEEDED,

	/** every script of the folder is applied */
	UP_TO_DATE;

	static final String COPYRIGHT = Copyright.COPYRIGHT;
}
