package com.ibm.ilmt.migrator;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

/**
 * Restores the content that the import core keeps in the schema adm when the schema is its own (it
 * holds adm.schema_migrations): the control DB_CREATION, the day the schema was created, in
 * adm.control. A missing DB_CREATION is set to the day of the first migration recorded.
 */
public class FixAdmSchemaContentAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = FixAdmSchemaContentAction.class.getName();

	private static final String CONTROL_TABLE = "control";

	private static final String DB_CREATION = "DB_CREATION";

	public void execute() throws IBMSlmException {
		final String adm = CheckIfRunADMSchemaMigrationAction.ADM_SCHEMA;
		// The check and the insert run in one transaction, so an SQL error rolls back both.
		SchemaMigratorAction.inTransaction(con -> {
			// Without both tables the schema is not the migrator's or has no control table, and
			// nothing is changed.
			if (!SchemaMigratorAction.tableExists(con, adm, SchemaMigratorAction.RECORD_TABLE)
					|| !SchemaMigratorAction.tableExists(con, adm, CONTROL_TABLE)) {
				return null;
			}
			try (PreparedStatement stmt = con.prepareStatement(
					"SELECT COUNT(*) FROM " + adm + "." + CONTROL_TABLE + " WHERE name = ?")) {
				stmt.setString(1, DB_CREATION);
				try (ResultSet rs = stmt.executeQuery()) {
					// An existing DB_CREATION is kept as it is.
					if (rs.next() && rs.getInt(1) > 0) {
						return null;
					}
				}
			}
			Timestamp first = null;
			try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(
					"SELECT MIN(applied_at) FROM " + adm + "." + SchemaMigratorAction.RECORD_TABLE)) {
				// MIN over an empty record table gives one row holding NULL, so first stays null
				// and the current day is used.
				if (rs.next()) {
					first = rs.getTimestamp(1);
				}
			}
			// The day is written in ISO form: a four-digit year, then the month and day, joined by
			// dashes.
			String day = (first == null ? LocalDate.now() : first.toLocalDateTime().toLocalDate()).toString();
			LT.warning(CLASSNAME, "execute", "Control " + DB_CREATION + " is missing in " + adm + "." + CONTROL_TABLE
					+ "; setting it to " + day);
			// Quoted, the column name is matched exactly as upper-case VALUE.
			try (PreparedStatement stmt = con.prepareStatement(
					"INSERT INTO " + adm + "." + CONTROL_TABLE + " (name, \"VALUE\") VALUES (?, ?)")) {
				stmt.setString(1, DB_CREATION);
				stmt.setString(2, day);
				stmt.executeUpdate();
			}
			return null;
		}, SchemaMigratorAction.CODE_SCHEMA_STATE, adm);
	}
}
