-- The settings the computer health statuses are computed with (ComputerHealthStatusDAO, UpdateComputerHealthStatusAction),
-- each for computers of BigFix data sources and, as _disconnected, for computers of disconnected scans: days since the
-- last data upload and since the last software scan, hours that the last capacity scan may be older than the last data,
-- and how many of the latest scanner releases (of those the action lists) are not obsolete.
INSERT INTO sam.control_values (name, "VALUE", value_type, description, value_min, value_max, hidden) VALUES
	('computer_health_delayed_data_config', '3', 0, 'Number of days after which data from a computer is delayed', 1, 32767, 0),
	('computer_health_delayed_data_config_disconnected', '7', 0, 'Number of days after which data from a disconnected computer is delayed', 1, 32767, 0),
	('computer_health_missing_software_scan_config', '14', 0, 'Number of days after which the software scan of a computer is missing', 1, 32767, 0),
	('computer_health_missing_software_scan_config_disconnected', '14', 0, 'Number of days after which the software scan of a disconnected computer is missing', 1, 32767, 0),
	('computer_health_outdated_capacity_config', '48', 0, 'Number of hours by which the capacity scan of a computer may be older than its last data', 1, 32767, 0),
	('computer_health_outdated_capacity_config_disconnected', '48', 0, 'Number of hours by which the capacity scan of a disconnected computer may be older than its last data', 1, 32767, 0),
	('computer_health_obsolete_scanner_config', '4', 0, 'Number of the latest scanner releases that are not obsolete on a computer', 0, 15, 0),
	('computer_health_obsolete_scanner_config_disconnected', '4', 0, 'Number of the latest scanner releases that are not obsolete on a disconnected computer', 0, 15, 0);
