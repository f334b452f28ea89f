package com.ibm.ilmt.core.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Base class of the import core's actions. execute() runs the action's business logic in a
 * transaction of its own (in the caller's when the thread has one: an import step running the
 * action), committed when the action succeeds and rolled back when it fails; the failure reaches
 * the caller as an IBMSlmException with the code and parameters of its cause.
 */
public abstract class AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	static final String CLASSNAME = AbstractAction.class.getName();

	/*
	 * Core business logic of the action
	 */
	protected abstract void doAction() throws IBMSlmException, SlmException;

	public void execute() throws IBMSlmException {
		final String METHOD = "execute";
		ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
		// Begin and end run only when the thread has no transaction yet. Commit and rollback run
		// in either case.
		boolean own = tm.getTransaction() == null;
		boolean success = false;
		try {
			if (own) {
				tm.begin();
			}
			doAction();
			tm.commit();
			// Set only after the commit, so a failing commit is rolled back too.
			success = true;
		} catch (TransactionException e) {
			LT.error(CLASSNAME, METHOD, e);
			// The error code is kept and the text parameters are taken from the implementation
			// exception.
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} catch (SlmException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		} finally {
			// Also runs for runtime exceptions and errors, which reach the caller unwrapped.
			if (!success) {
				LT.error(CLASSNAME, METHOD, "Action " + getClass().getName() + " failed. The transaction will be rolled back.");
				tm.rollback();
			}
			if (own) {
				tm.end();
			}
		}
	}

	/**
	 * Runs the action as execute() does, in a transaction of the given isolation level (a
	 * java.sql.Connection TRANSACTION_* constant); the transaction manager gets its former level
	 * back afterwards.
	 */
	public void executeWithChosenIsolationLevel(int isolation) throws IBMSlmException {
		final String METHOD = "executeWithChosenIsolationLevel";
		ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
		boolean own = tm.getTransaction() == null;
		boolean success = false;
		Integer formerIsolation = null;
		try {
			if (own) {
				tm.begin();
			}
			// Read after begin, inside the transaction. It stays null when begin or this read
			// fails, and then nothing is restored.
			formerIsolation = tm.getIsolation();
			tm.setIsolation(isolation);
			doAction();
			tm.commit();
			success = true;
		} catch (TransactionException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} catch (SlmException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		} finally {
			if (!success) {
				LT.error(CLASSNAME, METHOD, "Action " + getClass().getName() + " failed. The transaction will be rolled back.");
				tm.rollback();
			}
			// Restored after commit or rollback and before end. A failure here is only logged, so
			// it cannot replace the action's own exception.
			if (formerIsolation != null) {
				try {
					tm.setIsolation(formerIsolation);
				} catch (TransactionException e) {
					LT.warning(CLASSNAME, METHOD, "The isolation level could not be set back: " + e.getErrorCode());
				}
			}
			if (own) {
				tm.end();
			}
		}
	}
}
