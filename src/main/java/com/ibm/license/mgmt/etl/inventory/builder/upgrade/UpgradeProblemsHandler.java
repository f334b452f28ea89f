/*
 * Runs one-off data repairs after an upgrade, each guarded by a control flag read through
 * ControlBO. runAllFixes walks the constants in declaration order and hands each one to runFix.
 * runFix checks that constant's flag, runs its fix, deletes the flag and commits. A failing fix is
 * logged and rolled back, leaving its flag set so the fix runs again on a later run, and it does
 * not stop the remaining constants.
 */
package com.ibm.license.mgmt.etl.inventory.builder.upgrade;

import com.ibm.license.mgmt.bl.swinventory.ProductInventoryBO;
import com.ibm.license.mgmt.bl.system.ControlBO;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.stream.Stream;

public enum UpgradeProblemsHandler {

	/**
	 * Its fix only writes a log entry, so running it just clears the flag.
	 */
	JUST_UPGRADED_TO_COCONUT("JUST_UPGRADED_TO_COCONUT") {
		@Override
		void fix() throws SlmException {
			LT.info("First Inventory Builder after upgrade to 9.2.5 eneded successfully");
		}
	},
	RUN_FIX_AFTER_COCONUT("RUN_FIX_AFTER_COCONUT") {
		@Override
		void fix() throws SlmException {
			ProductInventoryBO.runFixAfterCoconut();
		}
	},
	/**
	 * The control key differs from the constant's name, so the flag checked and deleted is
	 * MIGRATE_CATALOGLESS_SIGNATURES.
	 */
	MIGRATE_CATALOGLESS_PRODINV("MIGRATE_CATALOGLESS_SIGNATURES") {
		@Override
		void fix() throws SlmException {
			ProductInventoryBO.runCatatalogLessMigration();
		}
	},
	UPGRADED_TO_HOBBIT_WITH_SUPPRESS_ISSUE("UPGRADED_TO_HOBBIT_WITH_SUPPRESS_ISSUE") {
		@Override
		void fix() throws SlmException {
			ProductInventoryBO.runFixForSuppressAfterHobbit();
		}
	},
	PROD_INVS_FIX_ON_MSSQL_REQUIRED("PROD_INVS_FIX_ON_MSSQL_REQUIRED") {
		@Override
		void fix() throws SlmException {
			ProductInventoryBO.runFixForProdInvsPathHashesOnMSSQL();
		}
	};

	private static final String CLASSNAME = UpgradeProblemsHandler.class.getName();

	private final String controlConstant;

	private UpgradeProblemsHandler(String controlConstant) {
		this.controlConstant = controlConstant;
	}

	abstract void fix() throws SlmException;

	private void runFix() {
		String METHOD = "runFix";
		try {
			if (ControlBO.isEnabled(controlConstant)) {
				LT.info(CLASSNAME, METHOD, "Flag " + controlConstant + " is enabled.");
				// The flag is deleted only after fix returns, and both changes go into the same
				// commit, so a flag is not cleared for a fix whose data was rolled back.
				fix();
				ControlBO.deleteValue(controlConstant);
				TransactionUtil.commitData();
				LT.info(CLASSNAME, METHOD, "Disabling flag " + controlConstant + ".");
			}
		} catch (Exception e) {
			// Catches any Exception, including one from the isEnabled check, so one constant's
			// failure never reaches runAllFixes.
			LT.info(CLASSNAME, METHOD, "Fix for flag " + controlConstant + " failed: " + e);
			TransactionManagerFactory.getTransactionManager().rollback();
			// Keep flag activated, so fix will be executed again as part of the
			// next inv builder run.
		}
	}

	public static void runAllFixes() {
		String METHOD = "runAllFixes";
		LT.entry(CLASSNAME, METHOD);

		Stream.of(values()).forEach(UpgradeProblemsHandler::runFix);

		LT.exit(CLASSNAME, METHOD);
	}
}
