-- Views of schema dbo.

-- The current members of the computer groups.
CREATE VIEW dbo.computer_group_memberships (computer_group_id, computer_id) AS
	SELECT computer_group_id, computer_id
	FROM dbo.computer_group_memberships_scd
	WHERE valid_to = '9999-12-31 23:59:59.997';

-- All computer groups, deleted ones included.
CREATE VIEW dbo.computer_groups_persistent (id, deleted) AS
	SELECT id, deleted FROM dbo.computer_groups;

-- Computers with their name and IP address (the values of computer properties -2 Computer Name and
-- -1 IP Address).
CREATE VIEW dbo.computer_dimension (id, datasource_id, remote_id, name, ip_address, last_seen) AS
	SELECT c.id, c.datasource_id, c.remote_id, n."VALUE", ip."VALUE", c.last_seen
	FROM dbo.computers_persistent c
	LEFT JOIN dbo.computer_property_values n ON n.computer_id = c.id AND n.computer_property_id = -2
	LEFT JOIN dbo.computer_property_values ip ON ip.computer_id = c.id AND ip.computer_property_id = -1;

-- The current version of the scan files of the computers.
CREATE VIEW dbo.datasource_files (id, computer_id, file_name, full_path, file_size, sha1, encrypt_key, encrypt_iv,
		version, sequence, updated_at) AS
	SELECT p.id, p.computer_id, p.file_name, s.full_path, s.file_size, s.sha1, s.encrypt_key, s.encrypt_iv,
		s.version, s.sequence, p.updated_at
	FROM dbo.datasource_files_persistent p
	JOIN dbo.datasource_files_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';
