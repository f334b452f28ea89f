/*
 * Records, reads and removes exclusions that tie computers to software releases, driven by one
 * session's selected inventory instances in sam.temp_bundle_ids (rows with id_type 0). Each
 * statement widens a selected instance's release to every current release of the same software
 * title whose release value matches, across all current versions of that title. Current means
 * valid_to equals the maximum timestamp printed by DBUtility. excludeProducts upserts one
 * adm.excluded_targets row per computer and widened release, and includeProducts deletes those
 * rows. clearTempBundleIdsForInclude sets to FINISHED the session rows whose computer has no
 * exclusion for the instance's own branch release. getExcludedInstances lists charged instances
 * covered by existing exclusions.
 */
package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ExcludeProductsDAO extends DAO {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
  

    private static final String CLASS_NAME = ExcludeProductsDAO.class.getName();
    
    /**
     * Starts from the session's id_type 0 rows still in the INITIAL phase and returns distinct
     * prod_inv ids (pi2) of other or same instances on the same computer. Those instances must sit
     * on a charged branch (is_charged = 1) whose release is one of the widened releases, and that
     * release must have a COMPUTER exclusion for the computer. For example, an instance on release
     * str1 of title T makes every current release of T with the same release value a candidate.
     */
    private static final String SQL_GET_EXCLUDED_INSTANCES =
        "   SELECT DISTINCT pi2.id " +
        " FROM (" +
        "   SELECT item_id " +
        "   FROM sam.temp_bundle_ids " +
        "   WHERE " +
        "       session_key = ? AND " +
        "       id_type = 0 AND " +
        "       processed = " + SoftwareClassificationsDAO.ProcessingPhase.INITIAL + " " +
        " ) tbi " +
        " JOIN adm.prod_inv pi ON pi.id = tbi.item_id " +
        " JOIN adm.branch b ON b.id = pi.branch_id " +
        " JOIN sam.software_title_releases_scd str1 ON str1.id = b.release_id AND str1.valid_to = " + DBUtility.printMaxTimestamp() + " " +
        " JOIN sam.software_title_versions_scd stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = " + DBUtility.printMaxTimestamp() + " " +
        " JOIN sam.software_title_versions_scd stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = " + DBUtility.printMaxTimestamp() + " " +
        " JOIN sam.software_title_releases_scd str2 ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = " + DBUtility.printMaxTimestamp() + " " +
        " JOIN adm.branch b2 ON b2.release_id = str2.id AND b2.is_charged = 1 " +
        " JOIN adm.prod_inv pi2 ON pi2.computer_id = pi.computer_id AND pi2.branch_id = b2.id " +
        " JOIN adm.excluded_targets e ON " +
        "   e.target_type = " + ExcludedTargetType.COMPUTER.getId() + " AND " +
        "   e.target_id = pi.computer_id AND " +
        "   e.release_id = str2.id ";
    
    /**
     * Upserts one exclusion per distinct computer and widened release: an existing row only gets
     * its reason and comment replaced, a missing one is inserted with target type COMPUTER. The
     * only placeholder before the four reason and comment markers belongs to the shared temp
     * bundle subquery and takes the session key.
     */
    private static final String SQL_EXCLUDE_PRODUCTS =
        " MERGE INTO adm.excluded_targets et " +
        " USING (" +
        "   SELECT DISTINCT " + " \n" +
        "     pi.computer_id AS computer_id, " + " \n" +
        "     str2.id AS release_id " + " \n" + 
        "   FROM " + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " + " \n" +
        "   JOIN adm.prod_inv pi ON pi.id = tbi.item_id " + " \n" +
        "   JOIN adm.branch b ON b.id = pi.branch_id " + " \n" +
        "   JOIN sam.software_title_releases_scd str1 ON str1.id = b.release_id AND str1.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        "   JOIN sam.software_title_versions_scd stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        "   JOIN sam.software_title_versions_scd stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        "   JOIN sam.software_title_releases_scd str2 ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        " ) AS tmp ON ( " + " \n" +  
        "   et.target_id = tmp.computer_id AND " + " \n" +
        "   et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " AND " + " \n" +
        "   et.release_id = tmp.release_id " + " \n" +
        " ) " + " \n" +
        " WHEN MATCHED THEN UPDATE SET " + " \n" +
        "   et.reason = ?, " + " \n" +
        "   et.comment = ? " + " \n" +
        " WHEN NOT MATCHED THEN INSERT ( " + " \n" +
        "   target_id, " + " \n" +
        "   target_type, " + " \n" +
        "   release_id, " + " \n" +
        "   reason, " + " \n" +
        "   comment " + " \n" +
        " ) VALUES ( " + " \n" +
        "   tmp.computer_id, " + ExcludedTargetType.COMPUTER.getId() + ", " + " \n" +
        "   tmp.release_id, " + " \n" +
        "   ?, " + " \n" +
        "   ? " + " \n" +
        " )" + 
        semicolonForMSSQL();

    /**
     * Uses the same source rows as the exclude statement but deletes each matching COMPUTER
     * exclusion. Pairs without an exclusion are left alone, so running it twice changes nothing
     * more.
     */
    private static final String SQL_INCLUDE_PRODUCTS =
        " MERGE INTO adm.excluded_targets et " +
        " USING (" +
        "   SELECT DISTINCT " + " \n" +
        "     pi.computer_id AS computer_id, " + " \n" +
        "     str2.id AS release_id " + " \n" + 
        "   FROM " + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS + " tbi " + " \n" +
        "   JOIN adm.prod_inv pi ON pi.id = tbi.item_id " + " \n" +
        "   JOIN adm.branch b ON b.id = pi.branch_id " + " \n" +
        "   JOIN sam.software_title_releases_scd str1 ON str1.id = b.release_id AND str1.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        "   JOIN sam.software_title_versions_scd stv1 ON stv1.id = str1.software_title_version_id AND stv1.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        "   JOIN sam.software_title_versions_scd stv2 ON stv1.software_title_id = stv2.software_title_id AND stv2.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        "   JOIN sam.software_title_releases_scd str2 ON str2.software_title_version_id = stv2.id AND str2.release = str1.release AND str2.valid_to = " + DBUtility.printMaxTimestamp() + " " + " \n" +
        " ) AS tmp ON ( " + " \n" +  
        "   et.target_id = tmp.computer_id AND " + " \n" +
        "   et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " AND " + " \n" +
        "   et.release_id = tmp.release_id " + " \n" +
        " ) " + " \n" +
        " WHEN MATCHED THEN DELETE " + " \n" +
        semicolonForMSSQL();
    
    /**
     * A LEFT JOIN marks each INITIAL session row excluded = 0 when no COMPUTER exclusion exists
     * for the instance's computer and its branch's release_id. Only those rows are moved to
     * FINISHED. This check uses the branch release only, not the widened set of releases the
     * include statement deletes.
     */
    private static final String SQL_CLEAR_RECORDS_NOT_REQUIRING_CHANGES_FOR_INCLUDE =
        "   MERGE INTO sam.temp_bundle_ids tbi " + 
        " USING (" +
        "   SELECT " +
        "     session_key, " +
        "     item_id, " +
        "     id_type, " +
        "     CASE " +  // if there is no exclusion record then there is nothing to remove and we can set excluded to 0, otherwise it is 1
        "       WHEN et.target_id IS NULL THEN 0 " +
        "       ELSE 1 " +
        "     END AS excluded " +
        "   FROM sam.temp_bundle_ids ids " + 
        "   JOIN adm.prod_inv pi ON " +
        "     pi.id = ids.item_id AND " +
        "     session_key = ? AND " +
        "     id_type = 0 AND " +
        "     processed = " + SoftwareClassificationsDAO.ProcessingPhase.INITIAL + " " + 
        "   JOIN adm.branch b ON pi.branch_id = b.id " +
        "   LEFT JOIN adm.excluded_targets et ON " +
        "     et.target_id = pi.computer_id AND " +
        "     et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " AND " +
        "     et.release_id = b.release_id "+ 
        " ) tmp " +
        " ON tbi.session_key = tmp.session_key AND tbi.item_id = tmp.item_id AND tbi.id_type = tmp.id_type " +
        " WHEN MATCHED AND tmp.excluded = 0 THEN " +
        "   UPDATE SET processed = " + SoftwareClassificationsDAO.ProcessingPhase.FINISHED
        + semicolonForMSSQL()
        ;

    /**
     * This method returns all selected instances that belong to computers that were excluded.
     * @param sessionKey 
     * @return Set<Long>
     * @throws SlmException 
     */
    public Set<Long> getExcludedInstances(long sessionKey) throws SlmException {
        final String methodName = "getExcludedInstances(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);

        // A set, so an id reached through several releases or exclusions is kept once. It is also
        // empty, never null, when nothing matches.
        Set<Long> result = new HashSet<Long>();
        Connection conn = getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = conn.prepareStatement(SQL_GET_EXCLUDED_INSTANCES, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The session key fills the only placeholder, in the temp_bundle_ids subquery.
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
     * Writes or overwrites exclusions for every computer and widened release derived from the
     * session's selected instances, storing the same reason and comment on both the update and the
     * insert branch.
     */
    public void excludeProducts(long sessionKey, short reason, String comment) throws SlmException {
        final String methodName = "excludeProducts(long sessionKey, short reason, String comment)";
        LT.enter(CLASS_NAME, methodName);
        
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_EXCLUDE_PRODUCTS);
            int i = 1;
            // Binding order must follow the statement text: the session key first (inside the
            // shared subquery), then reason and comment for WHEN MATCHED, then reason and comment
            // again for WHEN NOT MATCHED.
            DBUtility.setLong(stmt, i++, sessionKey);
            DBUtility.setShort(stmt, i++, reason);
            DBUtility.setString(stmt, i++, comment);
            DBUtility.setShort(stmt, i++, reason);  // for INSERT
            DBUtility.setString(stmt, i++, comment);  // for INSERT
            DBUtility.executeUpdate(stmt);
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Deletes the exclusions that excludeProducts would create for the same session rows. It takes
     * no reason or comment because matched rows are removed.
     */
    public void includeProducts(long sessionKey) throws SlmException {
        final String methodName = "includeProducts(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);
        
        Connection con = null;
        PreparedStatement stmt = null;
        
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_INCLUDE_PRODUCTS);
            int i = 1;
            // The session key is the statement's only parameter, used by the shared temp bundle
            // subquery.
            DBUtility.setLong(stmt, i++, sessionKey);
            DBUtility.executeUpdate(stmt);
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }
    
    
    /**
     * Update processed status to finished for records that will not be changed during exclude/include products
     * @param sessionKey
     * @throws SlmException 
     */
    public void clearTempBundleIdsForInclude(long sessionKey) throws SlmException {
        final String methodName = "clearTempBundleIdsForInclude(long sessionKey)";
        LT.enter(CLASS_NAME, methodName);

        // The session key binds to the single placeholder in the subquery's join condition, so
        // only this session's rows are examined and updated.
        update(SQL_CLEAR_RECORDS_NOT_REQUIRING_CHANGES_FOR_INCLUDE, sessionKey);
        LT.exit(CLASS_NAME, methodName);
    }
}
