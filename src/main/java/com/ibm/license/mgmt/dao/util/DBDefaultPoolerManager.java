package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.DB2TransactionException;
import com.ibm.license.mgmt.util.exceptions.ETLException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * This class implements IPoolerManager to connect to the database. It is used
 * to manage all connections
 * 
 */
public class DBDefaultPoolerManager implements IPoolerManager {
	
	public static final String COPYRIGHT= Copyright.COPYRIGHT;
	public static final String CLASSNAME = DBDefaultPoolerManager.class.getName();
	
	/**
	 * The database JNDI name
	 */
	public String jndiName = "jdbc/ilmtDatabaseConnection";
	
	private DataSource ds = null;

	/**
	 * The Database type
	 */
	public static DBType globalDbType = null;
	
	public DBType dbType = null;
	
	
	/**
	 * Instantiates a new DBDefaultPoolerManager and initializes
	 */
	public DBDefaultPoolerManager()	{
		init();
	}

	/**
	 * Instantiates a new default pooler manager and initializes with a specific JNDI name
	 * @param _jndiName	JNDI name
	 */
	public DBDefaultPoolerManager( String _jndiName ) {
		// A null or empty name keeps the default JNDI name, so this constructor then behaves like
		// the no-argument one.
		if( _jndiName != null && _jndiName.length() > 0 ) {
			jndiName = _jndiName;
		}
		init();
	}
	
	/**
	 * Opens one connection only to read the product name, and the finally block closes it whether
	 * or not detection succeeds. Any failure leaves ds null, which getConnection reports as an
	 * unavailable datasource.
	 */
	private void init() {
		final String METHOD = "init";
		LT.enter(CLASSNAME, "init jndiName is " + jndiName);
		Connection conn = null;
		try {
			ds = (javax.sql.DataSource)DatabaseJndiLookup.getInstance().getService(jndiName);
			conn = ds.getConnection();
			
			String type = conn.getMetaData().getDatabaseProductName();
			
			// Product names are matched by prefix. A name not starting with DB2, MSSQL or
			// Microsoft leaves dbType null and makes this pooler unusable.
			if ( type.startsWith( "DB2" ) ) {
				dbType = DBType.DB2;
		 	} else if (type.startsWith( "MSSQL" ) || type.startsWith( "Microsoft" ) ){
		 		dbType = DBType.MSSQL;
		 	} else {
		 		LT.error(CLASSNAME, METHOD, "Unable to identify type of data source: " + jndiName );
		 		ds = null;
		 	}
			
			// Only the first pooler created in the JVM sets the static type. Later poolers for
			// other JNDI names never overwrite it.
			if( globalDbType == null )
			{
				globalDbType = dbType;
			}
			LT.debug(CLASSNAME, METHOD, "Got Datasource  " + jndiName );
		} catch (ETLException exception) {
			ds = null;
			LT.error(CLASSNAME, METHOD, "Unable to find the data source for " + jndiName );
		} catch (SQLException e) {
			ds = null;
			LT.error(CLASSNAME, METHOD, "Unable to initialize datasource " + jndiName );
		} finally {
			if( conn != null )
			{
				try
				{
					conn.close();
				}
				catch( SQLException e )
				{
					// Ignore
				}
			}
		}
	}

	/**
	 * Provide access to a database connection
	 */
	@Override
	public Connection getConnection() throws TransactionException {
		final String METHOD = "getConnection";
		Connection conn = null;
		Statement stmt = null;
		try {
			if( ds == null ) {
				LT.error(CLASSNAME, METHOD, "The datasource is not available");
				throw new TransactionException("CODDB3008E");
			}
			conn = ds.getConnection();
			
			// Important the autocommit must be set to false 
			// it implies to put a begin transaction 
			conn.setAutoCommit(false);
			
			// Runs on every MSSQL connection handed out, and the SET is issued only when the
			// session language id is not 0.
			if( dbType == DBType.MSSQL )
			{
				stmt = conn.createStatement();
				stmt.execute("IF @@LANGID!=0 " +"SET LANGUAGE us_english");
			}
			LT.debug(CLASSNAME, METHOD, "DB Connection successfully retrieved for " + jndiName );
		}
		catch (SQLException sqle) {
			String msg = "Caught exception: " + sqle.getLocalizedMessage();
				LT.error(CLASSNAME, METHOD, msg );
				throw new DB2TransactionException(sqle);
		} finally {
			// Only the statement is closed here. The connection stays open and belongs to the
			// caller until it goes back through releaseConnection.
			if( dbType == DBType.MSSQL && stmt != null )
			{
				try {
					stmt.close();
				} catch (SQLException e) {
					// Ignore
				}
			}
		}
		return conn;
	}

	/**
	 * Release the connection
	 */
	@Override
	public void releaseConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		}
		catch (SQLException ignore) {
			//Do nothing
		}
	}

	public DBType getDbType() {
		return dbType;
	}

}
