-- The software catalog as the catalog import keeps it in schema ibm, which the catalog merge
-- (CatalogMerger) copies into sam.<table>_persistent and sam.<table>_scd: one row per catalog id
-- and version; the current version has valid_to '9999-12-31 23:59:59.997', a row removed from the
-- catalog has none. Columns as CatalogTable names them, typed as in the sam tables.

CREATE TABLE ibm.definition_sources (
	id BIGINT NOT NULL,
	name VARCHAR(255),
	remote_id BIGINT,
	contact VARCHAR(255),
	organization VARCHAR(255),
	description VARCHAR(4000),
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.publishers (
	id BIGINT NOT NULL,
	definition_source_id BIGINT,
	definition_source_remote_id BIGINT,
	guid VARCHAR(255),
	name VARCHAR(255),
	website VARCHAR(1024),
	created_at TIMESTAMP,
	edited_at TIMESTAMP,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.software_titles (
	id BIGINT NOT NULL,
	publisher_id BIGINT,
	definition_source_id BIGINT,
	guid VARCHAR(255),
	publisher_guid VARCHAR(255),
	definition_source_remote_id BIGINT,
	is_component SMALLINT,
	name VARCHAR(255),
	description VARCHAR(4000),
	is_ibm SMALLINT,
	created_at TIMESTAMP,
	edited_at TIMESTAMP,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.software_title_versions (
	id BIGINT NOT NULL,
	guid VARCHAR(255),
	software_title_id BIGINT,
	software_title_guid VARCHAR(255),
	definition_source_id BIGINT,
	definition_source_remote_id BIGINT,
	is_component SMALLINT,
	name VARCHAR(255),
	version VARCHAR(255),
	identifier VARCHAR(255),
	description VARCHAR(4000),
	is_ibm SMALLINT,
	created_at TIMESTAMP,
	edited_at TIMESTAMP,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.software_title_releases (
	id BIGINT NOT NULL,
	guid VARCHAR(255),
	software_title_version_id BIGINT,
	software_title_version_guid VARCHAR(255),
	definition_source_id BIGINT,
	definition_source_remote_id BIGINT,
	name VARCHAR(255),
	release VARCHAR(255),
	is_component SMALLINT,
	identifier VARCHAR(255),
	description VARCHAR(4000),
	is_ibm SMALLINT,
	created_at TIMESTAMP,
	edited_at TIMESTAMP,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.software_components (
	id BIGINT NOT NULL,
	guid VARCHAR(255),
	publisher_guid VARCHAR(255),
	root_guid VARCHAR(255),
	publisher_id BIGINT,
	definition_source_id BIGINT,
	definition_source_remote_id BIGINT,
	name VARCHAR(255),
	release VARCHAR(255),
	identifier VARCHAR(255),
	description VARCHAR(4000),
	is_ibm SMALLINT,
	created_at TIMESTAMP,
	edited_at TIMESTAMP,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.discoverables (
	id BIGINT NOT NULL,
	guid VARCHAR(255),
	class_name VARCHAR(255),
	is_ibm SMALLINT,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.software_relationships (
	id BIGINT NOT NULL,
	guid VARCHAR(255),
	source_guid VARCHAR(255),
	sink_guid VARCHAR(255),
	pvu_type SMALLINT,
	description VARCHAR(4000),
	created_at TIMESTAMP,
	edited_at TIMESTAMP,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.platforms (
	id BIGINT NOT NULL,
	name VARCHAR(255),
	remote_id BIGINT,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.signatures (
	id BIGINT NOT NULL,
	guid VARCHAR(255),
	confidence INTEGER,
	child_operator SMALLINT,
	platform_id BIGINT,
	platform_remote_id BIGINT,
	parent_id BIGINT,
	parent_guid VARCHAR(255),
	discoverable_guid VARCHAR(255),
	definition_source_id BIGINT,
	definition_source_remote_id BIGINT,
	is_discovery SMALLINT,
	is_usage SMALLINT,
	depth INTEGER,
	created_at TIMESTAMP,
	edited_at TIMESTAMP,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.cit_rules (
	id BIGINT NOT NULL,
	signature_guid VARCHAR(255),
	signature_id BIGINT,
	file_name_id BIGINT,
	file_size BIGINT,
	type VARCHAR(64),
	note VARCHAR(4000),
	text VARCHAR(4000),
	guid VARCHAR(255),
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.file_rules (
	id BIGINT NOT NULL,
	signature_guid VARCHAR(255),
	name VARCHAR(1024),
	path VARCHAR(2048),
	size BIGINT,
	version VARCHAR(255),
	index_sha1 VARCHAR(64),
	signature_id BIGINT,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.filter_rules (
	id BIGINT NOT NULL,
	signature_guid VARCHAR(255),
	name VARCHAR(1024),
	version VARCHAR(255),
	vendor VARCHAR(255),
	platform_remote_id BIGINT,
	index_sha1 VARCHAR(64),
	signature_id BIGINT,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.registry_rules (
	id BIGINT NOT NULL,
	signature_guid VARCHAR(255),
	"KEY" VARCHAR(2048),
	"VALUE" VARCHAR(2048),
	expected VARCHAR(2048),
	index_sha1 VARCHAR(64),
	signature_id BIGINT,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);

CREATE TABLE ibm.unix_package_rules (
	id BIGINT NOT NULL,
	signature_guid VARCHAR(255),
	name VARCHAR(1024),
	field VARCHAR(255),
	expected VARCHAR(1024),
	type VARCHAR(64),
	index_sha1 VARCHAR(64),
	signature_id BIGINT,
	valid_from TIMESTAMP NOT NULL DEFAULT CURRENT TIMESTAMP,
	valid_to TIMESTAMP NOT NULL DEFAULT '9999-12-31 23:59:59.997'
);
