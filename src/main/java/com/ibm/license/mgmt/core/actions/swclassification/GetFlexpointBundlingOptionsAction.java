package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.beans.swclassification.FlexpointBundlingOptionBean;
import com.ibm.license.mgmt.bl.swclassification.FlexpointBundlingOptionsBO;
import com.ibm.license.mgmt.dao.swclassification.FlexpointBundlingOptionsDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;

/**
 * Action for getting list of available FlexPoint Bundling Options.
 * 
 *
 */
public class GetFlexpointBundlingOptionsAction extends SwClassificationAction {

    /**
     * Copyright statement.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASSNAME = GetFlexpointBundlingOptionsAction.class.getName();
    
    private FlexpointBundlingOptionBean[] options;

    /**
     * Constructs action
     * 
     * @param productMetricIds given product metric iDs
     * 
     */
    public GetFlexpointBundlingOptionsAction(List<Long> productMetricIds) throws SlmException {
        // The given ids go straight to the superclass; this class does no existence check of its
        // own.
        super(productMetricIds);
    }

    @Override
    protected void doSwClassificationAction(String tableName) throws SlmException {
        LT.enter(CLASSNAME, "doSwClassificationAction");
        
        // Options are looked up from the table name passed in, not from the id list directly.
        List<FlexpointBundlingOptionsDAO.FlexpointBundlingOptionsVO> instances = FlexpointBundlingOptionsBO.findBundlingOptions(tableName);
        this.options = createBeansFromVos(instances);
        
        LT.exit(CLASSNAME, "doSwClassificationAction");
    }

    /**
     * Returns list of found available FlexPoint Bundling Options.
     * 
     * @return options
     */
    public FlexpointBundlingOptionBean[] getOptions() {
        // Returns the stored array itself, or null if the action has not run.
        return this.options;
    }
    
    /**
     * Creates a FlexpointBundlingOptionBean table from a list of FlexpointBundlingOptionsVO.
     * 
     * @param instances from the database
     * @return an array of FlexpointBundlingOptionBean
     */
    private FlexpointBundlingOptionBean[] createBeansFromVos(List<FlexpointBundlingOptionsDAO.FlexpointBundlingOptionsVO> instances) {
        // An empty list gives an empty array; a null list throws here.
        FlexpointBundlingOptionBean[] result = new FlexpointBundlingOptionBean[instances.size()];
        FlexpointBundlingOptionBean element = null;
        
        int i = 0;
        for (FlexpointBundlingOptionsDAO.FlexpointBundlingOptionsVO vo : instances) {
            // Only bundle id, name and version are carried over to the bean.
            element = new FlexpointBundlingOptionBean.Builder(vo.getBundleId(), vo.getBundleName()).bundleVersion(vo.getBundleVersion()).build();
            result[i++] = element;
        }

        return result;
    }
}
