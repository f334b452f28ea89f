package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.slmtag.SystemOptionsDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * PreviewFeatureEnabledAction is an action which returns a value indicating if the 
 * given preview feature is enabled. Value may be null if no proper parameter has been provided
 * or no System Option with given preview name exists.
 *
 */

public class PreviewFeatureEnabledAction extends AbstractAction {
    /**
     * Class name constant to mark log entries.
     */
    public final static String CLASSNAME = 
        PreviewFeatureEnabledAction.class.getName();

    /**
     * The copyright string.
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Stays null until doAction runs; afterwards it holds whatever the DAO returned for
     * previewName.
     */
    private Boolean value = null;
    
    private String previewName = null;

    /** {@inheritDoc} */
    @Override
    protected void doAction() throws SlmException {
        final String METHOD = "doAction";
        LT.enter(CLASSNAME, METHOD);
        
        SystemOptionsDAO systemOptionsDAO = DAOFactory.getOrCreate(SystemOptionsDAO.class);
        value = systemOptionsDAO.getBooleanValue(previewName);
        
        LT.exit(CLASSNAME, METHOD);
    }

    public Boolean getValue() {
        return value;
    }
    
    /**
     * Must be set before the action runs; doAction passes it to the DAO unchanged.
     */
    public void setPreviewName(String previewName) {
        this.previewName = previewName;
    }
}
