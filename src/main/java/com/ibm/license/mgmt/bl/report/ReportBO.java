package com.ibm.license.mgmt.bl.report;

import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.beans.report.ReportComputerBean;
import com.ibm.license.mgmt.beans.report.ReportNodeBeanAbstract;
import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggregatedHWMTimeViewDAO;
import com.ibm.license.mgmt.dao.aggregation.IBMAggregatedMetricOtherViewDAO;
import com.ibm.license.mgmt.dao.aggregation.IBMAggregatedMetricPvuViewDAO;
import com.ibm.license.mgmt.dao.aggregation.IBMAggregatedMetricRvuViewDAO;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundleDAO;
import com.ibm.license.mgmt.dao.hwinventory.ServerCoreTypeRelCurrentDAO;
import com.ibm.license.mgmt.dao.reports.ReportDAO;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A static facade over the report DAOs. Each static method obtains its DAO from
 * DAOFactory.getOrCreate at the call site, and the instance accessors delegate to vo.
 */
public class ReportBO extends BO {

    static final String COPYRIGHT = Copyright.COPYRIGHT;
    private ReportDAO.ReportVO vo;

    /**
     * get a list of usage on products for a report
     * 
     * @param startDate
     * @param endDate
     * @param computerGroupId
     * @param columns
     * @return list of ReportBean
     * @throws SlmException
     */
    public static List<ReportBean> getReport(Date startDate, Date endDate, long computerGroupId, 
    		ReportFilter fc, Set<String> columns, 
    		Collection<AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO> availableCustomFields,
    		boolean getHistoryForAll) throws SlmException {

        ReportDAO reportDAO = DAOFactory.getOrCreate(ReportDAO.class);
        return reportDAO.getLicenseUseForReport(startDate, endDate, computerGroupId, fc, columns,
        		availableCustomFields, getHistoryForAll);
    }

	/**
	 * get a list of usage on products for a report, limited to the given bundles
	 * 
	 * @param startDate
	 * @param endDate
	 * @param computerGroupId
	 * @param columns
	 * @param availableCustomFields
	 * @param getHistoryForAll
	 * @param bundleIds 
	 * @return list of ReportBean
	 * @throws SlmException
	 */
	public static List<ReportBean> getReport(Date startDate, Date endDate, long computerGroupId,
			Set<String> columns, Collection<AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO> availableCustomFields,
			boolean getHistoryForAll, Set<Long> bundleIds) throws SlmException {

		// This overload takes no ReportFilter and limits the rows to the given bundle ids instead.
		ReportDAO reportDAO = DAOFactory.getOrCreate(ReportDAO.class);
		return reportDAO.getLicenseUseForReport(startDate, endDate, computerGroupId, columns,
				availableCustomFields, getHistoryForAll, bundleIds);
	}

    /**
     * get nodes for a for right click action for a product for a certain metric type
     * 
     * @param startDate
     * @param endDate
     * @param computerGroupId
     * @param productId
     * @return list of ReportNodeBeanAbstract
     * @throws SlmException
     */
    public static List<ReportNodeBeanAbstract> getNodesReportForMetric(Date startDate, Date endDate,
            long computerGroupId, long productId, long bundleId, int quantity, ReportFilter fc, MetricType metric)
            throws SlmException {
        // The node list is always taken at the single peak day of the period. When no peak exists
        // the result is an empty list, even for a metric the switch below would reject.
        Date peakDay = getPeakDay(startDate, endDate, computerGroupId, productId, metric, bundleId, quantity);
        if (peakDay == null) {
            return new ArrayList<ReportNodeBeanAbstract>();
        }

        ReportDAO reportDAO = DAOFactory.getOrCreate(ReportDAO.class);
        List<ReportNodeBeanAbstract> theList = null;
        // VIRTUAL_PROCESSOR_CORE and RVU_SUB_CAP share one query keyed by the metric id; the other
        // supported metrics each have their own query. Any metric added here must also be added to
        // the count switch in getNodesReportCountForMetric, so paged lists and their totals agree.
        switch (metric) {
        case VIRTUAL_PROCESSOR_CORE:
        case RVU_SUB_CAP:
            theList = reportDAO.getLicenseUseNodeReportForMetric(peakDay, computerGroupId, productId,
                                                                 fc, metric.getId(), bundleId);
            break;
        case RVU_FULL_CAP:
            theList = reportDAO.getLicenseUseForRvuFullNodeReport(peakDay, computerGroupId, productId,
                                                                  bundleId, fc);
            break;
        case PVU_FULL_CAP:
            theList = reportDAO.getLicenseUseForPvuFullNodeReport(peakDay, computerGroupId, productId,
                                                                  bundleId, fc);
            break;
        case PVU_SUB_CAP:
        	theList = reportDAO.getLicenseUseForPvuSubNodeReport(peakDay, computerGroupId, productId,
                                                                 bundleId, fc);
            break;
        default:
            throw new UnsupportedOperationException();
        }

        return theList;
    }

    /**
     * get count of nodes for a for right click action for a product for a certain metric type
     * 
     * @param startDate
     * @param endDate
     * @param computerGroupId
     * @param productId
     * @return count of nodes
     * @throws SlmException
     */
    public static int getNodesReportCountForMetric(Date startDate, Date endDate, long computerGroupId,
            long productId, long bundleId, int quantity, ReportFilter fc, MetricType metric) throws SlmException {
        // Same peak-day rule as getNodesReportForMetric: no peak gives 0 before the metric is
        // checked.
        Date peakDay = getPeakDay(startDate, endDate, computerGroupId, productId, metric, bundleId, quantity);
        if (peakDay == null) {
            return 0;
        }

        ReportDAO reportDAO = DAOFactory.getOrCreate(ReportDAO.class);

        // This must match the switch in getNodesReportForMetric case for case.
        switch (metric) {
        case VIRTUAL_PROCESSOR_CORE:
        case RVU_SUB_CAP:
            return reportDAO.getLicenseUseNodeReportCountForMetric(peakDay, computerGroupId, productId,
                                                                   fc, metric.getId(), bundleId);
        case RVU_FULL_CAP:
            return reportDAO.getLicenseUseForRvuFullNodeReportCount(peakDay, computerGroupId,
                                                                    productId, bundleId, fc);
        case PVU_FULL_CAP:
            return reportDAO.getLicenseUseForPvuFullNodeReportCount(peakDay, computerGroupId,
                                                                    productId, bundleId, fc);
        case PVU_SUB_CAP:
            return reportDAO.getLicenseUseForPvuSubNodeReportCount(peakDay, computerGroupId, productId,
                                                                   bundleId, fc);
        default:
            throw new UnsupportedOperationException();
        }
    }

    /**
     * get the date of the maximum usage in a time period for a certain metric type for a certain group
     * 
     * @param startDate
     * @param endDate
     * @param computerGroupId
     * @param productId
     * @param metricType
     * @param bundleId
     * @param quantity
     * @return the date of maximum usage
     * @throws SlmException
     */
    public static Date getPeakDay(Date startDate, Date endDate, long computerGroupId, long productId,
            MetricType metricType, long bundleId, int quantity) throws SlmException {
        // A positive bundleId takes precedence over the metric type, so a bundle report is always
        // read from the FLEXPOINT view, whatever metric was passed. A null date from any branch
        // means no usage was found in the period.
        if (bundleId > 0) {
        	// if the report is on an FLEX-POINT Asset
        	
            FlexpointBundleDAO fDAO = DAOFactory.getOrCreate(FlexpointBundleDAO.class);
            FlexpointBundleDAO.FlexpointBundleVO fVO = fDAO.load(bundleId);
            IBMAggregatedMetricOtherViewDAO aggrMetricDAO = 
            	DAOFactory.getOrCreate(IBMAggregatedMetricOtherViewDAO.class);
            // The product comes from the loaded bundle, not from the productId argument, and
            // quantity plays no part in this branch.
            return aggrMetricDAO.getHwmDate(computerGroupId, startDate, endDate, fVO.getProductId(),
            		MetricType.FLEXPOINT, bundleId);
        
        } else if (metricType.equals(MetricType.PVU_FULL_CAP) || metricType.equals(MetricType.PVU_SUB_CAP)) {
            // if the report is on a specific PVU Metric
        	IBMAggregatedMetricPvuViewDAO aggrMetricDAO = 
        		DAOFactory.getOrCreate(IBMAggregatedMetricPvuViewDAO.class);
            // The PVU view takes the dates before the group id, while the RVU and other views take
            // the group id first. Keep the order per DAO when editing these calls.
            return aggrMetricDAO.getHwmDate(startDate, endDate, computerGroupId, productId, bundleId,
                                            metricType, quantity);
        
        } else {
        	// if the report is on an RVU related type of usage
            IBMAggregatedMetricRvuViewDAO aggrMetricDAO = 
            	DAOFactory.getOrCreate(IBMAggregatedMetricRvuViewDAO.class);
            // Every metric that is neither PVU nor bundle-based falls through to the RVU view,
            // including VIRTUAL_PROCESSOR_CORE.
            return aggrMetricDAO.getHwmDate(computerGroupId, startDate, endDate, productId, metricType,
                                            bundleId, quantity);
        }
    }

    /**
     * get the time of the peak usage on a certain day
     * 
     * @param computerGroupId
     * @param productId
     * @param metricType
     * @param bundleId
     * @param hwmDay
     * @return Timestamp
     * @throws SlmException
     */
    public static Timestamp getPeakTimeStamp(long computerGroupId, long productId, MetricType metricType,
            long bundleId, Date hwmDay) throws SlmException {
        // hwmDay is expected to be a day returned by getPeakDay. A null result means no peak
        // timestamp was found for that day.
        AggregatedHWMTimeViewDAO aggrHwmTimeDAO = DAOFactory.getOrCreate(AggregatedHWMTimeViewDAO.class);
        Timestamp hwm = aggrHwmTimeDAO.findHwmTimestamp(computerGroupId, productId, metricType, bundleId,
                                                        hwmDay);
        return hwm;
    }

    /**
     * get the PVUs per core for a node
     * 
     * @param nodeid
     * @return ServerCoreTypeRelCurrentVO
     * @throws SlmException
     */
    public static ServerCoreTypeRelCurrentDAO.ServerCoreTypeRelCurrentVO getPVUsPerCore(long nodeid) throws SlmException {
        ServerCoreTypeRelCurrentDAO scDAO = DAOFactory.getOrCreate(ServerCoreTypeRelCurrentDAO.class);
        ServerCoreTypeRelCurrentDAO.ServerCoreTypeRelCurrentVO pvuPerCore = scDAO.getPvuPerCoreForNode(nodeid);
        return pvuPerCore;
    }

    /**
     * get the computers report for a certain usage of a certain product
     * 
     * @param startDate
     * @param endDate
     * @param computerGroupId
     * @param productId
     * @param bundleId
     * @param nodeId
     * @param quantity
     * @param metricType
     * @param fc
     * @return list of ReportComputerBean
     * @throws SlmException
     */
    public static List<ReportComputerBean> getComputersReport(Date startDate, Date endDate,
            long computerGroupId, long productId, long bundleId, long nodeId, int quantity,
            MetricType metricType, ReportFilter fc) throws SlmException {
        // The lookup has two stages. The peak day is found first, then the exact peak timestamp
        // within that day. The computer rows are those recorded at that timestamp, and a miss at
        // either stage gives an empty list.
        Date hwmDay = getPeakDay(startDate, endDate, computerGroupId, productId, metricType, bundleId, quantity);
        if (hwmDay == null) {
            return new ArrayList<ReportComputerBean>();
        }

        Timestamp hwm = getPeakTimeStamp(computerGroupId, productId, metricType, bundleId, hwmDay);
        if (hwm == null) {
            return new ArrayList<ReportComputerBean>();
        }

        ReportDAO reportDAO = DAOFactory.getOrCreate(ReportDAO.class);
        // Unlike the node queries, this query takes MetricType.getInternalMetricId rather than
        // metric.getId.
        List<ReportComputerBean> theList = reportDAO.getLicenseUseForComputersReport(hwm, computerGroupId,
                                                                                    productId,
                                                                                    MetricType.getInternalMetricId(metricType), bundleId, nodeId, fc);
        return theList;
    }

    /**
     * get the count of the records for the main grid table
     * 
     * @param startDate
     * @param endDate
     * @param computerGroupId
     * @param fc
     * @return int (count)
     * @throws SlmException
     */
    public static int getReportCount(Date startDate, Date endDate, long computerGroupId, ReportFilter fc)
            throws SlmException {
        ReportDAO reportDAO = DAOFactory.getOrCreate(ReportDAO.class);
        return reportDAO.getLicenseUseForReportCount(startDate, endDate, computerGroupId, fc);
    }

    /**
     * check if usage exist for a certain product for a report under the given group
     * 
     * @param startTime
     * @param endTime
     * @param computerGroupId
     * @param productId
     * @param metricType
     * @param bundleId
     * @return is data is available for the report
     * @throws SlmException
     */
    public static boolean checkExistence(Date startTime, Date endTime, long computerGroupId, long productId,
            MetricType metricType, long bundleId) throws SlmException {

        // Here only the metric type chooses the view. A positive bundleId does not switch to the
        // FLEXPOINT view as it does in getPeakDay, and it is passed through unchanged.
        if (metricType.equals(MetricType.PVU_FULL_CAP) || metricType.equals(MetricType.PVU_SUB_CAP)) {
        	IBMAggregatedMetricPvuViewDAO aggrMetricDAO = 
        		DAOFactory.getOrCreate(IBMAggregatedMetricPvuViewDAO.class);
            // As in getPeakDay, the PVU and RVU DAOs take their date and group arguments in
            // different orders.
            return aggrMetricDAO.checkExistence(startTime, endTime, computerGroupId, productId, metricType, bundleId);
        } else {
            IBMAggregatedMetricRvuViewDAO aggrMetricDAO = 
            	DAOFactory.getOrCreate(IBMAggregatedMetricRvuViewDAO.class);
            return aggrMetricDAO.checkExistence(computerGroupId, startTime, endTime, productId, metricType, bundleId);
        }
    }

    /**
     * get the count of the records for the secondary computers table
     * 
     * @param startDate
     * @param endDate
     * @param computerGroupId
     * @param productId
     * @param bundleId
     * @param nodeId
     * @param quantity
     * @param metricType
     * @param fc
     * @return int (count)
     * @throws SlmException
     */
    public static int getComputersReportCount(Date startDate, Date endDate, long computerGroupId,
            long productId, long bundleId, long nodeId, int quantity, MetricType metricType, ReportFilter fc)
            throws SlmException {
        // This count follows the same peak-day, then peak-timestamp lookup as getComputersReport,
        // so the count describes the same rows.
        Date hwmDay = getPeakDay(startDate, endDate, computerGroupId, productId, metricType, bundleId, quantity);
        if (hwmDay == null) {
            return 0;
        }

        Timestamp hwm = getPeakTimeStamp(computerGroupId, productId, metricType, bundleId, hwmDay);
        ReportDAO reportDAO = DAOFactory.getOrCreate(ReportDAO.class);
        return reportDAO.getLicenseUseForComputersReportCount(hwm, computerGroupId, productId,
                                                              MetricType.getInternalMetricId(metricType), bundleId, nodeId, fc);
    }

    public String getMetricType() {
        return vo.getMetricType();
    }

    public void setMetricType(String metricType) {
        vo.setMetricType(metricType);
    }

    /**
     * Known metric codes map to display labels, and any other code is returned unchanged. The
     * stored metric type must be non-null, because equals is called on it.
     */
    public String getMetricTypeString() {
        String metricType = vo.getMetricType();
        if (metricType.equals("PVU_FULL_CAP")) {
            return "PVU Full Capacity";
        } else if (metricType.equals("PVU_SUB_CAP")) {
            return "PVU Sub Capacity";
        } else if (metricType.equals("RVU_FULL_CAP")) {
            return "RVU Full Capacity";
        } else if (metricType.equals("RVU_SUB_CAP")) {
            return "RVU Sub Capacity";
        } else if (metricType.equals("STG_FULL_CAP")) {
            return "STG Full Capacity";
        } else if (metricType.equals("STG_SUB_CAP")) {
            return "STG Sub Capacity";
        }
        return vo.getMetricType();
    }

    public int getQuantity() {
        return vo.getQuantity();
    }

    public void setQuantity(int quantity) {
        vo.setQuantity(quantity);
    }

    public Date getStartDate() {
        return vo.getStartDate();
    }

    public void setStartDate(Date startDate) {
        vo.setStartDate(startDate);
    }

    public Date getEndDate() {
        return vo.getEndDate();
    }

    public void setEndDate(Date endDate) {
        vo.setEndDate(endDate);
    }

    public String getName() {
        return vo.getName();
    }

    public void setName(String name) {
        vo.setName(name);
    }

}
