/*
 * Builds placeholder catalog entries for product and metric pairs that appear in usage data but
 * have no catalog component yet, doing almost all the work in SQL against a scratch table.
 * getProductInfoForNewSlmTags reads the qualifying pairs with their earliest first-seen time.
 * populateTempTableWithGUIDsMappings recreates the scratch table, fills it with generated GUIDs
 * and removes pairs whose component already exists. The create methods then copy its rows into the
 * catalog's persistent and SCD tables. Every create statement reads the scratch table named by
 * TEMP_GUID_TABLE_NAME, so it must be filled first and dropped with dropGuidTable only at the end;
 * inner joins also require versions before releases, and versions, releases and components before
 * hierarchies, which come before the dimension.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;
import com.ibm.license.mgmt.dao.constants.DiscoverableType;
import com.ibm.license.mgmt.dao.swinventory.dictionaries.VersionsDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.Pair;
import com.ibm.license.mgmt.util.UUIDUtil;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * DAO for managing phantom components creation and processing.
 *
 */
public class PhantomCatalogDAO extends DAO {


    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Class name passed to every LT logging call as the source of the message.
     */
    private static final String CLASSNAME = PhantomCatalogDAO.class.getName();

    /**
     * Opening words of each phantom component name; SQL_CREATE_PHANTOM_COMPONENTS_SCD puts the
     * title name after it, then PHANTOM_COMPONENT_METRIC_PART, then the metric display name.
     */
    public static final String PHANTOM_COMPONENT_NAME_PREFIX = "License Reporter for";
    public static final String PHANTOM_COMPONENT_METRIC_PART = "with metric";

    /**
     * Scratch table shared by every statement in this class; prepareGuidTable drops and recreates
     * it, so its rows live only between that call and dropGuidTable.
     */
    public static final String TEMP_GUID_TABLE_NAME = "sam.guid_temp";

    /**
     * Markers swapped by plain text replacement in getProductInfoForNewSlmTags: the first for the
     * excluded metrics table name, the second for the predicate text built from the metric list.
     */
    private static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";
    private static final String METRICS_PLACEHOLDER = "%METRICS_PLACEHOLDER%";

    /**
     * One row per product and metric pair: the product GUID as base_guid, the metric id, the four
     * GUIDs generated for the new component, version, release and relationship, and the earliest
     * time the pair was seen; built through the inherited createTable and timestamp helpers with a
     * not logged initially clause appended.
     */
    private static final String SQL_CREATE_TMP_GUID_TABLE =
            createTable(
                    TEMP_GUID_TABLE_NAME,
                    " (   base_guid        nvarchar(255)   not null,"
                            + "   metric_id        bigint          not null,"
                            + "   component_guid   nvarchar(255)   not null,"
                            + "   version_guid     nvarchar(255)   not null,"
                            + "   release_guid     nvarchar(255)   not null,"
                            + "   relation_guid    nvarchar(255)   not null,"
                            + "   valid_from   " + timestamp() + " not null " + " ) ",
                    " not logged initially");

    /**
     * Seven positional parameters, bound in exactly this column order by populateTempGuids.
     */
    private static final String SQL_INSERT_TEMP_GUIDS =
            " INSERT INTO " + TEMP_GUID_TABLE_NAME + " ("
                    + "    base_guid,"
                    + " metric_id,"
                    + " component_guid,"
                    + " version_guid,"
                    + " release_guid,"
                    + " relation_guid,"
                    + " valid_from "
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?) ";

    /**
     * Removes scratch rows whose component GUID already exists in software_components_persistent,
     * so the count and every later step see only components still to create; the whole row is
     * removed, so no version, release or relationship is made for that pair either.
     */
    private static final String SQL_CLEAN_TEMP_GUIDS_FOR_EXISTING =
            " DELETE FROM " + TEMP_GUID_TABLE_NAME
                    + " WHERE EXISTS ("
                    + "    SELECT 1"
                    + "    FROM sam.software_components_persistent comp"
                    + "    WHERE comp.guid = component_guid"
                    + "  ) ";

    private static final String SQL_COUNT_NUMBER_OF_COMPONENTS_TO_CREATE =
            " SELECT COUNT(*) FROM " + TEMP_GUID_TABLE_NAME;

    /**
     * Id of the non-deleted definition source whose remote_id matches the SlmTag source, read by
     * getSlmTagDefinitionSource.
     */
    private static final String SQL_GET_SLMTAG_DEFINITION_SOURCE =
            "   SELECT id "
                    + " FROM sam.definition_sources_persistent "
                    + " WHERE remote_id = " + DefinitionSource.IBM_SLM_TAG + " AND deleted = 0 ";

    /**
     * Both replaced in createPhantomDiscoverables: GUID_COLUMN_PLACEHOLDER by a scratch column
     * name such as version_guid, and DISCOVERABLE_PLACEHOLDER by the discoverable type's class
     * name.
     */
    private static final String DISCOVERABLE_PLACEHOLDER = "%DISCOVERABLE_PLACEHOLDER%";
    private static final String GUID_COLUMN_PLACEHOLDER = "%GUID_COLUMN_PLACEHOLDER%";

    /**
     * Adds one discoverable per distinct GUID in the chosen scratch column that has none yet;
     * GROUP BY folds repeated GUIDs into one row and MIN takes the earliest valid_from among them.
     */
    private static final String SQL_CREATE_PHANTOM_DISCOVERABLES_PERSISTENT =
            "   INSERT INTO sam.discoverables_persistent (guid, deleted, updated_at) "
                    + " SELECT tmp." + GUID_COLUMN_PLACEHOLDER + ", 0, MIN(tmp.valid_from) "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " LEFT JOIN sam.discoverables_persistent dp"
                    + " ON dp.guid = tmp." + GUID_COLUMN_PLACEHOLDER
                    + " WHERE dp.id IS NULL "
                    + " GROUP BY tmp." + GUID_COLUMN_PLACEHOLDER;

    /**
     * Adds the SCD row for each such discoverable that lacks one, with is_ibm taken from the base
     * product; the inner join on discoverables_persistent means the persistent insert has to run
     * first or nothing is inserted.
     */
    private static final String SQL_CREATE_PHANTOM_DISCOVERABLES_SCD =
            "   INSERT INTO sam.discoverables_scd (id, valid_from, class_name, is_ibm) "
                    + " SELECT dp.id, MIN(tmp.valid_from), '" + DISCOVERABLE_PLACEHOLDER + "', prod.is_ibm "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " JOIN sam.discoverables_persistent dp ON dp.guid = tmp." + GUID_COLUMN_PLACEHOLDER
                    + " JOIN sam.software_titles prod ON prod.guid = tmp.base_guid "
                    + " LEFT JOIN sam.discoverables_scd dscd ON dscd.id = dp.id "
                    + " WHERE dscd.id IS NULL "
                    + " GROUP BY dp.id, prod.is_ibm ";

    /**
     * Registers each new version GUID once, dated by the earliest valid_from among its scratch
     * rows.
     */
    private static final String SQL_CREATE_PHANTOM_VERSIONS_PERSISTENT =
            "   INSERT INTO sam.software_title_versions_persistent (guid, deleted, updated_at) "
                    + " SELECT tmp.version_guid, 0, MIN(tmp.valid_from) "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " LEFT JOIN sam.software_title_versions_persistent ver"
                    + " ON ver.guid = tmp.version_guid "
                    + " WHERE ver.id IS NULL "
                    + " GROUP BY tmp.version_guid ";

    /**
     * Describes each new version from its product title: version 0, no identifier, not a
     * component, with created_at, edited_at and valid_from all set to the earliest first-seen
     * time; the two parameters are the definition source id and the SlmTag remote id.
     */
    private static final String SQL_CREATE_PHANTOM_VERSIONS_SCD =
            "   INSERT INTO sam.software_title_versions_scd ("
                    + "   id, "
                    + "   software_title_id, "
                    + "   software_title_guid, "
                    + "   definition_source_id, "
                    + "   definition_source_remote_id, "
                    + "   is_component, "
                    + "   name, "
                    + "   version, "
                    + "   identifier, "
                    + "   description, "
                    + "   is_ibm, "
                    + "   created_at, "
                    + "   edited_at, "
                    + "   valid_from "
                    + " ) "
                    + " SELECT "
                    + "   ver.id, "
                    + "   st.id, "
                    + "   st.guid, "
                    + "   ?, "
                    + "   ?, "
                    + "   0, "
                    + "   st.name, "
                    + "   0, "
                    + "   NULL, "
                    + "   st.description, "
                    + "   st.is_ibm, "
                    + "   MIN(tmp.valid_from), "
                    + "   MIN(tmp.valid_from), "
                    + "   MIN(tmp.valid_from) "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " JOIN sam.software_titles st ON tmp.base_guid = st.guid "
                    + " JOIN sam.software_title_versions_persistent ver ON tmp.version_guid = ver.guid "
                    + " LEFT JOIN sam.software_title_versions_scd ver_scd ON ver.id = ver_scd.id "
                    + " WHERE ver_scd.id IS NULL "
                    + " GROUP BY ver.id, st.id, st.guid, st.name, st.description, st.is_ibm ";

    /**
     * Registers each new release GUID once, dated by the earliest valid_from among its scratch
     * rows.
     */
    private static final String SQL_CREATE_PHANTOM_RELEASES_PERSISTENT =
            "   INSERT INTO sam.software_title_releases_persistent (guid, deleted, updated_at) "
                    + " SELECT tmp.release_guid, 0, MIN(tmp.valid_from) "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " LEFT JOIN sam.software_title_releases_persistent rel"
                    + " ON rel.guid = tmp.release_guid "
                    + " WHERE rel.id IS NULL "
                    + " GROUP BY tmp.release_guid ";

    /**
     * Fills release SCD rows from the version's name, description and is_ibm with release '*'; it
     * joins sam.software_title_versions by GUID, so the version rows from createPhantomVersions
     * must already exist or no release row is produced.
     */
    private static final String SQL_CREATE_PHANTOM_RELEASES_SCD =
            "   INSERT INTO sam.software_title_releases_scd ("
                    + "    id, "
                    + "    software_title_version_id, "
                    + "    software_title_version_guid, "
                    + "    definition_source_id, "
                    + "    definition_source_remote_id, "
                    + "    is_component, "
                    + "    name, "
                    + "    release, "
                    + "    identifier, "
                    + "    description, "
                    + "    created_at, "
                    + "    edited_at, "
                    + "    is_ibm, "
                    + "    valid_from "
                    + " ) "
                    + " SELECT DISTINCT "
                    + "    rel.id, "
                    + "    ver.id, "
                    + "    ver.guid, "
                    + "    ?, "
                    + "    ?, "
                    + "    0, "
                    + "    ver.name, "
                    + "    '*', "
                    + "    NULL, "
                    + "    ver.description, "
                    + "    MIN(tmp.valid_from), "
                    + "    MIN(tmp.valid_from), "
                    + "    ver.is_ibm, "
                    + "    MIN(tmp.valid_from) "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " JOIN sam.software_title_versions ver ON tmp.version_guid = ver.guid "
                    + " JOIN sam.software_title_releases_persistent rel ON tmp.release_guid = rel.guid "
                    + " LEFT JOIN sam.software_title_releases_scd rel_scd ON rel.id = rel_scd.id "
                    + " WHERE rel_scd.id IS NULL "
                    + " GROUP BY rel.id, ver.id, ver.guid, ver.name, ver.description, ver.is_ibm ";

    /**
     * One persistent component per new component GUID, with the product GUID kept as root_guid.
     */
    private static final String SQL_CREATE_PHANTOM_COMPONENTS_PERSISTENT =
            "   INSERT INTO sam.software_components_persistent (guid, root_guid, deleted, updated_at) "
                    + " SELECT DISTINCT tmp.component_guid, tmp.base_guid, 0, tmp.valid_from "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " LEFT JOIN sam.software_components_persistent comp"
                    + " ON comp.guid = tmp.component_guid "
                    + " WHERE comp.id IS NULL ";

    /**
     * Names each component from the prefix, title and metric display name: title X with metric
     * display name Y gives 'License Reporter for X with metric Y'; release and identifier are
     * '0.0'. Parameters are the definition source id, the SlmTag remote id and the id of version
     * 0.0 stored as version_id.
     */
    private static final String SQL_CREATE_PHANTOM_COMPONENTS_SCD =
            "   INSERT INTO sam.software_components_scd ("
                    + "   id, "
                    + "    publisher_guid, "
                    + "    publisher_id, "
                    + "    definition_source_id, "
                    + "    definition_source_remote_id, "
                    + "    name, "
                    + "    release, "
                    + "    identifier, "
                    + "    description, "
                    + "    created_at, "
                    + "    edited_at, "
                    + "    is_ibm, "
                    + "    version_id, "
                    + "    template_id, "
                    + "    valid_from "
                    + " ) "
                    + " SELECT DISTINCT "
                    + "    comp.id, "
                    + "    st.publisher_guid, "
                    + "    st.publisher_id, "
                    + "    ?, "
                    + "    ?, "
                    + "    '" + PHANTOM_COMPONENT_NAME_PREFIX + " '" + concat() + " st.name " + concat() + " ' " + PHANTOM_COMPONENT_METRIC_PART + " ' " + concat() + " m.display_name AS name, "
                    + "    '0.0', "
                    + "    '0.0', "
                    + "    st.description, "
                    + "    tmp.valid_from, "
                    + "    tmp.valid_from, "
                    + "    st.is_ibm, "
                    + "    ?, "
                    + "    NULL, "
                    + "    tmp.valid_from "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " JOIN sam.software_titles st ON tmp.base_guid = st.guid "
                    + " JOIN sam.software_components_persistent comp ON tmp.component_guid = comp.guid "
                    + " JOIN sam.metrics m ON tmp.metric_id = m.id "
                    + " LEFT JOIN sam.software_components_scd comp_scd ON comp.id = comp_scd.id "
                    + " WHERE comp_scd.id IS NULL ";

    /**
     * One persistent relationship per new relation GUID from the scratch table.
     */
    private static final String SQL_CREATE_RELATIONSHIPS_PERSISTENT =
            "   INSERT INTO sam.software_relationships_persistent (guid, deleted, updated_at) "
                    + " SELECT DISTINCT tmp.relation_guid, 0, tmp.valid_from "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " LEFT JOIN sam.software_relationships_persistent rel"
                    + " ON rel.guid = tmp.relation_guid "
                    + " WHERE rel.id IS NULL ";

    /**
     * Links each release as source to its component as sink with pvu_type 'CHARGED'; only the
     * scratch table and the relationships persistent table are joined here.
     */
    private static final String SQL_CREATE_RELATIONSHIPS_SCD =
            "   INSERT INTO sam.software_relationships_scd ("
                    + "   id, "
                    + "    source_guid, "
                    + "    sink_guid, "
                    + "    pvu_type, "
                    + "    description, "
                    + "    created_at, "
                    + "    edited_at, "
                    + "    valid_from "
                    + " ) "
                    + " SELECT DISTINCT "
                    + "    rel.id, "
                    + "    tmp.release_guid, "
                    + "    tmp.component_guid, "
                    + "    'CHARGED', "
                    + "    NULL, "
                    + "    tmp.valid_from, "
                    + "    tmp.valid_from, "
                    + "    tmp.valid_from "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " JOIN sam.software_relationships_persistent rel"
                    + " ON rel.guid = tmp.relation_guid "
                    + " LEFT JOIN sam.software_relationships_scd rel_scd ON rel.id = rel_scd.id "
                    + " WHERE rel_scd.id IS NULL ";

    /**
     * Hierarchy rows, like dimension rows below, reuse the component GUID as their own GUID.
     */
    private static final String SQL_CREATE_CATALOG_HIERARCHIES_PERSISTENT =
            "   INSERT INTO sam.catalog_hierarchies_persistent (guid, deleted, updated_at) "
                    + " SELECT DISTINCT tmp.component_guid, 0, tmp.valid_from "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " LEFT JOIN sam.catalog_hierarchies_persistent ch"
                    + " ON ch.guid = tmp.component_guid "
                    + " WHERE ch.id IS NULL ";

    /**
     * Resolves publisher, title, version, release and component ids by GUID; all joins are inner,
     * so components, versions and releases must already exist, and a pair missing any of them gets
     * no hierarchy row.
     */
    private static final String SQL_CREATE_CATALOG_HIERARCHIES_SCD =
            "   INSERT INTO sam.catalog_hierarchies_scd ("
                    + "id, publisher_id, software_title_id, software_title_version_id,"
                    + " software_title_release_id, software_component_id, valid_from) "
                    + " SELECT DISTINCT "
                    + "    chp.id, "
                    + "    comp.publisher_id, "
                    + "    st.id AS software_title_id, "
                    + "    stv.id AS software_title_version_id, "
                    + "    str.id AS software_title_release_id, "
                    + "    comp.id AS software_component_id, "
                    + "    tmp.valid_from "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " JOIN sam.catalog_hierarchies_persistent chp ON tmp.component_guid = chp.guid "
                    + " JOIN sam.software_components comp ON tmp.component_guid = comp.guid "
                    + " JOIN sam.software_titles_persistent st ON tmp.base_guid = st.guid "
                    + " JOIN sam.software_title_versions_persistent stv ON stv.guid = tmp.version_guid "
                    + " JOIN sam.software_title_releases_persistent str ON str.guid = tmp.release_guid "
                    + " LEFT JOIN sam.catalog_hierarchies_scd chscd ON chscd.id = chp.id "
                    + " WHERE chscd.id IS NULL ";

    
    /**
     * One persistent dimension row per new component GUID, again keyed by that GUID.
     */
    private static final String SQL_CREATE_CATALOG_DIMENSION_PERSISTENT =
            "   INSERT INTO sam.catalog_dimension_persistent (guid, deleted, updated_at) "
                    + " SELECT DISTINCT tmp.component_guid, 0, tmp.valid_from "
                    + " FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp "
                    + " LEFT JOIN sam.catalog_dimension_persistent cd"
                    + " ON cd.guid = tmp.component_guid "
                    + " WHERE cd.id IS NULL ";

    /**
     * Flattens each hierarchy into named columns: the component name also fills the title,
     * version, release and discoverable names, with version 0 and release '*'. It joins
     * sam.catalog_hierarchies, so createCatalogHierarchies must run first, and takes publisher and
     * definition source names only from SCD rows whose valid_to equals the literal in each join.
     */
    private static final String SQL_CREATE_CATALOG_DIMENSION_SCD =
            "   INSERT INTO sam.catalog_dimension_scd (" 
                    + "    id,"
                    + "    publisher_id,"
                    + "    software_title_id,"
                    + "    software_title_version_id,"
                    + "    software_title_release_id,"
                    + "    definition_source_id,"
                    + "    definition_source_name,"
                    + "    publisher_name,"
                    + "    software_title_name,"
                    + "    software_title_version_name,"
                    + "    software_title_version_version,"
                    + "    software_title_release_release,"
                    + "    software_title_release_name,"
                    + "    software_component_id,"
                    + "    software_component_name,"
                    + "    software_component_release,"
                    + "    version,"
                    + "    created_at,"
                    + "    edited_at,"
                    + "    discoverable_name,"
                    + "    valid_from"
                    + "  )"
                    + "  SELECT DISTINCT"
                    + "    cdp.id,"
                    + "    ch.publisher_id,"
                    + "    ch.software_title_id,"
                    + "    ch.software_title_version_id,"
                    + "    ch.software_title_release_id,"
                    + "    comp.definition_source_id,"
                    + "    ds.name,"
                    + "    pub.name,"
                    + "    comp.name,"
                    + "    comp.name,"
                    + "    0,"
                    + "    '*',"
                    + "    comp.name,"
                    + "    comp.id AS software_component_id,"
                    + "    comp.name,"
                    + "    comp.release,"
                    + "    ver.version,"
                    + "    tmp.valid_from,"
                    + "    tmp.valid_from,"
                    + "    comp.name,"
                    + "    tmp.valid_from"
                    + "  FROM " + PhantomCatalogDAO.TEMP_GUID_TABLE_NAME + " tmp"
                    + "  JOIN sam.catalog_dimension_persistent cdp ON cdp.guid = tmp.component_guid"
                    + "  JOIN sam.catalog_hierarchies ch ON ch.guid = tmp.component_guid"
                    + "  JOIN sam.publishers_scd pub ON pub.id = ch.publisher_id AND pub.valid_to = '9999-12-31 23:59:59.997'"
                    + " JOIN sam.software_components comp ON tmp.component_guid = comp.guid"
                    + "  JOIN sam.versions ver ON ver.id = comp.version_id"
                    + "  JOIN sam.definition_sources_scd ds ON ds.id = comp.definition_source_id AND ds.valid_to = '9999-12-31 23:59:59.997'"
                    + " LEFT JOIN sam.catalog_dimension_scd cdscd ON cdscd.id = cdp.id"
                    + "  WHERE cdscd.id IS NULL ";
                    
    
    /**
     * Pairs each product with a usage metric from expanded usage facts whose status is not OK and
     * whose metric id is not -1, returning the earliest first_seen per pair. A metric found in the
     * excluded table is kept only on computers with os_name 'k8s_cluster' when it also matches the
     * substituted metric list. The usage must match a flex point bundle entry for that product and
     * metric, or have bundle_id 0.
     */
    private static final String SQL_GET_GUIDS_OF_PRODUCTS_FOR_NEW_SLM_TAGS =
            " SELECT "
                    + "    prod.guid,"
                    + "    eut.metric_id,"
                    + "    MIN(euf.first_seen)"
                    + "  FROM sam.expanded_usage_facts euf"
                    + "  JOIN sam.persistent_id_mappings pim ON "
                    + "    euf.persistent_id = pim.persistent_id AND "
                    + "    pim.type = " + ExpandedUsageMatchType.PRODUCT.getNum()
                    + " JOIN sam.expanded_usage_types eut "
                    + "   ON eut.id = euf.type_id"
                    + "  JOIN sam.software_titles_persistent prod "
                    + "   ON pim.title_id = prod.id "
                    + "      AND prod.deleted = 0 "
                    + "  JOIN adm.all_metrics m ON m.id = eut.metric_id"
                    + "  JOIN sam.products_metrics pm ON "
                    + "    prod.id = pm.product_id AND"
                    + "     m.general_metric_id = pm.metric_id"
                    + "  JOIN ibm.computer_hw comp ON "
                    + "    comp.computer_id = euf.computer_id"
                    + "  LEFT JOIN ibm.flexpoint_bundles_details_v fb "
                    + "  ON "
                    + "    fb.bundle_id = eut.bundle_id AND"
                    + "    fb.product_id = prod.id AND"
                    + "    fb.metric_id = pm.metric_id"
                    + "  LEFT JOIN " + TABLE_NAME_PLACEHOLDER + " tmp ON tmp.id = eut.metric_id "
                    /*
                     * A main list of metrics PLUS additional metrics for 
                     * k8s clustered machines
                     */
                    + "  WHERE "
                    + "    euf.status <> " + ExpandedUsageMatchStatus.OK.getNum() + " AND"
                    + "    eut.metric_id <> -1 AND"
                    + " (  " 
                    + "    tmp.id IS NULL OR (  "
                    + "     comp.os_name = 'k8s_cluster' AND"
                    + "      eut.metric_id " + METRICS_PLACEHOLDER + 
                    " )  "
                    + " )"
                    /*
                     * Only products bundled in a flex point bundle or usage without any bundle
                     */
                	+ " AND ( "
                		+ " fb.id IS NOT NULL "
                        + " OR "
                		+ " eut.bundle_id = 0 "
                	+ " ) "
                	+ " GROUP BY prod.guid, eut.metric_id ";

    
    /**
     * Fills the temporary GUID table for the given products and metrics.
     * @param productsGuidsWithMetrics
     * @return number of phantom components to create
     * @throws SlmException
     */
    public int populateTempTableWithGUIDsMappings(List<PhantomCatalogItem> productsGuidsWithMetrics) throws SlmException {
        // Order matters: the table is recreated empty, filled for every item, pruned of components
        // already in the catalog, and only then counted, so the returned number covers new
        // components only.
        prepareGuidTable();
        populateTempGuids(productsGuidsWithMetrics);
        deleteGuidsIfExist();
        return countPhantomComponents();
    }
    
    /**
     * Cleans table for temporary components guids or creates if it does not exist.
     * @throws SlmException
     */
    private void prepareGuidTable() throws SlmException {
        Connection conn = null;
        try {
            conn = getConnection();
            // Dropping and recreating the table keeps rows from an earlier run from mixing with
            // this one.
            DBUtility.dropTable(TEMP_GUID_TABLE_NAME, conn, true);
            DBUtility.executeStatement(conn, SQL_CREATE_TMP_GUID_TABLE);
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }
    
    /**
     * Generates temporary GUIDs for products and metrics,
     * which does not have entries in the catalog.
     * @throws SlmException
     */
    private void populateTempGuids(List<PhantomCatalogItem> guids) throws SlmException {
        final String METHOD = "populateTempGuids";

        try (PreparedStatement stmt = getConnection().prepareStatement(SQL_INSERT_TEMP_GUIDS)) {
            for (PhantomCatalogItem item : guids) {
                // The component GUID is computed from the product GUID joined with the metric id
                // as text, so product GUID 'abc' and metric 5 pass 'abc5'; the version GUID uses
                // the product GUID alone, and the release and relationship GUIDs are computed from
                // the version and component GUIDs.
                String componentGuid = UUIDUtil.nextGuid(item.getProductGuid() + item.getMetricId());
                String versionGuid = UUIDUtil.nextGuid(item.getProductGuid());
                String releaseGuid = UUIDUtil.nextGuid(versionGuid);
                String relationGuid = UUIDUtil.nextGuid(componentGuid);

                // Bind order must match the column list of SQL_INSERT_TEMP_GUIDS.
                int index = 1;
                DBUtility.setString(stmt, index++, item.getProductGuid());
                DBUtility.setLong(stmt, index++, item.getMetricId());
                DBUtility.setString(stmt, index++, componentGuid);
                DBUtility.setString(stmt, index++, versionGuid);
                DBUtility.setString(stmt, index++, releaseGuid);
                DBUtility.setString(stmt, index++, relationGuid);
                DBUtility.setGmtTimestamp(stmt, index++, item.getValidFrom());
                DBUtility.addBatchUpdate(stmt);

            }
            // All rows are queued in the loop and sent together as a single batch.
            DBUtility.sendBatchUpdate(stmt);
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD, sqle.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }

    /**
     * Only products and metrics, which does not have entries in the main catalog
     * are left in the temporary catalog.
     * @throws SlmException
     */
    private void deleteGuidsIfExist() throws SlmException {
        update(SQL_CLEAN_TEMP_GUIDS_FOR_EXISTING);
    }

    /**
     * Runs a caller-supplied update statement unchanged; nothing in this class builds or checks
     * that text.
     */
    public void createBranchesUsingQuery(String createBranchesQuery) throws SlmException {
        update(createBranchesQuery);
    }

    /**
     * 
     * @return number of phantom components before they are persisted in the catalog
     * @throws SlmException
     */
    private int countPhantomComponents() throws SlmException {
        final String METHOD = "countPhantomComponents";

        try (Statement stmt = getConnection().createStatement();
             ResultSet rs = stmt.executeQuery(SQL_COUNT_NUMBER_OF_COMPONENTS_TO_CREATE)) {
            // Stays 0 when the count query returns no row, after a warning is logged.
            int count = 0;
            if (rs.next()) {
                count = DBUtility.getInteger(rs, 1);
            } else {
                LT.warning(CLASSNAME, METHOD, "Problem with executing query for counting phantom components.");
            }

            return count;
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD, sqle.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }

    /**
     * Removes the scratch table; every create method reads it, so call this only after the last
     * one.
     */
    public void dropGuidTable() throws SlmException {
        DBUtility.dropTable(TEMP_GUID_TABLE_NAME, getConnection(), true);
    }

    /**
     * Version discoverables come first, then persistent and SCD version rows; definitionSourceId
     * fills the first SCD parameter next to the SlmTag remote id.
     */
    public void createPhantomVersions(Long definitionSourceId) throws SlmException {
        final String METHOD = "createPhantomVersions";
        LT.debug(CLASSNAME, METHOD, "Creating discoverables for phantom software title versions.");
        createPhantomDiscoverables(DiscoverableType.VERSION);
        LT.debug(CLASSNAME, METHOD, "Creating phantom software title versions for SlmTags.");
        update (SQL_CREATE_PHANTOM_VERSIONS_PERSISTENT);
        update (SQL_CREATE_PHANTOM_VERSIONS_SCD, definitionSourceId, DefinitionSource.IBM_SLM_TAG.getId());
    }

    /**
     * Must follow createPhantomVersions, because the release SCD insert joins the version rows by
     * GUID.
     */
    public void createPhantomReleases(Long definitionSourceId) throws SlmException {
        final String METHOD = "createPhantomReleases";
        LT.debug(CLASSNAME, METHOD, "Creating discoverables for phantom software title releases.");
        createPhantomDiscoverables(DiscoverableType.RELEASE);
        LT.debug(CLASSNAME, METHOD, "Creating phantom software title releases for SlmTags.");
        update (SQL_CREATE_PHANTOM_RELEASES_PERSISTENT);
        update (SQL_CREATE_PHANTOM_RELEASES_SCD, definitionSourceId, DefinitionSource.IBM_SLM_TAG.getId());
    }

    /**
     * The third SCD parameter is the id of version 0.0, or 0 when that version cannot be found.
     */
    public void createPhantomComponents(Long definitionSourceId) throws SlmException {
        final String METHOD = "createPhantomComponents";
        LT.debug(CLASSNAME, METHOD, "Creating discoverables for phantom components.");
        createPhantomDiscoverables(DiscoverableType.COMPONENT);
        LT.debug(CLASSNAME, METHOD, "Creating SlmTag components.");
        update (SQL_CREATE_PHANTOM_COMPONENTS_PERSISTENT);
        update (SQL_CREATE_PHANTOM_COMPONENTS_SCD, definitionSourceId, DefinitionSource.IBM_SLM_TAG.getId(), idOfVersion00());
    }
    
    /**
     * Needs components, versions and releases created first, since the SCD insert inner-joins all
     * of them.
     */
    public void createCatalogHierarchies() throws SlmException {
        final String METHOD = "createCatalogHierarchies";
        LT.debug(CLASSNAME, METHOD, "Creating catalog hierarchies for phantom components.");
        update (SQL_CREATE_CATALOG_HIERARCHIES_PERSISTENT);
        update (SQL_CREATE_CATALOG_HIERARCHIES_SCD);
    }
    
    /**
     * Needs createCatalogHierarchies first, since the SCD insert joins sam.catalog_hierarchies.
     */
    public void createCatalogDimension() throws SlmException {
        final String METHOD = "createCatalogDimension";
        LT.debug(CLASSNAME, METHOD, "Creating catalog dimension for phantom components.");
        update (SQL_CREATE_CATALOG_DIMENSION_PERSISTENT);
        update (SQL_CREATE_CATALOG_DIMENSION_SCD);
    }

    /**
     * Reads only the scratch table and its own persistent table, so it does not depend on the
     * other create calls.
     */
    public void createSoftwareRelationships() throws SlmException {
        final String METHOD = "createSoftwareRelationships";
        LT.debug(CLASSNAME, METHOD, "Creating relationships between phantom components and releases.");
        update (SQL_CREATE_RELATIONSHIPS_PERSISTENT);
        update (SQL_CREATE_RELATIONSHIPS_SCD);
    }

    private void createPhantomDiscoverables(DiscoverableType type) throws SlmException {
        // For DiscoverableType.RELEASE, name() gives RELEASE, so the placeholder becomes
        // release_guid, the matching scratch column; the persistent insert runs before the SCD
        // insert that joins it.
        final String sqlPersistent = SQL_CREATE_PHANTOM_DISCOVERABLES_PERSISTENT.replace(GUID_COLUMN_PLACEHOLDER, type.name().toLowerCase() + "_guid");
        update(sqlPersistent);
        final String sqlScd = SQL_CREATE_PHANTOM_DISCOVERABLES_SCD.replace(DISCOVERABLE_PLACEHOLDER, type.getSuaName()).replace(GUID_COLUMN_PLACEHOLDER, type.name().toLowerCase() + "_guid");
        update(sqlScd);
    }

    private long idOfVersion00() throws SlmException {
        final String METHOD = "idOfVersion00";
        // Looks up the version named 0.0; when it is absent a warning is logged and 0 is returned
        // instead of an exception.
        final Optional<VersionsDAO.VersionVO> version = DAOFactory.getOrCreate(VersionsDAO.class).findByName("0.0");
        if (!version.isPresent()) {
            LT.warning(CLASSNAME, METHOD, "No version 0.0 in database.");
        }
        return version.isPresent() ? version.get().getId() : 0L;        
    }
    
    public Long getSlmTagDefinitionSource() throws SlmException {
        final String METHOD = "getSlmTagDefinitionSource";

        try (Statement stmt = getConnection().createStatement();
             ResultSet rs = stmt.executeQuery(SQL_GET_SLMTAG_DEFINITION_SOURCE)) {
            // Returns the first row's id; with no row an SlmException with code CODDB2002E is
            // thrown instead of returning null.
            if (rs.next()) {
                return DBUtility.getLong(rs, 1);
                
            } else {
                LT.error(CLASSNAME, METHOD, "No SlmTag datasource found in DB.");
                throw new SlmException("CODDB2002E");                
            }
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD, sqle.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }

    /**
     * @param excludedMetricsTable Temporary table with metrics that should not be used in this query
     * @param slmAggregableMetrics Metrics other than last metric which can be used in this query
     * @return products with metrics and the earliest first seen date of each pair
     * @throws SlmException
     */
    public List<PhantomCatalogItem> getProductInfoForNewSlmTags(String excludedMetricsTable, short [] slmAggregableMetrics) throws SlmException {
        final String METHOD = "getProductInfoForNewSlmTags";
        LT.debug(CLASSNAME, METHOD, "Getting GUIDs, metrid IDs and first seen date for new SlmTags");
        // Both markers are replaced by plain string substitution, so excludedMetricsTable is
        // placed into the SQL text exactly as given.
        String query = SQL_GET_GUIDS_OF_PRODUCTS_FOR_NEW_SLM_TAGS
                .replace(TABLE_NAME_PLACEHOLDER, excludedMetricsTable)
                .replace(METRICS_PLACEHOLDER, DBUtility.buildInClause(slmAggregableMetrics));

        try (Statement stmt = getConnection().createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            Map<Pair<String, Integer>, Timestamp> guids = new HashMap<>();
            while (rs.next()) {
                String guid = DBUtility.getString(rs, 1);
                Integer metricId = DBUtility.getInteger(rs, 2);
                Timestamp validFrom = DBUtility.getGmtTimestamp(rs, 3);
                // Any metric other than OTHER is mapped to its internal metric id before grouping,
                // so several raw metric ids can fold into one pair.
                MetricType metric = MetricType.getInstanceByValue(metricId);
                if (metric != MetricType.OTHER) {
                    metricId = (int) MetricType.getInternalMetricId(metric);
                }
                // Keeps the earlier timestamp per pair: if rows (G, 3, t2) and (G, 4, t1) both map
                // to internal id 1 and t1 is before t2, the pair (G, 1) ends with t1; equal times
                // keep the value already stored.
                guids.compute(Pair.of(guid, metricId), (k,v) -> v != null && !validFrom.before(v) ? v : validFrom);
            }

            // One item per distinct pair; the list follows HashMap iteration order, which is not
            // defined.
            return guids.entrySet().stream().map(x -> new PhantomCatalogItem(x.getKey().getLeft(),x.getKey().getRight(), x.getValue())).collect(Collectors.toList());
        } catch (SQLException sqle) {
            LT.error(CLASSNAME, METHOD, sqle.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }

    /**
     * Immutable product GUID, metric id and first-seen time; each item becomes one scratch table
     * row in populateTempGuids.
     */
    public static class PhantomCatalogItem {
        private final String productGuid;
        private final int metricId;
        private final Timestamp validFrom;
        
        public PhantomCatalogItem(String productGuid, int metricId, Timestamp validFrom) {
            this.productGuid = productGuid;
            this.metricId = metricId;
            this.validFrom = validFrom;
        }
        
        public String getProductGuid() {
            return productGuid;
        }
        
        public int getMetricId() {
            return metricId;
        }

        public Timestamp getValidFrom() {
            return validFrom;
        }

        @Override
        public String toString() {
            return "PhantomItemVO [productGuid=" + productGuid + ", metricId=" + metricId + ", validFrom=" + validFrom
                    + "]";
        }    
    }
}
