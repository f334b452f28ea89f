package com.ibm.license.mgmt.etl;

import com.ibm.license.mgmt.etl.facade.IEtlService;
import com.ibm.license.mgmt.util.exceptions.LmtException;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * One step of the ETL tree. This interface extends Serializable, so any field an implementation
 * adds must also be serializable or marked transient.
 */
public interface IEtlProcessor extends Serializable {


	/**
	 * @throws LmtException
	 */
	void process() throws LmtException;


	/**
	 * Enable/disable a specific step in the tree.
	 * 
	 * @param flag
	 */
	void enable(boolean flag);


	/**
	 * Enable a specific step in the tree
	 */
	void enable();


	/**
	 * Disable a specific step in the tree
	 */
	void disable();


	/**
	 * @return flag
	 */
	boolean isEnabled();
	
	/**
	 * Returns the ETL Process Step name
	 * @return ETL Process Step name
	 */
	public String getProcessStepName();
	
	/**
	 * Sets the ETL Process Step name
	 * @param identifier Process Step name
	 */
	public void setProcessStepName(String identifier);
	
	
	/**
	 * Set parameters via hashtable name/value
	 * 
	 * @param h
	 */
	void setParameters(Hashtable<String, String> h);


	/**
	 * @return priority
	 */
	int getProcessingPriority();


	/**
	 * @return h
	 */
	Hashtable<String, String> getParameters();


	/**
	 * Service that a step reports completion to. The transaction-backed base class throws from
	 * process() if this was never set.
	 */
	void setService(IEtlService s);


	/*
	 * Some steps would call async methods and thus allow @process to finish and will set back @inProgress to false when
	 * done.
	 * 
	 * @return flag
	 */
	boolean isInProgress();
}
