-- The PVU table (value unit table): PVUs per core of each processor type (ibm.processor_type) from
-- start_date until the day before end_date. ILMTCoreSettings reads the rate in force today for the
-- unknown processor type.
CREATE TABLE ibm.vut (
	processor_type_id BIGINT NOT NULL,
	start_date DATE NOT NULL,
	end_date DATE NOT NULL,
	value_units INTEGER NOT NULL,
	PRIMARY KEY (processor_type_id, start_date)
);
