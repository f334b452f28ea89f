package com.ibm.ilmt.migrator;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Decides whether the schema migrator may migrate the schema adm: it may when the schema does not
 * exist yet or when it holds the migrator's record (adm.schema_migrations). A schema adm without that
 * record was made by something else, and the migrator's scripts are not run over it.
 */
public class CheckIfRunADMSchemaMigrationAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = CheckIfRunADMSchemaMigrationAction.class.getName();

	static final String ADM_SCHEMA = "adm";

	/**
	 * false until execute has run.
	 */
	private boolean migrationAllowed;

	public void execute() throws IBMSlmException {
		// Both checks read the catalog in one transaction; an SQL error becomes CODDB3112E with
		// the parameter "adm". A schema that exists without the record table is not migrated.
		migrationAllowed = SchemaMigratorAction.inTransaction(con -> !SchemaMigratorAction.schemaExists(con, ADM_SCHEMA)
				|| SchemaMigratorAction.tableExists(con, ADM_SCHEMA, SchemaMigratorAction.RECORD_TABLE),
				SchemaMigratorAction.CODE_SCHEMA_STATE, ADM_SCHEMA);
		if (!migrationAllowed) {
			LT.warning(CLASSNAME, "execute", "Schema " + ADM_SCHEMA + " exists without the migration record "
					+ ADM_SCHEMA + "." + SchemaMigratorAction.RECORD_TABLE + "; it will not be migrated.");
		}
	}

	/**
	 * @return whether the last execute allowed the migration of the schema adm
	 */
	public boolean isMigrationAllowed() {
		return migrationAllowed;
	}
}
