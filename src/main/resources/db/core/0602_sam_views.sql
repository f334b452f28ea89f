-- Views of schema sam (besides the catalog, 0601).

-- The current version of the scan files of the computers.
CREATE VIEW sam.scan_files (id, computer_id, scan_type, file_name, full_path) AS
	SELECT p.id, p.computer_id, p.scan_type, p.file_name, s.full_path
	FROM sam.scan_files_persistent p
	JOIN sam.scan_files_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- The last imported scans, of the software scans and of the capacity scans alike.
CREATE VIEW sam.all_last_imported_scans_v (computer_id, scan_type, scan_time, sha1) AS
	SELECT computer_id, scan_type, scan_time, sha1 FROM sam.last_imported_scan;

-- The current systems: which computer runs on which server.
CREATE VIEW sam.current_computer_systems (id, computer_id, server_id, type) AS
	SELECT id, computer_id, server_id, type FROM sam.computer_system WHERE is_current = 1;

-- The servers (ibm.node) of the computers that have software instances.
CREATE VIEW sam.server_license_usage (node_id) AS
	SELECT DISTINCT chw.node_id
	FROM adm.prod_inv pi
	JOIN ibm.computer_hw chw ON chw.computer_id = pi.computer_id
	WHERE chw.node_id IS NOT NULL;

-- The shared disks and their scan templates.
CREATE VIEW sam.shared_disks (id, scan_template_id) AS
	SELECT id, scan_template_id FROM sam.shared_disks_table;

-- Each shared disk with the computers that mount it or one of the disks under it (parent_id, followed up
-- to four levels), and the exported directory of the disk they mount.
CREATE VIEW sam.all_shared_disks_computers_rels (shared_disk_id, computer_id, exported_directory) AS
	SELECT r.shared_disk_id, r.computer_id, d0.exported_directory
	FROM sam.shared_disks_computers_rel_table r
	JOIN sam.shared_disks_table d0 ON d0.id = r.shared_disk_id
	UNION
	SELECT d0.parent_id, r.computer_id, d0.exported_directory
	FROM sam.shared_disks_computers_rel_table r
	JOIN sam.shared_disks_table d0 ON d0.id = r.shared_disk_id
	WHERE d0.parent_id IS NOT NULL
	UNION
	SELECT d1.parent_id, r.computer_id, d0.exported_directory
	FROM sam.shared_disks_computers_rel_table r
	JOIN sam.shared_disks_table d0 ON d0.id = r.shared_disk_id
	JOIN sam.shared_disks_table d1 ON d1.id = d0.parent_id
	WHERE d1.parent_id IS NOT NULL
	UNION
	SELECT d2.parent_id, r.computer_id, d0.exported_directory
	FROM sam.shared_disks_computers_rel_table r
	JOIN sam.shared_disks_table d0 ON d0.id = r.shared_disk_id
	JOIN sam.shared_disks_table d1 ON d1.id = d0.parent_id
	JOIN sam.shared_disks_table d2 ON d2.id = d1.parent_id
	WHERE d2.parent_id IS NOT NULL
	UNION
	SELECT d3.parent_id, r.computer_id, d0.exported_directory
	FROM sam.shared_disks_computers_rel_table r
	JOIN sam.shared_disks_table d0 ON d0.id = r.shared_disk_id
	JOIN sam.shared_disks_table d1 ON d1.id = d0.parent_id
	JOIN sam.shared_disks_table d2 ON d2.id = d1.parent_id
	JOIN sam.shared_disks_table d3 ON d3.id = d2.parent_id
	WHERE d3.parent_id IS NOT NULL;

-- The metrics of the products for each computer group, with the part numbers of the catalog and the
-- ones the group's imported part numbers matched.
CREATE VIEW sam.software_catalog_products (id, metric_id, computer_group_id, part_numbers, part_numbers_matched) AS
	SELECT pm.product_id, pm.metric_id, cg.id, pm.part_numbers, pnm.part_numbers
	FROM sam.products_metrics pm
	CROSS JOIN dbo.computer_groups cg
	LEFT JOIN sam.part_numbers_matched pnm ON pnm.product_id = pm.product_id AND pnm.metric_id = pm.metric_id
		AND pnm.computer_group_id = cg.id;
