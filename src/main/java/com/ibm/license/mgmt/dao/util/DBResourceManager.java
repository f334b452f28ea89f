package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.util.TreeMap;

/**
 * Provide access to all pooler manager implementation. Only one default pooler manager is provided by default using the
 * JNDI name <code>jdbc/ilmtDatabaseConnection</code>
 * 
 */
public class DBResourceManager {
	
	public static final String COPYRIGHT= Copyright.COPYRIGHT;
	public static final String CLASSNAME = DBResourceManager.class.getName();
	
	private static DBResourceManager instance = null;
	
	/**
	 * The database type, set during initialization of the DBDefaultPoolerManager
	 */
	private DBType dbType;
	
	private TreeMap<String, IPoolerManager> poolers = null;
	private IPoolerManager defaultPoolerManager  = null;

	/**
	 * Provides access to the class instance
	 * 
	 * @return the instance of the DBResourceManager class
	 */
	public static DBResourceManager getInstance() {
		// Lazily builds the instance with the default JNDI name. An instance already set by
		// createIntance is returned as is.
		if (instance == null) {
			synchronized (DBResourceManager.class) { //NOSONAR
				if (instance == null) {
					instance = new DBResourceManager();
				}				
			}
		}
		return instance;
	}

	/**
	 * Register a new pooler identified by its jndi pool name. If the JNDI name is already registered, then registration
	 * is skipped
	 * 
	 * @param jndiName
	 *            the pooler JNDI pool name
	 */
	public void registerPooler(String jndiName) {
		// Only the first registration of a name creates a pooler. Its constructor does the JNDI
		// lookup and the test connection, so that work happens once per name.
		if( ! poolers.containsKey( jndiName )) {
			poolers.put(jndiName, new DBDefaultPoolerManager(jndiName));
		}
		else
		{
			LT.debug(CLASSNAME, "registerPooler()", "Pooler with JNDI: " + jndiName + " is already registered. Skipping registration.");
		}
	}

	/**
	 * Provides access to the default database connection
	 * 
	 * @return the database connection with <code>autocommit</code> set to false (it implies a transaction begin)
	 * @throws TransactionException
	 *             thrown if the database connection cannot be provided
	 */
	public synchronized Connection getConnection() throws TransactionException {
		// Both getConnection overloads are synchronized on the instance, so connection creation is
		// serialized across threads. The release methods are not synchronized.
		return this.defaultPoolerManager.getConnection();
	}

	/**
	 * Release a database connection
	 * 
	 * @param conn
	 *            connection to release
	 */
	public void releaseConnection(Connection conn) {
		this.defaultPoolerManager.releaseConnection( conn );
	}

	/**
	 * Provides access to a specific database connection
	 *  
	 * @param jndiName
	 *            the JNDI name of the connection pool
	 * @return the database connection
	 * @throws TransactionException
	 *             thrown if the database connection cannot be provided
	 */
	public synchronized Connection getConnection(String jndiName)
			throws TransactionException {
		IPoolerManager poolerManager = poolers.get( jndiName  );
		if( null == poolerManager )
		{
			LT.warning( CLASSNAME + "::getConnection :Pooler " + jndiName +" cannot be found!");
			// The exception message is the JNDI name itself.
			throw new TransactionException( jndiName );
		}
		return poolerManager.getConnection();
	}

	/**
	 * Release a database connection
	 * @param conn The database connection to release
	 * @param jndiName the pooler JNDI pool name
	 */
	public void releaseConnection(Connection conn, String jndiName) {
		IPoolerManager poolerManager = poolers.get( jndiName  );
		if( null != poolerManager )
		{			
			poolerManager.releaseConnection( conn );
		}
		else
		{
			LT.warning( CLASSNAME + "::releaseConnection : Pooler " + jndiName +" cannot be found!");
		}
					
	}

	/**
	 * Creates the class instance with a default pooler manager for the given JNDI name
	 * 
	 * @param jndiName
	 *            the JNDI pool name of the default pooler
	 * @return the instance of the DBResourceManager class
	 */
	public static synchronized DBResourceManager createIntance(String jndiName) {
		// Replaces any existing instance, including one built by getInstance, together with all
		// the poolers registered on it.
		instance = new DBResourceManager(new DBDefaultPoolerManager(jndiName));
		return instance;
	}

	private DBResourceManager() {
		this(new DBDefaultPoolerManager());
	}

	/**
	 * The default pooler is also stored under its own JNDI name, so getConnection(name) and
	 * registerPooler(name) reach that same pooler. dbType is copied once here and stays null if
	 * detection failed.
	 */
	private DBResourceManager(DBDefaultPoolerManager pooler) {
		poolers = new TreeMap<String, IPoolerManager>();
		defaultPoolerManager  = pooler;
		
		dbType = ((DBDefaultPoolerManager) defaultPoolerManager).getDbType();
		
		poolers.put(((DBDefaultPoolerManager) defaultPoolerManager).jndiName, defaultPoolerManager);
	}

	/**
	 * Gets the db type.
	 *
	 * @return the db type
	 */
	public DBType getDbType() {
		return dbType;
	}
}
