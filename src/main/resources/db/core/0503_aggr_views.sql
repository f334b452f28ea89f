-- The aggregation output views of All Computers (group 0), as IBMAggregatedDAO, IBMAggregatedMetricDAO
-- and AggregatedMetricDAO define them for every group: the interface view of each output table, the
-- full view (all metric types) and the license use per server. The code drops and creates them again
-- when it refreshes a group's output; none of them reads another view of schema aggr, so each can be
-- dropped alone.
CREATE VIEW aggr.metric_pvu_v_gr_0 (product_id, metric_type_id, bundle_id, pvus, start_time, end_time) AS
	SELECT product_id, metric_type_id, bundle_id, pvus, start_time, end_time FROM adm.aggr_metric_pvu;

CREATE VIEW aggr.metric_rvu_v_gr_0 (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) AS
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_rvu;

CREATE VIEW aggr.metric_other_v_gr_0 (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) AS
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_other;

CREATE VIEW aggr.hwm_time_v_gr_0 (product_id, metric_type_id, bundle_id, hwm_time) AS
	SELECT product_id, metric_type_id, bundle_id, hwm_time FROM adm.aggr_hwm_time;

CREATE VIEW aggr.node_pvu_sub_v_gr_0 (product_id, bundle_id, node_id, cores_limit, cores, pvus_limit, pvus,
		start_time, end_time) AS
	SELECT product_id, bundle_id, node_id, cores_limit, cores, pvus_limit, pvus, start_time, end_time
	FROM adm.aggr_node_pvu_sub;

CREATE VIEW aggr.node_pvu_full_v_gr_0 (product_id, bundle_id, node_id, cores, pvus, start_time, end_time) AS
	SELECT product_id, bundle_id, node_id, cores, pvus, start_time, end_time FROM adm.aggr_node_pvu_full;

CREATE VIEW aggr.node_rvu_sub_v_gr_0 (product_id, metric_type_id, bundle_id, node_id, cores_limit, cores,
		start_time, end_time) AS
	SELECT product_id, metric_type_id, bundle_id, node_id, cores_limit, cores, start_time, end_time
	FROM adm.aggr_node_rvu_sub;

CREATE VIEW aggr.node_rvu_full_v_gr_0 (product_id, bundle_id, node_id, cores, start_time, end_time) AS
	SELECT product_id, bundle_id, node_id, cores, start_time, end_time FROM adm.aggr_node_rvu_full;

-- The license use of all metric types: IBMAggregatedMetricDAO's full view and the full view the
-- reports read (AggregatedMetricDAO), both over the group's output tables.
CREATE VIEW aggr.aggr_metric_ibm_v_gr_0 (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) AS
	SELECT product_id, metric_type_id, bundle_id, pvus, start_time, end_time FROM adm.aggr_metric_pvu
	UNION ALL
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_rvu
	UNION ALL
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_other;

CREATE VIEW aggr.aggr_metric_full_v_gr_0 (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) AS
	SELECT product_id, metric_type_id, bundle_id, pvus, start_time, end_time FROM adm.aggr_metric_pvu
	UNION ALL
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_rvu
	UNION ALL
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_other;

-- The license use per server of the PVU and RVU metrics (metric ids: MetricType 4 PVU_SUB_CAP,
-- 3 PVU_FULL_CAP, 8 RVU_SUB_CAP, 7 RVU_FULL_CAP), with the names of the product and bundle.
CREATE VIEW aggr.license_usage_per_server_for_gr_0 (product_id, product_name, product_family_guid, metric_id,
		metric_code_name, bundle_id, bundle_name, bundle_guid, server_id, hwm_quantity, hwm_cores, start_time,
		end_time) AS
	SELECT t.product_id, st.name, st.guid, t.metric_id, t.metric_code_name, t.bundle_id,
		CASE WHEN b.id = 0 THEN NULL ELSE b.name END, bst.guid, t.server_id, t.hwm_quantity, t.hwm_cores,
		t.start_time, t.end_time
	FROM (
		SELECT product_id, 4 AS metric_id, 'PVU_SUB_CAP' AS metric_code_name, bundle_id, node_id AS server_id,
			pvus AS hwm_quantity, cores AS hwm_cores, start_time, end_time
		FROM adm.aggr_node_pvu_sub
		UNION ALL
		SELECT product_id, 3, 'PVU_FULL_CAP', bundle_id, node_id, pvus, cores, start_time, end_time
		FROM adm.aggr_node_pvu_full
		UNION ALL
		SELECT product_id, metric_type_id,
			CASE WHEN metric_type_id = 8 THEN 'RVU_SUB_CAP' ELSE 'VIRTUAL_PROCESSOR_CORE' END,
			bundle_id, node_id, cores, cores, start_time, end_time
		FROM adm.aggr_node_rvu_sub
		UNION ALL
		SELECT product_id, 7, 'RVU_FULL_CAP', bundle_id, node_id, cores, cores, start_time, end_time
		FROM adm.aggr_node_rvu_full
	) t
	JOIN forlmt.software_titles_v st ON st.id = t.product_id
	JOIN ibm.bundles b ON b.id = t.bundle_id
	LEFT JOIN forlmt.software_titles_v bst ON bst.id = b.product_id;
