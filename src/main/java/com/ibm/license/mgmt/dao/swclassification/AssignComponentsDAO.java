package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.swinventory.TempUIRebundleInfoDAO;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Class with database access interface to the data set that is used for the process of adding and editing components.
 * In sam.temp_bundle_ids, id type 0 marks prod inv ids and id type 1 marks component ids.
 */
// CS:OFF MagicNumberCheckstyle|FileLengthCheckstyle|JavadocMethodCheckstyle
// MagicNumber. Magic numbers will not be introduced elsewhere.
// FileLength. This class should have all queries that are needed during adding/editing process.
// JavadocMethod. Missing javadoc comments for some methods.
public class AssignComponentsDAO extends DAO {

    /**
     * The ? markers in the query texts below are bound in the order they appear in the text, and
     * every method passes its arguments in that order. Placeholders such as %TABLE_NAME% are
     * replaced with String.replace or String.replaceAll before the statement is prepared, so the
     * substituted names become part of the SQL text itself.
     * SQL_SELECT_SHARED_INSTANCES_FOR_REAGGREGATION has no markers. Its callers substitute the
     * session key, which sits inside quotes, and the release and metric ids. It takes at most the
     * 10000 lowest INITIAL prod inv ids of the session.
     */
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    /**
     * Class name, used for logging.
     */
    private static final String CLASS_NAME = AssignComponentsDAO.class.getName();
    
    /**
     * String placeholder for table name.
     */
    public static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";
    
    /**
     * String placeholder for optional part of query.
     */
    public static final String OPTIONAL_PART_PLACEHOLDER = "%OPTIONAL_PART%";
    
    /**
     * String placeholder for optional condition that limits instances to those with branch id -1.
     */
    public static final String ISO_ONLY_PLACEHOLDER = "%ISO_ONLY_PLACEHOLDER%";
    
    /**
     * String placeholder for temporary rebundle info table name.
     */
    public static final String TEMP_REBUNDLE_TABLE_PLACEHOLDER = "%TEMP_REBUNDLE_TABLE%";
    
    /**
     * String placeholder for session key.
     */
    public static final String SESSION_KEY_PLACEHOLDER = "%SESSION_KEY%";
    
    /**
     * String placeholder for selected release.
     */
    public static final String RELEASE_PLACEHOLDER = "%RELEASE%";
    
    /**
     * String placeholder for selected metric.
     */
    public static final String METRIC_PLACEHOLDER = "%METRIC%";
    
    /**
     * SQL query for creating custom (charged or free) branches if they are missing.
     */
    private static final String SQL_CREATE_CUSTOM_BRANCHES = new StringBuilder()
         .append("   MERGE INTO adm.branch branch ")
         .append(" USING (")
         .append("   SELECT DISTINCT ")
         .append("     tbi.item_id AS component_id, ")
         .append("     b.id AS branch_id, ")
         .append("     str.id AS release_id, ")
         .append("     ? AS metric_id, ")
         .append("     stp.id AS product_id, ")
         .append("     case when stp.ibm_id > 0 or stp.is_ibm = 1 then 1 else 0 end as is_ibm, ")
         .append("     ? AS is_charged ")
         .append("   FROM sam.temp_bundle_ids")
         .append(" tbi ")
         .append("   JOIN sam.software_title_releases_scd")
         .append(" str ON str.id = ? AND str.valid_to = ").append(DBUtility.printMaxTimestamp())
         .append("   JOIN sam.software_title_versions_scd")
         .append(" stv ON stv.id = str.software_title_version_id AND stv.valid_to = ")
         .append(DBUtility.printMaxTimestamp())
         .append("   JOIN sam.software_titles stp on stp.id = stv.software_title_id ")
         .append("   LEFT JOIN adm.branch b ON  ")
         .append("     b.component_id = tbi.item_id AND ")
         .append("     b.metric_id = ? AND ")
         .append("     b.is_charged = ? AND ")
         .append("     EXISTS ( ")
         .append("     SELECT 1 ")
         .append("     FROM sam.software_title_releases_scd rel ")
         .append("     WHERE rel.id = b.release_id AND str.release = rel.release AND ")
         .append("       stv.id = rel.software_title_version_id AND rel.valid_to = ")
         .append(DBUtility.printMaxTimestamp())
         .append("   ) ")
         .append("   WHERE tbi.id_type = ").append(1)
         .append(" AND tbi.session_key = ? ")
         .append(" ) branch_for_pi ")
         .append(" ON branch.id = branch_for_pi.branch_id ")
         .append(" WHEN MATCHED AND branch.is_deleted = 1 THEN ")
         .append("   UPDATE SET branch.is_deleted = 0, branch.is_charged = branch_for_pi.is_charged ")
         .append(" WHEN NOT MATCHED THEN ")
         .append("   INSERT (component_id, release_id, product_id, is_ibm, metric_id, is_charged, ")
         .append("is_complex, is_default, is_deleted, is_custom) ")
         .append("   VALUES (branch_for_pi.component_id, branch_for_pi.release_id, branch_for_pi.product_id, ")
         .append("branch_for_pi.is_ibm, ")
         .append("           branch_for_pi.metric_id, branch_for_pi.is_charged, 0, 0, 0, ")
         .append(1).append(")")
         .append(semicolonForMSSQL())
         .toString();
    
    /**
     * For given session key, checks which components/branches are complex.
     */
    private static final String SQL_UPDATE_IS_COMPLEX_AND_DEFAULT_FLAG =
             "   MERGE INTO adm.branch branch "
           + " USING ("
           + "   SELECT "
           + "     b.component_id AS component_id, "
           + "     CASE "
           + "       WHEN COUNT(*) > 1 THEN 1 "
           + "       ELSE 0 "
           + "     END AS is_complex "
           + "   FROM sam.temp_bundle_ids tbi "
           + "   JOIN adm.branch b ON "
           + "     tbi.item_id = b.component_id AND "
           + "     tbi.id_type = 1 AND "
           + "     tbi.session_key = ? "
           + "   WHERE b.is_deleted = 0 "
           + "   GROUP BY b.component_id "
           + " ) tmp "
           + " ON branch.component_id = tmp.component_id "
           + " WHEN MATCHED AND branch.is_deleted = 0 THEN "
           + "   UPDATE SET branch.is_complex = tmp.is_complex, "
           + "              branch.is_default = (CASE "
           + "                                     WHEN tmp.is_complex = 1 THEN branch.is_default ELSE 1 "
           + "                                   END) "
           + semicolonForMSSQL();

    /**
     * For given session key, picks branch ids for custom branches (i.e., branches with metric ID and is_charged flag
     * that user chose) that will be used for attaching new prod inv records.
     */
    private static final String SQL_GET_CUSTOM_BRANCHES_FOR_NEW_PROD_INVS =
            new StringBuilder()
               .append("   SELECT b2.id ")
               .append(" FROM sam.temp_bundle_ids tbi ")
               .append(" JOIN adm.branch b1 ON ")
               .append("   b1.component_id = tbi.item_id AND ")
               .append("   b1.release_id = ? AND ")
               .append("   b1.metric_id = ? AND ")
               .append("   b1.is_charged = ? ")
               .append(" JOIN sam.software_title_releases_scd str1 ")
               .append("ON str1.id = b1.release_id AND str1.valid_to = ").append(DBUtility.printMaxTimestamp())
               .append(" JOIN sam.software_title_versions_scd")
               .append(" stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = ")
               .append(DBUtility.printMaxTimestamp())
               .append(" JOIN sam.software_title_versions_scd")
               .append(" stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = ")
               .append(DBUtility.printMaxTimestamp())
               .append(" JOIN sam.software_title_releases_scd str2 ")
               .append("ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = ")
               .append(DBUtility.printMaxTimestamp())
               .append(" JOIN adm.branch b2 ON ")
               .append("   b1.component_id = b2.component_id AND ")
               .append("   b2.is_custom <> ").append(0).append(" AND ")
               .append("   b2.release_id = str2.id AND ")
               .append("   b1.metric_id = b2.metric_id AND ")
               .append("   b1.is_charged = b2.is_charged ")
               .append(" WHERE tbi.id_type = ").append(1)
               .append(" AND tbi.session_key = ? ")
               .toString();
    
    /**
     * SQL for populating temporary rebundle info table with instances sharing hash and branch
     * with the selected prod inv records.
     */
    private static final String SQL_POPULATE_TEMP_REBUNDLE_INFO_TABLE =
            new StringBuilder()
               .append("   INSERT INTO ").append(TEMP_REBUNDLE_TABLE_PLACEHOLDER).append(" ( ")
               .append("   prod_inv_id, ")
               .append("   release_id, ")
               .append("   metric_id, ")
               .append("   is_charged, ")
               .append("   component_id, ")
               .append("   branch_id, ")
               .append("   last_modified, ")
               .append("   old_release_id, ")
               .append("   old_branch_id, ")
               .append("   computer_id, ")
               .append("   was_confirmed, ")
               .append("   old_bundle_id ")
               .append(" ) ")
               .append(" SELECT ")
               .append("   pi.id, ")
               .append("   ?, ")
               .append("   ?, ")
               .append("   ?, ")
               .append("   pi.component_id, ")
               .append("   NULL, ")
               .append("   pi.last_modified, ")
               .append("   CASE WHEN b.release_id IS NOT NULL THEN b.release_id ELSE -1 END, ")
               .append("   pi.branch_id, ")
               .append("   pi.computer_id, ")
               .append("   pi.status, ")
               .append("   pi.bundle_id ")
               .append(" FROM adm.prod_inv pi ")
               .append(" JOIN ( ")
               .append("   SELECT DISTINCT ")
               .append("     instance_hash, ")
               .append("     branch_id ")
               .append("   FROM ").append(SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS)
               .append(" tbi ")
               .append("   JOIN adm.prod_inv prod_inv ")
               .append("ON tbi.item_id = prod_inv.id ")
               .append(ISO_ONLY_PLACEHOLDER)
               .append(" ) tmp ON tmp.instance_hash = pi.instance_hash AND tmp.branch_id = pi.branch_id ")
               .append(" JOIN ibm.computer_hw chw ON chw.computer_id = pi.computer_id ")
               .append(" LEFT JOIN adm.branch b ON b.id = pi.branch_id ")
               .append(" LEFT JOIN adm.paths fp ON fp.id = pi.path_id ")
               .toString();
    
    /**
     * Query that returns set of instances that have one of given hash values and which
     * are already assigned to the same release/metric/charged combination as chosen component.
     *
     * Returned columns:
     * 1 prod inv id
     * 2 instance hash
     * 3 branch id
     * 4 release id
     * 5 metric id
     * 6 is charged - true/false
     * 7 is selected - flag indicating if such instance was selected/unselected by user during process of
     * component editing
     */
    private static final String SQL_SELECT_ALREADY_ASSIGNED_INSTANCES =
            new StringBuilder()
               .append("   WITH tbi(id) AS ( ")
               .append("   SELECT item_id ")
               .append("   FROM sam.temp_bundle_ids ")
               .append("   WHERE session_key = ? AND id_type = 0")
               .append(" AND processed = ").append(SoftwareClassificationsDAO.ProcessingPhase.INITIAL)
               .append(" ), ")
               .append("already_assigned_hashes(hash) AS ( ")
               .append("   SELECT DISTINCT pi.instance_hash ")
               .append("   FROM tbi tbi ")
               .append("   JOIN adm.prod_inv pi ON tbi.id = pi.id ")
               .append(OPTIONAL_PART_PLACEHOLDER)
               .append("   JOIN adm.prod_inv pi2 ON pi.instance_hash = pi2.instance_hash ")
               .append("   JOIN adm.branch b ON b.id = pi2.branch_id ")
               .append("AND b.metric_id = ? AND b.is_charged = ? ")
               .append("   JOIN ").append(TABLE_NAME_PLACEHOLDER).append(" tmp ON tmp.id = b.release_id ")
               .append(" ), ")
               .append("already_assigned_with_branch(prod_inv_id, instance_hash, ")
               .append("branch_id, release_id, metric_id, is_charged) AS ( ")
               .append("   SELECT DISTINCT ")
               .append("     pi.id AS prod_inv_id, ")
               .append("     pi.instance_hash AS instance_hash, ")
               .append("     pi.branch_id AS branch_id, ")
               .append("     b.release_id AS release_id, ")
               .append("     b.metric_id AS metric_id, ")
               .append("     b.is_charged AS is_charged ")
               .append("   FROM already_assigned_hashes i ")
               .append("   JOIN adm.prod_inv pi ON i.hash = pi.instance_hash ")
               .append("   JOIN adm.branch b ON b.id = pi.branch_id ")
               .append(" ) ")
               .append(" SELECT ")
               .append("   aa.prod_inv_id, ")
               .append("   aa.instance_hash, ")
               .append("   aa.branch_id, ")
               .append("   aa.release_id, ")
               .append("   aa.metric_id, ")
               .append("   aa.is_charged, ")
               .append("   CASE ")
               .append("     WHEN t.id IS NOT NULL THEN 1 ")
               .append("     ELSE 0 ")
               .append("   END AS selected ")
               .append(" FROM already_assigned_with_branch aa ")
               .append(" LEFT JOIN tbi t ON t.id = aa.prod_inv_id ")
               .toString();
    
    /**
     * Query that returns ids of duplicated shared prod inv records (same instance hash, start and end time),
     * leaving out the record with the lowest id.
     */
    private static final String SQL_GET_SHARES_TO_REMOVE =
               " with tbi(id) AS ( "
             + "   select item_id "
             + "   from sam.temp_bundle_ids "
             + "   where session_key = ? and id_type = 0 "
             + "     and processed = " + SoftwareClassificationsDAO.ProcessingPhase.INITIAL + " "
             + " ), "
             + " duplicated_instances(prod_inv_id, instance_hash, start_time, end_time) as ( "
             + "   select "
             + "     min(prod_inv.id) as prod_inv_id, "
             + "     prod_inv.instance_hash, "
             + "     prod_inv.start_time, "
             + "     prod_inv.end_time "
             + "   from tbi t "
             + "   join adm.prod_inv prod_inv on t.id = prod_inv.id and prod_inv.is_shared = 1 "
             + "   group by prod_inv.instance_hash, prod_inv.start_time, prod_inv.end_time "
             + "   having count(*) > 1 "
             + " ) "
             + " select distinct pi.id "
             + " from tbi t "
             + " join adm.prod_inv pi on t.id = pi.id and pi.is_shared = 1 "
             + " join duplicated_instances di on "
             + "   pi.instance_hash = di.instance_hash and "
             + "   pi.start_time = di.start_time and "
             + "   pi.end_time = di.end_time and "
             + "   pi.id <> di.prod_inv_id ";
 
    /**
     * Removes not-longer-assigned instances.
     */
    private static final String SQL_REMOVE_NOT_LONGER_ASSIGNED =
               "   DELETE FROM adm.prod_inv"
             + " WHERE id IN (SELECT id FROM " + TABLE_NAME_PLACEHOLDER + ") ";
    
    /**
     * Query that updates is shared flag on prod inv records.
     * Unmarks as shared instances for which, apart from the records in the given table, only one record
     * with the same instance hash, start and end time is left.
     */
    private static final String SQL_UPDATE_IS_SHARED_FLAG_WITH_TMP_TABLE =
               "   MERGE INTO adm.prod_inv pi "
             + " USING ( "
             + "   SELECT DISTINCT pi.instance_hash "
             + "   FROM ( "
             + "     SELECT DISTINCT pi.instance_hash, pi.start_time, pi.end_time "
             + "     FROM " + TABLE_NAME_PLACEHOLDER + " tmp "
             + "     JOIN adm.prod_inv pi ON tmp.id = pi.id "
             + "   ) ih "
             + "   JOIN adm.prod_inv pi ON "
             + "     pi.instance_hash = ih.instance_hash AND "
             + "     pi.start_time = ih.start_time AND "
             + "     pi.end_time = ih.end_time AND "
             + "     NOT EXISTS (SELECT id FROM " + TABLE_NAME_PLACEHOLDER + " WHERE id = pi.id) "
             + "   GROUP BY pi.instance_hash, pi.start_time, pi.end_time "
             + "   HAVING COUNT(*) = 1 "
             + " ) tmp "
             + " ON pi.instance_hash = tmp.instance_hash "
             + " WHEN MATCHED AND is_shared = 1 THEN UPDATE SET "
             + "   is_shared = 0 "
             + " " + semicolonForMSSQL();
    
    /**
     * For instances that are shared, recalculates is_shared flag and bundle type and sets
     * confidence level 100.
     */
    private static final String SQL_UPDATE_IS_SHARED_FLAG_AND_BUNDLE_TYPE =
               "   MERGE INTO adm.prod_inv pi "
             + " USING ( "
             + "   SELECT DISTINCT pi2.instance_hash "
             + "   FROM " + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi "
             + "   JOIN adm.prod_inv pi ON tbi.item_id = pi.id "
             + "   JOIN adm.prod_inv pi2 ON "
             + "pi.instance_hash = pi2.instance_hash AND pi.start_time = pi2.start_time "
             + "AND pi.end_time = pi2.end_time "
             + "   GROUP BY pi2.instance_hash, pi2.start_time, pi2.end_time "
             + "   HAVING COUNT(*) > 1 "
             + " ) tmp "
             + " ON pi.instance_hash = tmp.instance_hash "
             + " WHEN MATCHED THEN UPDATE SET "
             + "   is_shared = ( "
             + "     CASE "
             + "       WHEN branch_id <> -1 THEN 1 "
             + "       ELSE 0 "
             + "     END "
             + "   ), "
             + "   bundle_type = ( "
             + "     CASE "
             + "       WHEN branch_id <> -1 "
             + "THEN " + BundleType.COMPLEX_USER_DEFINED
             + "       ELSE " + BundleType.SIMPLE
             + "     END "
             + "   ), "
             + "   confidence_level = 100, "
             + "   bundle_rules = NULL "
             + " " + semicolonForMSSQL();
    
    /**
     * Updates bundle type after attaching/detaching of some components.
     * Changes bundle type from SIMPLE to COMPLEX-* for existing bundles in case their component is complex.
     */
    private static final String SQL_UPDATE_BUNDLE_TYPE =
               "   MERGE INTO adm.prod_inv pi "
             + " USING ( "
             + "   SELECT DISTINCT b2.id "
             + "   FROM " + TABLE_NAME_PLACEHOLDER + " tmp "
             + "   JOIN adm.branch b1 ON b1.id = tmp.id "
             + "   JOIN adm.branch b2 ON b1.component_id = b2.component_id AND b2.is_deleted = 0 "
             + "   WHERE b2.is_complex = 1 "
             + " ) branch "
             + " ON pi.branch_id = branch.id "
             + " WHEN MATCHED AND bundle_type = " + BundleType.SIMPLE + " THEN "
             + "UPDATE SET "
             + "   bundle_type = ( "
             + "     CASE "
             + "       WHEN "
             + "         pi.status = 1"
             + " OR "
             + "         pi.bundle_id <> 0"
             + "       THEN " + BundleType.COMPLEX_USER_DEFINED
             + "       ELSE " + BundleType.COMPLEX_SERVER_DEFINED
             + "     END "
             + "   ), "
             + "   confidence_level = ( "
             + "     CASE "
             + "       WHEN "
             + "         pi.status = 1"
             + " OR "
             + "         pi.bundle_id <> 0"
             + "       THEN 100 "
             + "       ELSE 1 "
             + "     END "
             + "   ), "
             + "   bundle_rules = NULL "
             + " " + semicolonForMSSQL();
    
    /**
     * Query for attaching instances that are shared.
     */
    private static final String SQL_SHARE_INSTANCES =
            new StringBuilder()
               .append("   INSERT INTO adm.prod_inv").append("( ")
               .append("   computer_id, ")
               .append("   component_id, ")
               .append("   path_id, ")
               .append("   branch_id, ")
               .append("   scan_template_id, ")
               .append("   start_time, ")
               .append("   end_time, ")
               .append("   bundle_type, ")
               .append("   is_shared, ")
               .append("   confidence_level,")
               .append("  status, ")
               .append("   instance_hash, ")
               .append("   bundle_rules, ")
               .append("   version_id, ")
               .append("   bundle_id ")
               .append(" ) ")
               .append(" SELECT DISTINCT ")
               .append("   pi2.computer_id, ")
               .append("   pi2.component_id, ")
               .append("   pi2.path_id, ")
               .append("   b.id, ")
               .append("   pi2.scan_template_id, ")
               .append("   pi2.start_time, ")
               .append("   pi2.end_time, ")
               .append(BundleType.COMPLEX_USER_DEFINED.getDbValue()).append(", ")
               .append("   1, ")
               .append("   100, ")
               .append("   ?, ")
               .append("   pi2.instance_hash, ")
               .append("   NULL, ")
               .append("   pi2.version_id, ")
               .append(0L)
               .append(" FROM ").append(SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS)
               .append(" tbi ")
               .append(" JOIN (SELECT id, instance_hash, branch_id FROM ")
               .append("adm.prod_inv").append(") pi1 ON pi1.id = tbi.item_id ")
               .append(" JOIN adm.prod_inv pi2 ON ")
               .append("   pi1.instance_hash = pi2.instance_hash AND ")
               .append("   pi1.branch_id = pi2.branch_id AND ")
               .append("   pi2.branch_id <> -1")
               .append(" JOIN ( ")
               .append("   SELECT ")
               .append("     id, ")
               .append("     component_id, ")
               .append("     release_id, ")
               .append("     metric_id, ")
               .append("     ")
               .append("ROW_NUMBER() OVER(PARTITION BY component_id, release_id, metric_id ")
               .append("ORDER BY (CASE WHEN is_charged = ? THEN 0 ELSE 1 END))")
               .append(" AS num ")
               .append("   FROM adm.branch")
               .append("   WHERE is_deleted = 0 ")
               .append(" ) b ON ")
               .append("   b.component_id = pi2.component_id AND ")
               .append("   b.release_id = ? AND ")
               .append("   b.metric_id = ? AND ")
               .append("   b.num = 1 ")
               .toString();

    /**
     * Query that creates software instance memberships when some instance is attached to existing instances.
     */
    private static final String SQL_ADD_SOFTWARE_INSTANCE_MEMBERSHIP =
            "   MERGE INTO adm.software_instance_membership sim "
          + " USING ( "
          + "   SELECT DISTINCT "
          + "     sim.computer_group_id, "
          + "     pi2.id "
          + "   FROM " + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi "
          + "   JOIN adm.prod_inv pi ON tbi.item_id = pi.id "
          + "   JOIN adm.branch b ON "
          + "     b.component_id = pi.component_id AND "
          + "     b.release_id = ? AND "
          + "     b.metric_id = ? AND "
          + "     b.is_charged = ? AND "
          + "     b.is_deleted = 0 "
          + "   JOIN adm.prod_inv pi2 ON pi.instance_hash = pi2.instance_hash AND "
          + "pi2.branch_id = b.id AND pi.id <> pi2.id "
          + "  JOIN adm.software_instance_membership sim ON sim.prod_inv_id = pi.id "
          + " ) AS new(computer_group_id, prod_inv_id) "
          + " ON sim.computer_group_id = new.computer_group_id AND sim.prod_inv_id = new.prod_inv_id "
          + " WHEN NOT MATCHED THEN "
          + "   INSERT (computer_group_id, prod_inv_id) "
          + "   VALUES (new.computer_group_id, new.prod_inv_id) "
          + semicolonForMSSQL();

    /**
     * Query for updating cached info regarding is_free and has_usage flags in adm.component_info table.
     */
    private static final String SQL_UPDATE_COMPONENT_INFO_TABLE =
               "   MERGE INTO adm.component_info ci "
             + " USING ( "
             + "   SELECT "
             + "     b.component_id, "
             + "     CASE WHEN MAX(is_charged) = 1 THEN 0 ELSE 1 END, "
             + "     MAX(CASE WHEN sig.is_usage = 1 THEN 1 ELSE 0 END) "
             + "   FROM adm.branch b "
             + "   JOIN sam.temp_bundle_ids tbi ON "
             + "     b.component_id = tbi.item_id AND "
             + "     tbi.id_type = 1 AND "
             + "     tbi.session_key = ? "
             + "   JOIN sam.software_components_persistent comp ON comp.id = b.component_id "
             + "   JOIN sam.signatures_scd sig "
                          + "ON sig.discoverable_guid = comp.guid AND sig.valid_to = " + DBUtility.printMaxTimestamp()
             + "   WHERE b.is_deleted = 0 "
             + "   GROUP BY b.component_id "
             + " ) AS new(component_id, is_free, has_usage) "
             + " ON ci.component_id = new.component_id "
             + " WHEN MATCHED AND (ci.is_free <> new.is_free OR ci.has_usage <> new.has_usage) THEN "
             + "   UPDATE SET is_free = new.is_free, has_usage = new.has_usage "
             + " WHEN NOT MATCHED THEN "
             + "   INSERT (component_id, is_free, has_usage) "
             + "   VALUES (new.component_id, new.is_free, new.has_usage) "
             + semicolonForMSSQL();
    
    /**
     * For all prod inv records which are in temporary rebundle info table, marks that they are processed
     * with FINISHED flag.
     */
    private static final String SQL_UPDATE_PROCESSED_PROD_INVS_FOR_REBUNDLING =
               "   MERGE INTO sam.temp_bundle_ids tbi "
             + " USING ( "
             + "   SELECT prod_inv_id AS item_id "
             + "   FROM " + TEMP_REBUNDLE_TABLE_PLACEHOLDER + ") tmp ON "
             + "   tbi.item_id = tmp.item_id AND "
             + "   tbi.id_type = 0 AND "
             + "   tbi.session_key = ? "
             + " WHEN MATCHED THEN UPDATE "
             + "   SET processed = " + SoftwareClassificationsDAO.ProcessingPhase.FINISHED
             + semicolonForMSSQL();
    
    /**
     * Returns list of prod inv IDs that are now being processed for rebundling, i.e. are available in
     * temporary rebundle info table.
     */
    private static final String SQL_GET_PROCESSING_PROD_INV_IDS_FOR_REBUNDLING =
               "   SELECT prod_inv_id "
             + " FROM " + TEMP_REBUNDLE_TABLE_PLACEHOLDER;

    /**
     * Deletes all records from temporary rebundle info table.
     */
    private static final String SQL_CLEAR_TMP_REBUNDLE_INFO =
            " DELETE FROM " + sessionTablePrefix() + "temp_ui_rebundle_info";
    
    /**
     * Removes records for prod inv IDs which are not longer going to be processed in any way.
     */
    private static final String SQL_CLEAR_RECORDS_FOR_SKIPPING =
               "   DELETE FROM sam.temp_bundle_ids "
             + " WHERE "
             + "   session_key = ? AND "
             + "   id_type = 0 AND "
             + "   item_id IN (SELECT id FROM " + TABLE_NAME_PLACEHOLDER + ") ";
    
    /**
     * SQL query that extracts instance hashes and charged branch ids for up to 10000 not yet processed
     * prod inv records of the session, needed for re-aggregation purposes.
     */
    public static final String SQL_SELECT_SHARED_INSTANCES_FOR_REAGGREGATION =
            new StringBuilder()
               .append("   SELECT DISTINCT ")
               .append("   instance_hash, ")
               .append("   b.id AS branch_id ")
               .append(" FROM ( ")
               .append("   SELECT ").append(getTopRows(10000)).append(" item_id ")
               .append("   FROM sam.temp_bundle_ids ")
               .append("   WHERE ")
               .append("     session_key = '").append(SESSION_KEY_PLACEHOLDER).append("' AND ")
               .append("     id_type = ").append(0).append(" AND ")
               .append("     processed = ").append(SoftwareClassificationsDAO.ProcessingPhase.INITIAL).append(" ")
               .append("   ORDER BY item_id ")
               .append(fetchFirstRows(10000))
               .append(" ) tbi ")
               .append(" JOIN adm.prod_inv prod_inv ON tbi.item_id = prod_inv.id ")
               .append(" JOIN adm.branch b ON ")
               .append("   prod_inv.component_id = b.component_id AND ")
               .append("   b.release_id = ").append(RELEASE_PLACEHOLDER).append(" AND ")
               .append("   b.metric_id = ").append(METRIC_PLACEHOLDER).append(" AND ")
               .append("   b.is_charged = 1 ")
               .toString();

    
    /**
     * Prepares branches for available metrics and releases for all components that user was editing.
     * 
     * @param selectedReleaseId release id
     * @param selectedChargedMetricId selected metric id
     * @param isCharged if charged metric is selected
     * @param sessionKey session key,
     * @throws SlmException in case of error
     */
    public void createMissingBranches(final long selectedReleaseId, final long selectedChargedMetricId,
            final boolean isCharged, final long sessionKey) throws SlmException {

        final String methodName = "createMissingBranches(long releaseId, boolean isCharged, long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
     
        // Arguments follow the markers in text order. The metric and charged flag first fill the
        // values of a new branch. The release id then picks the release row. The metric and
        // charged flag come again to narrow the LEFT JOIN to an existing branch of the same
        // release name and version. Last, the session key limits the rows to component ids, id
        // type 1. A live matching branch is left as it is. A deleted one is revived and takes the
        // chosen charged flag. A missing one is inserted as custom, not complex, not default.
        update(SQL_CREATE_CUSTOM_BRANCHES, selectedChargedMetricId, isCharged, selectedReleaseId,
               selectedChargedMetricId, isCharged, sessionKey);
        // This must follow the merge above, because it counts each session component's live
        // branches only after the new ones exist. A component with one live branch gets is_complex
        // 0 and is_default forced to 1. With two or more, every live branch gets is_complex 1 and
        // keeps its is_default. Components with no live branch are not touched.
        update(SQL_UPDATE_IS_COMPLEX_AND_DEFAULT_FLAG, sessionKey);
    }
    
    /**
     * Finds IDs of all available custom branches for components of the given session in the
     * selected release+metric and charged flag configuration.
     * 
     * @param selectedReleaseId release id
     * @param selectedMetricId selected metric id
     * @param isCharged if charged metric is selected
     * @param sessionKey session key,
     * @return list of branch ids for available custom branches
     * @throws SlmException in case of error
     */
    public List<Long> getCustomBranchIdsForProdInvs(final long selectedReleaseId, final Short selectedMetricId,
            final boolean isCharged, final long sessionKey) throws SlmException {

        final String methodName =
             "getCustomBranchIdsForProdInvs(long releaseId, Short metricId, boolean charged, long sessionKey)";
        LT.enter(CLASS_NAME, methodName);

        // Stays empty, never null, when no branch on the selected release matches.
        List<Long> result = new ArrayList<Long>();

        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Markers are bound as release, metric, charged flag, session key. Starting from a
            // branch on the selected release, the query returns custom branches of the same
            // component, metric and charged flag. It covers every version of the same software
            // title whose release has the same name. b2 is not filtered on is_deleted, so deleted
            // custom branches are returned too. No DISTINCT is applied, so an id comes back once
            // per join row.
            pstmt = conn.prepareStatement(SQL_GET_CUSTOM_BRANCHES_FOR_NEW_PROD_INVS,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            DBUtility.setLong(pstmt, 1, selectedReleaseId);
            DBUtility.setShort(pstmt, 2, selectedMetricId);
            DBUtility.setBoolean(pstmt, 3, isCharged);
            DBUtility.setLong(pstmt, 4, sessionKey);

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
     * Populates temporary rebundle info table for given session key.
     * @param selectedBundleId bundle id
     * @param selectedMetricId selected metric id
     * @param isCharged if charged metric is selected
     * @param sessionKey session key,
     * @param isoOnly if only instances with branch id -1 are taken
     * @throws SlmException in case of error
     */
    public void populateTempRebundleInfo(long selectedBundleId, Short selectedMetricId,
            boolean isCharged, long sessionKey, boolean isoOnly) throws SlmException {

        final String methodName = "populateTempRebundleInfo";
        LT.enter(CLASS_NAME, methodName);

        String sql = SQL_POPULATE_TEMP_REBUNDLE_INFO_TABLE;
        // The table name is the trimmed TempUIRebundleInfoDAO.TABLE_NAME with the session key
        // appended directly, so each session writes its own table. With key 42, the name ends in
        // "42".
        sql = sql.replaceAll(TEMP_REBUNDLE_TABLE_PLACEHOLDER, TempUIRebundleInfoDAO.TABLE_NAME.trim()
            + sessionKey);
        // Only the seed records are limited to branch -1. Because the outer join also requires an
        // equal branch, every row then inserted has branch -1 as well.
        sql = sql.replaceAll(ISO_ONLY_PLACEHOLDER, isoOnly ? " AND prod_inv.branch_id = -1 " : "");

        // The first three arguments fill the release_id, metric_id and is_charged columns of every
        // inserted row, so the selected bundle id lands in release_id. The session key binds the
        // only other marker, which lies in SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS. Every
        // record that shares hash and branch with a listed record is inserted, not only the listed
        // ones. Rows get branch_id NULL, old_release_id -1 when the record's branch row is
        // missing, and was_confirmed copied from status.
        update(sql, selectedBundleId, selectedMetricId, isCharged, sessionKey);
        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Collects set of instances that are already assigned to one of given releases for chosen metric/charged combination.
     * 
     * @return set of already assigned instances
     * @throws SlmException in case of error
     */
    public List<AssignedInstanceVO> findAlreadyAssignedInstances(boolean forShare, short metricId,
            boolean isCharged, long sessionKey, Set<Long> releases, String releaseTable) throws SlmException {

        final String methodName = "findAlreadyAssignedInstances";
        LT.enter(CLASS_NAME, methodName);

        // The query has no ORDER BY, so the list keeps whatever order the database returns.
        List<AssignedInstanceVO> result = new LinkedList<AssignedInstanceVO>();

        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Plain replace keeps the table name literal. The table needs an id column of release
            // ids. Only hashes that have a record on one of those releases, with the chosen metric
            // and charged flag, are returned.
            String sql = SQL_SELECT_ALREADY_ASSIGNED_INSTANCES.replace(TABLE_NAME_PLACEHOLDER, releaseTable);
            // With forShare false, only shared records seed the hash search. With true, any listed
            // record does. Listed means session rows of id type 0 still in the INITIAL phase.
            sql = sql.replaceAll(OPTIONAL_PART_PLACEHOLDER, forShare ? "" : " AND pi.is_shared = 1 ");
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // The query has only three markers: session key, metric and charged flag.
            int i = 1;
            DBUtility.setLong(pstmt, i++, sessionKey);
            DBUtility.setShort(pstmt, i++, metricId);
            DBUtility.setBoolean(pstmt, i++, isCharged);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                AssignedInstanceVO vo = new AssignedInstanceVO();

                // Column order is fixed by the query: id, hash, branch, release, metric, charged,
                // selected.
                i = 1;
                vo.setProdInvId(DBUtility.getLong(rs, i++));
                vo.setInstanceHash(DBUtility.getLong(rs, i++));
                vo.setBranchId(DBUtility.getLong(rs, i++));

                long rel = DBUtility.getLong(rs, i++);
                short met = DBUtility.getShort(rs, i++);
                boolean charged = DBUtility.getBoolean(rs, i++);

                // The query returns every record of each matching hash, on any branch. This flag
                // marks the ones that sit on one of the given releases with the chosen metric and
                // charged flag. With an empty set it is always false. For the flag to agree with
                // the query, the set has to hold the releases in the table.
                vo.setAssigned(releases.contains(rel) && met == metricId && charged == isCharged);
                // True when the record is itself among the session's INITIAL prod inv ids.
                vo.setSelected(DBUtility.getBoolean(rs, i++));
                
                result.add(vo);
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
     * Gets list of prod inv IDs for duplicated shares that will be removed.
     * @return list of IDs of shares which will be removed
     * @throws SlmException in case of error
     */
    public Set<Long> getSharesToRemove(long sessionKey) throws SlmException {
        final String methodName = "getSharesToRemove";
        LT.enter(CLASS_NAME, methodName);

        Set<Long> result = new HashSet<Long>();
        
        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            
            // Looks only at the session's shared prod inv ids in the INITIAL phase. In each group
            // with the same hash, start and end time, the lowest id is kept and the others are
            // returned: ids 5, 9 and 12 give {9, 12}. A group of one gives nothing. A record with
            // a NULL start or end time is never returned, since equality with NULL fails.
            pstmt = conn.prepareStatement(SQL_GET_SHARES_TO_REMOVE);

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
     * Removes not-longer-assigned prod-invs from adm.prod_inv.
     * 
     * @param tableName release info temporary table name
     * @throws SlmException in case of error
     */
    public void removeNotLongerAssignedInstances(String tableName) throws SlmException {

        final String methodName = "removeNotLongerAssignedInstances(String tableName)";
        LT.enter(CLASS_NAME, methodName);
    
        // Deletes every adm.prod_inv row whose id appears in the table's id column. Once they are
        // gone, updateIsSharedFlag can no longer find these rows with this table.
        update(SQL_REMOVE_NOT_LONGER_ASSIGNED.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
   
        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * For all instances which are shared, updates bundle type and is_shared flag.
     * @param sessionKey session key
     * @throws SlmException in case of error
     */
    public void updateBundleTypeAndIsSharedFlag(final long sessionKey) throws SlmException {
        
        final String methodName = "updateBundleTypeAndIsSharedFlag(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
  
        // The session key binds the only marker, inside
        // SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS. Take any hash reached from a listed
        // record that has a group of two or more records with equal start and end time. All
        // records of that hash are rewritten, whatever their times. Branch -1 becomes unshared
        // SIMPLE; any other branch becomes shared COMPLEX_USER_DEFINED. All of them get confidence
        // 100 and lose their bundle rules.
        update(SQL_UPDATE_IS_SHARED_FLAG_AND_BUNDLE_TYPE, sessionKey);

        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Updates is shared flag on instance table.
     * @param tableName temporary table name with instances whose metric got modified
     * @throws SlmException in case of error
     */
    public void updateIsSharedFlag(String tableName) throws SlmException {
        
        final String methodName = "updateIsSharedFlag(String tableName)";
        LT.enter(CLASS_NAME, methodName);
        
        // Run this before removeNotLongerAssignedInstances with the same table. It reads the hash,
        // start and end time of the listed records from adm.prod_inv. Once those rows are deleted,
        // nothing is found and no flag changes. The flag is cleared when exactly one record
        // outside the table is left in a hash+start+end group. The merge then matches on hash
        // alone, so every shared record with that hash loses the flag, whatever its times.
        // Example: A, B and C share a hash and times, and the table lists A and B. C is now alone,
        // so every shared record with that hash gets is_shared 0.
        update(SQL_UPDATE_IS_SHARED_FLAG_WITH_TMP_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
        
        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Updates bundle type and bundle rules on instance table.
     * @param tableName temporary table name with branch ids
     * @throws SlmException in case of error
     */
    public void updateBundleType(String tableName) throws SlmException {
        
        final String methodName = "updateBundleType(String tableName)";
        LT.enter(CLASS_NAME, methodName);
        
        // The table holds branch ids. Records still SIMPLE on any live complex branch of the same
        // components are changed. Status 1 or a nonzero bundle id gives COMPLEX_USER_DEFINED with
        // confidence 100; otherwise the record becomes COMPLEX_SERVER_DEFINED with confidence 1.
        // The query reads is_complex as stored, so flag changes from createMissingBranches are
        // seen only if it ran first.
        update(SQL_UPDATE_BUNDLE_TYPE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
        
        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Attaches all instances that are now shared.
     * @param selectedIdValuesSessionKey ID values session key
     * @param releaseId component release ID
     * @param metricId metric ID
     * @param isCharged denotes if charged metric is selected
     * @param includeUnconfirmed if the new instances are stored as unconfirmed
     * @throws SlmException in case of error
     */
    public void shareInstances(long selectedIdValuesSessionKey, long releaseId, Short metricId,
            boolean isCharged, boolean includeUnconfirmed) throws SlmException {
        
        final String methodName =
                "shareInstances(long sessionKey, long releaseId, Short metricId, boolean isCharged, "
                          + "boolean unconfirm)";
        LT.enter(CLASS_NAME, methodName);

        // 1 = confirmed, 0 = unconfirmed
        short status = 1;
        if (includeUnconfirmed) {
            status = 0;
        }
        
        // Arguments follow the markers in text order: the status in the select list, the session
        // key for SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS, the charged flag inside
        // ROW_NUMBER, then the release and the metric. For each component, release and metric, the
        // live branch with the chosen charged flag ranks first. When only a branch with the other
        // flag exists, that branch is taken instead. Copies are made of records that share hash
        // and branch with a listed record, skipping branch -1. Each copy is stored as shared,
        // COMPLEX_USER_DEFINED, with confidence 100 and bundle id 0.
        update(SQL_SHARE_INSTANCES, status, selectedIdValuesSessionKey, isCharged, releaseId, metricId);

        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Adds new "software instance membership" rows to adm.software_instance_membership table.
     * @param selectedIdValuesSessionKey ID values session key
     * @param releaseId id of selected release
     * @param metric id of selected metric
     * @param isCharged denotes if charged metric is selected
     * @throws SlmException in case of error
     */
    public void addSoftwareInstanceMemberships(long selectedIdValuesSessionKey, long releaseId, Short metric,
            boolean isCharged) throws SlmException {
        final String methodName = "addSoftwareInstanceMemberships";
        LT.enter(CLASS_NAME, methodName);
        
        // Arguments are the session key for SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS, then
        // the release, metric and charged flag. Unlike shareInstances, the branch must match the
        // charged flag exactly. Each computer group of a listed record is given to the other
        // records with the same hash on that branch. Records inserted by shareInstances therefore
        // get memberships only if this runs after it. Existing pairs are skipped, so a repeated
        // call adds nothing.
        update(SQL_ADD_SOFTWARE_INSTANCE_MEMBERSHIP, selectedIdValuesSessionKey, releaseId, metric, isCharged);

        LT.exit(CLASS_NAME, methodName);
    }

    /**
     * @param sessionKey unique identifier of the user session
     * @return returns number of updated records
     * @throws SlmException in case of error
     */
    public int updateProcessedProdInvIdsForRebundling(long sessionKey) throws SlmException {
        
        final String methodName = "updateProcessedProdInvIdsForRebundling(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
        LT.enter(CLASS_NAME, methodName);
        
        PreparedStatement stmt = null;
        Connection conn = getConnection();
        int result = 0;
        try {
            String sql = SQL_UPDATE_PROCESSED_PROD_INVS_FOR_REBUNDLING;
            // Uses the same per-session name as populateTempRebundleInfo.
            sql = sql.replaceAll(TEMP_REBUNDLE_TABLE_PLACEHOLDER, TempUIRebundleInfoDAO.TABLE_NAME.trim()
                + sessionKey);
            stmt = conn.prepareStatement(sql);

            DBUtility.setLong(stmt, 1, sessionKey);

            // Every session row of id type 0 whose id is in that table is set to FINISHED, so
            // queries that read INITIAL rows skip it from now on. The result is the number of rows
            // the merge touched.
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
     * For given session key, returns list of instances which are being processed for rebundling.
     * @param sessionKey session key
     * @return list of instances which are being processed for rebundling
     * @throws SlmException in case of error
     */
    public Set<Long> getProcessingProdInvsForRebundling(long sessionKey) throws SlmException {

        final String methodName = "getProcessingProdInvsForRebundling";
        LT.enter(CLASS_NAME, methodName);

        Set<Long> result = new HashSet<Long>();
        
        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = SQL_GET_PROCESSING_PROD_INV_IDS_FOR_REBUNDLING;
            // Reads the per-session table filled by populateTempRebundleInfo. The set is empty
            // when that table has no rows.
            sql = sql.replaceAll(TEMP_REBUNDLE_TABLE_PLACEHOLDER, TempUIRebundleInfoDAO.TABLE_NAME.trim()
                    + sessionKey);

            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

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
     * Updates component_info table with updated 'is_free' and 'has_usage' flags.
     * @param selectedIdValuesSessionKey ID values session key
     * @throws SlmException in case of error
     */
    public void updateComponentInfoTable(long selectedIdValuesSessionKey) throws SlmException {
        
        final String methodName = "updateComponentInfoTable(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);

        // For each session component, id type 1, is_free is 1 only when no live branch is charged.
        // has_usage is 1 when any current signature of the component has is_usage 1. Example: live
        // branches with charged 0 and 1 give is_free 0. A component with no current signature
        // yields no row, so its cached entry is left alone. Rows whose values are unchanged are
        // not rewritten.
        update(SQL_UPDATE_COMPONENT_INFO_TABLE, selectedIdValuesSessionKey);

        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Removes component rebundle info for given session key from temporary table that is used in process of
     * adding/editing components.
     * @param sessionKey session key
     * @throws SlmException in case of error
     */
    public void clearTempRebundleInfo(long sessionKey) throws SlmException {

        final String methodName = "clearTempRebundleInfo(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);

        // The key is appended straight to the table name, which picks the session's own table. The
        // delete has no WHERE clause, so that whole table is emptied.
        update(SQL_CLEAR_TMP_REBUNDLE_INFO + sessionKey);
        
        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Removes records for prod inv IDs which are not longer going to be processed in any way.
     * @param sessionKey session key
     * @param tmpTable name of temporary table with prod inv IDs which are not going to be
     *  processed in any way further
     * @throws SlmException in case of error
     */
    public void clearRecordsForSkipping(long sessionKey, String tmpTable) throws SlmException {

        final String methodName = "clearRecordsForSkipping(long sessionKey, String tmpTable)";
        LT.enter(CLASS_NAME, methodName);

        // Removes only the session's prod inv rows, id type 0, listed in the table's id column.
        // Component rows, id type 1, stay.
        String sql = SQL_CLEAR_RECORDS_FOR_SKIPPING.replaceAll(TABLE_NAME_PLACEHOLDER, tmpTable);
        update(sql, sessionKey);
        
        LT.exit(CLASS_NAME, methodName);
    }
    
    /**
     * Property class for holding information regarding an instance that is assigned to one of releases under
     * consideration for same hash value and metric+charged combination as the selected release.
     */
    public static class AssignedInstanceVO {
        
        /**
         * Instance id.
         */
        private long prodInvId;
        
        /**
         * Instance hash value.
         */
        private long instanceHash;
        
        /**
         * Branch id.
         */
        private long branchId;
        
        /**
         * True if such instance is already assigned to at least one among releases
         * under consideration.
         */
        private boolean assigned;
        
        /**
         * Denotes if such instance should be assigned in case of confirmation.
         */
        private boolean selected;
        
        /**
         * @return the prodInvId
         */
        public long getProdInvId() {
            return prodInvId;
        }
        
        /**
         * @param prodInvId the prodInvId to set
         */
        public void setProdInvId(long prodInvId) {
            this.prodInvId = prodInvId;
        }
        
        /**
         * @return the instanceHash
         */
        public long getInstanceHash() {
            return instanceHash;
        }
        
        /**
         * @param instanceHash the instanceHash to set
         */
        public void setInstanceHash(long instanceHash) {
            this.instanceHash = instanceHash;
        }
        
        /**
         * @return the branchId
         */
        public long getBranchId() {
            return branchId;
        }
        
        /**
         * @param branchId the branchId to set
         */
        public void setBranchId(long branchId) {
            this.branchId = branchId;
        }
        
        /**
         * @return the assigned
         */
        public boolean isAssigned() {
            return assigned;
        }
        
        /**
         * @param assigned the assigned to set
         */
        public void setAssigned(boolean assigned) {
            this.assigned = assigned;
        }
        
        /**
         * @return the selected
         */
        public boolean isSelected() {
            return selected;
        }
        
        /**
         * @param selected the selected to set
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
// CS:ON
