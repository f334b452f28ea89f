package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * The days up to which the aggregates are calculated (adm.aggr_last_dates), as the import of late
 * hardware data moves them: for the metric types calculated from the hardware (processor related:
 * PVU, RVU, VPC).
 */
public class LastDatesDAO extends com.ibm.license.mgmt.dao.aggregation.LastDatesDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = LastDatesDAO.class.getName();

	/**
	 * The clause starts with a space and has no "and", so it can follow " where" or sit inside
	 * parentheses. The IN list is built once from MetricType.processorRelatedMetricIds when the
	 * class loads.
	 */
	private static final String HARDWARE_METRICS = " metric_type_id "
			+ DBUtility.buildInClause(MetricType.processorRelatedMetricIds);

	private static final String SQL_FIND_MAX_LAST_DATE_FOR_HARDWARE_METRICS = "select max(last_date) from "
			+ ALL_VIEW_NAME + " where" + HARDWARE_METRICS;

	/** the FlexPoint bundles sum up the processor related use, so they are calculated again from the day too */
	private static final String SQL_MOVE_BACK_HARDWARE_METRICS = "update " + ALL_VIEW_NAME + " set last_date = ? where ("
			+ HARDWARE_METRICS + " or metric_type_id = " + MetricType.FLEXPOINT.getId() + ") and last_date > ?";

	/**
	 * @return the latest day up to which a hardware related metric is aggregated, null when none is
	 */
	public Date findMaxLastDateForHardwareMetrics() throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_MAX_LAST_DATE_FOR_HARDWARE_METRICS);
			rs = stmt.executeQuery();
			// A max() query gives one row even when no hardware rows exist, and its value is then
			// null. So rs.next() alone does not signal the empty case.
			return rs.next() ? DBUtility.getGmtTimestampAsDate(rs, 1) : null;
		} catch (SQLException e) {
			LT.error(CLASSNAME, "findMaxLastDateForHardwareMetrics", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	/**
	 * Moves the aggregation of the hardware related metrics (and of the FlexPoint bundles built on
	 * them) back to the day, where it is further: the days from it on are aggregated again.
	 */
	public void moveBackToDateForHardwareRelatedMetrics(Date day) throws SlmException {
		// The same day is both the new last_date and the filter, so only later dates move and
		// earlier ones stay. For example, last dates of day 10 and day 3, moved to day 5, become
		// day 5 and day 3. A second call changes nothing.
		int count = executeUpdate(SQL_MOVE_BACK_HARDWARE_METRICS, new java.sql.Timestamp(day.getTime()),
				new java.sql.Timestamp(day.getTime()));
		LT.debug(CLASSNAME, "moveBackToDateForHardwareRelatedMetrics", count + " aggregation dates moved back to " + day);
	}
}
