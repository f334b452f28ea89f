-- The built-in metrics the code presumes (ilmt MetricType: fixed ids, or the id derived from the code name).
INSERT INTO sam.metrics (id, code_name, display_name, source_type) VALUES
	(5, 'INTERNAL_PVU', 'Processor Value Unit (PVU)', 0),
	(6, 'INTERNAL_RVU_MAPC', 'Resource Value Unit (RVU MAPC)', 0),
	(10, 'FLEXPOINT', 'FlexPoint', 0),
	(11040, 'VIRTUAL_PROCESSOR_CORE', 'Virtual Processor Core (VPC)', 0),
	(-20101, 'INSTALL', 'Install', 0),
	(-509, 'PVU_WARM_STANDBY', 'PVU Warm Standby', 0),
	(-31095, 'VPC_WARM_STANDBY', 'VPC Warm Standby', 0),
	(-11416, 'REGISTERED_USER', 'Registered User', 0);
