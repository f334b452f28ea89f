package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * DAO for software classification service.
 *
 */
public class SoftwareClassificationsDAO extends DAO {

    public final static String COPYRIGHT = Copyright.COPYRIGHT;

    /** Fully qualified class name. */
    private static final String CLASS_NAME = SoftwareClassificationsDAO.class.getName();

    /** placeholder name for temp table name */
    public static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";
    /** placeholder name for session key */
    public static final String SESSION_KEY_PLACEHOLDER = "%SESSION_KEY%";
    /** placeholder name to 'NOT' */
    public static final String OPTIONAL_NOT_PLACEHOLDER = "%OPTIONAL_NOT_PLACEHOLDER%";

    /**
     * Bucket size shared by every query that takes a limited slice of INITIAL rows. The query that
     * reads a bucket and the MERGE that marks it use the same limit and the same item_id order, so
     * both see the same rows.
     */
    public static final int MAX_COMMIT_COUNT = 10000;

    /** Type in {@link #TEMP_BUNDLE_IDS_TABLE} for base product installation in Software Inventory */
    public static final int TYPE_PROD_INV_ID = 0;

    /** Type in {@link #TEMP_BUNDLE_IDS_TABLE} for copmonent id */
    public static final int TYPE_COMPONENT_ID = 1;

    /**
     * Type in {@link #TEMP_BUNDLE_IDS_TABLE} for product metric id
     */
    public static final int TYPE_PRODUCT_METRIC_ID = 2;

    /** Table name for temporary bundles ids identified to modify */
    public static final String TEMP_BUNDLE_IDS_TABLE = " sam.temp_bundle_ids ";

    /**
     * Query for selecting IDs from {@value #TEMP_BUNDLE_IDS_TABLE} for bucket of ids
     */
    public static final String SQL_TEMP_BUNDLE_IDS = " (" +
            "    SELECT " + getTopRows(MAX_COMMIT_COUNT) + " item_id" +
            "    FROM " + TEMP_BUNDLE_IDS_TABLE +
            "   WHERE session_key = ? AND id_type = " + TYPE_PROD_INV_ID + " AND processed = " + ProcessingPhase.INITIAL +
            "   ORDER BY item_id " + fetchFirstRows(MAX_COMMIT_COUNT) +
            " ) ";

    /** SQL checking existence of computer into which base product is installed */
    private static final String SQL_CHECK_PROD_INV_EXISTENCE =
            "   WITH custom_branches (component_id) AS (" +
            "    SELECT component_id" +
            "    FROM adm.branch" +
            "    WHERE is_custom = 1" +
            "    GROUP BY component_id" +
            "  ) " +
            "  SELECT " +
            "    tmp.item_id, " +
            "    pi.id, " +
            "    CASE " +
            "      WHEN b.id IS NOT NULL OR cb.component_id IS NOT NULL THEN 1" +
            "      ELSE 0" +
            "    END AS has_branch, " +
            "    chw.computer_id, " +
            "    pi.is_shared, " +
            "    b.is_complex, " +
            "    cii.suppressed, " +
            "    CASE " +
            "      WHEN chw.os_name = 'k8s_cluster' THEN 1 " +
            "      ELSE 0 " +
            "    END AS kubernetes_computer " +
            "  FROM " + TEMP_BUNDLE_IDS_TABLE + " tmp " +
            "  LEFT JOIN adm.prod_inv pi ON tmp.item_id = pi.id " +
            "  LEFT JOIN ibm.computer_hw chw ON chw.computer_id = pi.computer_id " +
            "  LEFT JOIN adm.branch b ON b.id = pi.branch_id " +
            "  LEFT JOIN custom_branches cb ON cb.component_id = pi.component_id " +
            "  LEFT JOIN adm.component_instance_info cii ON cii.instance_hash = pi.instance_hash " +
            "  WHERE tmp.session_key = ? AND tmp.id_type = " + TYPE_PROD_INV_ID;

    /** SQL selecting base products without related branch for given release, metric and charged flag */
    private static final String SQL_CHECK_BRANCH_EXISTENCE =
            "   WITH releases(id) AS (" +
            "    SELECT DISTINCT str2.id " +
            "    FROM " + TEMP_BUNDLE_IDS_TABLE + " tbi " +
            "    JOIN adm.branch b ON " +
            "      tbi.item_id = b.component_id AND " +
            "      tbi.id_type = " + TYPE_COMPONENT_ID + " AND " +
            "      b.release_id = ? AND " +
            "      b.metric_id = ? AND " +
            "      b.is_charged = ? AND " +
            "      b.is_deleted = 0 " +
            "    JOIN sam.software_title_releases_scd str1 ON str1.id = b.release_id AND str1.valid_to = " + DBUtility.printMaxTimestamp() +
            "   JOIN sam.software_title_versions_scd stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = " + DBUtility.printMaxTimestamp() +
            "   JOIN sam.software_title_versions_scd stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = " + DBUtility.printMaxTimestamp() +
            "   JOIN sam.software_title_releases_scd str2 ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = " + DBUtility.printMaxTimestamp() +
            "   WHERE tbi.session_key = ? " +
            "  ), inventory_with_branch(prod_inv_id) AS (" +
            "    SELECT tmp.item_id " +
            "    FROM " + TEMP_BUNDLE_IDS_TABLE + " tmp " +
            "    JOIN adm.prod_inv pi ON tmp.item_id = pi.id AND tmp.session_key = ? AND tmp.id_type = " + TYPE_PROD_INV_ID +
            "   JOIN adm.branch b ON " +
            "      b.component_id = pi.component_id AND " +
            "      b.metric_id = ? AND " +
            "      b.is_charged = ? AND " +
            "      b.is_deleted = 0 " +
            "    JOIN releases rel ON rel.id = b.release_id " +
            "  ) " +
            "  SELECT tmp.item_id " +
            "  FROM " + TEMP_BUNDLE_IDS_TABLE + " tmp " +
            "  LEFT JOIN inventory_with_branch iwb ON iwb.prod_inv_id = tmp.item_id " +
            "  WHERE iwb.prod_inv_id IS NULL AND tmp.session_key = ? AND tmp.id_type = " + TYPE_PROD_INV_ID;

    /**
     * Query for getting list of related components based on branches,
     * to get them they have to be interconnected with default branch
     */
    private static final String SQL_GET_RELEASES_PER_COMPONENTS =
            "   WITH releases(id) AS (" +
                "    SELECT DISTINCT str2.id " +
                "    FROM " + TEMP_BUNDLE_IDS_TABLE + " tbi " +
                "    JOIN adm.branch b ON " +
                "      tbi.item_id = b.component_id AND " +
                "      tbi.id_type = " + TYPE_COMPONENT_ID + " AND " +
                "      b.release_id = ? AND " +
                "      b.metric_id = ? AND " +
                "      b.is_charged = ? AND " +
                "      b.is_deleted = 0 " +
                "    JOIN sam.software_title_releases_scd str1 ON str1.id = b.release_id AND str1.valid_to = " + DBUtility.printMaxTimestamp() +
                "   JOIN sam.software_title_versions_scd stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = " + DBUtility.printMaxTimestamp() +
                "   JOIN sam.software_title_versions_scd stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = " + DBUtility.printMaxTimestamp() +
                "   JOIN sam.software_title_releases_scd str2 ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = " + DBUtility.printMaxTimestamp() +
                "   WHERE tbi.session_key = ? " +
            "  ) " +
            "  SELECT DISTINCT " +
            "    b.component_id, " +
            "    b.release_id " +
            "  FROM " + TEMP_BUNDLE_IDS_TABLE + " tbi " +
            "  JOIN adm.branch b ON " +
            "    tbi.item_id = b.component_id AND " +
            "    tbi.id_type = " + TYPE_COMPONENT_ID + " AND " +
            "    b.metric_id = ? AND " +
            "    b.is_charged = ? AND " +
            "    b.is_deleted = 0 " +
            "  JOIN releases rel ON rel.id = b.release_id " +
            "  WHERE session_key = ? ";

    /**
     * Query halting base product instances whose components are not listed in the provided temporary table
     */
    private static final String SQL_HALT_INSTANCES_FOR_OTHER_COMPONENTS =
            "   MERGE INTO " + TEMP_BUNDLE_IDS_TABLE + " tbi" +
            "  USING (" +
            "    SELECT " +
            "      item_id, " +
            "      id_type, " +
            "      session_key" +
            "    FROM " + TEMP_BUNDLE_IDS_TABLE + " tbi" +
            "    JOIN adm.prod_inv pi ON pi.id = tbi.item_id AND tbi.id_type = " + SoftwareClassificationsDAO.TYPE_PROD_INV_ID + " AND tbi.processed = " + ProcessingPhase.INITIAL +
            "   LEFT JOIN " + TABLE_NAME_PLACEHOLDER + " tmp ON pi.component_id = tmp.id" +
            "    WHERE session_key = ? AND tmp.id IS NULL" +
            "  ) tmp " +
            " ON tbi.item_id = tmp.item_id AND tbi.id_type = tmp.id_type AND tbi.session_key = tmp.session_key AND tbi.processed = " + ProcessingPhase.INITIAL+
            " WHEN MATCHED THEN UPDATE " +
            "    SET processed = " + ProcessingPhase.HALTED + semicolonForMSSQL();

    /**
     * Query for marking {@link #TYPE_PROD_INV_ID} with 'processed' set to '2' to '0' for requested session_key
     */
    private static final String SQL_RESUME_HALTED_INSTANCES =
            "   UPDATE " + TEMP_BUNDLE_IDS_TABLE +
            "  SET processed = " + ProcessingPhase.INITIAL +
            " WHERE session_key = ? AND id_type = " + TYPE_PROD_INV_ID + " AND processed = " + ProcessingPhase.HALTED;

    /**
     * Query for marking 'processed' flag to '1' in {@value #TEMP_BUNDLE_IDS_TABLE} table for specified session key and
     * for {@value #TYPE_PROD_INV_ID}
     */
    private static final String SQL_UPDATE_PROCESSED_PROD_INVS =
            "   MERGE INTO " + TEMP_BUNDLE_IDS_TABLE + " tbi" +
            "  USING (" +
            "    SELECT " + getTopRows(MAX_COMMIT_COUNT) + " " +
            "     item_id, " +
            "     id_type, " +
            "     session_key" +
            "    FROM " + TEMP_BUNDLE_IDS_TABLE +
            "    WHERE session_key = ? AND id_type = " + SoftwareClassificationsDAO.TYPE_PROD_INV_ID + " AND processed = " + ProcessingPhase.INITIAL +
            "   ORDER BY item_id " + fetchFirstRows(MAX_COMMIT_COUNT) +
            " ) tmp " +
            " ON tbi.item_id = tmp.item_id AND tbi.id_type = tmp.id_type AND tbi.session_key = tmp.session_key " +
            " WHEN MATCHED THEN UPDATE " +
            "    SET processed = " + ProcessingPhase.FINISHED + semicolonForMSSQL();

    /**
     * Query for marking 'processed' flag to provided value {@value #TEMP_BUNDLE_IDS_TABLE} table for specified session key and
     * for {@value #TYPE_PROD_INV_ID}
     */
    private static final String SQL_UPDATE_PROCESSED_PROD_INVS_WITH_TMP_TABLE =
            "   MERGE INTO " + TEMP_BUNDLE_IDS_TABLE + " tbi" +
            "  USING (" +
            "    SELECT id" +
            "    FROM " + TABLE_NAME_PLACEHOLDER + " ) tmp" +
            "  ON tbi.item_id = tmp.id" +
            "  WHEN MATCHED AND id_type = " + SoftwareClassificationsDAO.TYPE_PROD_INV_ID + " AND session_key = ? THEN UPDATE" +
            "    SET processed = ? " + semicolonForMSSQL();

    /**
     * Query for marking 'processed' for duplicated shared instances from '0' to '1'. Shares of the same instance are
     * recognized by ROW_NUMBER over instance hash, start time and end time; all but the first are marked.
     */
    private static final String SQL_UPDATE_PROCESSED_PROD_INVS_FOR_SHARES =
            "   MERGE INTO " + TEMP_BUNDLE_IDS_TABLE + " tbi" +
            "  USING (" +
            "    SELECT" +
            "      pi.id AS prod_inv_id," +
            "      ROW_NUMBER() OVER (PARTITION BY pi.instance_hash, pi.start_time, pi.end_time ORDER BY pi.id ASC) AS number" +
            "    FROM " + TEMP_BUNDLE_IDS_TABLE + " ids" +
            "    JOIN adm.prod_inv pi ON pi.id = ids.item_id" +
            "    WHERE session_key = ? AND id_type = " + SoftwareClassificationsDAO.TYPE_PROD_INV_ID + " AND processed = " + ProcessingPhase.INITIAL + " AND pi.is_shared = 1" +
            " ) tmp " +
            " ON tbi.item_id = tmp.prod_inv_id AND" +
            "     session_key = ? AND" +
            "     id_type = " + SoftwareClassificationsDAO.TYPE_PROD_INV_ID + " AND" +
            "     processed = " + ProcessingPhase.INITIAL + " AND" +
            "     tmp.number > 1" +
            " WHEN MATCHED THEN UPDATE " +
            "    SET processed = " + ProcessingPhase.FINISHED + semicolonForMSSQL();

    /**
     * Marks as finished the records of isolated not suppressed instances (branch -1) and of instances with the
     * provided status
     */
    private static final String SQL_CLEAR_RECORDS_NOT_REQUIRING_CHANGES =
            "   MERGE INTO " + TEMP_BUNDLE_IDS_TABLE + " tbi USING (" +
            "    SELECT" +
            "      session_key," +
            "      item_id," +
            "      id_type," +
            "      pi.status," +
            "      CASE" +
            "        WHEN pi.branch_id = -1 AND (cii.suppressed IS NULL OR cii.suppressed = 0) THEN 1" +
            "        ELSE 0" +
            "      END AS is_iso" +
            "    FROM " + TEMP_BUNDLE_IDS_TABLE + " ids" +
            "    JOIN adm.prod_inv pi ON pi.id = ids.item_id" +
            "    LEFT JOIN adm.component_instance_info cii ON cii.instance_hash = pi.instance_hash" +
            "    WHERE session_key = ? AND id_type = " + TYPE_PROD_INV_ID + " AND processed = " + ProcessingPhase.INITIAL +
            " ) tmp " +
            " ON tbi.session_key = tmp.session_key AND tbi.item_id = tmp.item_id AND tbi.id_type = tmp.id_type" +
            " WHEN MATCHED AND (tmp.is_iso = 1 OR tmp.status = ?) THEN" +
            "    UPDATE SET processed = " + ProcessingPhase.FINISHED + semicolonForMSSQL();

    /**
     * Query for getting all base product ids for specified session
     */
    private static final String SQL_GET_ALL_PROD_INV_IDS =
            "   SELECT item_id" +
            "  FROM " + SoftwareClassificationsDAO.TEMP_BUNDLE_IDS_TABLE + " " +
            " WHERE session_key = ? AND id_type = " + SoftwareClassificationsDAO.TYPE_PROD_INV_ID +
            " ORDER BY item_id ";

    /**
     * Query for selecting bucket of base product ids which have to be processed
     */
    private static final String SQL_GET_PROCESSING_PROD_INV_IDS =
            "   SELECT " + getTopRows(MAX_COMMIT_COUNT) + " item_id" +
            "  FROM " + TEMP_BUNDLE_IDS_TABLE +
            "  WHERE session_key = ? AND id_type = " + TYPE_PROD_INV_ID + " AND processed = " + ProcessingPhase.INITIAL +
            " ORDER BY item_id " + fetchFirstRows(MAX_COMMIT_COUNT);

    /**
     * Query for selecting bucket of base product ids which have to be processed without branch (branch id -1)
     */
    private static final String SQL_GET_PROCESSING_PROD_INV_IDS_FOR_ISO_ONLY =
            "   SELECT " + getTopRows(MAX_COMMIT_COUNT) + " item_id" +
            "  FROM " + TEMP_BUNDLE_IDS_TABLE + " tbi" +
            "  JOIN adm.prod_inv pi ON" +
            "    pi.id = tbi.item_id AND" +
            "    pi.branch_id = -1 AND" +
            "    session_key = ? AND" +
            "    id_type = " + TYPE_PROD_INV_ID + " AND" +
            "    processed = " + ProcessingPhase.INITIAL +
            " ORDER BY item_id " + fetchFirstRows(MAX_COMMIT_COUNT);

    /**
     * Query for selecting bucket of ids from {@value #TEMP_BUNDLE_IDS_TABLE} identified by id_type = 0 and
     * processed = {@link ProcessingPhase#INITIAL}
     */
    public static final String SQL_GET_BUCKET_OF_IDS_FROM_TEMP =
            "   SELECT " + getTopRows(MAX_COMMIT_COUNT) + " item_id AS prod_inv_id" +
            "  FROM " + TEMP_BUNDLE_IDS_TABLE + " tbi" +
            "  WHERE " +
            "    session_key = '" + SESSION_KEY_PLACEHOLDER + "' AND" +
            "    id_type = " + TYPE_PROD_INV_ID + " AND" +
            "    processed = " + ProcessingPhase.INITIAL +
            " ORDER BY item_id " + fetchFirstRows(MAX_COMMIT_COUNT);

    /**
     * Query for selecting bucket of ids from {@value #TEMP_BUNDLE_IDS_TABLE} identified by id_type = 0 and
     * processed = {@link ProcessingPhase#INITIAL} and outer query from external table
     */
    public static final String SQL_GET_BUCKET_OF_IDS_FROM_TWO_TEMPS =
            "   SELECT tbi.prod_inv_id" +
            "  FROM ( " + SQL_GET_BUCKET_OF_IDS_FROM_TEMP + " ) tbi" +
            "  LEFT JOIN " + TABLE_NAME_PLACEHOLDER + " tmp ON tbi.prod_inv_id = tmp.id" +
            "  WHERE tmp.id IS " + OPTIONAL_NOT_PLACEHOLDER + " NULL ";

    /**
     * Processing phase - queries are executed against 'processed' column
     */
    public static enum ProcessingPhase {
        /** Initial phase - base product is being processed */
        INITIAL(0),
        /** Finished phase - base product was processed */
        FINISHED(1),
        /** Waits for processing but not take into account in this step */
        HALTED(2);

        /** relation between Java and Database */
        private final short num;

        /**
         * Constructor
         *
         * @param num value which is inserted to database
         */
        ProcessingPhase(int num) {
            // Narrowed to short for the processed column. The declared values 0 to 2 fit without
            // loss.
            this.num = (short) num;
        }

        @Override
        public String toString() {
            // toString is concatenated straight into the SQL constants, so it must return the bare
            // database number. Any other text would break those queries.
            return String.valueOf(num);
        }

        /**
         * Getter
         * @return value stored in database
         */
        public short getNum() {
            return num;
        }
    }

    /**
     * Enumerate class to indicate 'NOT' in SQL query
     *
     */
    public static enum IncludingJoin {
        /** including - to check if id also is included into other SELECT joined - filter by NOT */
        YES ("NOT"),
        /** not-including */
        NO ("");

        private final String sqlOperator;

        IncludingJoin(String sqlOperator) {
            this.sqlOperator = sqlOperator;
        }

        @Override
        public String toString() {
            // The text is placed before NULL in the join filter. The empty string for NO leaves a
            // plain IS NULL test.
            return String.valueOf(sqlOperator);
        }
    }

    /**
     * Validate base product installations
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @return  validated base product installations grouped by found problem
     * @throws SlmException SLM exception
     */
    @SuppressWarnings("resource")
    public InvalidProdInvs validateProdInvs(long sessionKey) throws SlmException {
        String methodName = "validateProdInvs(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
        // The connection is not closed here. Only the result set and the statement are released in
        // finally.
        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Long> notExistingList = new ArrayList<>();
        List<Long> noValidBranchList = new ArrayList<>();
        List<Long> simpleProductsList = new ArrayList<>();
        List<Long> sharedInstancesList = new ArrayList<>();
        List<Long> suppressedInstancesList = new ArrayList<>();
        List<Long> kubernetesComputersList = new ArrayList<>();
        // The lists are attached to the result before the query and filled in place. On an SQL
        // error an exception is thrown, so a partly filled result is never returned.
        InvalidProdInvs result = new InvalidProdInvs();
        result.setNotExisting(notExistingList);
        result.setNoValidBranch(noValidBranchList);
        result.setSimpleProducts(simpleProductsList);
        result.setSharedInstances(sharedInstancesList);
        result.setSuppressedInstances(suppressedInstancesList);
        result.setKubernetesComputers(kubernetesComputersList);
        try {
            pstmt = conn.prepareStatement(SQL_CHECK_PROD_INV_EXISTENCE, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            DBUtility.setLong(pstmt, 1, sessionKey);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                long prodInvId = DBUtility.getLong(rs, 1);
                // pi.id is null when the id has no adm.prod_inv row. computer_id is null when the
                // installation's computer has no computer_hw row. Either case counts as not
                // existing.
                if (DBUtility.getOptLong(rs, 2) == null || DBUtility.getOptLong(rs, 4) == null) {
                    notExistingList.add(prodInvId);
                }
                // has_branch is 1 when the branch row exists or the component has any custom
                // branch. A missing prod_inv row also yields 0, so such an id appears in both the
                // not existing and the no valid branch lists.
                boolean hasValidBranch = DBUtility.getBoolean(rs, 3);
                if (!hasValidBranch) {
                    noValidBranchList.add(prodInvId);
                }
                // The value is null when the prod_inv row is missing, so only an explicit true
                // marks the id as shared.
                Boolean isShared = DBUtility.getOptBoolean(rs, 5);
                if (isShared != null && isShared) {
                    sharedInstancesList .add(prodInvId);
                }
                // is_complex is null when no branch row matched. Such ids are not reported as
                // simple, only ids whose branch explicitly has is_complex = 0.
                Boolean isComplex = DBUtility.getOptBoolean(rs, 6);
                if (isComplex != null && !isComplex) {
                    simpleProductsList.add(prodInvId);
                }
                // suppressed is null when no component_instance_info row exists for the instance
                // hash. That is treated as not suppressed.
                Boolean isSuppressed = DBUtility.getOptBoolean(rs, 7);
                if (isSuppressed != null && isSuppressed) {
                    suppressedInstancesList.add(prodInvId);
                }
                // The CASE always produces 0 or 1, even when the computer row is missing, so a
                // non-optional read is enough here.
                if (DBUtility.getBoolean(rs, 8)) {
                    kubernetesComputersList.add(prodInvId);
                }
            }
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        return result;
    }

    /**
     * Validate is there any bundles instance versions for release and base product installations
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @param releaseId  Bundle's release
     * @param metricId  Bundle's metric ID
     * @param isCharged   is charged flag fro Bundle
     * @return  list of base product installations which cannot be processed due to related branches are not existing
     * @throws SlmException SLM exception
     */
    public List<Long> validateBranchExistence(long sessionKey, long releaseId, short metricId, 
            boolean isCharged) throws SlmException {
        // The result lists installation ids of this session with no undeleted branch for the given
        // metric and charged flag on any release that shares a title and release with the
        // requested release's branches.
        String methodName = "validateBranchExistence";
        LT.enter(CLASS_NAME, methodName);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<>();
        try {
            pstmt = getConnection().prepareStatement(SQL_CHECK_BRANCH_EXISTENCE, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The binding order must match the placeholders. The releases CTE takes release,
            // metric, charged flag and session key. inventory_with_branch takes session key,
            // metric and charged flag, and the final select takes session key.
            int i = 1;
            DBUtility.setLong(pstmt, i++, releaseId);
            DBUtility.setShort(pstmt, i++, metricId);
            DBUtility.setBoolean(pstmt, i++, isCharged);
            DBUtility.setLong(pstmt, i++, sessionKey);
            DBUtility.setLong(pstmt, i++, sessionKey);
            DBUtility.setShort(pstmt, i++, metricId);
            DBUtility.setBoolean(pstmt, i++, isCharged);
            DBUtility.setLong(pstmt, i++, sessionKey);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                result.add(DBUtility.getLong(rs, 1));
            }
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        return result;
    }

    /**
     * Halting instances which where skipped from processing. {@value #TYPE_PROD_INV_ID} has default processing status
     * from beginning to '0' and and this query updates it to '2'
     *
     * @param tableName  temporary table name
     * @param sessionKey   key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @throws SlmException  SLM exception
     */
    public void haltInstancesForOtherComponents(String tableName, long sessionKey) throws SlmException {
        String methodName = "haltInstancesForOtherComponents(String tableName, long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
        // Only INITIAL installations whose component id is absent from the table's id column
        // become HALTED, so they drop out of the buckets until resumed. replaceAll treats
        // tableName as regex replacement text, so the name must not contain '$' or '\'.
        update(SQL_HALT_INSTANCES_FOR_OTHER_COMPONENTS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName), sessionKey);
        LT.exit(CLASS_NAME, methodName);
    }

    /**
     * Resume {@value #TYPE_PROD_INV_ID} which have processing {@link ProcessingPhase#HALTED}.
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @throws SlmException  SLM exception
     */
    public void resumeHaltedInstances(long sessionKey) throws SlmException {
        String methodName = "resumeHaltedInstances(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
        // HALTED rows of this session go back to INITIAL, so the next bucket queries pick them up
        // again.
        update(SQL_RESUME_HALTED_INSTANCES, sessionKey);
        LT.exit(CLASS_NAME, methodName);
    }

    /**
     * Updates processed flag of products for specified bucket
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @return  number of marked 'processed' products
     * @throws SlmException  slm exception
     */
    public int updateProcessedProdInvIds(long sessionKey) throws SlmException {
        // Returns the number of rows marked FINISHED, which is 0 once no INITIAL installations
        // remain for the session.
        String methodName = "updateProcessedProdInvIds(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);

        PreparedStatement stmt = null;
        Connection conn = getConnection();
        int result = 0;
        try {
            // This marks the first MAX_COMMIT_COUNT INITIAL ids in ascending item_id order, the
            // same bucket that getProcessingProdInvs(sessionKey) returns. It must run after that
            // bucket is handled and before any other change to the processed column. Otherwise a
            // different set of rows gets marked FINISHED.
            stmt = conn.prepareStatement(SQL_UPDATE_PROCESSED_PROD_INVS);
            DBUtility.setLong(stmt, 1, sessionKey);
            result = stmt.executeUpdate();
        } catch (SQLException e) {
            LT.error("updateProcessedProdInvIds", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }

        LT.exit(CLASS_NAME, methodName);
        return result;
    }

    /**
     * Updates processed flag of products for specified bucket
     *
     * @param tableName  name of temporary table with prod invs IDs processed currently
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @return  number of marked 'processed' products
     * @throws SlmException  slm exception
     */
    public int updateProcessedProdInvIds(String tableName, long sessionKey) throws SlmException {
        // The default phase is FINISHED. Rows are only marked for this session and for
        // installation ids present in the table.
        return updateProcessedProdInvIds(tableName, sessionKey, ProcessingPhase.FINISHED);
    }

    /**
     * Updates processed flag of products listed in the provided temporary table to the given phase
     * 
     * @param tableName  name of temporary table with prod invs IDs processed currently
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @param phase  phase to set: [ {@link ProcessingPhase#FINISHED} | {@link ProcessingPhase#HALTED} ]
     * @return  number of marked 'processed' products
     * @throws SlmException  slm exception
     */
    @SuppressWarnings("resource")
    public int updateProcessedProdInvIds(String tableName, long sessionKey, ProcessingPhase phase) throws SlmException {
        String methodName = "updateProcessedProdInvIds(String tableName)";
        LT.enter(CLASS_NAME, methodName);

        PreparedStatement stmt = null;
        Connection conn = getConnection();
        int result = 0;
        try {
            // The table must have an id column. Matching rows of this session with id_type 0 are
            // set to the given phase whatever phase they are in now, so FINISHED rows can also be
            // set back to HALTED.
            String sql = SQL_UPDATE_PROCESSED_PROD_INVS_WITH_TMP_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName);
            stmt = conn.prepareStatement(sql);
            DBUtility.setLong(stmt, 1, sessionKey);
            // The phase is stored as its database number, so FINISHED writes 1 and HALTED writes
            // 2.
            DBUtility.setShort(stmt, 2, phase.getNum());
            result = stmt.executeUpdate();
        } catch (SQLException e) {
            LT.error("updateProcessedProdInvIds", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }

        LT.exit(CLASS_NAME, methodName);
        return result;
    }

    /**
     * Updates processed flag for duplicated 'is shared product invs' for calculate methods.
     * Duplicates have the same instance hash, start time and end time.
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @return  number of marked 'processed' duplicated product invs
     * @throws SlmException  slm exception
     */
    @SuppressWarnings("resource")
    public int updateProcessedProdInvIdsForDuplicatedShares(long sessionKey) throws SlmException {
        String methodName = "updateProcessedProdInvIdsForDuplicatedShares(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);

        PreparedStatement stmt = null;
        Connection conn = getConnection();
        int result = 0;
        try {
            // The session key is bound twice: once in the source select and once in the ON
            // condition. Within each group of shared instances that have the same instance hash,
            // start time and end time, the lowest pi.id stays INITIAL. For example, ids 10, 12 and
            // 15 in one group leave 10 and mark 12 and 15 FINISHED.
            stmt = conn.prepareStatement(SQL_UPDATE_PROCESSED_PROD_INVS_FOR_SHARES);
            DBUtility.setLong(stmt, 1, sessionKey);
            DBUtility.setLong(stmt, 2, sessionKey);
            result = stmt.executeUpdate();
        } catch (SQLException e) {
            LT.error("updateProcessedProdInvIdsForDuplicatedShares", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }

        LT.exit(CLASS_NAME, methodName);
        return result;
    }

    /**
     * Marks as finished the records in {@value #TEMP_BUNDLE_IDS_TABLE} which do not require changes: isolated not
     * suppressed instances and instances with the requested confirmation status
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @param unconfirm  match unconfirmed (status 0) instead of confirmed (status 1) installations
     * @throws SlmException  SLM exception
     */
    public void clearTempBundleIds(long sessionKey, boolean unconfirm) throws SlmException {
        String methodName = "clearTempBundleIds(long sessionKey, boolean unconfirm)";
        LT.enter(CLASS_NAME, methodName);
        // 1 selects confirmed and 0 unconfirmed installations. Rows with that status are marked
        // FINISHED, as are isolated rows (branch -1) whose instance is not suppressed, including
        // rows with no instance info.
        short status = 1;
        if (unconfirm) {
            status = 0;
        }
        // The parameters are bound in placeholder order: the session key in the source select,
        // then the status in the WHEN MATCHED clause.
        update(SQL_CLEAR_RECORDS_NOT_REQUIRING_CHANGES, sessionKey, status);
        LT.exit(CLASS_NAME, methodName);
    }

    /**
     * Search in {@value #TEMP_BUNDLE_IDS_TABLE} table for all by specified release & metric & isCharged for specified
     * session key and variate it into map of release & components sets where every component is assigned to one release.
     * Components of the requested release come first, other releases follow in ascending order with components not
     * assigned yet.
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @param releaseId  Bundle's release
     * @param metricId  Bundle's metric ID
     * @param isCharged   is charged flag fro Bundle
     * @return map: release ID -> set of component references
     * @throws SlmException  SLM exception
     */
    public Map<Long, Set<Long>> getComponentsPerReleases(long sessionKey, long releaseId, long metricId, 
            boolean isCharged) throws SlmException {
        // Only components in this session's temp rows with id_type 1 take part. If the requested
        // release has no matching branch, the result starts with the lowest remaining release id.
        String methodName = "getComponentsPerReleases";
        LT.enter(CLASS_NAME, methodName);
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = getConnection().prepareStatement(SQL_GET_RELEASES_PER_COMPONENTS, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The binding order must match the placeholders. The releases CTE takes release,
            // metric, charged flag and session key, and the outer select takes metric, charged
            // flag and session key.
            int i = 1;
            DBUtility.setLong(pstmt, i++, releaseId);
            DBUtility.setLong(pstmt, i++, metricId);
            DBUtility.setBoolean(pstmt, i++, isCharged);
            DBUtility.setLong(pstmt, i++, sessionKey);
            DBUtility.setLong(pstmt, i++, metricId);
            DBUtility.setBoolean(pstmt, i++, isCharged);
            DBUtility.setLong(pstmt, i++, sessionKey);
            rs = pstmt.executeQuery();
            // A TreeMap, so releases other than the requested one are visited in ascending release
            // id order, which decides which release wins a shared component.
            Map<Long, Set<Long>> releases = new TreeMap<>();
            while (rs.next()) {
                long componentId = DBUtility.getLong(rs, 1);
                long bundleId = DBUtility.getLong(rs, 2);
                // Column 2 is b.release_id. Each release collects the distinct components that
                // have a matching branch for it.
                releases.computeIfAbsent(bundleId, bundle -> new HashSet<>()).add(componentId);
            }

            // The requested release is placed first in the LinkedHashMap and keeps all of its
            // components, whatever other releases also list them.
            Set<Long> forDefaultRelease = releases.get(releaseId);
            if (forDefaultRelease != null) {
                result.put(releaseId, forDefaultRelease);
                // The same set object was just put into the result, so it must leave this map
                // first. Otherwise the loop below would subtract the chosen components from that
                // set itself and leave the requested release with an empty entry.
                releases.remove(releaseId);
            }

            for (Long release : releases.keySet()) {
                Set<Long> components = releases.get(release);
                // The chosen components are recomputed on every pass, so each component goes to
                // the first release that claims it. For example, requested release 5 = {1,2},
                // release 3 = {2,3} and release 7 = {3,4} give 5 -> {1,2}, 3 -> {3}, 7 -> {4}.
                Set<Long> chosenComponents = result.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
                components.removeAll(chosenComponents);
                // A release whose components were all taken by earlier releases is dropped, so no
                // release in the result maps to an empty set.
                if (!components.isEmpty()) {
                    result.put(release, components);
                }
            }
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        return result;
    }

    /**
     * Get bucket of registered base products to be processed by specified session key.
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @return  set of base products identyfiers
     * @throws SlmException  SLM exception
     */
    public Set<Long> getProcessingProdInvs(long sessionKey) throws SlmException {
        // Same as the two-argument form with isoOnly false, so it returns the plain next bucket of
        // INITIAL ids.
        String methodName = "getProcessingProdInvs(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
        return getProcessingProdInvs(sessionKey, false);
    }

    /**
     * Get bucket of registered base products to be processed by specified session key. When {@code isoOnly} is set,
     * the base products are joined to Inventory and only those with branch id -1 are returned.
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @param isoOnly   load only base products without branch (branch id -1)
     * @return  set of base products identyfiers
     * @throws SlmException  SLM exception
     */
    public Set<Long> getProcessingProdInvs(long sessionKey, boolean isoOnly) throws SlmException {
        String methodName = "getProcessingProdInvs(long sessionKey, boolean isoOnly)";
        LT.enter(CLASS_NAME, methodName);
        // A HashSet, so the ascending order from the query is not kept for callers.
        Set<Long> result = new HashSet<>();
        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Both queries return at most MAX_COMMIT_COUNT INITIAL ids, lowest item_id first. The
            // iso variant keeps only installations whose branch id is -1.
            String sql = SQL_GET_PROCESSING_PROD_INV_IDS;
            if (isoOnly) {
                sql = SQL_GET_PROCESSING_PROD_INV_IDS_FOR_ISO_ONLY;
            }
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            DBUtility.setLong(pstmt, 1, sessionKey);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                result.add(DBUtility.getLong(rs, 1));
            }
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        return result;
    }

    /**
     * Get set of registered base products by specified session key
     *
     * @param sessionKey  key of bundles in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @return  set of base products identyfiers
     * @throws SlmException  SLM exception
     */
    public Set<Long> getAllProcessingProdInvs(long sessionKey) throws SlmException {
        // The result is unbounded, unlike the bucket queries, so it holds every registered
        // installation of the session.
        String methodName = "getAllProcessingProdInvs(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
        Set<Long> result = new HashSet<>();
        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Every base product id of the session, whatever its processed phase.
            pstmt = conn.prepareStatement(SQL_GET_ALL_PROD_INV_IDS, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            DBUtility.setLong(pstmt, 1, sessionKey);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                result.add(DBUtility.getLong(rs, 1));
            }
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        return result;
    }
    
    /**
     * Returns query with IDs from {@value #TEMP_BUNDLE_IDS_TABLE} table. It can be used as a sub-query in other DB queries
     * 
     * @param sessionKey number of session key
     * @return query with IDs from {@value #TEMP_BUNDLE_IDS_TABLE} table for defined session key
     */
    public String getQueryWithIdsFromTempBundlesIds(long sessionKey) {
        // The session key is pasted into the SQL inside quotes rather than bound. A long renders
        // as digits with an optional minus sign. The subquery yields at most MAX_COMMIT_COUNT
        // INITIAL ids as column prod_inv_id.
        return "( " + SQL_GET_BUCKET_OF_IDS_FROM_TEMP.replace(SESSION_KEY_PLACEHOLDER, String.valueOf(sessionKey)) + " )";
    }

    /**
     * Returns query with IDs from {@value #TEMP_BUNDLE_IDS_TABLE} table. It can be used as a sub-query in other DB queries
     * 
     * @param sessionKey key to filter records in {@value #TEMP_BUNDLE_IDS_TABLE} table
     * @param tableName name of table which is used to outer join
     * @param operator {@link IncludingJoin#YES} to select IDs present in the joined table,
     *            {@link IncludingJoin#NO} to select IDs absent from it
     * @return query with IDs from {@value #TEMP_BUNDLE_IDS_TABLE} table for defined session key
     */
    public String getQueryWithIdsFromTempBundlesIds(long sessionKey, String tableName, IncludingJoin operator) {
        // YES inserts NOT, giving "IS NOT NULL", which keeps bucket ids found in the joined table.
        // NO inserts an empty string, giving "IS NULL", which keeps ids absent from it. replace
        // substitutes literal text here, not a regex.
        return "( " + SQL_GET_BUCKET_OF_IDS_FROM_TWO_TEMPS.replace(SESSION_KEY_PLACEHOLDER, String.valueOf(sessionKey))
                .replace(TABLE_NAME_PLACEHOLDER, tableName)
                .replace(OPTIONAL_NOT_PLACEHOLDER, operator.toString()) + " )";
    }

    /**
     * Class used to transfer validated products installations to external client
     *
     */
    public static class InvalidProdInvs {

        /** Not existing in database installation records */
        private List<Long> notExisting;

        /** Installations without valid branch */
        private List<Long> noValidBranch;

        /** Stored base products which are marked as PVU simple */
        private List<Long> simpleProducts;

        /** Shared installation records */
        private List<Long> sharedInstances;

        /** Suppressed installation records */
        private List<Long> suppressedInstances;

        /** Installations on kubernetes computers */
        private List<Long> kubernetesComputers;

        /**
         * Getter
         * @return not existing installations
         */
        public List<Long> getNotExisting() {
            return notExisting;
        }
        /**
         * Setter
         * @param notExisting
         */
        public void setNotExisting(List<Long> notExisting) {
            this.notExisting = notExisting;
        }
        /**
         * Getter.
         * @return installations without valid reference to branch
         */
        public List<Long> getNoValidBranch() {
            return noValidBranch;
        }
        /**
         * Setter.
         * @param noValidBranch
         */
        public void setNoValidBranch(List<Long> noValidBranch) {
            this.noValidBranch = noValidBranch;
        }
        /**
         * Getter.
         * @return list of simple products
         */
        public List<Long> getSimpleProducts() {
            return simpleProducts;
        }
        /**
         * Setter.
         * @param simpleProducts
         */
        public void setSimpleProducts(List<Long> simpleProducts) {
            this.simpleProducts = simpleProducts;
        }
        /**
         * Getter.
         * @return  list with shared installations
         */
        public List<Long> getSharedInstances() {
            return sharedInstances;
        }
        /**
         * Setter.
         * @param sharedInstances
         */
        public void setSharedInstances(List<Long> sharedInstances) {
            this.sharedInstances = sharedInstances;
        }
        /**
         * Getter.
         * @return list of suppressed installations
         */
        public List<Long> getSuppressedInstances() {
            return suppressedInstances;
        }
        /**
         * Setter.
         * @param suppressedInstances
         */
        public void setSuppressedInstances(List<Long> suppressedInstances) {
            this.suppressedInstances = suppressedInstances;
        }
        /**
         * Getter.
         * @return list of kubernetes installations
         */
        public List<Long> getKubernetesComputers() {
            return kubernetesComputers;
        }
        /**
         * Setter.
         * @param kubernetesComputers
         */
        public void setKubernetesComputers(List<Long> kubernetesComputers) {
            this.kubernetesComputers = kubernetesComputers;
        }
    }
}
