package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;

/**
 * <p>
 * This is the base class for called method actions. This class provides
 * skeleton methods necessary for the proper implementation of the action in
 * terms of it's business logic and any custom operations of any type the action
 * might need.
 */
public abstract class AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	static final String CLASSNAME = AbstractAction.class.getName();

	/**
	 * Taken once per instance when it is constructed. commit() below gets the manager from the
	 * factory again instead of using this field.
	 */
	protected ITransactionManager tm = TransactionManagerFactory.getTransactionManager();

	protected void beforeAction() throws SlmException {
		// Intentionally left empty. Extending classes may override it if needed.
	}

	protected void afterAction() throws SlmException {
		// Intentionally left empty. Extending classes may override it if needed.
	}

	protected void finalizeAction() {
		// Intentionally left empty. Extending classes may override it if needed.
	}

	/*
	 * Core business logic of the action
	 */
	protected abstract void doAction() throws SlmException;

	// This is private method to not allow overrides of action() method
	private void action() throws SlmException {
		// The order is fixed: if beforeAction throws, doAction and afterAction are skipped and the
		// caller's failure handling takes over.
		beforeAction();
		doAction();
		afterAction();
	}

	/**
	 * Runs the action in its own transaction: begin, action, then commit. Every failure is logged,
	 * rolled back and rethrown as SlmException; anything that is not an SlmException or
	 * TransactionException becomes CODDB2102E.
	 */
	public void execute() throws SlmException {
		final String METHOD = "execute";

		boolean success = false;

		try {
			tm.begin();
			action();

			tm.commit();
			// Set only after commit returns, so a failing commit is also rolled back in finally.
			success = true;

		} catch (TransactionException te) {
			LT.error("execute failed", te);
			// The rethrown exception keeps the transaction error's code and text parameters.
			throw new SlmException(te.getErrorCode(), te.getImplementation().getTextParameters());
		} catch (SlmException slme) {
			LT.error("execute failed", slme);
			throw slme;
		} catch (Exception e) {
			LT.error("execute failed - unexpected exception", e);
			throw new SlmException("CODDB2102E");
		} catch (Error e) {
			LT.error("execute failed - unexpected error", e);
			throw new SlmException("CODDB2102E");
		} catch (Throwable e) {
			LT.error("execute failed - unexpected throwable", e);
			throw new SlmException("CODDB2102E");
		} finally {
			if (!success) {
				String msg = "" + CLASSNAME + "::" + METHOD + ":: Action failed. " + getExtentedMessage()
						+ "The transaction will be rolled back.";
				LT.error(msg);
				tm.rollback();
			}
			// Called on both success and failure, before the transaction is ended.
			finalizeAction();
			tm.end();
		}
	}
	
	/**
	 * Extra text for the rollback log line in execute(). Subclasses return step details here.
	 */
	protected String getExtentedMessage() {
		return "";
	}
	
	/**
	 * Same as execute(), but it switches isolation right after begin and restores the earlier
	 * level in finally.
	 */
	public final void executeWithChosenIsolationLevel(int isolation) throws SlmException {	
		boolean success = false;
		
		final String METHOD = "executeWithChosenIsolationLevel";
		
		// Fallback level restored in finally if begin or getIsolation throws before the real level
		// is read.
		int transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		

		try {
			tm.begin();
			transactionIsolationLevel = tm.getIsolation();
			tm.setIsolation(isolation);
			action();
			tm.commit();
			success = true;

		} catch (TransactionException te) {
			LT.error("execute failed", te);
			throw new SlmException(te.getErrorCode(), te.getImplementation().getTextParameters());
		} catch (SlmException slme) {
			LT.error("execute failed", slme);
			throw slme;
		} catch (Exception e) {
			LT.error("execute failed - unexpected exception", e);
			throw new SlmException("CODDB2102E");
		} catch (Error e) {
			LT.error("execute failed - unexpected error", e);
			throw new SlmException("CODDB2102E");
		} catch (Throwable e) {
			LT.error("execute failed - unexpected throwable", e);
			throw new SlmException("CODDB2102E");
		} finally {
			if (!success) {
				LT.error("" + CLASSNAME + "::" + METHOD + " Action failed. The transaction will be rolled back.");
				tm.rollback();
			}
			// A failure to restore is swallowed, so it cannot replace the original exception or
			// stop finalizeAction and end from running.
			try {
				tm.setIsolation(transactionIsolationLevel);
			} catch (TransactionException e) {
				// do nothing
			}
			finalizeAction();
			tm.end();
		}
	}
	
	/**
	 * Method allows to execute action() body in case when Transaction Manager
	 * is already running.
	 * Should be called in action.transaction existence is garantied
	 * @throws the SlmException is no transaction exists.
	 */
	public final void executeNoTransaction() throws SlmException {
		// Joins the caller's open transaction. There is no begin, commit or rollback here, so the
		// caller decides the outcome.
		if( tm.getTransaction() != null) {
			action();
		} else {
			LT.error(CLASSNAME,"executeNoTransaction",
				"An error occured: there is no active transaction when "+
				"invoking executeNoTransaction method in class: " + getClass().getName());
		    throw new SlmException("CODDB2005E");
		}
	}

	/**
	 * set the transaction isolation to be used in the transaction
	 * @param isolation - the transaction isolation
	 * @return none
	 * @exception TransactionException - if something goes wrong with
	 *            executing SQL
	 */   	
	public void setTransactionIsolation(int isolation) throws TransactionException {
		tm.setIsolation(isolation);
	}

	/**
	 * Returns the transaction isolation
	 * @return - transaction isolation
	 * @exception TransactionException - if something goes wrong with
	 *            executing SQL
	 */  
	public int getTransactionIsolation() throws TransactionException {
		return tm.getIsolation();
	}
		
	
	/**
	 * Commits ongoing transaction. To use only in {@link #doAction()}
	 *  @throws SlmException
	 */
	protected void commit() throws SlmException {
		// Uses the factory's manager, not the tm field. execute() still calls commit or rollback
		// after doAction returns.
		try {
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (TransactionException exc) {
			throw new SlmException(exc.getErrorCode(), exc.getImplementation().getTextParameters());
		}
	}
}
