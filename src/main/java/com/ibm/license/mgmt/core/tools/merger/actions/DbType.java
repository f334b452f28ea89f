/*
 * Works out once whether the connected database is DB2 and caches the answer. When the global type
 * fields are unset, it writes DB2 or MSSQL into them. The lookup runs a small action that reads
 * the type from the current transaction.
 */
package com.ibm.license.mgmt.core.tools.merger.actions;

import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.util.DBDefaultPoolerManager;
import com.ibm.license.mgmt.dao.util.DBType;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Optional;

public class DbType {

    private static final String CLASSNAME = DbType.class.getSimpleName();

    /**
     * Empty means the type has not been determined yet. The field is volatile, so the unlocked
     * first check sees a value published by another thread.
     */
    private static volatile Optional<Boolean> isDb2 = Optional.empty();

    public static void checkAndCorrectDatabaseTypeIfNeeded() {
        // An existing global type is never overwritten. Any answer other than DB2 is recorded as
        // MSSQL.
        if (DbAccess.databaseType == null) {

            if (isDb2()) {
                DBDefaultPoolerManager.globalDbType = DBType.DB2;
                DbAccess.databaseType = DBType.DB2;
            } else {
                DBDefaultPoolerManager.globalDbType = DBType.MSSQL;
                DbAccess.databaseType = DBType.MSSQL;
            }
        }
    }

    public static final boolean isDb2() {
        // This is double-checked locking, so only one thread runs the lookup at a time. If the
        // action fails or reports no type, the cache stays empty and the next call tries again.
        if (!isDb2.isPresent()) {
            synchronized (DbType.class) {
                if (!isDb2.isPresent()) {

                    final IsDb2Action action = new IsDb2Action();
                    try {
                        action.execute();
                        isDb2 = action.isDb2();
                    } catch (SlmException e) {
                        LT.error(CLASSNAME + "::Could not determine the database type", e);
                    }
                }
            }
        }
        // Falls back to true (DB2) when the type could not be determined.
        return isDb2.orElse(true);
    }
    
    private static class IsDb2Action extends AbstractAction {

        private Optional<Boolean> isDb2 = Optional.empty();

        @Override
        protected void doAction() throws SlmException {

            final DatabaseTransaction transaction = (DatabaseTransaction) tm.getTransaction();

            final DBType type = transaction.getDBType();
            // A null type leaves the result empty, and isDb2() then treats it as DB2.
            if (type != null) {
                isDb2 = Optional.of(type.equals(DBType.DB2));
            }
        }

        public Optional<Boolean> isDb2() {
            return isDb2;
        }
    }
}
