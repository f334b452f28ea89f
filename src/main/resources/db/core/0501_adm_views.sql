-- All metrics: the metrics of sam.metrics, each its own general metric, and the capacity metric types
-- the aggregation stores (MetricType 3, 4: PVU full and sub-capacity, of the PVU metric 5; 7, 8: RVU
-- full and sub-capacity, of the RVU metric 6). general_metric_id is the metric of the products'
-- metrics (sam.products_metrics, adm.branch) that a metric counts for.
CREATE VIEW adm.all_metrics (id, code_name, display_name, general_metric_id) AS
	SELECT id, code_name, display_name, id FROM sam.metrics
	UNION ALL
	SELECT 3, 'PVU_FULL_CAP', 'Processor Value Unit (PVU) full capacity', 5 FROM sysibm.sysdummy1
	UNION ALL
	SELECT 4, 'PVU_SUB_CAP', 'Processor Value Unit (PVU) subcapacity', 5 FROM sysibm.sysdummy1
	UNION ALL
	SELECT 7, 'RVU_FULL_CAP', 'Resource Value Unit (RVU) full capacity', 6 FROM sysibm.sysdummy1
	UNION ALL
	SELECT 8, 'RVU_SUB_CAP', 'Resource Value Unit (RVU) subcapacity', 6 FROM sysibm.sysdummy1;

-- The license use of All Computers (group 0) of all metric types.
CREATE VIEW adm.aggr_metric_full_v (product_id, metric_type_id, bundle_id, quantity, start_time, end_time) AS
	SELECT product_id, metric_type_id, bundle_id, pvus, start_time, end_time FROM adm.aggr_metric_pvu
	UNION ALL
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_rvu
	UNION ALL
	SELECT product_id, metric_type_id, bundle_id, quantity, start_time, end_time FROM adm.aggr_metric_other;
