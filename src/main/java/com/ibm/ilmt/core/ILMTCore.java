/*
 * Exposes static entry points that the host application calls to configure logging, settings, the
 * database connection and schema migration, and to add a metric to a product. Build properties are
 * read once from the classpath when the class loads. Migration uses two phases: setupMigrators
 * must create the two migrators before migrateDatabase or isSchemaCurrent runs. The second
 * migrator runs only when a pair of actions allows it. A separate single migrator follows the same
 * pattern: setupMigrator creates it, then runMigrator executes it.
 */
package com.ibm.ilmt.core;

import com.ibm.license.mgmt.dao.util.DBDefaultPoolerManager;
import com.ibm.license.mgmt.dao.util.DBResourceManager;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.actions.bundle.AddMetricToProductAction;
import com.ibm.ilmt.migrator.CheckIfRunADMSchemaMigrationAction;
import com.ibm.ilmt.migrator.FixAdmSchemaContentAction;
import com.ibm.ilmt.migrator.MigratorStatus;
import com.ibm.ilmt.migrator.SchemaMigratorAction;

import common.logging.ILoggingService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class ILMTCore {

    /**
     * Filled once by the static initializer. It stays empty if the resource is absent or cannot be
     * read, because the load error is only logged.
     */
    private static Properties props = new Properties();
    
    /**
     * Holds, per thread, the name the thread had before setInImportThread renamed it, so the name
     * can be restored later on the same thread.
     */
    private static ThreadLocal<String> parentThreadName = new ThreadLocal<String>();
    private static final String ILMTCore_IMPORT_THREAD_NAME = "Import_ILMTCoreThread";
    
    private static SchemaMigratorAction ibmMigrator;
    private static SchemaMigratorAction admMigrator;
    private static SchemaMigratorAction migrator;
    
    private static boolean migrationsInitialized;
    
    static {
        // Uses the context class loader rather than this class's own, so the properties file is
        // looked up wherever the host application placed it.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream is = classLoader.getResourceAsStream("ilmt-core.properties");
        if(is!=null) {
            try {
                props.load(is);
            } catch (IOException e) {
                LT.error("Error while initializing ILMT Core. Exception while loading ilmt-core.properties file.");
                e.printStackTrace();
            }
        } 
        migrationsInitialized = false;
    }

    public static void setupApplicationLogger(ILoggingService ilmtCoreMainApplicationLogger) {
        LT.setActiveLogger(ilmtCoreMainApplicationLogger);
    }

    public static void setupImportLogger(ILoggingService ilmtCoreImportLogger) {
        LT.setActiveImportLogger(ilmtCoreImportLogger);
    }

    public static void enablePerformanceLogs() {
        LT.enablePerformanceLogs();
    }

    /**
     * When called with true, saves the current thread name and renames the thread to the import
     * name. In every other case, puts back the name saved for this thread.
     */
    public static void setInImportThread(boolean importThread) {
        if (importThread && parentThreadName.get() != ILMTCore_IMPORT_THREAD_NAME) {
            parentThreadName.set(Thread.currentThread().getName());
            Thread.currentThread().setName(ILMTCore_IMPORT_THREAD_NAME);
        }
        else {
            Thread.currentThread().setName(parentThreadName.get());
        }
    }

    /**
     * Method used to setup ILMT Core settings via Map<String, String>
     * 
     * @param settings ILMT Core configs
     */
    public static void setupILMTCoreSettings(Map<String, String> settings) {
        ILMTCoreSettings.getInstance().setupConfig(settings);
    }

    public static String getVersion() throws IOException {
        // Joins the two build properties with a hyphen, for example version 1.2 and build 7 give
        // "1.2-7". A missing key makes toString fail with a NullPointerException, which the
        // IOException handler in printVersion does not catch.
        return props.get("version").toString() + "-" + props.get("build").toString();
    }

    public static void printVersion() {
        try {
            LT.info("ILMT Core version: " + getVersion());
        } catch (IOException e) {
            LT.warning("Can not determine ILMT Core version");
        }
    }

    public static void setupDatabaseJNDIString(final String jndiName) throws IBMSlmException {
        // A null static database type after this call is taken as a failed connection, and it is
        // reported as an exception instead of failing later.
        DBResourceManager.createIntance(jndiName);
        if (DBDefaultPoolerManager.globalDbType == null) {
            throw new IBMSlmException("Blue database connection was not able to be correctly established");
        } 

    }

    public static void setupMigrators(String path) throws IBMSlmException {
        if(!migrationsInitialized) {
            // Both migrators share one base path: the first reads its scripts from the catalog
            // subdirectory, the second from the core subdirectory.
            ibmMigrator = new SchemaMigratorAction("ibm", path+File.separator+"catalog");
            admMigrator = new SchemaMigratorAction("adm", path+File.separator+"core");
        }
    }

    public static void migrateDatabase() throws IBMSlmException {
        // The first migrator always runs first. Its status is refreshed after execute, so later
        // getState calls see the result of this run.
        ibmMigrator.execute();
        ibmMigrator.refreshStatus();
        if(ifRunAMDMigrator()) {
            admMigrator.execute();
            admMigrator.refreshStatus();
        }
    }

    /**
     * A false result from the first migrator ends the check early. The check on the second
     * migrator also runs the content fix action, so this check writes as well as reads.
     */
    public static boolean isSchemaCurrent() throws IBMSlmException {
        if(!ibmMigrator.getState(true).equals(MigratorStatus.UP_TO_DATE)) {
            return false;  
        }
        if(ifRunAMDMigrator() && !admMigrator.getState(true).equals(MigratorStatus.UP_TO_DATE)) {
            return false;
        }
        return true;
    }

    /**
     * Runs the content fix action each time before the permission check, so every caller
     * (migrateDatabase and isSchemaCurrent) repairs the second schema's content before deciding
     * whether to migrate it.
     */
    private static boolean ifRunAMDMigrator() throws IBMSlmException {
        FixAdmSchemaContentAction action = new FixAdmSchemaContentAction();
        action.execute();
        
        CheckIfRunADMSchemaMigrationAction checkAction = new CheckIfRunADMSchemaMigrationAction();
        checkAction.execute();

        return checkAction.isMigrationAllowed();
    }

    public static void setupMigrator(String path, String name) throws IBMSlmException {
        // Refreshes status right after construction so the migrator's state is current before
        // runMigrator is called. runMigrator needs this method to run first.
        migrator = new SchemaMigratorAction(name, path);
        migrator.refreshStatus();
    }

    public static void runMigrator() throws IBMSlmException {
        migrator.execute();
    }

    public static void addProductMetric(String productId, String metricId) throws IBMSlmException {
        AddMetricToProductAction action = new AddMetricToProductAction();
        // Both ids arrive as decimal strings. A non-numeric or null string makes Long.parseLong
        // throw NumberFormatException before the action runs.
        action.setMetricId(Long.parseLong(metricId));
        action.setProductId(Long.parseLong(productId));

        action.execute();
    }

}
