-- Schema forlmt: the data of the rest of the server as the import core (com.ibm.ilmt.*) reads it.
-- The two objects the import core writes to (IBMAggrPendingDAO merges into forlmt.aggr_pending,
-- ProductBundlePartNumberTempDAO inserts into and deletes from forlmt.part_numbers_v) are aliases
-- (synonyms) of their tables; the others are views. The views of the catalog and of the computers
-- read the sam and dbo tables themselves: the sam and dbo views are created after these (06xx).
CREATE SCHEMA forlmt;

CREATE SYNONYM forlmt.aggr_pending FOR adm.aggr_pending;

CREATE SYNONYM forlmt.part_numbers_v FOR adm.part_numbers;

-- The software inventory of each computer group: the instances (adm.prod_inv) with the product,
-- release and metric of their branch.
CREATE VIEW forlmt.software_inventory (id, computer_id, component_id, path_id, instance_hash, release_id,
		product_id, metric_id, is_charged, bundle_id, bundle_type, status, computer_group_id, start_time,
		end_time) AS
	SELECT pi.id, pi.computer_id, pi.component_id, pi.path_id, pi.instance_hash, b.release_id,
		b.product_id, b.metric_id, b.is_charged, pi.bundle_id, pi.bundle_type, pi.status,
		sim.computer_group_id, pi.start_time, pi.end_time
	FROM adm.prod_inv pi
	JOIN adm.branch b ON b.id = pi.branch_id
	JOIN adm.software_instance_membership sim ON sim.prod_inv_id = pi.id;

-- The products excluded from the license use of computers (target type 1).
CREATE VIEW forlmt.excluded_targets (id, computer_id, release_id, reason, comment) AS
	SELECT id, target_id, release_id, reason, comment FROM adm.excluded_targets WHERE target_type = 1;

CREATE VIEW forlmt.aggr_metric_periodic_customizations (computer_group_id, product_id, metric_id, bundle_id,
		custom_quantity, start_time, end_time) AS
	SELECT computer_group_id, product_id, metric_id, bundle_id, custom_quantity, start_time, end_time
	FROM adm.aggr_metric_periodic_customizations;

CREATE VIEW forlmt.current_hardware_inventory (server_id, agent_id, server_name, processor_brand_string,
		processor_type, processor_brand, processor_vendor, processor_model, pvu, deleted) AS
	SELECT server_id, agent_id, server_name, processor_brand_string, processor_type, processor_brand,
		processor_vendor, processor_model, pvu, deleted
	FROM adm.current_hardware_inventory;

CREATE VIEW forlmt.node_custom (id, pvu_per_core, oracle_core_factor) AS
	SELECT id, pvu_per_core, oracle_core_factor FROM adm.node_custom;

CREATE VIEW forlmt.paths (id, path) AS
	SELECT id, path FROM adm.paths;

-- The computers of the data sources that are not deleted, with their name and IP address (the
-- values of the computer properties -2 Computer Name and -1 IP Address) and last report.
CREATE VIEW forlmt.computers_persistent_v (id, name, ip_address, last_seen) AS
	SELECT c.id, n."VALUE", ip."VALUE", c.last_seen
	FROM dbo.computers_persistent c
	LEFT JOIN dbo.computer_property_values n ON n.computer_id = c.id AND n.computer_property_id = -2
	LEFT JOIN dbo.computer_property_values ip ON ip.computer_id = c.id AND ip.computer_property_id = -1
	WHERE c.deleted = 0;

-- The current members of the computer groups.
CREATE VIEW forlmt.computer_group_memberships_v (computer_group_id, computer_id) AS
	SELECT computer_group_id, computer_id FROM dbo.computer_group_memberships_scd
	WHERE valid_to = '9999-12-31 23:59:59.997';

CREATE VIEW forlmt.metrics (id, code_name, display_name) AS
	SELECT id, code_name, display_name FROM adm.all_metrics;

CREATE VIEW forlmt.products_metrics (product_id, metric_id, is_default) AS
	SELECT product_id, metric_id, is_default FROM sam.products_metrics;

CREATE VIEW forlmt.part_numbers_matched (product_id, metric_id, computer_group_id, part_numbers) AS
	SELECT product_id, metric_id, computer_group_id, part_numbers FROM sam.part_numbers_matched;

-- The current version of the products, publishers, components and releases of the catalog.
CREATE VIEW forlmt.software_titles_v (id, guid, name, publisher_id, is_component, is_ibm, created_at, edited_at) AS
	SELECT p.id, p.guid, s.name, s.publisher_id, s.is_component, s.is_ibm, s.created_at, s.edited_at
	FROM sam.software_titles_persistent p
	JOIN sam.software_titles_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

CREATE VIEW forlmt.publishers_v (id, name) AS
	SELECT p.id, s.name
	FROM sam.publishers_persistent p
	JOIN sam.publishers_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

CREATE VIEW forlmt.software_components (id, name, release) AS
	SELECT p.id, s.name, s.release
	FROM sam.software_components_persistent p
	JOIN sam.software_components_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

CREATE VIEW forlmt.software_title_releases (id, name, release) AS
	SELECT p.id, s.name, s.release
	FROM sam.software_title_releases_persistent p
	JOIN sam.software_title_releases_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

CREATE VIEW forlmt.expanded_usage_facts_v (id, type_id, computer_id) AS
	SELECT id, type_id, computer_id FROM sam.expanded_usage_facts;

CREATE VIEW forlmt.expanded_usage_inventory_rels_v (fact_id, instance_hash) AS
	SELECT fact_id, instance_hash FROM sam.expanded_usage_inventory_rels;

CREATE VIEW forlmt.expanded_usage_types_v (id, metric_id) AS
	SELECT id, metric_id FROM sam.expanded_usage_types;

CREATE VIEW forlmt.expanded_usage_values_v (fact_id, "VALUE", start_time, end_time) AS
	SELECT fact_id, "VALUE", start_time, end_time FROM sam.expanded_usage_values;

CREATE VIEW forlmt.vm_manager_tools_v (id, remote_computer_id, computer_id, version, install_time, delete_time,
		is_deleted, vmtool_type) AS
	SELECT id, remote_computer_id, computer_id, version, install_time, delete_time, is_deleted, vmtool_type
	FROM sam.vm_manager_tools;
