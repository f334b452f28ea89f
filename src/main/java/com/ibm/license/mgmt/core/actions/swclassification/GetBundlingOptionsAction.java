package com.ibm.license.mgmt.core.actions.swclassification;

import com.ibm.license.mgmt.beans.swclassification.BundlingOptionForInstanceBean;
import com.ibm.license.mgmt.bl.swclassification.BundlingOptionsBO;
import com.ibm.license.mgmt.dao.swclassification.BundlingOptionsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;

/**
 * Get list of selectable bundles for given list of instances
 *
 *
 */
public class GetBundlingOptionsAction extends AbstractAction {

    /**
     * Copyright statement.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private final long sessionKey;
    private final boolean includeNotRelated;
    private Long entitledComputerGroupId;
    private BundlingOptionForInstanceBean[] options;

    /**
     * Constructs action
     * 
     * @param sessionKey given session key
     * @param includeNotRelated flag showing to look also for not related instances
     * @param entitledComputerGroupId Entitled Computer Group ID
     * 
     */
    public GetBundlingOptionsAction(long sessionKey, boolean includeNotRelated, Long entitledComputerGroupId) {
        this.sessionKey = sessionKey;
        this.includeNotRelated = includeNotRelated;
        this.entitledComputerGroupId = entitledComputerGroupId;
    }

    @Override
    protected void doAction() throws SlmException {
        List<BundlingOptionsDAO.BundlingOptionsVO> instances = null;

        // With includeNotRelated set, the session key is not used and options are not limited to
        // the session's instances.
        if (includeNotRelated) {
            instances = BundlingOptionsBO.findAllBundlingOptions(entitledComputerGroupId);
        } else {
            instances = BundlingOptionsBO.findBundlingOptions(sessionKey, entitledComputerGroupId);
        }

        // Until doAction runs, options stays null.
        this.options = createBeansFromVos(instances);
    }

    /**
     * Creates a BundlingOptionForInstanceBean table from a list of BundlingOptionsVO's.
     * 
     * @param instances from the database
     * @return a BundlingOptionForInstanceBean table
     */
    private BundlingOptionForInstanceBean[] createBeansFromVos(List<BundlingOptionsDAO.BundlingOptionsVO> instances) {

        // An empty list gives an empty array; a null list throws here.
        BundlingOptionForInstanceBean[] result = new BundlingOptionForInstanceBean[instances.size()];
        BundlingOptionForInstanceBean element = null;
        int i = 0;

        for (BundlingOptionsDAO.BundlingOptionsVO vo : instances) {
            // Each value object maps to one bean, in list order.
            element = new BundlingOptionForInstanceBean(vo.getMetricId(), vo.getReleaseId(), vo.getReleaseName(), vo.getReleaseNumber(), vo.getCharged(), vo.getHasCatalogRelation(), vo.getEntitled());
            result[i++] = element;
        }

        return result;
    }

    /**
     * Return array of found bundles options
     * 
     * @return options
     */
    public BundlingOptionForInstanceBean[] getOptions() {
        // Returns the stored array itself, or null if doAction has not run.
        return this.options;
    }

}
