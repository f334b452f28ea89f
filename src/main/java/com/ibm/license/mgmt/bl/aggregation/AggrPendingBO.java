/*
 * Wraps one pending aggregation request: a product, metric and computer group with a start and end
 * date. It also offers static entry points that queue such requests. Almost every static method
 * fetches AggrPendingDAO from DAOFactory and hands its arguments straight to it, often the name of
 * a table whose rows drive the requests. createRequestsForMatchedIcpSlmTags does its own work: it
 * loads candidate requests and clamps each date range between the database creation day and the
 * group's last aggregated day. It then drops ranges that end before they start and inserts the
 * rest. removeInvalidRecordsEnsureTransaction runs its delete inside the caller's transaction or
 * one it opens.
 */
package com.ibm.license.mgmt.bl.aggregation;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.aggregation.LastDatesDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class AggrPendingBO extends BO {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Used as the class label for the LT enter and exit trace lines.
     */
    private static final String CLASS_NAME = AggrPendingBO.class.getName();

    /**
     * Backing value object; every getter and setter reads or writes it directly, so the BO holds
     * no state of its own.
     */
    private AggrPendingDAO.AggrPendingVO vo;

    /**
     * Starts with a fresh, empty value object, to be filled through the setters.
     */
    public AggrPendingBO() {
        vo = new AggrPendingDAO.AggrPendingVO();
    }

    /**
     * Wraps a value object already loaded by the DAO; findAll uses it so each row becomes a BO
     * without copying fields.
     */
    private AggrPendingBO(AggrPendingDAO.AggrPendingVO aggrPendingVO) {
        vo = aggrPendingVO;
    }

    public Date getEndDate() {
        return vo.getEndDate();
    }

    public long getProductId() {
        return vo.getProductId();
    }

    public short getMetricId() {
        return vo.getMetricId();
    }

    public void setProductId(long prodId) {
        vo.setProductId(prodId);
    }

    public Date getStartDate() {
        return vo.getStartDate();
    }

    public void setStartDate(Date startDate) {
        vo.setStartDate(startDate);
    }

    public void setEndDate(Date endDate) {
        vo.setEndDate(endDate);
    }

    public void setGroupId(long groupId) {
        vo.setGroupId(groupId);
    }

    public long getGroupId() {
        return vo.getGroupId();
    }

    public Long getOid() {
        return vo.getOid();
    }

    /**
     * Builds one BO per row in the order the DAO returns them; when the DAO returns no rows the
     * result is an empty list.
     */
    public static List<AggrPendingBO> findAll() throws SlmException {
        AggrPendingDAO dao;
        dao = DAOFactory.getOrCreate(AggrPendingDAO.class);

        List<AggrPendingDAO.AggrPendingVO> voList = dao.findAll();

        List<AggrPendingBO> boList = new ArrayList<AggrPendingBO>();
        for (AggrPendingDAO.AggrPendingVO vo : voList) {
            AggrPendingBO bo = new AggrPendingBO(vo);
            boList.add(bo);
        }
        return boList;
    }

    /**
     * Hands the whole list to the DAO's insertOrUpdate in one call; no BOs are built.
     */
    public static void insertAll(List<AggrPendingDAO.AggrPendingVO> productsForRecalculation) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.insertOrUpdate(productsForRecalculation);
    }

    public static void createRequestsForRebundledProducts(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForRebundledProducts(tableName);
    }

    public static void createRequestsForRebundledProductsAssignedToFlexpoint(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForRebundledProductsAssignedToFlexpoint(tableName);
    }

    public static void createRequestsForRebundledInvenoriesWithDeletedBranchesAfterCatalogUpdate() throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForRebundledInvenoriesWithDeletedBranchesAfterCatalogUpdate();
    }

    public static void createRequestsForExcludedOrIncludedInvenories(String tableName, boolean sessionTable) throws
                                                                                                            SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForExcludedOrIncludedInvenories(tableName, sessionTable);
    }

    /**
     * Delegates to the DAO's createRequestsForProdInvIdsInTemp; the DAO method named
     * createRequestsForProdInvsInTemp is the one createRequestsForAddedInvenories uses.
     */
    public static void createRequestsForProdInvsInTemp(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForProdInvIdsInTemp(tableName);
    }

    public static void createRequestsForIdsInTemp(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForIdsInTemp(tableName);
    }

    /**
     * Forwards to the DAO's createRequestsForChangedFlexpoint; the Bundle suffix exists only on
     * this side.
     */
    public static void createRequestsForChangedFlexpointBundle(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForChangedFlexpoint(tableName);
    }

    public static void createRequestsForChangedFlexpointWithProdInvIds(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForChangedFlexpointWithProdInvIds(tableName);
    }

    public static void createRequestsForChangedFlexpointBundleWithSubquery(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForChangedFlexpointWithSubquery(tableName);
    }

    public static void createRequestsForAddedInvenories(String tableName) throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForProdInvsInTemp(tableName);
    }

    public static void createRequestsForChangedChargeUnits(Collection<List<Long>> productsWithMetrics) throws
                                                                                                        SlmException {
        LT.enter(CLASS_NAME, "createRequestsForChangedChargeUnits()");
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        // An empty collection skips the DAO call, while the enter and exit trace lines are still
        // written.
        if (productsWithMetrics.size() > 0) {
            dao.createRequestsForChangedChargeUnits(productsWithMetrics);
        }
        LT.exit(CLASS_NAME, "createRequestsForChangedChargeUnits()");
    }

    /**
     * Shortcut that fixes the metric to INTERNAL_PVU for the given nodes.
     */
    public static void createRequestsForAllProductsOnNodesPVUOnly(Set<Long> nodeIds) throws SlmException {
        createRequestsForAllProductsWithGivenMetric(nodeIds, MetricType.INTERNAL_PVU);
    }

    public static void createRequestsForAllProductsWithGivenMetric(Set<Long> nodeIds, MetricType metricType) throws
                                                                                                                  SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForAllProductsWithGivenMetric(nodeIds, metricType);
    }

    public static void createRequestsForMatchedSlmTags() throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createRequestsForMatchedSlmTags();
    }

    public static void createRequestsForMatchedIcpSlmTags() throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        // Candidate requests for newly matched tags; their dates are adjusted below before
        // anything is written.
        List<AggrPendingDAO.AggrPendingVO> aggrPendings = dao.findForNewIcpSlmTags();
        Date dbCreation = SlmSystem.getInstance().getDbCreationDay();
        // Each distinct group is looked up once, so many requests in one group cost a single
        // last-date query.
        List<Long> groups = aggrPendings.stream().map(AggrPendingDAO.AggrPendingVO::getGroupId).distinct()
                                        .collect(Collectors.toList());
        Map<Long, Date> lastAggrDates = new HashMap<>();
        for(Long group : groups) {
            lastAggrDates.put(group, findLastAggrDate(group, dbCreation));
        }
        // Clamps each range into the span from dbCreation to the group's last aggregated day. For
        // example, with dbCreation on day 10, a group last aggregated on day 20 and a request
        // spanning days 5 to 25, the range becomes days 10 to 20. The map lookup never yields null
        // because every group in this list was filled above.
        for (AggrPendingDAO.AggrPendingVO ap : aggrPendings) {
            if (ap.getStartDate().before(dbCreation)) {
                ap.setStartDate(dbCreation);
            }
            if (ap.getEndDate().after(lastAggrDates.get(ap.getGroupId()))) {
                ap.setEndDate(lastAggrDates.get(ap.getGroupId()));
            }
        }
        // Keeps ranges whose start is on or before the end, so a single-day range survives. A
        // group with no aggregation history ends one day before dbCreation, so all of its requests
        // are dropped here.
        aggrPendings = aggrPendings.stream().filter(x -> !x.getStartDate().after(x.getEndDate())).collect(Collectors
                                                                                                                  .toList());
        // Skips the insert when every range was filtered out.
        if (!aggrPendings.isEmpty()) {
            dao.insertToIcpTemp(aggrPendings);
        }
    }

    public static void createFlexpointRequestsForMatchedIcpSlmTags() throws SlmException {
        AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
        dao.createFlexpointRequestForNewIcpSlmTags();
    }

    /**
     * Returns the group's last aggregated day, always read for the INTERNAL_PVU metric whatever
     * metric the request has. With no row or no date, it falls back to one day before dbCreation,
     * so it never returns null.
     */
    private static Date findLastAggrDate(long computerGroup, Date dbCreation) throws SlmException {
        LastDatesDAO daoAggrHist = DAOFactory.getOrCreate(LastDatesDAO.class);
        LastDatesDAO.LastDateVO vo = daoAggrHist.findLastDateForMetric(computerGroup, MetricType.INTERNAL_PVU.getId());
        Date lastAggrDate = null;
        if(vo == null || vo.getLastAggregatedDay() == null) {
            lastAggrDate = new Date(dbCreation.getTime() - TimeUnit.DAYS.toMillis(1));
        } else {
            lastAggrDate = vo.getLastAggregatedDay();
        }
        DateUtil.trimHoursGMTCalendar(lastAggrDate);
        return lastAggrDate;
    }

    /**
     * Runs removeInvalidRecords inside the caller's transaction when one is open, otherwise inside
     * one it begins, and commits in both cases. A TransactionException is logged and not rethrown,
     * so the caller carries on; other SlmExceptions still propagate.
     */
    public static void removeInvalidRecordsEnsureTransaction() throws SlmException {
        ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
        ITransaction tr = null;
        try {
            tr = tx_mgr.getTransaction();
            if (tr == null) {
                tx_mgr.begin();
            }
            AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
            dao.removeInvalidRecords();
            tx_mgr.commit();
        } catch (TransactionException e) {
            LT.error("removeInvalidRecords", e);
        } finally {
            // Ends only a transaction this method began, leaving a caller's transaction open for
            // its owner.
            if (tr == null) {
                tx_mgr.end();
            }
        }
    }

    /**
     * Returns false without any query when no aggregation output table exists for the group.
     * Otherwise it asks the DAO, passing null and false for its last two arguments.
     */
    public static boolean checkExistence(Date startTime, long computerGroupId) throws SlmException {
        boolean isOther = SlmSystem.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId);
        if (isOther) {
            AggrPendingDAO dao = DAOFactory.getOrCreate(AggrPendingDAO.class);
            return dao.checkExistence(startTime, computerGroupId, null, false);
        }else{
            return false;
        }
    }
}
