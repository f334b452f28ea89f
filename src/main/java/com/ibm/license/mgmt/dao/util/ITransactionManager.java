package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

/**
 * Interface represent manager responsible for transaction notions.
 */
public interface ITransactionManager
{
    /**
     * Represents copyright of this class or its members.
     */
    String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Begin the transaction.
     * @throws TransactionException
     * @todo nested transactions? what if a transaction is opened?
     */
    void begin()
        throws TransactionException;

    /**
     * Begin the named transaction.
     * Throws an exception when the transaction has already started.
     * @param name non-null name of the started transaction to distinguish between the others
     * @throws TransactionException
     */
    void begin(String name)
            throws TransactionException;

    /**
     * Commit the transaction.
     * @throws TransactionException
     * @todo nested transactions? what if a transaction is opened?
     */
    void commit()
        throws TransactionException;

    /**
     * End the transaction.
     */
    void end();

    /**
     * End the named transaction.
     * @param name started transaction to end
     */
    void end(String name);

    /**
     * Rollback the transaction.
     */
    void rollback();

    /**
     * Suspend the transaction. Returns the current started transaction.
     */
    ITransaction suspend();

    /**
     * Continue the suspended transaction.
     */
    void resume(ITransaction transaction);

    /**
     * Get the current started transaction.
     * @return current started transaction
     */
    ITransaction getTransaction();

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

    /**
     * Remove all initiated transactions.
     */
    void endAll();
}
