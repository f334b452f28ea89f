/*
 * Runs SlmTagManager as an ETL action, with inProgress true only while the run lasts.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.etl.inventory.builder.util.slmtag.SlmTagManager;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class RunSlmTagManagerAction extends AbstractEtlReadUncommitedAction{
	private static final long serialVersionUID = 124847245757662767L;
	public static final String CLASSNAME = RunSlmTagManagerAction.class.getName(); 
	static final String COPYRIGHT = Copyright.COPYRIGHT; 

	@Override
	protected void doAction() throws SlmException {
		  final String METHOD = "doAction";
		  LT.enter (CLASSNAME, METHOD);
	    	// The finally block resets the flag even when run throws, so the action does not stay
	    	// marked as busy.
	    	inProgress = true;
	    	try {
	    		SlmTagManager.run();
	    	} finally {
	    		inProgress = false;
	    	}
	    	
	    	LT.exit(CLASSNAME, METHOD);
	}

}
