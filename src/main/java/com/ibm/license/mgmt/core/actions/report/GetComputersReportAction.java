package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.beans.report.ReportComputerBean;
import com.ibm.license.mgmt.bl.report.ReportBO;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This action returns ReportComputerBeans list with information about computers
 * on which product (bundle) aggregated data was measured.
 */
public class GetComputersReportAction extends GetBaseReportAbstractAction {


	private long productId = 0;

	private long bundleId = 0;

	private long nodeId = 0;

	private int quantity = 0;

	private MetricType metricType;

	// Return value of action
	private List<ReportComputerBean> beans = null;

	/**
	 * Executes the action
	 * 
	 * @throws SlmException
	 *             – thrown when executing the SQL query or accessing the DB
	 *             failed
	 */
	@Override
	protected void doValidatedAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		// SELECT extracts data from table CUS_REPORT_COMPUTERS and the columns
		// have different names so it needs
		// mapping of names because the Report Filter uses the CUS_REPORT_VIEW
		// columns names for sort and filter parameters.
		boolean foundQuantity = false;
		// asf must be set before execution; a null filter fails here.
		Map<String, Boolean> sortedColumns = asf.getSortedColumns();
		// if the sorted columns list is null there is no quantity column to
		// find in the list.
		Map<String, Boolean> sc = new LinkedHashMap<String, Boolean>();
		if (sortedColumns != null) {
			// else if there is a compose value column in the sorted columns
			// search.
			for (Iterator<Entry<String, Boolean>> iterator = sortedColumns
					.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, Boolean> entry = iterator.next();
				// Sort expressions written against the view are renamed to the column names this
				// query uses; the sort direction is kept.
				if (entry.getKey()
						.equalsIgnoreCase("( sc.name || ' ' || sc.id)")) {
					sc.put("component", entry.getValue());
					foundQuantity = true;
					continue;
				}else if (entry.getKey()
						.equalsIgnoreCase(" cast(coalesce(chw.deleted_time,chw.last_seen) as date) ")) {
					sc.put("chw_last_seen", entry.getValue());
					foundQuantity = true;
					continue;
				}
				// Any other column is copied under its own name.
				sc.put(entry.getKey(), entry.getValue());
			}
		}
		// The filter is replaced only when a column was renamed; otherwise the original map,
		// possibly null, stays. The replacement stays in asf after this action.
		if (foundQuantity) {
			asf.setSortedColumns(sc);
		}

		// Check if there is data available for this filter.
		if (metricType == MetricType.PVU_SUB_CAP || metricType == MetricType.PVU_FULL_CAP) {
			// Missing aggregated data for the period raises EntityNotFoundException, so beans
			// stays null instead of empty in that case.
			if (!ReportBO.checkExistence(startDate, endDate, computerGroupId,
					productId, metricType, bundleId)) {
				LT.error("There is no aggregated data for the product "
						+ productId + " in given period of time.");
				throw new EntityNotFoundException("CODDB2002E", new Object[] {
						"product", Long.toString(productId) });
			}	
		} else {
		    if (!ReportBO.checkExistence(startDate, endDate, computerGroupId,
				productId, metricType, bundleId)) {
			LT.error("There is no aggregated data for the product "
					+ productId + " in given period of time.");
			throw new EntityNotFoundException("CODDB2002E", new Object[] {
					"product", Long.toString(productId) });
		    }
		}
		beans = ReportBO.getComputersReport(startDate, endDate, computerGroupId,
				productId, bundleId, nodeId, quantity, metricType, asf);
		LT.exit(CLASSNAME, "doAction");
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public void setBundleId(long bundleId) {
		this.bundleId = bundleId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setMetricType(MetricType metricType) {
		this.metricType = metricType;
	}

	public List<ReportComputerBean> getBeans() {
		return beans;
	}
}
