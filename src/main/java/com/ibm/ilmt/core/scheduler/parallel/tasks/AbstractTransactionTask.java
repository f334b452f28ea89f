package com.ibm.ilmt.core.scheduler.parallel.tasks;

import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.scheduler.Task;
import com.ibm.license.mgmt.scheduler.TaskExecutionException;

import java.sql.Connection;
import java.util.Date;

/**
 * The {@link AbstractTransactionTask} is the base class for all tasks which are executing database queries. This task
 * opens and commits transaction (updates) or rollbacks transaction (in case of Exception).
 */
public abstract class AbstractTransactionTask extends Task {

	/**
	 * Default constructor, uses the default isolation level.
	 */
	public AbstractTransactionTask() {
		super();
	}

	/**
	 * Constructor to inject the isolation level
	 * 
	 * @param isolation
	 *            the database isolation level to be applied
	 * 
	 */
	public AbstractTransactionTask(final int isolation) {
		this.isolation = isolation;
	}

	/**
	 * Constructor to use with a mutex
	 * 
	 * @param isolation
	 *            the database isolation level to be applied
	 * @param mutex
	 *            the instance which is shared between tasks
	 * 
	 */
	public AbstractTransactionTask(final int isolation, final Object mutex) {
		super();
		this.isolation = isolation;
		this.mutex = mutex;
	}

	/**
	 * The transaction manager
	 */
	protected ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
	/**
	 * The transaction isolation
	 */
	protected int isolation = Connection.TRANSACTION_READ_COMMITTED;


	@Override
	public Date getFirstExecutionTime() {
		return null;
	}

	@Override
	public long getDelay() {
		return -1;
	}

	/**
	 * The start time of the task.
	 */
	private Date startTime;

	/**
	 * Sets the start time of the process.
	 * 
	 * @param startTime
	 *            The start time of the task to set.
	 */
	protected synchronized void setStartTime(final Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the start time of the last task execution. If return value is <code>null</code> the task was not
	 *         started.
	 */
	@Override
	public synchronized Date getStartTime() {
		return startTime;
	}

	/**
	 * The end time of the task.
	 */
	private Date endTime;

	/**
	 * Sets the end time of the process.
	 * 
	 * @param endTime
	 *            The end time of the task to set.
	 */
	protected synchronized void setEndTime(final Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the end time of the last task execution. If return value is <code>null</code> the task is running (never
	 *         stopped) or was not started.
	 */
	@Override
	public synchronized Date getEndTime() {
		return endTime;
	}

	/**
	 * @return the connection of the transaction opened for the running task
	 */
	protected Connection getConnection() {
		// Valid only while process() holds an open transaction, that is, from within
		// processTask(). The cast assumes the manager hands out a DatabaseTransaction.
		return ((DatabaseTransaction) tm.getTransaction()).getConnection();
	}

	/**
	 * Primary method to execute the database queries. When the method throws an exception the transaction will be roll
	 * backed.
	 * 
	 * @throws Exception
	 *             is thrown when any error occurred
	 * 
	 */
	protected abstract void processTask() throws Exception;

	/**
	 * Frees the local unused references to objects which will not be needed in subsequent runs.
	 */
	protected abstract void freeMemory();

	@SuppressWarnings("static-access")
	@Override
	public void process() throws TaskExecutionException {
		// Fallback level to restore in finally if begin() or getIsolation() throws before the real
		// level is read.
		int transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;

		try {
			setStartTime(new Date());
			// A null end time marks the task as running until finally sets it again.
			setEndTime(null);
			// begin the new transaction
			tm.begin();
			// The previous level is captured before the override so finally can put it back for
			// the next user of the transaction manager.
			transactionIsolationLevel = tm.getIsolation();
			tm.setIsolation(isolation);
			// execute the task
			processTask();
			// commit changes to the database
			tm.commit();
		} catch (final Throwable exc) {
			// Throwable is caught, so Errors also cause a rollback and are wrapped in
			// TaskExecutionException.
			LT.error(AbstractTransactionTask.class.getSimpleName(), "process()", exc);

			// rollback changes in case of error
			tm.rollback();
			// This value is overwritten by the finally block, so the recorded end time always
			// comes from there.
			this.setEndTime(new Date());
			this.failed = true;
			throw new TaskExecutionException(exc);
		} finally {
			// the end time is always set, whether the task succeeded or failed
			this.setEndTime(new Date());
			try {
				tm.setIsolation(transactionIsolationLevel);
			} catch (TransactionException e) {
				// ignored so that it does not hide an exception already being propagated
			}

			// Runs after both successful and failed runs, before the transaction is ended.
			freeMemory();
			tm.end();
		}
	}

}
