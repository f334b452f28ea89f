-- The built-in metrics the code presumes with fixed ids (ilmt MetricType). The metrics of the catalog's
-- charge units (VIRTUAL_PROCESSOR_CORE, INSTALL, the warm standby ones, ...) come with the catalog:
-- MetricDAO.updateTable adds them, with the id derived from the code name and their charge unit as source.
INSERT INTO sam.metrics (id, code_name, display_name, source_type) VALUES
	(5, 'INTERNAL_PVU', 'Processor Value Unit (PVU)', 0),
	(6, 'INTERNAL_RVU_MAPC', 'Resource Value Unit (RVU MAPC)', 0),
	(10, 'FLEXPOINT', 'FlexPoint', 0);
