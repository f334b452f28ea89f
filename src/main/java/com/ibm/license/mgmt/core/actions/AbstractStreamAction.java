package com.ibm.license.mgmt.core.actions;

import com.ibm.license.mgmt.beans.IBean;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.util.List;

/**
 * An action that reads its result in buckets, so that a large result can be streamed (e.g. into
 * a file sent to the client) without holding it all in memory. The caller runs
 * {@link #beginAction()}, then {@link #getNextBucket(int)} as long as it wants more rows, and
 * always {@link #finishAction()} at the end, in a finally block.
 * <p>
 * The action keeps one transaction of the calling thread open from {@link #beginAction()} to
 * {@link #finishAction()}, at the read uncommitted isolation level the report counts use too, so
 * that the query opened by {@link #initializeAction()} stays readable between the buckets.
 */
public abstract class AbstractStreamAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = AbstractStreamAction.class.getName();

	/** whether this action began the thread's transaction and has not ended it yet */
	private boolean transactionStarted;

	/** whether {@link #initializeAction()} succeeded and {@link #closeAction()} is still due */
	private boolean initialized;

	/**
	 * If getIsolation fails in beginAction, endTransaction restores this default.
	 */
	private int previousIsolation = Connection.TRANSACTION_READ_COMMITTED;

	/**
	 * Opens the query of the action (in the transaction begun by {@link #beginAction()}).
	 */
	protected abstract void initializeAction() throws SlmException;

	/**
	 * @return up to limit next rows of the query opened by {@link #initializeAction()}; fewer (or
	 *         none) when the query has no more
	 */
	protected abstract List<IBean> getNextBucketImplementation(int limit) throws SlmException;

	/**
	 * Closes what {@link #initializeAction()} opened.
	 */
	protected abstract void closeAction() throws SlmException;

	/**
	 * Begins a transaction and opens the query of the action. When opening fails, the transaction
	 * is rolled back and ended before the exception is thrown.
	 * 
	 * @throws SlmException
	 *             when no transaction can be begun (e.g. the thread has one already) or the query
	 *             can't be opened
	 */
	public final void beginAction() throws SlmException {
		final String METHOD = "beginAction";
		LT.enter(CLASSNAME, METHOD);
		// A second beginAction is refused while this action holds its transaction. Only
		// endTransaction clears the flag.
		if (transactionStarted) {
			throw new IllegalStateException("The stream action " + getClass().getName() + " has begun already.");
		}
		try {
			tm.begin();
			// The flag is set right after begin, so every later failure, including one in
			// getIsolation, still rolls back and ends the transaction.
			transactionStarted = true;
			previousIsolation = tm.getIsolation();
			tm.setIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			initializeAction();
			// This is set only once the query has opened, so closeAction is never called for a
			// query that did not open.
			initialized = true;
		} catch (TransactionException te) {
			LT.error(CLASSNAME, METHOD, te);
			endTransaction(false);
			// The caller sees an SlmException with the same code and text parameters.
			throw new SlmException(te.getErrorCode(), te.getImplementation().getTextParameters());
		} catch (SlmException | RuntimeException e) {
			LT.error(CLASSNAME, METHOD, e);
			endTransaction(false);
			throw e;
		}
		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * @param limit
	 *            the largest number of rows to read
	 * @return the next rows of the result, up to limit; an empty list when all were read
	 */
	public final List<IBean> getNextBucket(int limit) throws SlmException {
		// This rejects reading before beginAction, after finishAction or after a failed
		// beginAction.
		if (!initialized) {
			throw new IllegalStateException("The stream action " + getClass().getName() + " has not begun.");
		}
		return getNextBucketImplementation(limit);
	}

	/**
	 * Closes the query and ends the transaction begun by {@link #beginAction()}: committed when
	 * the query closed well, else rolled back. Does nothing when {@link #beginAction()} did not
	 * succeed or the action has finished already, so it can always be called in a finally block.
	 */
	public final void finishAction() throws SlmException {
		final String METHOD = "finishAction";
		// It returns at once when nothing began, so a finally block may always call it.
		if (!transactionStarted) {
			return;
		}
		LT.enter(CLASSNAME, METHOD);
		boolean success = false;
		try {
			if (initialized) {
				// The flag is cleared before closeAction, so a failing close is not tried again.
				// If the close throws, success stays false and the finally block rolls back.
				initialized = false;
				closeAction();
			}
			tm.commit();
			success = true;
		} catch (TransactionException te) {
			LT.error(CLASSNAME, METHOD, te);
			throw new SlmException(te.getErrorCode(), te.getImplementation().getTextParameters());
		} finally {
			// Whatever happens, the transaction is ended, with a rollback unless the commit went
			// through.
			endTransaction(success);
		}
		LT.exit(CLASSNAME, METHOD);
	}

	// rolls back unless committed, gives the connection its isolation level back, releases it
	private void endTransaction(boolean committed) {
		// A second call does nothing because the flag is cleared at the end.
		if (!transactionStarted) {
			return;
		}
		initialized = false;
		if (!committed) {
			tm.rollback();
		}
		// A failure here is only logged, so that tm.end() still runs and the connection is
		// released.
		try {
			tm.setIsolation(previousIsolation);
		} catch (TransactionException | RuntimeException e) {
			LT.warning(CLASSNAME, "endTransaction", "The isolation level could not be set back: " + e.getMessage());
		}
		tm.end();
		transactionStarted = false;
	}
}
