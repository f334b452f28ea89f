/*
 * Command-line entry point of the data collector: main runs a fixed sequence of setup steps, any
 * of which may end the process through System.exit with an ExitCode ordinal. It then builds a
 * Configuration and hands it to runCollector, which runs one command chosen from boolean system
 * properties exported by the command-line parser. The run commands schedule a VMCollectorTask per
 * VM configuration and then serve JSON RMI requests over a loopback SSL server socket. The stop,
 * reload-config and running-status test commands act as clients of that socket. A file lock in the
 * lib directory keeps a single running instance, and a shutdown hook releases it and prints an
 * exit message when the ERROR_DURING_PROCESSING system property is true.
 */
package com.ibm.license.mgmt.datacollector;

import com.ibm.ilmt.core.datacollector.dto.config.VMmanagerToolConfigJSONConverter;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.datacollector.CommandLineParser.CommandType;
import com.ibm.license.mgmt.datacollector.common.CollectorCodes;
import com.ibm.license.mgmt.datacollector.configuration.Configuration;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationManager;
import com.ibm.license.mgmt.datacollector.configuration.DataCollectorProperties;
import com.ibm.license.mgmt.datacollector.configuration.MainConfiguration;
import com.ibm.license.mgmt.datacollector.configuration.VMConfiguration;
import com.ibm.license.mgmt.datacollector.configuration.Version;
import com.ibm.license.mgmt.datacollector.debug.DebugDataCollector;
import com.ibm.license.mgmt.datacollector.exception.AbstractVMMANException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorSecurityException;
import com.ibm.license.mgmt.datacollector.rmi.JSON_RMI;
import com.ibm.license.mgmt.datacollector.rmi.RMIImplementation;
import com.ibm.license.mgmt.datacollector.rmi.RMIInterface;
import com.ibm.license.mgmt.datacollector.rmi.ServerController;
import com.ibm.license.mgmt.datacollector.security.KeytoolManager;
import com.ibm.license.mgmt.datacollector.security.SecurityProperties;
import com.ibm.license.mgmt.datacollector.security.impl.DataCollectorSecurityServiceImpl;
import com.ibm.license.mgmt.datacollector.service.ServiceUtils;
import com.ibm.license.mgmt.datacollector.status.CompletionStatusNotifierThread;
import com.ibm.license.mgmt.datacollector.status.StatusUtils;
import com.ibm.license.mgmt.datacollector.status.impl.XmlPersistenceStatusManager;
import com.ibm.license.mgmt.datacollector.tasks.TestVMCollectorTask;
import com.ibm.license.mgmt.datacollector.tasks.VMCollectorTask;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.datacollector.util.VMMANLogger;
import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.Task;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.resources.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Holds only static members; the state its methods share is the lock and lock file pair below and
 * the ERROR_DURING_PROCESSING system property.
 */
public class Runner {

	private static final String CLASS_NAME = Runner.class.getName();

	/**
	 * Name of the instance lock file under ConfigurationHelper.getLibPath(); it is opened on every
	 * start that reaches checkIfAlreadyRunning, but locked only for the commands listed there.
	 */
	private static final String LOCK_FILE_NAME = ".lock"; //$NON-NLS-1$

	/**
	 * Marker file created by the forcedatacollection command and scheduled for deletion when the
	 * JVM exits; this class never checks whether it exists.
	 */
	private static final String FORCEDATACOLLECTION_LOCK_FILE = ".forcedatalock"; //$NON-NLS-1$

	/**
	 * System property used as a process-wide error flag: setErrorOccured stores "true",
	 * resetErrorOccured stores "false", and the shutdown hook prints the exit error label only
	 * when the value equals "true".
	 */
	private static final String ERROR_DURING_PROCESSING = "error.during.processing"; //$NON-NLS-1$

	/**
	 * Upper bound for the port search in createServerSocket; the loop keeps trying only while the
	 * candidate port is below this value.
	 */
	private static final int MAX_PORT_NUMBER = 65535;

	private static final String FILE_SEPARATOR = File.separator;

	/**
	 * Set by tryLock in checkIfAlreadyRunning; stays null when the command does not need the lock
	 * or another process holds it. Released by releaseLock from the shutdown hook and from fatal
	 * error paths.
	 */
	private static FileLock lock;

	/**
	 * Opened before the command check, so it is set for every start that reaches
	 * checkIfAlreadyRunning; releaseLock closes it after the lock is released.
	 */
	private static RandomAccessFile lockFile;

	/**
	 * Order matters: the logger comes first because every later step logs, and options must be
	 * parsed before any step reads them as system properties. Keystore conversion and help can
	 * exit before security is initialised. The exit hook is registered before the lock is taken,
	 * so every later System.exit releases it. Upgrade and service install or removal run only
	 * after the instance check.
	 */
	public static void main(String[] args) throws Exception {

		// ------------------ initializing ---------------------
		// initialize logger
		initialiseLogger();

		// initialize nls messages
		initialiseMessages();

		// parse comand line
		parseCommandLine(args);

		// check if user want to convert keystore
		checkIfConvertKeystoreNeeded();

		// check if user doesn't want only help
		checkIfHelpNeeded();

		// initialise security module
		initialiseSecurity();

		// register exit hook (releasing file lock)
		registerExitHook();

		// check if just other instance of the service isn't running
		checkIfAlreadyRunning();

		// check if user want to upgrade configuration files to newst format
		checkIfUpgradeNeeded();

		// check if install or remove service isn't needed
		installOrRemoveService();

		// ---------------- end of initializing ---------------

		// get configuration
		Configuration configuration = getConfiguration();
		// Publishes the loaded configuration through ConfigurationManager before the trust store,
		// the status manager and the collector are set up.
		ConfigurationManager.initializeConfiguration(configuration);

		// Outside RMI mode, and unless trust-all is configured, the JVM default trust store is
		// pointed at the same PKCS12 keystore that the addCertificate command writes to.
		// Connections using the default SSL context then validate against those certificates.
		if(!DataCollectorSecurityServiceImpl.ifRMI && !configuration.getMainConfiguration().isTrustAllCertificates()) {
			setTrustStore();
		}

		// initialize status manager
		XmlPersistenceStatusManager.init();

		// initialize resource manager
		initializeResourceManager();

		// read version and save it to log
		readAndSaveVersionToLog();

		// run collector
		runCollector(configuration);
	}

	/**
	 * Sets the standard JSSE trust store properties; they take effect only if set before the
	 * default SSL context is first created, so main calls this before the collector starts.
	 */
	private static void setTrustStore() {
		System.setProperty("javax.net.ssl.trustStore", ConfigurationHelper.getKeyStoreFilePath()); //$NON-NLS-1$
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("javax.net.ssl.trustStorePassword", SecurityProperties.getRandom()); //$NON-NLS-1$
	}

	/**
	 * Logs version and build number; any exception is only logged as a warning, so startup
	 * continues.
	 */
	private static void readAndSaveVersionToLog() {
		try {
			Version v = DataCollectorProperties.getVersion();
			LT.info(CLASS_NAME, "readAndSaveVersionToLog", //$NON-NLS-1$
					"Tool version: " + v.getVersion() + ", build number: " //$NON-NLS-1$ //$NON-NLS-2$
							+ v.getBuildNumber());
		} catch (Exception e) {
			LT.warning("Could not read report the tool version for some reason... printing the exception and continue."); //$NON-NLS-1$
		}
	}

	/**
	 * Takes the lock only for the run-type commands, the keystore and key commands, and the
	 * running-status test. tryLock returns null when another process holds the lock. A second
	 * run-type command then ends with exit code OK. The status test instead treats a held lock as
	 * proof that an instance is running and goes on to query it through rmiCommand.
	 */
	private static void checkIfAlreadyRunning() {
		try {
			lockFile = new RandomAccessFile(ConfigurationHelper.getLibPath() + File.separator + LOCK_FILE_NAME, "rw");
		} catch (FileNotFoundException e) {
			LT.error(CLASS_NAME, "checkIfAlreadyRunning()", e);
			// Without the lock file the instance check cannot be made, so the process stops with
			// LOCKING_FILE_FAILED.
			setErrorOccured();
			//print information about error opening lock file
			CLILogger.printLabelString("vmman.cmd.error.checkrunning");
			System.exit(CollectorCodes.ExitCode.LOCKING_FILE_FAILED.ordinal());
		}

		String serviceName = ServiceUtils.getServiceName();

		// Command flags are system properties; Boolean.getBoolean yields false when the property
		// is missing or not equal to "true" (ignoring case).
		boolean testRunning = Boolean.getBoolean(CommandType.TEST_RUNNIG_STATUS.getPropertyName());
		boolean addCommand = Boolean.getBoolean(CommandType.ADD_CERTIFICATE.getPropertyName());
		boolean changeKeystorePassword = Boolean.getBoolean(CommandType.CHANGE_KEYSTORE_PASSWORD.getPropertyName());
		boolean regenerateEncryptionKey = Boolean.getBoolean(CommandType.REGENERATE_ENCRYPTION_KEY.getPropertyName());

		//check if main arg is RUN, RUN_WITHOUT_SERVICE, RUN_ONCE, ADD_CERTIFICATE, REGENERATE_ENCRYPTION_KEY, CHANGE_KEYSTORE_PASSWORD or TEST_RUNNING_STATUS
		if (Boolean.getBoolean(CommandType.RUN.getPropertyName())
				|| Boolean.getBoolean(CommandType.RUN_WITHOUT_SERVICE.getPropertyName())
				|| Boolean.getBoolean(CommandType.RUN_ONCE.getPropertyName())
				|| addCommand
				|| regenerateEncryptionKey
				|| changeKeystorePassword
				|| testRunning) {
			try {
				lock = lockFile.getChannel().tryLock();
				// Another process holds the lock, so a collector instance is already active; a
				// duplicate start is reported and ends with OK rather than an error code.
				if (lock == null && !testRunning) {
					//collector is already running -- print information
					CLILogger.printLabelString("vmman.cmd.error.alreadyrunning");
					LT.info(CLASS_NAME, "checkIfAlreadyRunning()", CLILogger.getLabelString("vmman.cmd.error.alreadyrunning"));
					System.exit(CollectorCodes.ExitCode.OK.ordinal());
				} else if (lock != null && testRunning) {
					//collector isn't running -- print information
					boolean isServiceInstalled = false;
					// For the service name "vmmansvclocal" the installation query is skipped and
					// the flag stays false. The next condition excludes that name too, so it still
					// takes the SERVICE_START_ERROR branch.
					if(!(serviceName.compareTo("vmmansvclocal") == 0)) {
						try {
							isServiceInstalled = ServiceUtils.isServiceInstalled();
						} catch (DataCollectorException e) {
							LT.error(CLASS_NAME, "checkIfAlreadyRunning()", e);
							CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "checkIfAlreadyRunning()");
							setErrorOccured();
						}
					}
					if(!isServiceInstalled && !(serviceName.compareTo("vmmansvclocal") == 0)) {
						CLILogger.printAndLogMessage("CODSV0012I", "checkIfAlreadyRunning()");
						System.exit(CollectorCodes.ExitCode.SERVICE_NOT_INSTALLED.ordinal());
					} else {
						CLILogger.printAndLogMessage("CODSV0013E", "checkIfAlreadyRunning()");
						System.exit(CollectorCodes.ExitCode.SERVICE_START_ERROR.ordinal());
					}
				}
			} catch (IOException e) {
				LT.error(CLASS_NAME, "checkIfAlreadyRunning()", e);
				setErrorOccured();
				//error occured
				CLILogger.printLabelString("vmman.cmd.error.checkrunning");
				// The lock is also released in the shutdown hook; releaseLock swallows
				// IOException, so the repeated release during exit does no harm.
				releaseLock();
				System.exit(CollectorCodes.ExitCode.LOCKING_FILE_FAILED.ordinal());
			}
		}
	}

	private static void registerExitHook() {
		// The hook runs on System.exit and on normal JVM termination, so a lock taken in
		// checkIfAlreadyRunning is released even on error paths that exit directly.
		Runtime.getRuntime().addShutdownHook(new Thread() {

			public void run() {
				//make sure that file lock is released during exit
				releaseLock();
				// The label is printed only when some step called setErrorOccured and nothing
				// reset it. The stop command resets it when the service cannot be reached, so that
				// case ends without the error label.
				if ((System.getProperty(ERROR_DURING_PROCESSING) != null)
						&& System.getProperty(ERROR_DURING_PROCESSING).equals(Boolean.TRUE.toString())) {
					CLILogger.printLabelString("vmman.cmd.error.exit");
				}
			}
		});
	}

	/**
	 * Either field may be null when the file was never opened or the lock was not taken.
	 * IOException is swallowed, which keeps the shutdown hook from failing.
	 */
	private static void releaseLock() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (lockFile != null) {
				lockFile.close();
			}
		} catch (IOException e) {
		}
	}

	private static void initialiseLogger() {
		try{
			// Both properties are set before VMMANLogger.getInstance() is called, so they are
			// already present when the logger is created.
			System.setProperty("my.logsDir", ConfigurationHelper.getLogsDirPath()); //$NON-NLS-1$
			System.setProperty("log4j.configurationFile", ConfigurationHelper.getLog4JPropertiesConfigFile()); //$NON-NLS-1$

			LT.setActiveLogger(VMMANLogger.getInstance());
		} catch (Exception e) {
			// The logger cannot be relied on here, so the failure goes to standard output with a
			// stack trace before exiting with LOGGER_INITIALIZATION_FAILED.
			System.out.println("Log initialization error: An exception occured during initalization, see stack trace below."); //$NON-NLS-1$
			e.printStackTrace();
			System.exit(CollectorCodes.ExitCode.LOGGER_INITIALIZATION_FAILED.ordinal());
		}
		LT.info(CLASS_NAME,"initialiseLogger", "Logger initialised successfully."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * On a parse error the message is always printed. The usage text follows unless the code is
	 * CODSV0065E, CODSV0077E or CODSV0076E. Every parse error exits with
	 * INCORRECT_COMMAND_LINE_PARAMETERS.
	 */
	private static void parseCommandLine(String[] parameters) {
		try {
			CommandLineParser.parseAndExportCommandLineOptions(parameters);
		} catch (DataCollectorException e) {
			LT.error(CLASS_NAME, "parseCommandLine(String[])", e);
			CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "parseCommandLine(String[])");
			if(!e.getErrorCode().equals("CODSV0065E") //$NON-NLS-1$
					&& !e.getErrorCode().equals("CODSV0077E") //$NON-NLS-1$
					&& !e.getErrorCode().equals("CODSV0076E")) {//$NON-NLS-1$
				printHelp();
			}
			System.exit(CollectorCodes.ExitCode.INCORRECT_COMMAND_LINE_PARAMETERS.ordinal());
		}
	}

	private static void initialiseMessages() {
		CLILogger.setMessageBundle("commands");
	}

	/**
	 * Any security initialisation failure is fatal and exits with SECURITY_INITIALIZATION_FAILED;
	 * the keystore and encryption-key commands later use the same singleton.
	 */
	private static void initialiseSecurity() {
		try {
			// initialize datacollector security service
			DataCollectorSecurityServiceImpl.getInstance().init();
		} catch (DataCollectorSecurityException e) {
			LT.error(CLASS_NAME, "initialiseSecurity()", e);
			CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "initialiseSecurity()");
			setErrorOccured();
			System.exit(CollectorCodes.ExitCode.SECURITY_INITIALIZATION_FAILED.ordinal());
		}
	}	

	/**
	 * Guarantees a trailing separator before the path reaches ResourceManager. For example, "res"
	 * becomes "res/" where the separator is "/", while "res/" is passed unchanged.
	 */
	private static void initializeResourceManager() {
		String resourcesDirPath = ConfigurationHelper.getResourcesFolderPath();
		if (!resourcesDirPath.endsWith(FILE_SEPARATOR)) {
			resourcesDirPath += FILE_SEPARATOR;
		}
		ResourceManager.initialize(resourcesDirPath);
	}

	/**
	 * Picks the loader from the command flags: Configuration(false) for reload-config and the
	 * running-status test, the default constructor for stop and debug data. Otherwise it uses a
	 * --config file, with or without a password, or the default. I/O and tool exceptions are fatal
	 * and exit with CONFIGURATION_SETTING_FAILED.
	 */
	private static Configuration getConfiguration() {
		try {

			if (Boolean.getBoolean(CommandType.RELOAD_CONFIG.getPropertyName()) 
					|| Boolean.getBoolean(CommandType.TEST_RUNNIG_STATUS.getPropertyName())) {
				return new Configuration(false);
			} else if (Boolean.getBoolean(CommandType.STOP.getPropertyName())
					|| Boolean.getBoolean(CommandType.DEBUG_DATA.getPropertyName())) {
				return new Configuration();
			} else {
				String path = System.getProperty(CommandType.CONFIG.getPropertyName());
				String password = System.getProperty(CommandType.PASSWORD.getPropertyName());
				// Once the password value has been read, the property is overwritten with "true",
				// even when no password was given. This removes the password text from system
				// properties and makes the PASSWORD flag read true. runCollector's passwd branch
				// tests that flag and is reached when no earlier command flag is set.
				System.setProperty(CommandType.PASSWORD.getPropertyName(), Boolean.TRUE.toString());

				// Both values must be non-null and non-empty for the password constructor; an
				// empty --config value falls through to the default configuration.
				if(password != null && password.length() > 0 && path != null && path.length() > 0) {
					//config file is specified by user with --config parameter, and also password is given
					File config = new File(path);
					return new Configuration(config, password);
				} else if (path != null && path.length() > 0) {
					//config file is specified by user with --config parameter, but password is not given
					File config = new File(path);
					return new Configuration(config);
				} else {
					//config file is not specified by user, using default
					return new Configuration();
				}
			}
		} catch (IOException e) {
			LT.error(CLASS_NAME, "getConfiguration()", e);
			setErrorOccured();
			System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
		} catch (AbstractVMMANException e) {
			LT.error(CLASS_NAME, "getConfiguration()", e);
			CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "getConfiguration()");
			setErrorOccured();
			System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
		}
		return null;
	}

	private static void checkIfHelpNeeded(){
		boolean helpNeeded = Boolean.getBoolean(CommandType.HELP.getPropertyName());
		if (helpNeeded) {
			printHelp();
			System.exit(CollectorCodes.ExitCode.OK.ordinal());
		}
	}


	/**
	 * Prints the usage and syntax labels, then each label in CollectorCodes.VMMAN_HELP_DETAILS,
	 * each followed by a blank line.
	 */
	private static void printHelp() {
		System.out.println();
		CLILogger.printLabelString("vmman.cmd.usage");
		CLILogger.printLabelString("vmman.cmd.syntax");
		System.out.println();
		for (String messageCode : CollectorCodes.VMMAN_HELP_DETAILS) {
			CLILogger.printLabelString(messageCode);
			System.out.println();
		}
	}


	/**
	 * A standalone command that always exits: OK on success, KEYSTORE_CONVERT_FAILED on any
	 * exception. It runs before security initialisation and before the instance check.
	 */
	private static void checkIfConvertKeystoreNeeded() {
		boolean covertNeeded = Boolean.getBoolean(CommandType.CONVERT_KEYSTORE.getPropertyName());
		if (covertNeeded) {
			try {
				new KeytoolManager().convertKeystoreIfNeeded();
			} catch(Exception e) {
				LT.error(CLASS_NAME, "checkIfConvertKeystoreNeeded()", e);
				CLILogger.printAndLogMessage("CODVM0100E", new String[] {}, "checkIfConvertKeystoreNeeded()");
				setErrorOccured();
				System.exit(CollectorCodes.ExitCode.KEYSTORE_CONVERT_FAILED.ordinal());
			}
			System.exit(CollectorCodes.ExitCode.OK.ordinal());
		}
	}

	/**
	 * A standalone command: it rewrites the default configuration in the current format and exits
	 * with OK, or with CONFIGURATION_SETTING_FAILED on error. UPGRADE is not among the flags that
	 * take the instance lock.
	 */
	private static void checkIfUpgradeNeeded() {
		boolean upgradeNeeded = Boolean.getBoolean(CommandType.UPGRADE.getPropertyName());
		if (upgradeNeeded) {
			try {
				Configuration configuration = new Configuration();	
				configuration.upgradeConfiguration();
			} catch (IOException e) {
				LT.error(CLASS_NAME, "getConfiguration()", e);
				setErrorOccured();
				System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
			} catch (AbstractVMMANException e) {
				LT.error(CLASS_NAME, "getConfiguration()", e);
				CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "getConfiguration()");
				setErrorOccured();
				System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
			}
			System.exit(CollectorCodes.ExitCode.OK.ordinal());
		}
	}

	/**
	 * Flags are tested in a fixed order and the first set flag wins, so if several are set the
	 * earlier branch runs. Some branches end the process themselves. Others return, except run and
	 * runwithoutservice, which block in runCommand's accept loop.
	 */
	private static void runCollector(Configuration configuration) {
		final String METHOD_SIGNATURE = "runCollector(Configuration)";
		LT.entry(CLASS_NAME, METHOD_SIGNATURE);

		if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.RUN.getPropertyName()))
				|| Boolean.TRUE.equals(Boolean.getBoolean(CommandType.RUN_WITHOUT_SERVICE.getPropertyName()))) {
			//if user set RUN or RUN_WITHOUT_SERVICE parameter
			boolean serviceCommand = Boolean.TRUE.equals(Boolean.getBoolean(CommandType.RUN.getPropertyName()));
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting '" + (serviceCommand ? "run" : "runwithoutservice") + "' command.");
			runCommand(configuration, serviceCommand);			
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished '" + (serviceCommand ? "run" : "runwithoutservice") + "' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.RUN_ONCE.getPropertyName()))) {

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'run once' command.");

			// With no VM manager configuration there is nothing to collect, so run-once exits with
			// NO_VM_MANAGERS_DEFINED before any scheduler is created.
			if(configuration.getVmConfiguraions().size() == 0) {
				CLILogger.printAndLogMessage("CODUI0047I", METHOD_SIGNATURE);
				System.exit(CollectorCodes.ExitCode.NO_VM_MANAGERS_DEFINED.ordinal());
			}

			//if user set RUN_ONCE parameter
			runOnceCommand(configuration);			
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'run once' command.");
			// Exits explicitly with 0 after all tasks have finished; this also runs the shutdown
			// hook, which releases the lock.
			System.exit(0);
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.RELOAD_CONFIG.getPropertyName()))) {

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'reload config' command.");

			//if user set RELOAD_CONFIG parameter
			rmiCommand(configuration, CommandType.RELOAD_CONFIG);			
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'reload config' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.STATUS.getPropertyName()))) {

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'status' command.");

			//if user set STATUS parameter
			StatusUtils.printStatus(configuration);
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'status' command.");
		} else if(Boolean.TRUE.equals(Boolean.getBoolean(CommandType.ADD_CERTIFICATE.getPropertyName()))) {
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'addCertificate' command.");
			addCertificate(configuration);
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'addCertificate' command.");
		} else if(Boolean.TRUE.equals(Boolean.getBoolean(CommandType.CHANGE_KEYSTORE_PASSWORD.getPropertyName()))) {
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'changeKeystorePassword' command.");
			changeKeystorePassword(configuration);
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'changeKeystorePassword' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.REGENERATE_ENCRYPTION_KEY.getPropertyName()))) {
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'regenerateEncryptionKey' command.");
			regenerateEncryptionKey(configuration);
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'regenerateEncryptionKey' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.STOP.getPropertyName()))) {

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'stop' command.");

			//if user set STOP parameter
			rmiCommand(configuration, CommandType.STOP);			
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'stop' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.TEST_CONNECTION.getPropertyName()))) {

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'test connection' command.");

			// -1 selects every VM configuration; the outcome of the tests does not change the exit
			// code here, which is always OK.
			testConnectionCommand(configuration, -1);			
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'test connection' command.");
			System.exit(CollectorCodes.ExitCode.OK.ordinal());

		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.TEST_CONNECTION_BY_ID.getPropertyName()))) {

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'test connection by id' command.");
			try {
				// Long.parseLong throws NumberFormatException on a missing or non-numeric id, and
				// the catch below turns that into EXECUTION_ERROR.
				testConnectionCommand(configuration, Long.parseLong(System.getProperty(CommandType.ID.getPropertyName())));			
				// connectionSuccess and ErrorCode are static fields set by the test tasks.
				// testConnectionCommand forces connectionSuccess to false when no configuration
				// has the id. On failure the exit code is the task's ErrorCode, not an ExitCode
				// ordinal.
				if (TestVMCollectorTask.connectionSuccess) {
					LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'test connection by id' command.");
					System.exit(CollectorCodes.ExitCode.OK.ordinal());
				} else {
					LT.info(CLASS_NAME, METHOD_SIGNATURE, 
							"Finished 'test connection by id' command with '" + TestVMCollectorTask.ErrorCode + "' as an Exit Code");
					System.exit(TestVMCollectorTask.ErrorCode);
				}

			} catch (Exception e) {
				LT.info(CLASS_NAME, METHOD_SIGNATURE, "Exception was thrown during test connection by fixlet");
				LT.error(METHOD_SIGNATURE, e);
				System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
			}
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.FORCEUPLOAD.getPropertyName()))) {

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'forcedatacollection' command.");

			if(configuration.getVmConfiguraions().size() == 0) {
				CLILogger.printAndLogMessage("CODUI0047I", METHOD_SIGNATURE);
				System.exit(CollectorCodes.ExitCode.NO_VM_MANAGERS_DEFINED.ordinal());
			}

			// Creates the .forcedatalock marker in the lib directory for this process.
			// createNewFile leaves an existing file in place, and deleteOnExit removes the file
			// when the JVM ends normally or through System.exit.
			File forcedatalock = new File(ConfigurationHelper.getLibPath() + File.separator + FORCEDATACOLLECTION_LOCK_FILE);
			if(forcedatalock != null) {
				try {
					forcedatalock.createNewFile();
					forcedatalock.deleteOnExit();
				} catch (IOException e) {
					LT.error(CLASS_NAME, "forcedatacollection", e);
					setErrorOccured();
				}
			}

			//if user set FORCEUPLOAD parameter
			if (System.getProperty(CommandType.ID.getPropertyName()) != null) {
				forceUpload(configuration, Long.parseLong(System.getProperty(CommandType.ID.getPropertyName())));	
			} else {
				forceUpload(configuration, -1);		
			}

			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'forcedatacollection' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.PASSWORD.getPropertyName()))) {

			// This branch only logs; the password was already passed to the Configuration
			// constructor in getConfiguration.
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'passwd' command.");
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'passwd' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.TEST_RUNNIG_STATUS.getPropertyName()))) {

			// Reached only when checkIfAlreadyRunning found the lock held, since otherwise it has
			// already exited. The running service is then asked for its status through the RUN
			// case of rmiCommand.
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'testAndPrintRunningStatus' command.");
			//if user set TEST_RUNNING_STATUS parameter
			rmiCommand(configuration, CommandType.RUN);			
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'testAndPrintRunningStatus' command.");
		} else if (Boolean.TRUE.equals(Boolean.getBoolean(CommandType.DEBUG_DATA.getPropertyName()))) {
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Starting 'collectDebugData' command.");
			collectDebugData(configuration);
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Finished 'collectDebugData' command.");
		} else {
			// No command flag is set, so the usage text is shown and the process ends with OK.
			LT.info(CLASS_NAME, METHOD_SIGNATURE, "Command not found, exiting from application.");
			printHelp();
			System.exit(CollectorCodes.ExitCode.OK.ordinal());
		}
		LT.exit(CLASS_NAME, METHOD_SIGNATURE);
	}

	/**
	 * After regenerateKey, every captured password goes through encryptIfNotEncrypted and each VM
	 * file is rewritten. An error stops the loop and exits; files written before the error keep
	 * their new content.
	 */
	private static void regenerateEncryptionKey(Configuration configuration) {
		String methodName = "regenerateEncryptionKey()"; //$NON-NLS-1$

		DataCollectorSecurityServiceImpl securityService = DataCollectorSecurityServiceImpl.getInstance();

		// Current passwords are captured before the key changes, keyed by object identity, so each
		// VMConfiguration finds its own entry whatever its equals method does.
		Map<VMConfiguration, String> oldPasswords = configuration
				.getVmConfiguraions()
				.stream()
				.collect(IdentityHashMap::new, (map, vm) -> map.put(vm, vm.getPassword()), Map::putAll);

		try {
			securityService.regenerateKey();

			for (VMConfiguration vmConfiguration : configuration.getVmConfiguraions()) {
				vmConfiguration.setPassword(securityService.encryptIfNotEncrypted(oldPasswords.get(vmConfiguration)));
				DataCollectorProperties.writeVMConfiguration(getVMConfigurationFile(vmConfiguration), vmConfiguration);
			}
		} catch (UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException | KeyStoreException
				| NoSuchProviderException | IOException e) {
			LT.error(CLASS_NAME, methodName, e);			
			CLILogger.printAndLogMessage("CODSV0074E", methodName);
			// Keystore-level failures report CODSV0074E, while security and collector exceptions
			// report CODSV0073E; both exit with REGERATING_ENCYPTION_KEY_FAILED.
			System.exit(CollectorCodes.ExitCode.REGERATING_ENCYPTION_KEY_FAILED.ordinal());
		} catch (DataCollectorSecurityException | DataCollectorException e) {
			LT.error(CLASS_NAME, methodName, e);			
			CLILogger.printAndLogMessage("CODSV0073E", methodName);
			System.exit(CollectorCodes.ExitCode.REGERATING_ENCYPTION_KEY_FAILED.ordinal());
		}



	}

	/**
	 * Builds the path of a VM configuration's own file inside the configuration folder;
	 * regenerateEncryptionKey rewrites this file.
	 */
	private static File getVMConfigurationFile(VMConfiguration configuration) {
		return new File(ConfigurationHelper.getConfigurationFolderPath() 
				+ File.separator + configuration.getFileName());
	}	

	/**
	 * The new password comes from a command-line system property and is passed along with the
	 * keystore path and the main configuration path. On success the method returns and
	 * runCollector logs completion.
	 */
	private static void changeKeystorePassword(Configuration configuration) {
		String methodName = "changeKeystorePassword()"; //$NON-NLS-1$
		String password = System.getProperty("com.ibm.license.mgmt.datacollector.cmdline.changepassword.newpassword");

		String configFile = ConfigurationHelper.getMainConfigurationPropertyFilePath();

		DataCollectorSecurityServiceImpl securityService = DataCollectorSecurityServiceImpl.getInstance();

		try {
			securityService.changeKeystorePassword(ConfigurationHelper.getKeyStoreFilePath(),configFile, password);
		} catch (UnrecoverableKeyException unrecoverableKeyException) {
			LT.error(CLASS_NAME, methodName, unrecoverableKeyException);			
			CLILogger.printAndLogMessage("CODSV0078E", methodName);
			System.exit(CollectorCodes.ExitCode.CHANGING_KEYSTORE_PASSWORD_FAILED.ordinal());
		} catch (IOException ioe) {
			LT.error(CLASS_NAME, methodName, ioe);			
			// CODSV0071E is chosen by exact comparison with the IOException message, so that
			// message text and this string must stay identical. Any other I/O failure reports
			// CODSV0070E.
			if ("VMM Saving password to main configuration file failed.".equals(ioe.getMessage())) {
				CLILogger.printAndLogMessage("CODSV0071E", methodName);	
			} else {
				CLILogger.printAndLogMessage("CODSV0070E", methodName);
			}
			System.exit(CollectorCodes.ExitCode.CHANGING_KEYSTORE_PASSWORD_FAILED.ordinal());
		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
			LT.error(CLASS_NAME, methodName, e);			
			CLILogger.printAndLogMessage("CODSV0072E", methodName);
			System.exit(CollectorCodes.ExitCode.CHANGING_KEYSTORE_PASSWORD_FAILED.ordinal());
		}


	}

	/**
	 * alias and certFilePath are declared outside the try so the error messages can include them.
	 * An IllegalArgumentException from addCertificate exits with ALIAS_ALREADY_USED_IN_KEYSTORE.
	 */
	private static void addCertificate(Configuration configuration) {
		String methodName = "addCertificate()"; //$NON-NLS-1$
		String alias = null, certFilePath = null;
		try {
			alias = System.getProperty("com.ibm.license.mgmt.datacollector.cmdline.addcertificate.alias");
			certFilePath = System.getProperty("com.ibm.license.mgmt.datacollector.cmdline.addcertificate.file");
			DataCollectorSecurityServiceImpl.getInstance().addCertificate(ConfigurationHelper.getKeyStoreFilePath(), alias, certFilePath);
		} catch (IllegalArgumentException e) {
			LT.error(CLASS_NAME, methodName, e);			
			CLILogger.printAndLogMessage("CODSV0066E", new String[] {alias}, methodName);
			System.exit(CollectorCodes.ExitCode.ALIAS_ALREADY_USED_IN_KEYSTORE.ordinal());
		} catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
			CLILogger.printAndLogMessage("CODSV0067E", new String[] {certFilePath, alias}, methodName);
			LT.error(CLASS_NAME, methodName, e);			
			System.exit(CollectorCodes.ExitCode.ADDING_CERT_FAILED.ordinal());
		}

	}

	/**
	 * Sets the flag that the shutdown hook reads; any caller that hits a failure can mark the run
	 * as failed this way.
	 */
	public static void setErrorOccured() {
		System.setProperty(ERROR_DURING_PROCESSING, Boolean.TRUE.toString());		
	}

	/**
	 * Called only by rmiCommand when stop cannot reach the service, so the hook prints no error
	 * label in that case.
	 */
	private static void resetErrorOccured() {
		System.setProperty(ERROR_DURING_PROCESSING, Boolean.FALSE.toString());		
	}

	/**
	 * With checkService (the run command) the process exits with SERVICE_NOT_INSTALLED unless the
	 * service is installed; a failed query counts as not installed. It then schedules one
	 * VMCollectorTask per VM configuration and starts the completion notifier. It silences
	 * standard output and error and serves JSON RMI requests until the server controller stops
	 * acting.
	 */
	private static void runCommand(final Configuration configuration, boolean checkService) {

		if (checkService) {
			boolean isServiceInstalled = false;
			try {
				isServiceInstalled = ServiceUtils.isServiceInstalled();
			} catch (DataCollectorException e) {
				LT.error(CLASS_NAME, "runCommand()", e);
				CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "runCommand()");
				setErrorOccured();
			}
			if(!isServiceInstalled) {
				System.exit(CollectorCodes.ExitCode.SERVICE_NOT_INSTALLED.ordinal());
			}
		}
		InetAddress host = configuration.getMainConfiguration().getHost();
		int port = configuration.getMainConfiguration().getPort();
		String protocol = configuration.getMainConfiguration().getRMIProtocol();
		//run scheduler

		LT.info(CLASS_NAME, "runCommand(Configuration)", //$NON-NLS-1$
				configuration.getVmConfiguraions().size()
				+ " VM configurations found. Trying to start tasks."); //$NON-NLS-1$
		final SchedulerService sc = new SchedulerServiceImpl(
				configuration.getMainConfiguration().getThreadPoolSize(), null);

		// Receives the number of configurations before any task is built; run, run-once and
		// forceUpload each call it before creating VMCollectorTask instances.
		VMCollectorTask.setupStaticFields(configuration.getVmConfiguraions().size());

		for (VMConfiguration vmconf : configuration.getVmConfiguraions()) {
			Task task = new VMCollectorTask(vmconf, configuration
					.getMainConfiguration().getScanOutputDir(), configuration.getMainConfiguration().getPoolingTimeInterval());
			// Configurations flagged as duplicates or with a duplicated ID get a one-off
			// submitTask instead of submitTaskAtFixedRate.
			if(vmconf.isDuplicate() || vmconf.isDuplicatedID()) {
				sc.submitTask(task);
			} else {
				sc.submitTaskAtFixedRate(task);
			}			
		}

		new Thread(new CompletionStatusNotifierThread(sc, configuration.getMainConfiguration().getPoolingTimeInterval())).start();

		LT.info(CLASS_NAME, "runCommand(Configuration)", "Tasks started."); //$NON-NLS-1$ 

		// Configure std output and error stream to turn off
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {}
		}));

		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {}
		}));

		ServerController serverController = new ServerController(configuration, sc);

		SSLServerSocket sslserversocket = null;
		Socket socket = null;

		try{
			// createServerSocket binds to the loopback address; host is passed to each JSON_RMI
			// handler but is not used for binding.
			sslserversocket = createServerSocket(port, protocol, host, configuration.getMainConfiguration());
			while(true){
				socket = sslserversocket.accept();				
				// Each accepted connection gets its own handler thread while the controller is
				// acting. Once it stops acting, the next accepted connection ends the loop instead
				// of being served.
				if (serverController.isActing()){
					new Thread(new JSON_RMI(host,port,socket,new RMIImplementation(serverController))).start();
				} else{
					break;
				}
			}
		} catch (IOException e) {
			LT.info(CLASS_NAME, "runCommand(Configuration)", "Error occured during run command, exiting from application.");
			LT.error(CLASS_NAME, "runCommand(Configuration)", e);
			setErrorOccured();
		} finally {
			// Closes the server socket and the last accepted socket; sockets already handed to
			// JSON_RMI threads are not closed here.
			try {
				if(sslserversocket != null){
					sslserversocket.close();
				}
			} catch (IOException e) {
			}
			try {
				if(socket != null){
					socket.close();
				}
			} catch (IOException e) {
			}
		}

	}


	/**
	 * Silences both standard streams while debug data is generated and restores them before
	 * printing an error or returning, so the CLI message stays visible. It returns true whenever
	 * it returns; failures exit with EXECUTION_ERROR.
	 */
	private static boolean collectDebugData(final Configuration configuration) {
		CLILogger.printAndLogMessage("CODSV0002I", "main");
		//Configure std error output stream to turn off
		PrintStream originalErrorStream = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
			}
		}));

		//Configure std output stream to turn off
		PrintStream originalOutputStream = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
			}
		}));

		DebugDataCollector collector = new DebugDataCollector(configuration);
		try {
			collector.generateDebugData();
		} catch (AbstractVMMANException e) {
			System.setErr(originalErrorStream);
			System.setOut(originalOutputStream);
			LT.error(CLASS_NAME, "getConfiguration()", e);
			CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "collectDebugData()");
			setErrorOccured();
			System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
		}

		System.setErr(originalErrorStream);
		System.setOut(originalOutputStream);
		return true;
	}

	/**
	 * Submits each VM configuration once, blocks until all tasks finish, then shuts the scheduler
	 * down; runCollector exits with 0 afterwards.
	 */
	private static void runOnceCommand(final Configuration configuration) {
		final SchedulerService sc = new SchedulerServiceImpl(
				configuration.getMainConfiguration().getThreadPoolSize(), null);

		LT.info(CLASS_NAME, "runOnceCommand(Configuration)", //$NON-NLS-1$
				configuration.getVmConfiguraions().size() + " VM configurations found. Trying to start tasks."); //$NON-NLS-1$

		CLILogger.printAndLogMessage("CODSV0002I", "main");

		VMCollectorTask.setupStaticFields(configuration.getVmConfiguraions().size());

		for (VMConfiguration vmconf : configuration.getVmConfiguraions()) {
			sc.submitTask(new VMCollectorTask(vmconf, configuration.getMainConfiguration().getScanOutputDir(), configuration.getMainConfiguration().getPoolingTimeInterval()));
		}
		sc.waitForAllTasksToFinish();
		sc.shutdown();
	}

	/**
	 * -1 selects every VM configuration, and any other id only the matching one. Each selected
	 * task is flagged with forceUpload() before submission. An id that matches nothing submits no
	 * task and returns after the wait.
	 */
	private static void forceUpload(final Configuration configuration, long id) {
		final SchedulerService sc = new SchedulerServiceImpl(
				configuration.getMainConfiguration().getThreadPoolSize(), null);

		VMCollectorTask.setupStaticFields(configuration.getVmConfiguraions().size());

		for (VMConfiguration vmconf : configuration.getVmConfiguraions()) {
			if (id == -1 || vmconf.getId() == id) {
				LT.info(CLASS_NAME, "forceUpload for VM Id: " + id + " . Trying to start task"); 
				CLILogger.printAndLogMessage("CODSV0002I", "main");
				Task task = new VMCollectorTask(vmconf, configuration.getMainConfiguration().getScanOutputDir(), configuration.getMainConfiguration().getPoolingTimeInterval());
				((VMCollectorTask)task).forceUpload();
				sc.submitTask(task);
			}
		}		
		sc.waitForAllTasksToFinish();
		sc.shutdown();
	}

	/**
	 * Client side of the JSON RMI channel: it builds a proxy for RMIInterface on the configured
	 * host and port and sends one request chosen by the command type. Any reply other than
	 * "success" counts as failure and exits with CONFIGURATION_SETTING_FAILED after the proxy's
	 * handler is closed.
	 */
	private static void rmiCommand(final Configuration configuration, CommandType ct) {

		final String METHOD_SIGNATURE = "rmiCommand(Configuration,CommandType)"; //$NON-NLS-1$

		int port = configuration.getMainConfiguration().getPort();
		InetAddress host = configuration.getMainConfiguration().getHost();

		try {
			RMIInterface client = (JSON_RMI.getClient(RMIInterface.class,
					host, port));
			String message = null;
			if (CommandType.RELOAD_CONFIG.equals(ct)) {
				// The JSON file is parsed locally first, rejecting a missing file (CODSV0009E) or
				// invalid content (CODSV0017E) before the service is contacted. Only the path
				// string is sent, and it is "" when no new config is given.
				String jsonFilePath = System.getProperty(CommandType.NEW_CONFIG.getPropertyName());
				if (jsonFilePath != null && !jsonFilePath.equals("")) { //$NON-NLS-1$
					File file = new File(jsonFilePath);
					if (!file.exists()) {
						throw new DataCollectorException("CODSV0009E",jsonFilePath);
					}
					FileInputStream stream = null;
					try {
						stream = new FileInputStream(file);
						VMmanagerToolConfigJSONConverter conv = new VMmanagerToolConfigJSONConverter();
						conv.jsonObjectToVMManagerToolConfigBean(JSONObject.parse(stream));
					} catch (Exception e) {
						LT.error("Invalid format of the JSON config file", e);
						throw new DataCollectorException("CODSV0017E");
					} finally {
						// The stream is closed in finally, so it is closed both after a successful
						// parse and when the parse throws.
						if (stream != null) {
							stream.close();
						}
					}
				}
				else{
					jsonFilePath = ""; //$NON-NLS-1$
				}
				message = client.reloadConfiguration(jsonFilePath);
			} else if (CommandType.STOP.equals(ct)) {
				message = client.stopService();
				//if number of VM manager configurations to read is bigger than 30
				int sleepTime = configuration.getVmConfiguraions().size();
				if(sleepTime > 30) {
					//do not wait too long
					sleepTime = sleepTime/2;
				} 
				if (sleepTime > 30) {
					sleepTime = 30;
				}
				//wait a bit to make sure that process is stopped
				try {
					Thread.sleep(sleepTime * 1000);				
				} catch (InterruptedException e) {
				}
			} else if (CommandType.RUN.equals(ct) || CommandType.RUN_WITHOUT_SERVICE.equals(ct)) {
				message = client.checkStatus();
			}
			boolean failed = false;
			// A null reply or "failure" gives the generic CODSV0041E message; any other text is
			// shown inside CODSV0042E together with the command.
			if (!"success".equals(message)) {
				failed = true;
				if (message == null || "failure".equals(message)) {
					CLILogger.printAndLogMessage("CODSV0041E",new Object[]{ct
							.getCommand()}, "rmiCommand");
				} else {
					CLILogger.printAndLogMessage("CODSV0042E",new Object[]{ct
							.getCommand(), message}, "rmiCommand");
				}
			}
			// The proxy's invocation handler is the JSON_RMI instance; it is closed before the
			// failure check, so both outcomes close it.
			JSON_RMI invocationHandler = ((JSON_RMI)Proxy.getInvocationHandler(client));
			invocationHandler.close();
			if (failed) {
				System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
			}
		} catch (AbstractVMMANException e) {
			LT.error(CLASS_NAME, "getConfiguration()", e);
			CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "getConfiguration()");
			setErrorOccured();
			System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
		} catch (IllegalArgumentException e) {
			LT.error(CLASS_NAME, METHOD_SIGNATURE, e);
			setErrorOccured();
			System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
		} catch (IOException e) {
			LT.error(CLASS_NAME, METHOD_SIGNATURE, e);
			setErrorOccured();
			System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
		} catch (UndeclaredThrowableException e) {
			setErrorOccured();
			Throwable ut = e.getUndeclaredThrowable();
			if (ut != null) {
				LT.error(CLASS_NAME, METHOD_SIGNATURE, ut);
				if (ut instanceof ConnectException) {
					if (CommandType.RUN.equals(ct)) {
						CLILogger.printAndLogMessage("CODSV0013E", METHOD_SIGNATURE);
					} else {
						CLILogger.printAndLogMessage("CODSV0040E", METHOD_SIGNATURE);
					}
				}
			} else {
				LT.error(CLASS_NAME, METHOD_SIGNATURE, e);
			}
			if (CommandType.STOP.equals(ct)) {
				resetErrorOccured();
				System.exit(0);
			} else {
				System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
			}
		}
	}

	/**
	 * Runs a TestVMCollectorTask for each selected configuration (-1 selects all) and waits for
	 * them. If none matched, connectionSuccess is forced to false, so the by-id caller exits with
	 * the task error code rather than OK.
	 */
	private static void testConnectionCommand(Configuration configuration, long id) {

		final SchedulerService sc = new SchedulerServiceImpl(
				configuration.getMainConfiguration().getThreadPoolSize(), null);
		LT.info(CLASS_NAME, "testConnectionCommand(Configuration)", //$NON-NLS-1$
				configuration.getVmConfiguraions().size()
				+ " VM configurations found. Trying to start tasks."); //$NON-NLS-1$

		boolean found = false;
		for (VMConfiguration vmconf : configuration.getVmConfiguraions()) {
			if (id == -1 || vmconf.getId() == id) {
				found = true;
				sc.submitTask(new TestVMCollectorTask(vmconf, configuration
						.getMainConfiguration().getScanOutputDir(), configuration.getMainConfiguration().getPoolingTimeInterval()));
			}			
		}
		sc.waitForAllTasksToFinish();
		sc.shutdown();
		if (!found) {
			TestVMCollectorTask.connectionSuccess = false;
		}
	}

	/**
	 * Install skips creation when the service already exists, and remove skips removal when it
	 * does not, printing CODSV0013I or CODSV0012I instead. Either way the process exits, with OK
	 * or, on a service error, EXECUTION_ERROR. If both flags are set, install wins.
	 */
	private static void installOrRemoveService() {
		boolean install = Boolean.getBoolean(CommandType.INSTALL.getPropertyName());
		boolean remove = Boolean.getBoolean(CommandType.REMOVE.getPropertyName());
		// if install or remove parameter, execute needed actions
		if (install || remove) {
			try {
				if (install) {
					if(ServiceUtils.isServiceInstalled()) {
						CLILogger.printAndLogMessage("CODSV0013I", "installOrRemoveService()");
					} else {
						ServiceUtils.createService();
					}
				} else {
					if(ServiceUtils.isServiceInstalled()) {
						ServiceUtils.removeService();
					} else {
						CLILogger.printAndLogMessage("CODSV0012I", "installOrRemoveService()");
					}
				}		
			} catch (DataCollectorException e) {
				LT.error(CLASS_NAME, "installOrRemoveService()", e);
				CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "installOrRemoveService()");
				setErrorOccured();
				System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
			}		
			System.exit(CollectorCodes.ExitCode.OK.ordinal());
		}
	}

	/**
	 * Server-only key manager that always presents one fixed alias from a PKCS12 keystore; one
	 * password opens the store and a separate one recovers the private key. The client-side alias
	 * methods throw UnsupportedOperationException, so it can back an SSL server socket but not
	 * client authentication.
	 */
	public static class MyKeyManager implements X509KeyManager {
		private KeyStore keyStore;
		private String alias;
		private char[] keyStoreRandom;
		private char[] encryptionKeyRandom;

		MyKeyManager(String keyStoreFile, String keyStoreRandom, String encryptionKeyRandom, String alias) 
				throws IOException, GeneralSecurityException {
			this.alias = alias;
			this.keyStoreRandom = keyStoreRandom.toCharArray();
			this.encryptionKeyRandom = encryptionKeyRandom.toCharArray();
			LT.debug("openKeyStore"); //$NON-NLS-1$
			keyStore = KeyStore.getInstance("PKCS12");
			
			// try-with-resources closes the stream once the store is loaded. A wrong store
			// password makes load throw, which reaches createServerSocket's catch and ends the
			// process.
			try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
				keyStore.load(keyStoreStream, this.keyStoreRandom);
			}
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			// Any failure, such as a wrong key password, yields null instead of an exception; a
			// missing alias also gives null through getKey.
			try {
				return (PrivateKey)keyStore.getKey(alias, this.encryptionKeyRandom);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			try {

				// A missing alias or an empty chain returns null. Each entry is cast to
				// X509Certificate, and a non-X.509 entry makes the cast fail, which also returns
				// null.
				Certificate[] certs = keyStore.getCertificateChain(alias);

				if( certs == null || certs.length == 0 ) {
					return null;
				}

				X509Certificate[] x509 = new X509Certificate[certs.length];

				for( int i =0; i < certs.length; i++ ) {
					x509[i] = (X509Certificate)certs[i];
				}

				return x509;
			}catch(Exception e) {
				return null;				
			}
		}

		/**
		 * The alias fixed at construction is returned whatever key type or issuers the handshake
		 * asks for.
		 */
		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return this.alias;
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			throw new UnsupportedOperationException("Method getClientAliases() not yet implemented."); //$NON-NLS-1$
		}

		@Override
		public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
			throw new UnsupportedOperationException("Method chooseClientAlias() not yet implemented."); //$NON-NLS-1$
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return new String[] { this.alias };
		}
	}


	/**
	 * Tries the requested port, then the next one after each BindException, building a fresh SSL
	 * context with MyKeyManager and the "clikey" alias on every attempt. When a higher port binds,
	 * it is saved to the main configuration so clients reading getPort find it. For example, a
	 * busy 9000 and a free 9001 give a socket on 9001, and 9001 is written back. Other failures
	 * release the lock and exit with CONFIGURATION_SETTING_FAILED.
	 */
	private static SSLServerSocket createServerSocket(int port, String protocol, InetAddress host, MainConfiguration configuration) throws BindException, IOException {
		SSLServerSocket sslserversocket = null;
		int oryginalPort = port;
		boolean success = false;
		while(!success && port < MAX_PORT_NUMBER) {
			try {
				SSLContext sctx1 = SSLContext.getInstance(protocol);
				// Passing null trust managers and a null random source makes SSLContext use the
				// defaults; both key passwords come from EncryptionUtils.getRandom().
				sctx1.init(new X509KeyManager[] {new MyKeyManager(ConfigurationHelper.getPrivateVMMANCLIStoreFilePath(), 
						EncryptionUtils.getRandom(), EncryptionUtils.getRandom(), "clikey")}, null, null); //$NON-NLS-1$
				SSLServerSocketFactory ssf = sctx1.getServerSocketFactory();
				// A backlog of 0 leaves the queue length to the implementation default, and the
				// loopback address accepts only local connections.
				sslserversocket = (SSLServerSocket) ssf.createServerSocket(port, 0 , InetAddress.getLoopbackAddress());
				success = true;
				if(port != oryginalPort) {
					configuration.setPort(port);
					DataCollectorProperties.writeMainConfiguration(configuration);
				}
			} catch (BindException e) {
				LT.info(CLASS_NAME, "createServerSocket(int port, InetAddress host, MainConfiguration configuration)", 
						"Binding to port " + port + " failed. Trying with " + (port + 1));
				if (port < MAX_PORT_NUMBER) {
					port++;				
				} else {
					throw e;
				}
			} catch (DataCollectorException e) {
				LT.info(CLASS_NAME, "createServerSocket(int port, InetAddress host, MainConfiguration configuration)", 
						"Failed to write configuration for new port");
				LT.error(CLASS_NAME, "createServerSocket(int port, InetAddress host, MainConfiguration configuration)", e);
				setErrorOccured();
				releaseLock();
				System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
			} catch (Exception e) {
				LT.error(CLASS_NAME, "createServerSocket(int port, InetAddress host, MainConfiguration configuration)", e);
				setErrorOccured();
				releaseLock();
				System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
			}
		}
		return sslserversocket;
	}	

}
