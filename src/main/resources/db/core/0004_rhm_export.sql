-- Export to Red Hat Marketplace (PVUReportContainerResource.rhmExport, RhmExportAction): the pull secret
-- of each computer group, stored encrypted (ComputerGroupDAO.getRhmPullSecretForGroup), and the settings
-- of the connection to the metering API that GetRhmConnectionAndTestAction reads. The metering API URL
-- is empty until set: Red Hat's is https://marketplace.redhat.com/metering/api/v2/metrics.
ALTER TABLE dbo.computer_groups ADD COLUMN rhm_pull_secret VARCHAR(4000);

INSERT INTO sam.control_values (name, "VALUE", value_type, description, value_min, value_max, hidden) VALUES
	('rhm_metering_api_url', '', 2, 'URL of the Red Hat Marketplace metering API to which the usage is exported', NULL, NULL, 0),
	('rhm_proxy_address', '', 2, 'Host of the HTTP proxy to the metering API; empty for a direct connection', NULL, NULL, 0),
	('rhm_proxy_port', '0', 0, 'Port of the HTTP proxy to the metering API', 0, 65535, 0),
	('rhm_proxy_user', '', 2, 'User of the HTTP proxy to the metering API; empty when the proxy needs none', NULL, NULL, 0),
	('rhm_proxy_password', '', 2, 'Password of the user of the HTTP proxy to the metering API', NULL, NULL, 1),
	('rhm_connection_timeout', '30', 0, 'Seconds to wait for a connection to the metering API', 1, 3600, 0),
	('rhm_read_timeout', '30', 0, 'Seconds to wait for an answer of the metering API', 1, 3600, 0),
	('rhm_max_number_of_retries', '0', 0, 'Number of times a batch of usage events is sent again after a failure', 0, 100, 0),
	('rhm_number_of_export_threads', '10', 0, 'Number of threads that export the usage at the same time', 1, 1000, 0),
	('rhm_verify_processing_status', 'true', 1, 'Whether the export waits until the metering API confirms each batch', NULL, NULL, 0),
	('rhm_export_products_with_unknown_values', 'false', 1, 'Whether the products whose usage could not be calculated are exported too', NULL, NULL, 0);
