package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleTempDAO;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/**
 * Aggregation requests of the import core (forlmt.aggr_pending: per computer group, product and
 * metric, the days to aggregate again).
 */
public class IBMAggrPendingDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "forlmt.aggr_pending";

	/** the temporary table of the FlexPoint bundles import (FlexpointBundleTempDAO) */
	private static final String TEMP_FLEXPOINT_BUNDLES_TABLE_NAME = "ibm.flexpoint_bundles_temp";

	/**
	 * Both placeholders are filled by the public methods below, and the statement cannot run with
	 * either left in.
	 */
	private static final String TEMP_TABLE_PLACEHOLDER = "%TEMP_TABLE%";

	private static final String BUNDLE_NAME_PLACEHOLDER = "%BUNDLE_NAME%";

	/**
	 * The days on which instances were bundled with the bundles whose definitions a bundles import
	 * changes (the bundles of its temporary table), per computer group and bundle product, merged
	 * with the requests there are: a request only grows.
	 */
	private static final String SQL_MERGE_REQUESTS_FOR_CHANGED_BUNDLES =
			" merge into " + TABLE_NAME + " agr " +
			" using ( " +
			"   select " +
			"     t1.report_group_id, t1.product_id, t1.metric_id, " +
			"     min(case when t2.start_date is not null and t2.start_date < t1.start_date then t2.start_date else t1.start_date end) as start_date, " +
			"     max(case when t2.end_date is not null and t2.end_date > t1.end_date then t2.end_date else t1.end_date end) as end_date " +
			"   from ( " +
			"     select " +
			"       sim.computer_group_id as report_group_id, " +
			"       b.product_id, " +
			"       case when b.metric_id is null then " + MetricType.FLEXPOINT.getId() + " else b.metric_id end as metric_id, " +
			cast("min(pi.start_time)", "date") + " as start_date, " +
			cast("max(pi.end_time)", "date") + " as end_date " +
			"     from ibm.bundles b " +
			"     join adm.prod_inv pi on pi.bundle_id = b.id " +
			"     join adm.software_instance_membership sim on sim.prod_inv_id = pi.id " +
			"     where b.name in (select distinct tmp." + BUNDLE_NAME_PLACEHOLDER + " from " + TEMP_TABLE_PLACEHOLDER + " tmp) " +
			"     group by sim.computer_group_id, b.product_id, b.metric_id " +
			"   ) t1 " +
			"   left join " + TABLE_NAME + " t2 on " +
			"     t1.report_group_id = t2.report_group_id and t1.product_id = t2.product_id and t1.metric_id = t2.metric_id " +
			"   group by t1.report_group_id, t1.product_id, t1.metric_id " +
			" ) tmp on " +
			"   agr.report_group_id = tmp.report_group_id and agr.product_id = tmp.product_id and agr.metric_id = tmp.metric_id " +
			" when matched and (agr.start_date <> tmp.start_date or agr.end_date <> tmp.end_date) then " +
			"   update set start_date = tmp.start_date, end_date = tmp.end_date " +
			" when not matched and tmp.start_date <= tmp.end_date then " +
			"   insert (report_group_id, product_id, metric_id, start_date, end_date) " +
			"   values (tmp.report_group_id, tmp.product_id, tmp.metric_id, tmp.start_date, tmp.end_date) " +
			semicolonForMSSQL();

	/**
	 * Requests the aggregation of the bundle products whose bundle definitions the product bundles
	 * import (still in ibm.product_bundles_temp) changes, for the days instances were bundled with
	 * them, in each computer group of the instances.
	 */
	public void createRequestsForChangedProductBundles() throws SlmException {
		// The temporary tables name the bundle column differently (b_name here, name for FlexPoint
		// bundles). This must run while the temp table still holds the import, since only bundle
		// names found there are merged. A request spans from the earliest start to the latest end
		// of the bundled instances and is widened by an existing request: existing days 10 to 20
		// and instances 15 to 25 give 10 to 25. A bundle with no metric counts as FlexPoint.
		update(SQL_MERGE_REQUESTS_FOR_CHANGED_BUNDLES
				.replace(TEMP_TABLE_PLACEHOLDER, ProductBundleTempDAO.TEMP_PRODUCT_BUNDLES_TABLE_NAME)
				.replace(BUNDLE_NAME_PLACEHOLDER, "b_name"));
	}

	/**
	 * Requests the aggregation of the FlexPoint bundles whose definitions the FlexPoint bundles import
	 * (still in ibm.flexpoint_bundles_temp) changes, for the days instances were bundled with them, in
	 * each computer group of the instances.
	 */
	public void createRequestsForChangedFlexpointBundles() throws SlmException {
		// This is the same statement on the FlexPoint temp table. When every matched end_time is
		// null, end_date is null, the start_date <= end_date test is not true, and no request is
		// inserted.
		update(SQL_MERGE_REQUESTS_FOR_CHANGED_BUNDLES
				.replace(TEMP_TABLE_PLACEHOLDER, TEMP_FLEXPOINT_BUNDLES_TABLE_NAME)
				.replace(BUNDLE_NAME_PLACEHOLDER, "name"));
	}
}
