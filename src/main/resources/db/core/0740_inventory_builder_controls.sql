-- Controls of the inventory builder and the SLM tag manager (ControlBO updates them, so they must
-- exist): the epoch as the last run and catalog times means the builder has never run.
MERGE INTO adm.control c USING (VALUES ('LAST_INVENTORY_EXEC_TIME', '1970-01-01'),
	('CATALOG_LAST_MODIFIED', '1970-01-01'), ('CHARGE_UNITS_LAST_MODIFIED', '1970-01-01'),
	('LAST_SLM_TAG_EXEC_TIME', '1970-01-01'), ('NUMBER_OF_NOT_PROCESSED_SLM_TAGS', '0'),
	('PN_RECENTLY_IMPORTED', 'false'), ('CUSTOM_PN_UPDATED', 'false')) AS n (name, "VALUE") ON c.name = n.name
	WHEN NOT MATCHED THEN INSERT (name, "VALUE") VALUES (n.name, n."VALUE");
