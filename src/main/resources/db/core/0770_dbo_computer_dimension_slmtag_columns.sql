-- dbo.computer_dimension with the columns the SLM tag export history reads besides (SlmTagSqlColumn):
-- the operating system and DNS name (computer properties -4 and -3) and the data source name.
DROP VIEW dbo.computer_dimension;

CREATE VIEW dbo.computer_dimension (id, datasource_id, remote_id, name, ip_address, last_seen, os, dns_name,
		datasource_name) AS
	SELECT c.id, c.datasource_id, c.remote_id, n."VALUE", ip."VALUE", c.last_seen, os."VALUE", dns."VALUE", d.name
	FROM dbo.computers_persistent c
	LEFT JOIN dbo.computer_property_values n ON n.computer_id = c.id AND n.computer_property_id = -2
	LEFT JOIN dbo.computer_property_values ip ON ip.computer_id = c.id AND ip.computer_property_id = -1
	LEFT JOIN dbo.computer_property_values os ON os.computer_id = c.id AND os.computer_property_id = -4
	LEFT JOIN dbo.computer_property_values dns ON dns.computer_id = c.id AND dns.computer_property_id = -3
	LEFT JOIN dbo.datasources d ON d.id = c.datasource_id;
