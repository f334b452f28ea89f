package com.ibm.license.mgmt.dao.system;

import com.ibm.ilmt.common.util.constants.ILMTCorePropertyNames;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.ILMTCore;
import com.ibm.ilmt.core.ILMTCoreSettings;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.aggregation.CommonAggregationUtility;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO.ImportsVO;
import com.ibm.license.mgmt.dao.sam.ControlValuesDAO;
import com.ibm.license.mgmt.dao.sam.ControlValuesDAO.ControlValuesVO;
import com.ibm.license.mgmt.dao.sam.MetricDAO;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.util.ruby.RubyRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Stream;

/**
 * Cache implementation of system properties.
 */
public class SlmSystem extends DbAccess {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Class name */
	static final String CLASSNAME = SlmSystem.class.getName();
	/**
	 * default number of days to aggregate, for situations when value is not
	 * found
	 */
	private static final int DEFAULT_NUMBER_OF_DAYS_TO_AGGR = 90;

	/**
	 * Defines if ILMT initialization was successfull
	 */
	public static boolean initalizationSuccessfull = false;
	
	/**
	 * Singleton instance of SlmSystem
	 */
	private static SlmSystem uniqueInstance = null;

	/** Semaphore object to synchronize the singleton instances */
	private static final Object semaphore = new Object();

	/** Cached system properties */
	private static Map<String, ControlValuesVO> systemProperties = new HashMap<String, ControlValuesVO>();

	/** Cached number of days to aggregate */
	private static Map<Long, Integer> numberOfDaysToAggrPerReportGroup = new HashMap<Long, Integer>();

	/** Cached user id to its computer group id */
	private static Map<Long, Long> userComputerGroup = new HashMap<Long, Long>();

	/**
	 * Map with computer groups ids as keys that have aggregation enabled and
	 * their value tells if 'output' table is created or not
	 */
	private static Map<Long, Boolean> aggregationGroupOutputCreated = new HashMap<Long, Boolean>();

	/** Cached date when database was created */
	private Date dbCreationDay;
	
	/** Day of first import */
	private Date firstImportDay;

	/** ETL settings loaded from file */
	private Map<EtlSettings, String> etlSettings = new HashMap<EtlSettings, String>();

	/** Number of actual database CPUs */
	private int numberOfDatabaseCores = 1;
	
	private String databaseVersion = null;
	/**
	 * SQL used by DB2 to get number of actual number of cores
	 */
	private final String GET_NUMBER_OF_DB_CORES_DB2 = "SELECT min(value) FROM SYSIBMADM.ENV_SYS_RESOURCES where upper(name) in ('CPU_TOTAL', 'CPU_ONLINE', 'CPU_CONFIGURED')";

	/**
	 * SQL used by MS SQL to get number of actual number of cores
	 */
	private final String GET_NUMBER_OF_DB_CORES_MSSQL = "SELECT cpu_count FROM sys.dm_os_sys_info";
	
	/** SQL used by DB2 to get db2 version */
	private final String GET_DB2_VERSION = "SELECT substr(service_level, 6) FROM TABLE (sysproc.env_get_inst_info()) as INSTANCEINFO";
	/** SQL used by MS SQL to get mssql version */
	private final String GET_MSSQL_VERSION = "SELECT product_version = CAST(SERVERPROPERTY('ProductVersion') AS NVARCHAR(128))";
	
	/**
	 * Location of ETL settings
	 */
	private final String ETL_SETTINGS_LOCATION = "config/etl_settings.yml";

	private String applicationVersion = "0.0.0.0";

	/**
	 * Flag which marks if ILMTCore is initialized
	 */
	private static boolean ilmtCoreInitialized = false;

	private static boolean testMode = false;
	
	public static void setTestMode(){
		// Makes a missing ETL settings file and a failed property load non-fatal.
		SlmSystem.testMode = true;
	}

	/**
	 * Initialize system properties
	 * 
	 * @throws SlmException
	 * @throws TransactionException
	 */
	public synchronized void initialize() throws SlmException,
			TransactionException {
		refreshCache(true);
		readEtlSettingsFile();
		createRubyCache();
		setApplicationVersion();
	}

	/**
	 * Set a flag to initialize ILMTCore
	 */
	public static void enableIlmtCore() {
		// Must be set before properties are loaded or refreshed for the PVU rate and server tag
		// templates to be pushed to ILMT core.
		ilmtCoreInitialized = true;
		
	}

	private void setApplicationVersion() {
		try {
			applicationVersion =RubyRunner
					.runStringMethod("DSS::Application", "version");
		} catch (Throwable e) {
			LT.debug("setApplicationVersion",e);
		}
	}


	public String getApplicationVersion() {
		return applicationVersion;
	}


	/**
	 * Site name
	 */
	private String siteName = null;

	public void createRubyCache() {
		try {
			siteName = RubyRunner.runStringMethod("SAM::ScannerConfiguration",
					"fixlets_site_name");
		} catch (Throwable e) {
			// Fallback used when the Ruby call fails.
			siteName = "IBM License Reporting";
		}

	}

	public String getApplicationSiteName() {
		return this.siteName;
	}

	public String getGeneralActionSiteName() {
		return "ActionSite";

	}

	public void addUserComputerGroup(Long userid, Long computerGroupId) {
		userComputerGroup.put(userid, computerGroupId);
	}

	private void setupILMTCoreSettings() {
		ILMTCore.setupILMTCoreSettings(getILMTSettingsFromSystemPropertyMap(systemProperties));
		ILMTCoreSettings.getInstance()
				.setNumberOfDatabaseCores(numberOfDatabaseCores);
		ILMTCoreSettings.getInstance().setDbCreationDay(dbCreationDay);
	}

	private Map<String, String> getILMTSettingsFromSystemPropertyMap(
			Map<String, ControlValuesVO> properties) {
		Map<String, String> settings = new HashMap<String, String>();
		if (properties != null) {

			for (java.util.Map.Entry<String, ControlValuesVO> en : properties
					.entrySet()) {
				// Only keys listed as ILMT core properties are passed on.
				if (ILMTCorePropertyNames.allILMTCoreProperties.contains(en
						.getKey())) {
					settings.put(en.getKey(), en.getValue().getValue());
				}
			}
		}
		return settings;
	}

	/**
	 * Refresh cache for few specific properties.
	 * 
	 * @param initialize
	 * @throws SlmException 
	 * @throws TransactionException 
	 */
	public void refreshCache(boolean initialize) throws SlmException,
			TransactionException {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = null;
		try {
			tr = tx_mgr.getTransaction();
			// Joins a transaction already open; begin, commit, rollback and end are only called
			// when this method opened it.
			if (tr == null) {
				tx_mgr.begin();
			}
			// refresh number of days to aggregate
			ComputerGroupDAO dao = DAOFactory
					.getOrCreate(ComputerGroupDAO.class);
			numberOfDaysToAggrPerReportGroup = dao.getDaysToAggregate();
			userComputerGroup = dao.getUserComputerGroupMap();
			// Cleared and refilled in place, while the two maps above are replaced by new ones
			// from the DAO.
			aggregationGroupOutputCreated.clear();
			for (AggregationGroup subGr : CommonAggregationUtility
					.fetchAggregationEnabledGroups(false)) {
				aggregationGroupOutputCreated.put(subGr.getComputerGroupId(),
						subGr.isOutputCreated());
			}
			// Only at initialization: the cores and version queries hit the database and are not
			// repeated on later refreshes.
			if (initialize) {
				// this will run sql on database to check cores, it does not
				// need to execute many times
				numberOfDatabaseCores = getNumberOFDatabaseCores();
				// determine database version only when DSS is initialized
				databaseVersion = getDatabaseVersion();
				dbCreationDay = DBUtility.parseDay(DAOFactory.getOrCreate(
						ControlDAO.class).getValue("DB_CREATION"));
				DateUtil.trimHoursGMTCalendar(dbCreationDay);
				updateFirstImportDay();
				MetricDAO.refreshDefaultMetricsNamesCache();

				if (ilmtCoreInitialized) {
					ILMTCoreSettings.getInstance().changeDefaultPVURate();
				}
			}
			if (tr == null) {
				tx_mgr.commit();
			}
		} catch (TransactionException e) {
			if (tr == null) {
				tx_mgr.rollback();
			}
			throw e;
		} finally{
			if (tr == null) {
				tx_mgr.end();
			}
			// In finally so ILMT core settings are pushed even when the refresh fails partway,
			// using whatever caches were set before the failure.
			setupILMTCoreSettings();
		}
	}

	public boolean isMSSQL2017OrNewer(){
		// DB2, a failed version query (null) or a non-numeric first component all give false.
		// "14.0.1000.169" gives major 14, so true; "13.0.5026.0" gives false.
		if(!DBTransformUtility.isDB2() && this.databaseVersion != null){
			String[] t = this.databaseVersion.split("\\.");
			if(t.length > 0){
				try{
					int i = Integer.parseInt(t[0]);
					if(i<14){
						return false;
					}
					else{
						return true;
					}
				}
				catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}
	private String getDatabaseVersion() {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		String result = null;
		// Any failure leaves the result null, which isMSSQL2017OrNewer reads as false.
		try {
			connection = getConnection();
			statement = connection.prepareStatement(DBTransformUtility
					.isDB2() ? GET_DB2_VERSION : GET_MSSQL_VERSION);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result = DBUtility.getString(resultSet, 1);
			}
			LT.info("SlmSystem: Detected " + (DBTransformUtility.isDB2() ? "DB2" : "MSSQL") + 
					" database with version " + result);
		} catch (SQLException e) {
			// handled by return value
		} catch (Exception e) {
			// handled by return value
		} finally {
			DBUtility.close(resultSet);
			DBUtility.close(statement);
		}

		return result;
	
	}

	/**
	 * Read a line from yml file with etl settings
	 * 
	 * @param line
	 * @param etlSettings
	 */
	private void readYmlLine(String line, Map<EtlSettings, String> etlSettings) {
		if (line.trim().length() == 0) {
			return;
		} else {
			// Splits on a colon plus at most one digit. "key: 4" gives "key" and "4"; with no
			// space, as in "key:4", the digit is taken by the separator, only one part remains and
			// the line is skipped. Lines with no colon or a second colon are skipped too.
			String[] e = line.split(":\\d?");
			if (e.length != 2) {
				return;
			} else {
				// Whatever EtlSettings.valueOf throws for an unknown key is not caught by
				// readEtlSettingsFile, which handles only IOException.
				etlSettings.put(EtlSettings.valueOf(e[0].trim()), e[1].trim());
			}
		}
	}

	/**
	 * Read Etl Settings from file
	 */
	private void readEtlSettingsFile() {

		try (Stream<String> stream = Files
				.lines(Paths.get(ETL_SETTINGS_LOCATION))) {
			stream.forEach((line) -> readYmlLine(line, etlSettings));
		} catch (IOException e) {
			LT.info( "Could not read etl_settings.yml file");
			// The path is relative to the working directory; a missing file is fatal except in
			// test mode.
			if (!testMode) {
				throw new RuntimeException("Could not read etl_settings.yml file");
			}	
		}
	}

	public String getEtlSetting(EtlSettings key) {
		return etlSettings.get(key);
	}

	/**
	 * Refreshes computer groups cache (number of days to aggregate)
	 */
	public void refreshComputerGroupsCache() {
		try {
			refreshCache(false);
		} catch (SlmException | TransactionException e) {
			LT.info( "Error while refreshing Computer Groups cache.");
		}
	}

	/**
	 * Returns true if the 'output' table of the given computer group is
	 * confirmed to be created
	 * 
	 * @param groupId
	 * @return
	 */
	public boolean isAggregationOutputTableCreatedForComputerGroup(Long groupId) {
		Boolean created = aggregationGroupOutputCreated.get(groupId);
		// Unknown groups and groups without aggregation enabled both report false.
		if (created == null) {
			// meaning the table is not confirmed to be created
			created = false;
		}
		return created;
	}

	/**
	 * Returns a set of aggregation group ids that have 'output' table marked as
	 * created
	 * 
	 * @return
	 */
	public Set<Long> getAggregationGroupsWithOutputCreated() {
		Set<Long> result = new HashSet<>();
		for (Map.Entry<Long, Boolean> en : aggregationGroupOutputCreated.entrySet()) {
			if (Boolean.TRUE.equals(en.getValue())) {
				result.add(en.getKey());
			}
		}
		return result;
	}

	/**
	 * Get actual number of database cores
	 * 
	 * @return
	 */
	public int getNumberOfDatabaseCores() {
		return numberOfDatabaseCores;
	}

	/**
	 * Execute appropriate SQL to get number of database cores
	 * 
	 * Return number is moved to range [1, 16].
	 * 
	 * @return
	 * @throws SlmException 
	 */
	private int getNumberOFDatabaseCores() throws SlmException {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		int result = 1;
		try {
			connection = getConnection();
			statement = connection.prepareStatement(DBTransformUtility
					.isDB2() ? GET_NUMBER_OF_DB_CORES_DB2
					: GET_NUMBER_OF_DB_CORES_MSSQL);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				result = DBUtility.getInteger(resultSet, 1);
			}
		} catch (SQLException e) {
			// handled by return value
		} catch (Exception e) {
			// handled by return value
		} finally {
			DBUtility.close(resultSet);
			DBUtility.close(statement);
		}

		// Clamps to [1, 16]; a failed query keeps 1. For DB2 the smallest of total, online and
		// configured CPUs is used. For example 32 becomes 16 and 0 becomes 1.
		if (result < 1) {
			result = 1;
		} else if (result > 16) {
			result = 16;
		}

		return result;
	}

	/**
	 * Get unique instance of this class
	 * 
	 * @return unique instance of this class
	 */
	public final static SlmSystem getInstance() {
		// The first call builds the instance, which loads properties and runs initialize();
		// outside test mode a database or ETL file failure surfaces here as a RuntimeException.
		if (uniqueInstance == null) {
			synchronized (semaphore) {
				if (uniqueInstance == null)
					uniqueInstance = new SlmSystem();
			}
		}
		return uniqueInstance;
	}

	/**
	 * Get a property from the list.
	 * 
	 * @return the property
	 */
	public final String getProperty(String key) {
		ControlValuesVO valuesVO = systemProperties.get(key);
		if (valuesVO != null) {
			return valuesVO.getValue();
		}

		return null;
	}

	/**
	 * Get a property from the list.
	 * 
	 * @param propertyName
	 * @return the property
	 */
	public final int getProperty(String propertyName, int defaultValue) {
		int res = defaultValue;
		try {
			String property = getProperty(propertyName);
			// A value that is not a valid int, including one past int range, falls back to the
			// default.
			if (property != null) {
				res = Integer.parseInt(property);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}
		return res;
	}

	/**
	 * Get a property from the list.
	 * 
	 * @param propertyName
	 * @return the property
	 */
	public final boolean getProperty(String propertyName, boolean defaultValue) {
		boolean res = defaultValue;
		try {
			String property = getProperty(propertyName);
			if (property != null) {
				// Boolean.parseBoolean never throws: any non-null value other than "true" (in any
				// case) yields false, not the default.
				res = Boolean.parseBoolean(property);
			}
		} catch (NumberFormatException e) {
			// do nothing
		}
		return res;
	}

	public final ControlValuesVO getControlProperty(String key) {
		return systemProperties.get(key);
	}

	public final Map<String, ControlValuesVO> getProperties() {
		// Returns the live cache map, not a copy.
		return systemProperties;
	}

	public void setBooleanPropertyForTests(String name, Boolean value) {
		// Type 1 matches the boolean check in setProperty; the value goes to the cache only, not
		// to the database.
		String stringvalue = Boolean.toString(value);
		ControlValuesVO vo = new ControlValuesVO(name, stringvalue, 1, "", null,
				null, false);
		systemProperties.put(name, vo);
	}

	public void setNumericPropertyForTests(String name, Integer value) {
		// Type 0 is the numeric type checked by setProperty; the database is not written.
		String stringvalue = Integer.toString(value);
		ControlValuesVO vo = new ControlValuesVO(name, stringvalue, 0, "", null,
				null, false);
		systemProperties.put(name, vo);
	}

	public void setProperty(String name, String value) throws SlmException {
		synchronized (systemProperties) {
			if (systemProperties.containsKey(name)) {
				ControlValuesVO vo = systemProperties.get(name);
				// Type codes: 1 boolean, 0 numeric within inclusive min and max, 2 string of at
				// most 150 characters; any other type is stored unchecked. Booleans must be
				// exactly lowercase "true" or "false". A null value throws for types 1 and 2 and
				// is rejected as non-numeric for type 0. Names not already cached are ignored
				// without error.
				if (vo.getValueType() == 1) { // A Boolean type value
					if (!(value.equals("true") || value.equals("false"))) {
						LT.error(CLASSNAME, "setProperty", "Value of property "
								+ name + " need to be a boolean type (true/false), value:"
								+ value);
						throw new BadRequestException("CODIF2017E", new Object[] {
								name, value });
					}
				} else if (vo.getValueType() == 0) { // A numeric type value
					Long l;
					try {
						l = Long.parseLong(value);
					} catch (Exception e) {
						LT.error(CLASSNAME, "setProperty", "Value of property "
								+ name + " need to be numeric, value:" + value);
						throw new BadRequestException("CODIF2017E", new Object[] {
								name, value });
					}
					if (l < vo.getValueMin() || l > vo.getValueMax()) {
						LT.error(CLASSNAME, "setProperty", "Value of property "
								+ name + " cannot be less then "
								+ vo.getValueMin() + " or grather then "
								+ vo.getValueMax() + ", value:" + value);
						throw new BadRequestException("CODIF2017E", new Object[] {
								name, value });
					}
				} else if (vo.getValueType() == 2) { // A string type value
					if (value.length() > 150) {
						LT.error(CLASSNAME, "setProperty", "Value of property "
								+ name + " cannot have more charatcters then 150.");
						throw new BadRequestException("CODIF2017E", new Object[] {
								name, value });
					}
				}
				// Valid value, store it to database
				updateSystemPropertyInDatabase(name, value);
				systemProperties.get(name).setValue(value);

				// check if the property is ILMTCoreSettings property
				if (ILMTCorePropertyNames.allILMTCoreProperties.contains(name)) {
					ILMTCoreSettings.getInstance().updateILMTCoreSetting(name,
							value);
				}
			}
		}
	}

	public final String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// Only null falls back; an empty string is returned as is.
		if (value != null) {
			return value;
		} else {
			return defaultValue;
		}

	}

	/**
	 * Constructor for single instance of SlmSystem
	 */
	private SlmSystem() {
		loadProperties();
	}

	/**
	 * Reload all properties.
	 */
	public final synchronized void loadProperties() {
		synchronized (systemProperties) {
			// initialize() runs inside this call before the stored properties are read, so the
			// ILMT core setup at the end of refreshCache still sees the previous map; the setup
			// below repeats it with the loaded values.
			systemProperties = loadSystemProperties();

			// Runs after the swap so setProperty finds the loaded entry; if the database has no
			// row for this name, setProperty ignores it and nothing is written.
			checkILMTInstanceIdentifier();

			traceProperties(systemProperties);
			setupILMTCoreSettings();
		}
	}

	private void checkILMTInstanceIdentifier() {
		String instance = getProperty("rhm_lmt_instance_identifier");
		if (instance == null || instance.trim().length() == 0) {
			try {
				setProperty("rhm_lmt_instance_identifier", InetAddress
						.getLocalHost().getHostName());
			} catch (Exception e) {
				LT.error("checkILMTInstanceIdentifier", e);
			}
		}
	}

	/*
	 * Collect system properties from the database.
	 */
	private final Map<String, ControlValuesVO> loadSystemProperties() {
		Map<String, ControlValuesVO> storedProps = new HashMap<String, ControlValuesVO>();
		try {
			initialize();
			this.loadSystemPropertiesFromDatabase(storedProps);
			initalizationSuccessfull = true;
		} catch (Exception e) {
			LT.error("loadSystemProperties", e);
			// In test mode the failure is only logged and an empty or partly filled map is
			// returned; initalizationSuccessfull stays false.
			if (!testMode) {
				throw new RuntimeException(e.getMessage());
			}

		}

		return storedProps;
	}

	/**
	 * Updates the value for system property in database.
	 * 
	 * @param name
	 *            Property name
	 * @param value
	 *            Property value
	 * @throws SlmException
	 */
	private void updateSystemPropertyInDatabase(String name, String value) throws SlmException, BadRequestException {
		ITransactionManager tmMgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = null;
		try {
			ControlValuesDAO cvDAO = DAOFactory
					.getOrCreate(ControlValuesDAO.class);
			tr = tmMgr.getTransaction();
			if (tr == null) {
				tmMgr.begin();
			}
			cvDAO.setValue(name, value);
			// Template names match case-insensitively. The ILMT core update runs inside the same
			// transaction, so its failure rolls back the value written above when this method
			// opened the transaction.
			if (name.equalsIgnoreCase("standaloneServerTagTemplate")
					|| name.equalsIgnoreCase("managedServerTagTemplate")) {

				try {
					ILMTCoreSettings.getInstance().updateServerTagTemplate(name, value);
				} catch (IBMSlmException e) {
					LT.error("ILMTCoreSettings.getInstance().updateServerTagTemplate failed");
					throw new SlmException("ILMTCoreSettings.getInstance().updateServerTagTemplate failed", e);
				}
			}
			if (tr == null) {
				tmMgr.commit();
			}
		} catch (SlmException e) {
			if (tr == null) {
				tmMgr.rollback();
			}
			LT.error("updateSystemPropertyInDatabase failed for name'="+ name + "' and value='"+ value + "'", e);
			throw e;
		} catch (TransactionException te) {
			if (tr == null) {
				tmMgr.rollback();
			}
			LT.error("updateSystemPropertyInDatabase failed for name'="+ name + "' and value='"+ value + "'", te);
			// Callers only see SlmException; the transaction error code and parameters are carried
			// over.
			throw new SlmException(te.getErrorCode(), te.getImplementation().getTextParameters());
		} finally {
			if (tr == null) {
				tmMgr.end();
			}
		}
	}

	/*
	 * Load all stored system properties from the database.
	 */
	private final void loadSystemPropertiesFromDatabase(Map<String, ControlValuesVO> properties) throws Exception {

		ControlValuesDAO cvDAO = DAOFactory
				.getOrCreate(ControlValuesDAO.class);
		ITransactionManager tx_mgr = TransactionManagerFactory
				.getTransactionManager();
		ITransaction tr = null;
		try {
			tr = tx_mgr.getTransaction();
			if (tr == null) {
				tx_mgr.begin();
			}

			List<ControlValuesVO> allParams = cvDAO.loadAll();
			for (ControlValuesVO vo : allParams) {
				// A repeated name keeps the last row loaded.
				properties.put(vo.getName(), vo);
			}

			if (ilmtCoreInitialized) {
				// update ILMTCore Settings immediately after loading system
				// properties
				ILMTCoreSettings.getInstance().updateServerTagTemplates(
						getILMTSettingsFromSystemPropertyMap(properties));
			}

			if (tr == null) {
				tx_mgr.commit();
			}

		} catch (Exception e) {
			if (tr == null) {
				tx_mgr.rollback();
			}
			LT.error("loadSystemPropertiesFromDatabase", e);
			LT.error(
					"Error loading system configuration from database - Keeping default values");
			throw e;
		} finally {
			if (tr == null) {
				tx_mgr.end();
			}
		}
	}

	/*
	 * Trace all loaded properties.
	 */
	private final void traceProperties(Map<String, ControlValuesVO> prop) {

		if (prop != null) {
			for (ControlValuesVO vo : prop.values()) {
				LT.debug("traceProperties", "Loaded property: key="
						+ vo.getName() + ", value=" + vo.getValue());
			}
		}
	}

	public void refreshDbCreationDay() {
		// Any failure keeps the previous creation day.
		try {
			dbCreationDay = DBUtility.parseDay(DAOFactory.getOrCreate(
					ControlDAO.class).getValue("DB_CREATION"));
			DateUtil.trimHoursGMTCalendar(dbCreationDay);
			ILMTCoreSettings.getInstance().setDbCreationDay(dbCreationDay);
		} catch (Exception e) {
			// nothing to do here
		}
	}

	public Date getDbCreationDay() {
		// Returns a copy; throws NullPointerException if the creation day was never loaded.
		return new Date(dbCreationDay.getTime());
	}

	/**
	 * set dbCreationDay
	 * 
	 * @param value
	 */
	public void setDbCreationDay(Date value) {
		// Stores the caller's Date as is, without copying.
		dbCreationDay = value;
	}
	
	public Date getFirstImportDay() throws SlmException {
		// Stays null when there are no imports, so every call queries again until one exists.
		if(this.firstImportDay == null){
			updateFirstImportDay();
		}
		return this.firstImportDay;
	}
	
	private void updateFirstImportDay() throws SlmException{
		ImportsDAO dao =  DAOFactory.getOrCreate(ImportsDAO.class);
		ImportsVO iVO= dao.loadFirst();
		if(iVO != null){
			this.firstImportDay = iVO.getCreatedAt();
			DateUtil.trimHoursGMTCalendar(this.firstImportDay);
		}
	}

	public String getProductName() {
		return "IBM License Metric Tool";
	}

	/*
	 * Return the computer group id of the given user, -1 if not found.
	 */

	public Long getComputerGroupId(Long userId) {
		Long result = userComputerGroup.get(userId);
		if (result == null) {
			try {
				// A miss triggers one cache refresh without the initialization queries; -1 is
				// returned if the user is still unknown.
				refreshCache(false);
				result = userComputerGroup.get(userId);
			} catch (Exception e) {
				LT.error(CLASSNAME, "getComputerGroupId", e);
			}
		}
		if (result == null) {
			result = -1L;
		}
		return result;
	}

	/**
	 * Return first date to aggregate
	 * 
	 * Uses default computer group id
	 * 
	 * @return
	 */
	public Date getFirstToAggregateDay() {
		// Group id 0 is used as the default group.
		return getFirstToAggregateDay(0);
	}

	/**
	 * Return first date to aggregate
	 * 
	 * Uses default date (today)
	 * 
	 * @return
	 */
	public Date getFirstToAggregateDay(long computerGroupId) {
		return getFirstToAggregateDay(null, computerGroupId);
	}

	/**
	 * Return first date to aggregate
	 * 
	 * Based on given date and computer group id
	 * 
	 * @param currentDate
	 * @param computerGroupId
	 * @return
	 */
	public Date getFirstToAggregateDay(Date currentDate, long computerGroupId) {
		// we use hard-coded UTC time zone
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// A null date means now.
		if (currentDate != null) {
			// use given date for calculation
			cal.setTime(currentDate);
		}

		// number of days to subtract is read from system
		cal.add(Calendar.DAY_OF_YEAR, -getNumberOfDaysToAggr(computerGroupId));

		Date firstToAggrDate = cal.getTime();
		Date firstDate = dbCreationDay;
		// Example: with 90 days, a database created 30 days before currentDate gives the creation
		// day; one created 200 days before gives currentDate minus 90 days. dbCreationDay must be
		// set, or after() throws on null.
		if (firstToAggrDate.after(firstDate)) {
			// interval (today - number of days to aggregate is after the
			// creation of database)
			firstDate = firstToAggrDate;
		}
		// else interval is before creation of database, so the creation
		// date of database is used
		return firstDate;
	}
	
	/**
	 * Returns the number of days to aggregate for given computer group id
	 * 
	 * @param computerGroupId
	 * @return
	 */
	private int getNumberOfDaysToAggr(long computerGroupId) {
		final String METHOD = "getNumberOfDaysToAggr";

		// read from cached computer group values
		Integer numberOfDaysToAggr = numberOfDaysToAggrPerReportGroup
				.get(computerGroupId);
		if (numberOfDaysToAggr == null) {
			// cache refresh
			try {
				// A cache miss reruns the whole initialize(), including the cores and version
				// queries and the ETL file read; if the group is still unknown, 90 days is used.
				initialize();
			} catch (SlmException e) {
				LT.error(CLASSNAME, METHOD, e);
			} catch (TransactionException e) {
				LT.error(CLASSNAME, METHOD, e);
			}

			numberOfDaysToAggr = numberOfDaysToAggrPerReportGroup
					.get(computerGroupId);
		}
		int numDays = DEFAULT_NUMBER_OF_DAYS_TO_AGGR;
		// just to be sure we have a numeric value
		if (numberOfDaysToAggr == null) {
			LT.warning(CLASSNAME, METHOD, "Number of days to aggregate not found for computer group id="
					+ computerGroupId + ". Using default " + numDays + " days value.");
		} else {
			numDays = numberOfDaysToAggr;
		}
		return numDays;
	}
	
}
