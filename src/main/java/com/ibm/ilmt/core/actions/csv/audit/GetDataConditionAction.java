package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.core.dao.aggregation.LastDatesDAO;
import com.ibm.ilmt.core.dao.reports.IBMAuditSnapshotSupportDAO;
import com.ibm.ilmt.core.etl.core.actions.AbstractAction;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the ILMT part of the data condition of an audit snapshot: for each metric reported, the
 * last day aggregated for the computer group, and, when a metric counted in PVUs is reported, the
 * version of the PVU table.
 */
public class GetDataConditionAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = GetDataConditionAction.class.getName();

	/** the aggregation types whose quantities come from the PVU table */
	private static final Set<AggregationType> PVU_TYPES = EnumSet.of(AggregationType.PVU, AggregationType.PVU_WARM_STANDBY);

	/**
	 * When this is left empty, doAction reads nothing, leaves the map empty and leaves the PVU
	 * table version null. The setter keeps the caller's set, not a copy.
	 */
	private Set<MetricType> metricTypes = new HashSet<MetricType>();

	private long computerGroupId;

	/**
	 * Never cleared, so running doAction a second time adds to the results of the first run.
	 */
	private final Map<Short, Date> aggregationStatus = new HashMap<Short, Date>();

	private Date pvuTableVersion;

	public void setMetricTypes(Set<MetricType> metricTypes) {
		this.metricTypes = metricTypes;
	}

	public void setComputerGroupId(long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction");
		LastDatesDAO lastDatesDAO = DAOFactory.getOrCreate(LastDatesDAO.class);
		boolean pvuMetric = false;
		for (MetricType metricType : metricTypes) {
			LastDatesDAO.LastDateVO vo = lastDatesDAO.findLastDateForMetric(computerGroupId, metricType.getId());
			// A metric without a last date is kept with a null value, so every metric reported has
			// a key.
			aggregationStatus.put(metricType.getId(), vo == null ? null : vo.getLastAggregatedDay());
			// One PVU or PVU_WARM_STANDBY metric is enough for the PVU table version to be read
			// once, after the loop.
			pvuMetric |= PVU_TYPES.contains(metricType.getAggregationType());
		}
		pvuTableVersion = pvuMetric ? DAOFactory.getOrCreate(IBMAuditSnapshotSupportDAO.class).findPvuTableVersion() : null;
		LT.exit(CLASS_NAME, "doAction");
	}

	/** @return metric id -> last day aggregated for the computer group, null when none is yet */
	public Map<Short, Date> getAggregationStatus() {
		return aggregationStatus;
	}

	/** @return the version of the PVU table, null when no PVU metric is reported or no table is imported */
	public Date getPvuTableVersion() {
		return pvuTableVersion;
	}
}
