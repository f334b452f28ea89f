/*
 * Replaces the custom quantity of one product metric, for a computer group and an optional bundle,
 * over a date range in the periodic customization table, then writes an audit entry and queues
 * reaggregation from the range start. The Builder fixes the target and the range. doAction first
 * validates everything, which also fills the names the audit entry needs. It then deletes the
 * records inside the range and moves the times of neighbouring records through the DAO. Next it
 * inserts the new record and the tails of records that ran past the range, and merges records that
 * hold the same quantity. With no quantity, the range is only cleared.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrMetricPeriodicCustomizationDAO;
import com.ibm.license.mgmt.dao.aggregation.AggrMetricVO;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitlesDAO;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundleDAO;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundlesDetailDAO;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.sam.MetricDAO;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.etl.actions.audit.trail.AuditTrailEntry;
import com.ibm.license.mgmt.etl.actions.audit.trail.UpdateAuditTrailAction;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.util.DateValue;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class SetCustomAggrMetricAction extends AbstractAction {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASSNAME = SetCustomAggrMetricAction.class.getName();

    /**
     * Set only through the Builder. A bundleId of 0 means no bundle, and every bundle-specific
     * step is skipped.
     */
    private final long userId;
    private final long computerGroupId;
    private final long bundleId;
    private final long productId;
    private final int metricId;

    private final Date startTime;
    private final Date endTime;
    /**
     * When empty, no new record is written and merging is skipped, so the range is left cleared;
     * the audit entry is also of a different type.
     */
    private final Optional<Long> quantity;

    public static class Builder {
        private final long userId;
        private final long productId;
        private final int metricId;

        private Optional<Long> quantity = Optional.empty();
        private long computerGroupId = AggregationGroup.ALL_COMPUTERS_GROUP_ID;
        private long bundleId = 0;
        /**
         * These defaults are read when the Builder is created. The range starts at the DB creation
         * day, the earliest start validate accepts, and ends at the maximum timestamp, which
         * doAction treats as open-ended.
         */
        private Date startTime = SlmSystem.getInstance().getDbCreationDay();
        private Date endTime = new Date(DBUtility.GMT_MAX_END_TIMESTAMP.getTime());

        public Builder(long userId, long productId, int metricId) {
            this.userId = userId;
            this.productId = productId;
            this.metricId = metricId;
            // The user's own computer group replaces the all-computers default above. A caller
            // that wants another group must call computerGroupId, and validate then checks that
            // the user may reach that group.
            this.computerGroupId = SlmSystem.getInstance().getComputerGroupId(userId);
        }

        public Builder computerGroupId(long computerGroupId) {
            this.computerGroupId = computerGroupId;
            return this;
        }

        public Builder bundleId(long bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public Builder startTime(Date startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(Date endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * Must not be null, because doAction and mergeRecords call isPresent on it; pass an empty
         * Optional to clear the range.
         */
        public Builder quantity(Optional<Long> quantity) {
            this.quantity = quantity;
            return this;
        }

        public SetCustomAggrMetricAction build() {
            return new SetCustomAggrMetricAction(this);
        }
    }

    private SetCustomAggrMetricAction(Builder builder) {
        this.userId = builder.userId;
        this.computerGroupId = builder.computerGroupId;
        this.bundleId = builder.bundleId;
        this.productId = builder.productId;
        this.metricId = builder.metricId;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.quantity = builder.quantity;
    }

    /**
     * Filled by validate and read by updateAuditTrail, so validate must run first. bundleName
     * stays null when bundleId is 0.
     */
    private String productName;
    private String bundleName;
    private String computerGroupName;

    @Override
    protected void doAction() throws SlmException {
        // Runs before any write, so a rejected request changes nothing, and it also sets the names
        // used by the audit entry.
        validate();

        AggrMetricPeriodicCustomizationDAO dao = (AggrMetricPeriodicCustomizationDAO) DAOFactory
                .getOrCreate(AggrMetricPeriodicCustomizationDAO.class);

        // get records reaching beyond the time range - their remainder after the range is re-inserted below
        List<AggrMetricVO> aggrMetrics = dao.findRecordsWithWiderScope(computerGroupId, bundleId, productId, metricId, startTime,
                endTime);

        // delete records within the time range
        dao.delete(computerGroupId, bundleId, productId, metricId, startTime, endTime);

        // get start/end of existing custom metrics - will be updated in following steps
        Date dayBeforeStartTime = new Date(startTime.getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
        // Worked case: for a range from day 10 to day 20, dayBeforeStartTime is day 9 and
        // dayAfterEndTime is day 21, so neighbours are moved to end on day 9 and start on day 21
        // with no gap or overlap. A maximum end is kept as is, so an open-ended range is not
        // pushed one day past the maximum.
        Date dayAfterEndTime = DateUtil.isMaxDate(endTime) ? endTime : new Date(endTime.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));

        // These calls run before the insert below, so neither the new record nor the re-inserted
        // tails, which already carry their final times, are changed by them.
        dao.updateEndTime(computerGroupId, bundleId, productId, metricId, dayBeforeStartTime);
        dao.updateStartTime(computerGroupId, bundleId, productId, metricId, startTime, dayAfterEndTime);

        List<AggrMetricVO> toInsert = new ArrayList<>();

        // With a quantity, one record covering exactly startTime to endTime is built; without one,
        // nothing fills the range.
        if (quantity.isPresent()) {
            AggrMetricVO newAggrMetric = new AggrMetricVO.Builder(productId, metricId, quantity.get())
                    .computerGroupId(computerGroupId)
                    .bundleId(bundleId)
                    .startTime(startTime)
                    .endTime(endTime)
                    .build();
            toInsert.add(newAggrMetric);
        }

        // Each copy starts at dayAfterEndTime and keeps its own end and quantity. For an
        // open-ended range, the copy therefore starts at the maximum end.
        toInsert.addAll(
                aggrMetrics
                    .stream()
                    .map(vo -> copyAggrMetricWithNewStartTime(vo, dayAfterEndTime))
                    .collect(Collectors.toList()));

        // Skips the DAO call when the list is empty, as happens when a range is cleared and no
        // record extended past it.
        if (!toInsert.isEmpty()) {
            dao.insert(toInsert);
        }

        // Runs after the insert, so the newly written record can be joined with neighbours that
        // hold the same quantity.
        mergeRecords();

        updateAuditTrail();

        ((AggrPendingDAO)DAOFactory.getOrCreate(AggrPendingDAO.class))
            .createRequestForSingleRecord(computerGroupId, productId, metricId, startTime);

        // A bundle-level request is queued only for a real bundle, in addition to the
        // product-level request above. Both start at startTime.
        if (bundleId != 0) {
            ((AggrPendingDAO)DAOFactory.getOrCreate(AggrPendingDAO.class))
                .createFlexpointRequestForSingleRecord(computerGroupId, bundleId, startTime);
        }          
    }

    /**
     * Looks up the records with the new quantity that the DAO reports as mergeable around the
     * range. If more than one comes back, they are folded into the earliest record. Worked case:
     * records for days 1–9, 10–20 and 21–30, all with quantity 5, give minStartTime day 1 and
     * maxEndTime day 30. The record starting on day 1 is set to end on day 30, then the records
     * from day 10 to day 30 are deleted, leaving one record for days 1–30.
     */
    private void mergeRecords() throws SlmException {
        AggrMetricPeriodicCustomizationDAO dao = (AggrMetricPeriodicCustomizationDAO) DAOFactory
                .getOrCreate(AggrMetricPeriodicCustomizationDAO.class);

        // get and merge records with same quantity as newly added
        if (quantity.isPresent()) {
            List<AggrMetricVO> newAggrMetric = dao.findRecordsToMerge(computerGroupId, bundleId, productId, metricId, quantity.get(), startTime,
                    endTime);

            // A single record has nothing to merge with.
            if (newAggrMetric.size() > 1) {
                Date minStartTime = newAggrMetric.stream().map(AggrMetricVO::getStartTime).min(Comparator.naturalOrder()).orElse(startTime);
                Date maxEndTime = newAggrMetric.stream().map(AggrMetricVO::getEndTime).max(Comparator.naturalOrder()).orElse(endTime);

                dao.updateEndTime(computerGroupId, bundleId, productId, metricId, minStartTime, maxEndTime);

                // The earliest start after minStartTime marks the first record to drop. The orElse
                // fallback applies only if every found record shares minStartTime.
                Date startTimeToDelete = newAggrMetric.stream().map(AggrMetricVO::getStartTime) //
                        .filter(t -> t.after(minStartTime)) //
                        .min(Comparator.naturalOrder()) //
                        .orElse(endTime);

                dao.delete(computerGroupId, bundleId, productId, metricId, startTimeToDelete, maxEndTime);
            }
        }
    }

    /**
     * Builds the audit entry from the names set by validate. The entry type depends on whether a
     * quantity is given. Start and end are logged as the GMT day of the preceding midnight, and
     * the bundle name and quantity are added only when present.
     */
    private void updateAuditTrail() throws SlmException {
        AuditTrailEntry.Builder auditTrailBuilder = new AuditTrailEntry.Builder(userId, computerGroupId, AuditTrailsDAO.TargetType.COMPUTER_GROUP,
                quantity.isPresent() ? 52 : 53).
        param1(productName).
        param2(String.valueOf(metricId)).
        param5(computerGroupName).
        param6(DateValue.formatDay(new DateValue(startTime.getTime()).getGmtLastMidNightDate())).
        param7(DateValue.formatDay(new DateValue(endTime.getTime()).getGmtLastMidNightDate()));

        if (bundleId != 0) {
            auditTrailBuilder.param3(bundleName);
        }

        quantity.ifPresent(value -> auditTrailBuilder.param4(String.valueOf(value)));

        UpdateAuditTrailAction action = new UpdateAuditTrailAction(auditTrailBuilder.build());

        action.executeNoTransaction();
    }

    /**
     * Checks run in order; the first failure logs and throws BadRequestException before doAction
     * writes anything. A start equal to the end passes, because only a start after the end is
     * rejected.
     */
    private void validate() throws SlmException {
        final String METHOD = "validate";

        if (startTime.after(endTime)) {
            LT.error(CLASSNAME, METHOD, String.format("Start date: %s is not before end date: %s", startTime, endTime));
            throw new BadRequestException("CODIF8156E", new Object[] { startTime, endTime });
        }

        if (startTime.before(SlmSystem.getInstance().getDbCreationDay())) {
            LT.error(CLASSNAME, METHOD, String.format("Start date: %s is before DB creation date: %s", startTime,
                    SlmSystem.getInstance().getDbCreationDay()));
            throw new BadRequestException("CODIF8160E",
                    new Object[] { startTime, SlmSystem.getInstance().getDbCreationDay() });
        }

        SoftwareTitlesDAO.SoftwareTitleVO product = ((SoftwareTitlesDAO) DAOFactory.getOrCreate(SoftwareTitlesDAO.class)).findProductForGivenId(productId);
        if (product == null) {
            LT.error(CLASSNAME, METHOD, "Product with given ID does not exists (" + productId + ").");
            throw new BadRequestException("CODDB2002E", new Object[] { "productId", productId });
        }
        productName = product.getName();

        // Only metrics listed in MetricDAO's default names pass here, and the loop below then
        // refuses the aggregable ones, so only non-aggregable metrics can be customized.
        if (!MetricDAO.defaultMetricsNames.containsKey((long) metricId)) {
            LT.error(CLASSNAME, METHOD, "Metric with given ID does not exists (" + metricId + ").");
            throw new BadRequestException("CODDB2002E", new Object[] { "metricId", metricId });
        }

        for (short id : MetricType.allAggregableMetricIds) {
            if (metricId == id) {
                LT.error(CLASSNAME, METHOD, "Metric with given ID is aggregated and cannot be customized (" + metricId + ").");
                throw new BadRequestException("CODIF0667E", new Object[] {});
            }
        }

        if (!((ProductMetricDAO) DAOFactory.getOrCreate(ProductMetricDAO.class)).checkExistence(productId, metricId)) {
            LT.error(CLASSNAME, METHOD, "There is no relation between productId=" + productId + " and metricId=" + metricId + ".");
            throw new BadRequestException("CODDB2002E", new Object[] { "productId|metricId", productId + "|" + metricId });
        }

        if (bundleId != 0) {
            // Any SlmException from loading the bundle is reported as a missing bundle, whatever
            // its cause.
            try {
                FlexpointBundleDAO.FlexpointBundleVO bundleVO = (FlexpointBundleDAO.FlexpointBundleVO) ((FlexpointBundleDAO) DAOFactory.getOrCreate(FlexpointBundleDAO.class))
                        .load(bundleId);
                bundleName = bundleVO.getName();
            } catch(SlmException e){
                LT.error(CLASSNAME, METHOD, "Flexpoint bundle with given ID does not exists (" + bundleId + ").");
                throw new BadRequestException("CODDB2002E", new Object[] { "bundleId", bundleId });
            }

            if (!((FlexpointBundlesDetailDAO) DAOFactory.getOrCreate(FlexpointBundlesDetailDAO.class)).isBundleRelationExists(productId,
                    metricId, bundleId)) {
                LT.error(CLASSNAME, METHOD, "Flexpoint bundle with with productId=" +
                        productId + ", metricId=" + metricId + " and bundleId=" + bundleId + " does not exist.");
                throw new BadRequestException("CODDB2002E", new Object[] { "productId|metricId|bundleId", productId + "|" + metricId + "|" + bundleId });
            }
        }
       
        // Fails unless the group is the user's own group or one of its child groups.
        new UserComputerGroupValidationAction(userId, computerGroupId).executeNoTransaction();

        // The name returned here is stored for the audit entry.
        computerGroupName = ((ComputerGroupDAO) DAOFactory.getOrCreate(ComputerGroupDAO.class))
                .checkGroupExists(computerGroupId);
    }

    /**
     * Copies every field of old except its start time, so the copy keeps the old quantity, group,
     * bundle and end.
     */
    private static AggrMetricVO copyAggrMetricWithNewStartTime(AggrMetricVO old, Date newStartTime) {
        return new AggrMetricVO.Builder(old.getProductId(), old.getMetricId(), old.getQuantity())
                .computerGroupId(old.getComputerGroupId())
                .bundleId(old.getBundleId())
                .startTime(newStartTime)
                .endTime(old.getEndTime())
                .build();
    }
}
