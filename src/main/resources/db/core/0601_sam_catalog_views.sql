-- Views of the catalog of schema sam. sam.<name>: the current version (the _scd row with valid_to open)
-- of each object of sam.<name>_persistent, deleted objects included.

-- Definition sources of the catalog (remote_id: DefinitionSource).
CREATE VIEW sam.definition_sources (id, ibm_id, remote_id, deleted, updated_at, name, contact, organization,
		description, valid_from, valid_to) AS
	SELECT p.id, p.ibm_id, p.remote_id, p.deleted, p.updated_at, s.name, s.contact, s.organization,
		s.description, s.valid_from, s.valid_to
	FROM sam.definition_sources_persistent p
	JOIN sam.definition_sources_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- Publishers.
CREATE VIEW sam.publishers (id, ibm_id, guid, deleted, updated_at, definition_source_id,
		definition_source_remote_id, name, website, created_at, edited_at, valid_from, valid_to) AS
	SELECT p.id, p.ibm_id, p.guid, p.deleted, p.updated_at, s.definition_source_id,
		s.definition_source_remote_id, s.name, s.website, s.created_at, s.edited_at, s.valid_from, s.valid_to
	FROM sam.publishers_persistent p
	JOIN sam.publishers_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- Products and components (is_component).
CREATE VIEW sam.software_titles (id, ibm_id, guid, deleted, updated_at, publisher_id, definition_source_id,
		publisher_guid, definition_source_remote_id, is_component, name, description, is_ibm, created_at,
		edited_at, valid_from, valid_to) AS
	SELECT p.id, p.ibm_id, p.guid, p.deleted, p.updated_at, s.publisher_id, s.definition_source_id,
		s.publisher_guid, s.definition_source_remote_id, s.is_component, s.name, s.description, s.is_ibm,
		s.created_at, s.edited_at, s.valid_from, s.valid_to
	FROM sam.software_titles_persistent p
	JOIN sam.software_titles_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- Versions of products.
CREATE VIEW sam.software_title_versions (id, ibm_id, guid, deleted, updated_at, software_title_id,
		software_title_guid, definition_source_id, definition_source_remote_id, is_component, name, version,
		identifier, description, is_ibm, created_at, edited_at, valid_from, valid_to) AS
	SELECT p.id, p.ibm_id, p.guid, p.deleted, p.updated_at, s.software_title_id, s.software_title_guid,
		s.definition_source_id, s.definition_source_remote_id, s.is_component, s.name, s.version, s.identifier,
		s.description, s.is_ibm, s.created_at, s.edited_at, s.valid_from, s.valid_to
	FROM sam.software_title_versions_persistent p
	JOIN sam.software_title_versions_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- Releases of versions.
CREATE VIEW sam.software_title_releases (id, ibm_id, guid, deleted, updated_at, software_title_version_id,
		software_title_version_guid, definition_source_id, definition_source_remote_id, name, release,
		is_component, identifier, description, is_ibm, created_at, edited_at, valid_from, valid_to) AS
	SELECT p.id, p.ibm_id, p.guid, p.deleted, p.updated_at, s.software_title_version_id,
		s.software_title_version_guid, s.definition_source_id, s.definition_source_remote_id, s.name, s.release,
		s.is_component, s.identifier, s.description, s.is_ibm, s.created_at, s.edited_at, s.valid_from, s.valid_to
	FROM sam.software_title_releases_persistent p
	JOIN sam.software_title_releases_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- Components.
CREATE VIEW sam.software_components (id, ibm_id, guid, root_guid, deleted, updated_at, publisher_guid,
		publisher_id, definition_source_id, definition_source_remote_id, name, release, identifier, description,
		is_ibm, created_at, edited_at, version_id, template_id, valid_from, valid_to) AS
	SELECT p.id, p.ibm_id, p.guid, p.root_guid, p.deleted, p.updated_at, s.publisher_guid, s.publisher_id,
		s.definition_source_id, s.definition_source_remote_id, s.name, s.release, s.identifier, s.description,
		s.is_ibm, s.created_at, s.edited_at, s.version_id, s.template_id, s.valid_from, s.valid_to
	FROM sam.software_components_persistent p
	JOIN sam.software_components_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- Relationships between catalog objects.
CREATE VIEW sam.software_relationships (id, ibm_id, guid, deleted, updated_at, source_guid, sink_guid,
		pvu_type, description, created_at, edited_at, valid_from, valid_to) AS
	SELECT p.id, p.ibm_id, p.guid, p.deleted, p.updated_at, s.source_guid, s.sink_guid, s.pvu_type,
		s.description, s.created_at, s.edited_at, s.valid_from, s.valid_to
	FROM sam.software_relationships_persistent p
	JOIN sam.software_relationships_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

-- Each current signature with the root of its tree (the ancestor whose parent_id is null; trees are
-- followed up to six levels) and the discoverable it discovers (its own, else the nearest ancestor's).
CREATE VIEW sam.signature_roots (id, root_id, discoverable_guid) AS
	SELECT s.id, COALESCE(a5.id, a4.id, a3.id, a2.id, a1.id, s.id),
		COALESCE(s.discoverable_guid, a1.discoverable_guid, a2.discoverable_guid, a3.discoverable_guid,
			a4.discoverable_guid, a5.discoverable_guid)
	FROM sam.signatures_scd s
	LEFT JOIN sam.signatures_scd a1 ON a1.id = s.parent_id AND a1.valid_to = '9999-12-31 23:59:59.997'
	LEFT JOIN sam.signatures_scd a2 ON a2.id = a1.parent_id AND a2.valid_to = '9999-12-31 23:59:59.997'
	LEFT JOIN sam.signatures_scd a3 ON a3.id = a2.parent_id AND a3.valid_to = '9999-12-31 23:59:59.997'
	LEFT JOIN sam.signatures_scd a4 ON a4.id = a3.parent_id AND a4.valid_to = '9999-12-31 23:59:59.997'
	LEFT JOIN sam.signatures_scd a5 ON a5.id = a4.parent_id AND a5.valid_to = '9999-12-31 23:59:59.997'
	WHERE s.valid_to = '9999-12-31 23:59:59.997';

-- The current CIT rules with their file name ids and sizes as DictionaryDAO updates them.
CREATE VIEW sam.cit_rules_with_updated (id, signature_id, file_name_id, file_size) AS
	SELECT p.id, s.signature_id, s.file_name_id, s.file_size
	FROM sam.cit_rules_persistent p
	JOIN sam.cit_rules_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997'
	WHERE p.deleted = 0;

-- The current rules of the other kinds and the signature each belongs to.
CREATE VIEW sam.filter_rules (id, signature_id, name, version, vendor, platform_remote_id, deleted) AS
	SELECT p.id, s.signature_id, s.name, s.version, s.vendor, s.platform_remote_id, p.deleted
	FROM sam.filter_rules_persistent p
	JOIN sam.filter_rules_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

CREATE VIEW sam.registry_rules (id, signature_id, "KEY", "VALUE", expected, deleted) AS
	SELECT p.id, s.signature_id, s."KEY", s."VALUE", s.expected, p.deleted
	FROM sam.registry_rules_persistent p
	JOIN sam.registry_rules_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';

CREATE VIEW sam.isotag_rules (id, signature_id) AS
	SELECT id, signature_id FROM sam.isotag_rules_persistent WHERE deleted = 0;

-- Charge units of the catalog and of its discoverables.
CREATE VIEW sam.charge_unit_definitions (id, name, description) AS
	SELECT p.id, p.name, s.description
	FROM sam.charge_unit_definitions_persistent p
	JOIN sam.charge_unit_definitions_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997'
	WHERE p.deleted = 0;

CREATE VIEW sam.product_charge_units (id, discoverable_id, charge_unit_definition_id, is_default, parameters) AS
	SELECT p.id, p.discoverable_id, p.charge_unit_definition_id, s.is_default, s.parameters
	FROM sam.product_charge_units_persistent p
	JOIN sam.product_charge_units_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997'
	WHERE p.deleted = 0;

-- The current hierarchy of each component (guid: the component's).
CREATE VIEW sam.catalog_hierarchies (id, guid, publisher_id, software_title_id, software_title_version_id,
		software_title_release_id, software_component_id) AS
	SELECT p.id, p.guid, s.publisher_id, s.software_title_id, s.software_title_version_id,
		s.software_title_release_id, s.software_component_id
	FROM sam.catalog_hierarchies_persistent p
	JOIN sam.catalog_hierarchies_scd s ON s.id = p.id AND s.valid_to = '9999-12-31 23:59:59.997';
