/*
 * Base for ETL steps that run inside the transaction handling of the action base class. A service
 * is injected along with parameters, name and priority; process() requires that service, then, if
 * the step is enabled, marks it in progress and runs runActionWithChoosenIsolation(), which each
 * subclass maps to a transactional execute variant. It times that run and calls taskIsComplete()
 * to clear the flag and notify the service. Disabled steps are only logged through the service's
 * logging.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.etl.IEtlProcessor;
import com.ibm.license.mgmt.etl.facade.IEtlService;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Hashtable;

public abstract class AbstractTransactionEtlAction extends AbstractAction implements IEtlProcessor  {
	private static final long serialVersionUID = -3516988237511372687L;
	static final String COPYRIGHT = Copyright.COPYRIGHT;	// Do not make this private
	static final String CLASSNAME = AbstractTransactionEtlAction.class.getName();
	
	private String actionStatusMessage = null;
	protected boolean inProgress = false;

	protected int processingPriority = Integer.MAX_VALUE;
	protected Hashtable<String, String> myParams;  // Parameters
	protected IEtlService myService = null;
	
	public boolean isEnabled = true;

	@Override
	public void process() throws SlmException {		
		// Checked before the enabled flag, so even a disabled step fails without a service; this
		// also keeps the later myService calls in taskIsComplete and in the skip branch from
		// dereferencing null.
		if (null == myService) {
			String msg = "Cant process ETL step '" + identifier + "'. ETL service is null.";
			LT.error(msg);
			throw new SlmException(msg);
		}
		
		if (isEnabled) {
			inProgress = true;
			LT.debug(CLASSNAME, "process()", "Starting execution of step: " + identifier);		
			long st = System.currentTimeMillis();
			// If this throws, the base class has already rolled the transaction back, the
			// exception propagates, and taskIsComplete() is skipped, leaving inProgress true.
			runActionWithChoosenIsolation();

			LT.debug(CLASSNAME, "process()", "Finished execution of step: " + identifier + ", with total time: " + (System.currentTimeMillis() - st)	+ " ms.");
			taskIsComplete();
		} else {

			String msg = CLASSNAME + "::process" + " Step," + identifier + ", skipped because it is disabled";
			myService.getLoggingService().info(msg);
		}
	}

	
	/**
	 * Subclasses choose execute() or executeWithChosenIsolationLevel(); their doAction() runs
	 * between the transaction's begin and commit.
	 */
	protected abstract void runActionWithChoosenIsolation() throws SlmException;

	@Override
	protected String getExtentedMessage() {
		return "Failed step: " + identifier + ". ";
	}

	
	public void taskIsComplete() {
		inProgress = false;
		String msg = "Task is complete " + identifier;
		myService.notifyTaskComplete(this);
		myService.getLoggingService().debug(msg);
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.etl.IEtlProcessor#isInProgress()
	 */
	@Override
	public boolean isInProgress() {
		return this.inProgress;
	}


	public void setProcessingPriority(int v) {
		this.processingPriority = v;
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.etl.IEtlProcessor#getProcessingPriority()
	 */
	@Override
	public int getProcessingPriority() {
		return this.processingPriority;
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.etl.IEtlProcessor#setService(com.ibm.license
	 * .mgmt.etl.facade.IEtlService)
	 */
	@Override
	public void setService(IEtlService service) {
		this.myService = service;
	}


	public IEtlService getService() {
		return this.myService;
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.etl.IEtlProcessor#setParameters(java.util.Hashtable)
	 */
	@Override
	public void setParameters(Hashtable<String, String> parms) {
		this.myParams = parms;
	}

	/* (non-Javadoc)
	 * @see com.ibm.license.mgmt.etl.IEtlProcessor#getParameters()
	 */
	@Override
	public Hashtable<String, String> getParameters() {
		return this.myParams;
	}

	
	public String getActionStatusMessage() {
		return actionStatusMessage;
	}

	
	public void setActionStatusMessage(String actionStatusMessage) {
		this.actionStatusMessage = actionStatusMessage;
	}


	@Override
	public void enable(boolean enable) {
		this.isEnabled = enable;
	}
	
	@Override
	public void enable() {
		this.isEnabled = true;
	}
	
	
	@Override
	public void disable() {
		this.isEnabled = false;
	}
	
	
	@Override
	public boolean isEnabled() {
		return this.isEnabled;
	}

	
	public String identifier = null;

	@Override
	public String getProcessStepName() {
		return this.identifier;
	}

	@Override
	public void setProcessStepName(String name) {
		this.identifier = name;
	}
}
