/*
 * Runs the inventory builder and logs how many product instances it processed. setParameters
 * passes the parameters on to the superclass. It also copies an optional
 * autoBundlingProcessOnlyNewInstances value into the system properties of SlmSystem.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.inventory.builder.InventoryBuilder;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Hashtable;

/**
 * RunInventoryBuilderAction runs the inventory builder.
 */

public class RunInventoryBuilderAction extends AbstractEtlReadUncommitedAction {

    /**
     * Class name constant to mark log entries.
     */
    public static final String CLASSNAME = RunInventoryBuilderAction.class.getName();
    
    /**
     * The copyright string.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
     * Serial version UID 
     */
    private static final long serialVersionUID = -1691215527104926993L;

    /** {@inheritDoc} */
    @Override
    protected void doAction() throws SlmException {
        final String METHOD = "doAction";
        LT.enter(CLASSNAME, METHOD);
        
        InventoryBuilder.run();
        LT.info(CLASSNAME, METHOD, "STATISTICS: " 
        		+InventoryBuilder.getNumberOfProcessedRecords()+" product instances were processed.");
       
    	LT.exit(CLASSNAME, METHOD);
    }

    /**
     * @param parms the parameters to set
     */
    @Override
    public void setParameters(Hashtable<String,String> parms) {
    	
    	// A null argument is replaced by an empty table, so the superclass and the lookup below
    	// never receive null.
    	if (parms == null) {
    		parms = new Hashtable<String,String>();
    	}
    	
    	super.setParameters(parms);

    	String strParam = parms.get("autoBundlingProcessOnlyNewInstances");
    	if ((strParam != null) && (strParam.length() > 0)) {
    		// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
    		// such as "yes" or "1", gives false, so the stored property is always "true" or
    		// "false".
    		boolean autoBundlingProcessOnlyNewInstances = Boolean.parseBoolean(strParam);
			try {
				SlmSystem.getInstance().setProperty("autoBundlingProcessOnlyNewInstances", 
													String.valueOf(autoBundlingProcessOnlyNewInstances));
			} catch (SlmException e) {
				// A failure here is only logged as a warning and not rethrown, so the other
				// parameters stay set.
				LT.warning(CLASSNAME, "setParameters", "Unable to set parameter for autoBundlingProcessOnlyNewInstances.");
			}
    	}
    	 
    }

}
