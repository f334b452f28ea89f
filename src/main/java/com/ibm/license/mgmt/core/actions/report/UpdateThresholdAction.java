/*
 * Collects a threshold key and value through setters and, when run, passes them in a single
 * ThresholdDAO.mergeNew call. All setters need to be called before the action runs, since the ID
 * fields start as null and the metric type and threshold start as 0.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.reports.ThresholdDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * This action stores a threshold for given computer group, product, metric and bundle.
 *
 */
public class UpdateThresholdAction extends AbstractAction {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASS_NAME = UpdateThresholdAction.class.getName();

    /**
     * The ID fields are boxed and stay null until set. They go to mergeNew unchanged, so an unset
     * ID reaches the DAO as null.
     */
    private Long computerGroupId = null;
    private Long productId = null;
    private Long bundleId = null;
    private short metricTypeId;
    private int threshold;

    @Override
    protected void doAction() throws SlmException {
        LT.enter(CLASS_NAME, "doAction()");

        ThresholdDAO thresholdDAO = (ThresholdDAO) DAOFactory.getOrCreate(ThresholdDAO.class);

        thresholdDAO.mergeNew(computerGroupId, productId, metricTypeId, bundleId, threshold);

        LT.exit(CLASS_NAME, "doAction()");
    }

    public void setComputerGroupId(Long computerGroupId) {
        this.computerGroupId = computerGroupId;
    }

    public void setBundleId(Long bundleId) {
        this.bundleId = bundleId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public void setMetricTypeId(short metricTypeId) {
        this.metricTypeId = metricTypeId;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
