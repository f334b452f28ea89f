package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Iterator;

/**
 * This class is a wrapper for database transaction operation
 * 
 */
public class DatabaseTransactionManager implements ITransactionManager {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * At most one transaction is bound per thread. The iterable thread local also lets endAll
	 * reach transactions bound on other threads.
	 */
	private static IterableThreadLocal<ITransaction> local = new IterableThreadLocal<ITransaction>();

	/**
	 * Instantiates a new Database Transaction manager
	 * 
	 */
	public DatabaseTransactionManager() {
	}

	/**
	 * Begin a transaction taking a new database transaction in the default pool
	 * 
	 * @throws TransactionException
	 *             thrown if this operation fails
	 */
	@Override
	public void begin() throws TransactionException {
		// A second begin on the same thread is refused, not joined. Call end or suspend first.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction == null) {
			transaction = new DatabaseTransaction();
			local.set(transaction);
		} else {
			throw new TransactionException("CODDB3008E");
		}
	}

	/**
	 * Begin a transaction taking a new database transaction in the pool specified
	 * 
	 * @param poolerName
	 *            the pooler name
	 * @throws TransactionException
	 *             thrown if this operation fails
	 */
	@Override
	public void begin(String poolerName) throws TransactionException {
		// Same one-per-thread rule as begin(), with the connection taken from the named pooler.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction == null) {
			transaction = new DatabaseTransaction(poolerName);
			local.set(transaction);
		} else {
			throw new TransactionException("CODDB3008E");
		}
	}

	/**
	 * Commit the transaction
	 * 
	 * @throws TransactionException
	 *             thrown if this operation fails
	 */
	@Override
	public void commit() throws TransactionException {
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction == null) {
			// With no bound transaction this throws the unchecked IllegalStateException, not
			// TransactionException.
			throw new IllegalStateException(
					"Try to commit a not existing transaction");
		} else {
			transaction.commit();
		}
	}

	/**
	 * End a transaction and release the connection
	 */
	@Override
	public void end() {
		// Does nothing when no transaction is bound. It neither commits nor rolls back; it only
		// restores isolation, releases the connection and unbinds.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction != null) {
			transaction.releaseConnection();
			local.set((ITransaction) null);
		}
	}

	/**
	 * End a transaction and release the connection to the specified pool
	 * 
	 * @param poolerName
	 *            the pooler name
	 */
	@Override
	public void end(String poolerName) {
		// The name picks the pooler used for release. With an unregistered name the connection is
		// not closed, but the thread is unbound anyway.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction != null) {
			transaction.releaseConnection(poolerName);
			local.set((ITransaction) null);
		}
	}


	/**
	 * Clear all transaction associated to all thread
	 */
	@Override
	public void endAll() 
	{
		LT.info( "Entering clear all" );
		// The calling thread's transaction is released and unbound first. Then every transaction
		// still reachable through the iterator is released and removed, including those of other
		// threads.
		DatabaseTransaction trans  = (DatabaseTransaction)local.get();
		if( trans != null )
		{
			LT.info( "Clear connection for self" );
			trans.releaseConnection();
			local.set((ITransaction) null);
		}
		Iterator<ITransaction> i = local.iterator();
		while( i.hasNext() )
		{
			trans = (DatabaseTransaction)i.next();
			LT.info( "Clear connection from collection" );
			trans.releaseConnection();
			local.remove(trans);
		}
		LT.info( "Exiting clear all" );
	}

	/**
	 * 
	 * Rollback a transaction. This operation never throws any exception to avoid to hide the real cause of an error.
	 */
	@Override
	public void rollback() {
		// Does nothing when no transaction is bound. The transaction stays bound after rollback,
		// so end must still be called.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction != null) {
			transaction.rollback();
		}
	}

	/**
	 * Suspend the transaction to be resumed later
	 * 
	 * @return a handle to the transaction previously associated with the transaction manager
	 */
	@Override
	public ITransaction suspend() {
		// Unbinds without releasing and may return null. The caller then owns the connection until
		// resume or an explicit release.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		local.set((ITransaction) null);
		return transaction;
	}

	/**
	 * Resumes a transaction
	 * 
	 * @param transaction
	 *            the transaction
	 */
	@Override
	public void resume(ITransaction transaction) {
		// A transaction can only be resumed on a thread with none bound. Passing null leaves the
		// thread without a transaction.
		DatabaseTransaction tx = (DatabaseTransaction) local.get();
		if (tx != null) {
			throw new IllegalStateException("Cannot resume the transaction");
		}
		local.set(transaction);
	}

	/**
	 * Gets the current transaction associated to the transaction manager
	 * 
	 * @return the transaction
	 */
	@Override
	public ITransaction getTransaction() {
		return (ITransaction) local.get();
	}

	/**
	 * Gets the isolation level of the current transaction
	 * 
	 * @return the isolation level
	 * @throws TransactionException
	 *             thrown if this operation fails
	 */
	@Override
	public int getIsolation() throws TransactionException {
		// Requires a bound transaction, otherwise IllegalStateException.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction == null) {
			throw new IllegalStateException(
					"Try to commit a not existing transaction");
		}
		return transaction.getIsolation();
	}

	/**
	 * Sets the isolation level of the current transaction
	 * 
	 * @param isolationLevel
	 *            the isolation level
	 * @throws TransactionException
	 *             thrown if this operation fails
	 */
	@Override
	public void setIsolation(int isolationLevel) throws TransactionException {
		// The transaction records the level from before the first change and restores it when the
		// connection is released.
		DatabaseTransaction transaction = (DatabaseTransaction) local.get();
		if (transaction == null) {
			throw new IllegalStateException(
					"Try to commit a not existing transaction");
		}
		transaction.setIsolation(isolationLevel);
	}
}
