-- Schema sam: the server settings that users see and change (SlmSystem, ControlValuesDAO).
CREATE SCHEMA sam;

-- value_type: 0 numeric (between value_min and value_max when set), 1 boolean, 2 string (at most 150 characters).
CREATE TABLE sam.control_values (
	name VARCHAR(64) NOT NULL,
	"VALUE" VARCHAR(254),
	value_type SMALLINT NOT NULL,
	description VARCHAR(1024),
	value_min BIGINT,
	value_max BIGINT,
	hidden SMALLINT NOT NULL DEFAULT 0,
	PRIMARY KEY (name)
);

-- The settings that the import core reads (ILMTCorePropertyNames) and the instance identifier
-- that SlmSystem fills in with the host name when it is empty.
INSERT INTO sam.control_values (name, "VALUE", value_type, description, value_min, value_max, hidden) VALUES
	('maxWaitingForHardwareData', '0', 0, 'Number of days that data of software scans waits for late hardware data', 0, NULL, 0),
	('maxWaitingForHardwareDataFromDisconnected', '10', 0, 'Number of days that data of disconnected scans waits for late hardware data', 0, NULL, 0),
	('includeProductsDailyInAuditSnapshot', 'true', 1, 'Whether the audit snapshot includes the daily product data', NULL, NULL, 0),
	('validateVMManagersData', 'true', 1, 'Whether data from VM managers is validated against its schema on import', NULL, NULL, 0),
	('storeDataAboutAllManagedVMs', 'false', 1, 'Whether data about all virtual machines of the VM managers is stored', NULL, NULL, 0),
	('rhm_lmt_instance_identifier', '', 2, 'Identifier of this server in Red Hat Marketplace metering', NULL, NULL, 0);
