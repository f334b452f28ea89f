-- The hardware inventory as the rest of the server reads it: the ibm.* views over the adm.* tables
-- that the import core keeps (0100). They live here and not with the catalog (schema ibm, migrated
-- first) because they read adm tables.
CREATE VIEW ibm.node (id, name, tag, hardware_manufacturer, hardware_model, hardware_type, platform, hash,
		plugin_time, creation_time, type_id, vm_manager_id) AS
	SELECT id, name, tag, hardware_manufacturer, hardware_model, hardware_type, platform, hash,
		plugin_time, creation_time, type_id, vm_manager_id
	FROM adm.node;

CREATE VIEW ibm.computer_hw (computer_id, hostname, ip, node_id, os_name, os_full_name, dsd_enabled, uuid,
		is_vtech_host, last_managed_update, last_seen, creation_time, deleted, deleted_time) AS
	SELECT computer_id, hostname, ip, node_id, os_name, os_full_name, dsd_enabled, uuid,
		is_vtech_host, last_managed_update, last_seen, creation_time, deleted, deleted_time
	FROM adm.computer_hw;

CREATE VIEW ibm.vm (id, node_id, vm_parent_id, layer_name, layer_hash, type, depth) AS
	SELECT id, node_id, vm_parent_id, layer_name, layer_hash, type, depth FROM adm.vm;

CREATE VIEW ibm.measure (id, target_id, metric_id, quantity, qualifier, agent_id, start_time, end_time) AS
	SELECT id, target_id, metric_id, quantity, qualifier, agent_id, start_time, end_time FROM adm.measure;

CREATE VIEW ibm.agt_vm_rel (id, agent_id, vm_id, start_time, end_time) AS
	SELECT id, agent_id, vm_id, start_time, end_time FROM adm.agt_vm_rel;

CREATE VIEW ibm.cluster (id, name, vm_manager_id, cores_count) AS
	SELECT id, name, vm_manager_id, cores_count FROM adm.cluster;

CREATE VIEW ibm.node_clust_rel (id, node_id, cluster_id, start_time, end_time) AS
	SELECT id, node_id, cluster_id, start_time, end_time FROM adm.node_clust_rel;

-- The current processor of each server: its type in the PVU table, its name and PVUs per core.
CREATE VIEW ibm.server_coretype_rel_current (node_id, processor_type_id, processor_name, pvu) AS
	SELECT node_id, processor_type_id, processor_name, pvu FROM adm.server_coretype_rel_current;
