package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.DB2TransactionException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class provides the ITransaction interface to the database
 * 
 */
public class DatabaseTransaction implements ITransaction {

	public static final String COPYRIGHT= Copyright.COPYRIGHT;
	public static final String CLASSNAME = DatabaseTransaction.class.getName();

	private DBResourceManager resourceManager = null;
	private Connection connection = null;

	/**
	 * Sentinel meaning setIsolation has never run. Integer.MIN_VALUE matches none of the JDBC
	 * isolation constants (0, 1, 2, 4, 8).
	 */
	private final int TRANSACTION_LEVEL_NOT_CHANGED = Integer.MIN_VALUE;
	private int originalIsolationLevel = TRANSACTION_LEVEL_NOT_CHANGED;

	/**
	 * The connection is taken in the constructor with autocommit off, so each instance is an open
	 * transaction from creation.
	 */
	public DatabaseTransaction() throws TransactionException {
		resourceManager = DBResourceManager.getInstance();
		connection = resourceManager.getConnection();
	}

	public DatabaseTransaction(String poolerName) throws TransactionException {
		resourceManager = DBResourceManager.getInstance();
		connection = resourceManager.getConnection(poolerName);
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Restores the level captured by the first setIsolation before the connection is returned, so
	 * the changed level does not stay on it. A failed restore is only logged, and the connection
	 * is released anyway.
	 */
	public void releaseConnection() {
		final String METHOD = "releaseConnection";

		try {
			if( originalIsolationLevel != this.TRANSACTION_LEVEL_NOT_CHANGED )
			{
				connection.setTransactionIsolation(originalIsolationLevel);
			}
		} catch( SQLException e )
		{
			LT.error(CLASSNAME, METHOD, e);
		}

		resourceManager.releaseConnection(connection);
	}

	/**
	 * Same restore as releaseConnection(), but the connection is released through the named
	 * pooler. An unknown name only logs a warning and the connection is not closed.
	 */
	public void releaseConnection(String poolerName) {
		final String METHOD = "releaseConnection(String)";

		try {
			if( originalIsolationLevel != this.TRANSACTION_LEVEL_NOT_CHANGED )
			{
				connection.setTransactionIsolation(originalIsolationLevel);
			}
		} catch( SQLException e )
		{
			LT.error(CLASSNAME, METHOD, e);
		}


		resourceManager.releaseConnection(connection, poolerName);
	}

	/**
	 * Commit the database transaction
	 * 
	 * @throws TransactionException
	 *             thrown if the commit fails
	 */
	@Override
	public void commit() throws TransactionException {
		try {
			connection.commit();
		} catch (SQLException sqle) {
			throw new DB2TransactionException(sqle);
		}
	}

	/**
	 * Rollback the transaction This operation never throws exception because it is called to manage potential error
	 * so, if it raises an error it may hide the real problem
	 */
	@Override
	public void rollback() {
		try {
			connection.rollback();
		} catch (SQLException ignore) {
			// We do not raise exceptions here because rollbacks may be called
			// during
			// error management and hide the real error
		}
	}

	/**
	 * Gets the transaction isolation level
	 * 
	 * @return the transaction level
	 * @throws TransactionException
	 *             thrown if this operation fails
	 */
	@Override
	public int getIsolation() throws TransactionException {
		try {
			return connection.getTransactionIsolation();
		} catch (SQLException sqle) {
			throw new DB2TransactionException(sqle);
		}
	}

	/**
	 * Sets the isolation level of the transaction
	 * 
	 * @param isolationLevel
	 *            the isolation level
	 * @throws TransactionException
	 *             thrown if this operation fails
	 */
	@Override
	public void setIsolation(int isolationLevel) throws TransactionException {
		try {
			// Only the first change records the original level. For example, starting at 2, then
			// setting 8 and then 1, release restores 2.
			if( originalIsolationLevel == this.TRANSACTION_LEVEL_NOT_CHANGED)
			{
				originalIsolationLevel = connection.getTransactionIsolation();
			}
			connection.setTransactionIsolation(isolationLevel);
		} catch (SQLException sqle) {
			throw new DB2TransactionException(sqle);
		}
	}

	/**
	 * Gets dB type.
	 *
	 * @return the dB type
	 */
	public DBType getDBType() 
    {
      // Always the default pooler's type, even when this transaction was opened on another pooler.
      return resourceManager.getDbType();
    }
}
