/*
 * Moves a product's bundle details through ProductBundleTempDAO, but only when the metric given
 * before execution is PVU or VPC warm standby; any other metric leaves the data unchanged.
 */
package com.ibm.ilmt.core.actions.bundle;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleTempDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public class AddMetricToProductAction extends AbstractAction{

	private Long productId;
	private Long metricId;

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		// Both setters must be called before the action runs; the metric id is narrowed to a short
		// before it is compared with the MetricType ids.
		if (metricId.shortValue() == MetricType.PVU_WARM_STANDBY.getId() ||
				metricId.shortValue() == MetricType.VPC_WARM_STANDBY.getId()) {
			ProductBundleTempDAO bundleDAO = (ProductBundleTempDAO)
					DAOFactory.getOrCreate(ProductBundleTempDAO.class);
			bundleDAO.moveWarmStandByBundleDetails(productId, metricId);
		}
	}


	/************************* Setters **********************/
	public void setProductId(Long productId) {
		this.productId = productId;
	}

	public void setMetricId(Long metricId) {
		this.metricId = metricId;
	}

}
