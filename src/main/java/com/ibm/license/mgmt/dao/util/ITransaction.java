package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.util.exceptions.TransactionException;

/**
 * Interface represent transaction.
 */
public interface ITransaction
{
    /**
     * Transaction isolation constants.
     * ISOLATION_READ_UNCOMMITTED=1
     * ISOLATION_READ_COMMITTED=2
     * ISOLATION_REPEATABLE_READ=4
     * ISOLATION_SERIALIZABLE=8
     */
    int ISOLATION_READ_UNCOMMITTED = 1;
    /**
     * These values, like the one above, equal the matching java.sql.Connection TRANSACTION_*
     * constants, and each is a distinct power of two.
     */
    int ISOLATION_READ_COMMITTED = 2;
    int ISOLATION_REPEATABLE_READ = 4;
    int ISOLATION_SERIALIZABLE = 8;

    /**
     * Commit transaction.
     * @throws TransactionException
     * @todo thrown exception message
     */
    void commit()
        throws TransactionException;

    /**
     * Rollback transaction.
     */
    void rollback();

    /**
     * Return isolation level of transaction.
     * @return transaction isolation level
     * @throws TransactionException
     * @todo thrown exception message
     */
    int getIsolation()
        throws TransactionException;

    /**
     * Set the isolation level.
     * @throws TransactionException
     * @todo thrown exception message
     */
    void setIsolation(int level)
        throws TransactionException;
}
