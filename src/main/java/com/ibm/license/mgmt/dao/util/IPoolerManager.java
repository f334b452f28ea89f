package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.util.exceptions.TransactionException;

import java.sql.Connection;

/**
 * Interface represent pool of connections to a data source.
 */
public interface IPoolerManager
{
    /**
     * Return new connection. Physical connection to the data source will
     * be created, if the pool is handling this way and data source
     * isn't busy.
     * @return Connection to the data store.
     * @throws TransactionException in the case, when the data store is
     * busy or not accessible. Method doesn't return null!
     */
    public Connection getConnection()
        throws TransactionException;

    /**
     * Free connection to the data store.
     * @param connection to the data store.
     */
    public void releaseConnection(Connection connection);
}
