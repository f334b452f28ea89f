/*
 * Moves the session's software instances between the suppressed and unsuppressed states using
 * MERGE statements on adm.component_instance_info and adm.prod_inv. Every statement takes its
 * products from the session's temp-bundle-ids source joined to adm.prod_inv, and all changes are
 * keyed by instance_hash. As a result, every prod_inv row that shares a hash with a listed product
 * is updated. The calls depend on their order, because saving and restoring branches each read
 * state that another statement overwrites. Each method passes the session key, and the four
 * statement methods log SQL errors and rethrow them as SlmException.
 */
package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SuppressInstancesDiscoveryDAO extends DAO {
  public static final String COPYRIGHT = Copyright.COPYRIGHT;
  private static final String CLASS_NAME = SuppressInstancesDiscoveryDAO.class.getName();
  /**
   * These are the values written to and compared with cii.suppressed. The clear-records merge
   * below and TempSessionTableDAO's suppression check test the literals 0 and 1, so these
   * constants must keep those values.
   */
  public static final int TYPE_UNSUPPRESSED = 0;
  public static final int TYPE_SUPPRESSED = 1;

  /**
   * Marks each distinct instance hash and branch of the session's products as suppressed and
   * stores the comment. old_branch_id is overwritten only when the row was unsuppressed, so
   * suppressing an instance a second time keeps the branch saved the first time. Example: an
   * instance on branch 42 saves 42; a reset sets its prod_inv.branch_id to -1; suppressing it
   * again still leaves 42. A missing row is inserted with the current branch as old_branch_id.
   */
  private static final String SQL_SUPPRESS_INSTANCES =
      " MERGE INTO adm.component_instance_info cii "
          + " USING ( "
          + "   SELECT DISTINCT "
          + "     pi.instance_hash AS instance_hash, "
          + "     pi.branch_id AS branch_id "
          + "   FROM "
          + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS
          + " tbi "
          + "   JOIN adm.prod_inv pi ON pi.id = tbi.item_id "
          + " ) AS tmp ON cii.instance_hash = tmp.instance_hash "
          + " WHEN MATCHED THEN UPDATE SET "
          + "   cii.suppressed = "
          + TYPE_SUPPRESSED
          + ", "
          + "   cii.old_branch_id = "
          + "     CASE "
          + "       WHEN cii.suppressed = "
          + TYPE_UNSUPPRESSED
          + " THEN tmp.branch_id "
          + "       ELSE cii.old_branch_id "
          + "     END, "
          + "   cii.comment = ? "
          + " WHEN NOT MATCHED THEN INSERT ( "
          + "   instance_hash, "
          + "   suppressed, "
          + "   old_branch_id, "
          + "   comment "
          + " ) VALUES ( "
          + "   tmp.instance_hash, "
          + TYPE_SUPPRESSED
          + ", "
          + "   tmp.branch_id, "
          + "   ? "
          + " )"
          + semicolonForMSSQL();

  /**
   * Deleting the info row clears the suppressed flag and also drops the saved old_branch_id and
   * comment. There is no NOT MATCHED branch, so instances without a row are left untouched.
   */
  private static final String SQL_UNSUPPRESS_INSTANCES =
      " MERGE INTO adm.component_instance_info cii "
          + " USING ( "
          + "   SELECT DISTINCT "
          + "     pi.instance_hash AS instance_hash "
          + "   FROM "
          + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS
          + " tbi "
          + "   JOIN adm.prod_inv pi ON pi.id = tbi.item_id "
          + " ) AS tmp ON cii.instance_hash = tmp.instance_hash "
          + " WHEN MATCHED THEN DELETE "
          + semicolonForMSSQL();

  /**
   * Detaches every prod_inv row that shares an instance hash with a session product. branch_id
   * becomes -1 and bundle_id becomes 0. bundle_type stays SIMPLE when it is SIMPLE and otherwise
   * becomes COMPLEX_USER_DEFINED.
   */
  private static final String SQL_RESET_BRANCH_FOR_SUPPRESSED =
      " MERGE INTO adm.prod_inv pi "
          + " USING ( "
          + "   SELECT DISTINCT "
          + "     pi.instance_hash AS instance_hash "
          + "   FROM "
          + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS
          + " tbi "
          + "   JOIN adm.prod_inv pi ON pi.id = tbi.item_id "
          + " ) AS tmp ON pi.instance_hash = tmp.instance_hash "
          + " WHEN MATCHED THEN UPDATE SET "
          + "   pi.branch_id = -1, "
          + "  pi.bundle_id = "
          + 0L
          + ", "
          + "   pi.bundle_type = ( "
          + "     CASE "
          + "       WHEN pi.bundle_type = "
          + BundleType.SIMPLE.getDbValue()
          + " THEN "
          + BundleType.SIMPLE.getDbValue()
          + "       ELSE "
          + BundleType.COMPLEX_USER_DEFINED.getDbValue()
          + "     END "
          + "   ) "
          + semicolonForMSSQL();

  /**
   * The inner join to component_instance_info skips instances without an info row. The CASE picks
   * a branch in this order: the saved old_branch_id if that branch exists and is not deleted; -1
   * if the saved value is -1; the component's non-deleted default branch; otherwise -1. Example:
   * saved branch 7 now deleted, with default branch 12, gives 12; with no default it gives -1.
   * bundle_type becomes COMPLEX_SERVER_DEFINED only when a real branch was chosen and the type was
   * not SIMPLE.
   */
  private static final String SQL_SET_BRANCH_FOR_UNSUPPRESSED =
      " MERGE INTO adm.prod_inv pi "
          + " USING ( "
          + "   SELECT DISTINCT "
          + "     pi.instance_hash AS instance_hash, "
          + "     CASE " // The specific ID in cii table takes precedence
          + "       WHEN cii.old_branch_id IS NOT NULL AND b.id IS NOT NULL AND b.is_deleted = 0 THEN cii.old_branch_id "
          + "       WHEN cii.old_branch_id = -1 THEN -1 "
          + "       WHEN default_branch.id IS NOT NULL THEN default_branch.id " // Try finding the default branch
          + "       ELSE -1 "
          + "     END AS branch_id "
          + "   FROM "
          + SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS
          + " tbi "
          + "   JOIN adm.prod_inv pi ON pi.id = tbi.item_id "
          + "   JOIN adm.component_instance_info cii ON cii.instance_hash = pi.instance_hash "
          + "   LEFT JOIN adm.branch b ON b.id = cii.old_branch_id "
          + "   LEFT JOIN ( "
          + "     SELECT b2.id, b2.component_id "
          + "     FROM adm.branch b2 "
          + "     WHERE b2.is_default = 1 AND b2.is_deleted = 0 "
          + "   ) default_branch ON default_branch.component_id = pi.component_id "
          + " ) AS tmp ON pi.instance_hash = tmp.instance_hash "
          + " WHEN MATCHED THEN UPDATE SET "
          + "   pi.branch_id = tmp.branch_id, "
          + "   pi.bundle_type = ( "
          + "     CASE "
          + "       WHEN tmp.branch_id = -1 OR pi.bundle_type = "
          + BundleType.SIMPLE.getDbValue()
          + " THEN pi.bundle_type "
          + "       ELSE "
          + BundleType.COMPLEX_SERVER_DEFINED.getDbValue()
          + "     END "
          + "   ) "
          + semicolonForMSSQL();

  /**
   * The LEFT JOIN with the CASE treats a missing info row as not suppressed. The computed rows are
   * matched back on session_key, item_id and id_type, so only the session's INITIAL instance rows
   * whose instance is actually suppressed stay INITIAL. The session key is the statement's only
   * marker.
   */
  private static final String SQL_CLEAR_RECORDS_NOT_REQUIRING_CHANGES_FOR_UNSUPPRESS =
      "   MERGE INTO "
          + "sam.temp_bundle_ids tbi "
          + "USING ( "
          + "   SELECT "
          + "     session_key, "
          + "     item_id, "
          + "     id_type, "
          + "     CASE "
          + "       WHEN cii.suppressed IS NULL OR cii.suppressed = 0 THEN 0 "
          + "       ELSE 1 "
          + "     END AS suppressed "
          + "   FROM sam.temp_bundle_ids ids "
          + "   JOIN adm.prod_inv pi ON "
          + "     pi.id = ids.item_id AND "
          + "     session_key = ? AND "
          + "     id_type = 0 AND "
          + "     processed = "
          + SoftwareClassificationsDAO.ProcessingPhase.INITIAL
          + "   LEFT JOIN adm.component_instance_info cii ON cii.instance_hash = pi.instance_hash "
          + " ) tmp "
          + " ON tbi.session_key = tmp.session_key AND tbi.item_id = tmp.item_id AND tbi.id_type = tmp.id_type "
          + " WHEN MATCHED AND tmp.suppressed = 0 THEN "
          + "   UPDATE SET processed = "
          + SoftwareClassificationsDAO.ProcessingPhase.FINISHED
          + semicolonForMSSQL();

  /**
   * Must run before resetProductsForSuppressed. This merge reads prod_inv.branch_id to save it,
   * and after a reset that value would already be -1.
   */
  public void suppressInstances(long sessionKey, String comment) throws SlmException {
    String methodName = "suppressInstances(long sessionKey, String comment)";
    LT.enter(CLASS_NAME, methodName);

    Connection con = getConnection();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement(SQL_SUPPRESS_INSTANCES);

      // Markers bind in text order: first the session key for the temp-bundle-ids source, then the
      // comment for the UPDATE branch, then the comment again for the INSERT branch.
      int i = 1;
      DBUtility.setLong(stmt, i++, sessionKey);
      DBUtility.setString(stmt, i++, comment);
      DBUtility.setString(stmt, i++, comment);
      DBUtility.executeUpdate(stmt);
    }
    catch (SQLException e) {
      LT.error(methodName, e);
      throw SqlUtility.sqlToSlmException(e);
    }
    finally {
      // The statement is closed on both success and failure. The connection comes from the DAO and
      // is not closed here.
      DBUtility.close(stmt);
    }
  }

  /**
   * Must run only after setBranchIdForUnsuppressed has read old_branch_id, because this merge
   * deletes the rows holding it.
   */
  public void unsuppressInstances(long sessionKey) throws SlmException {
    String methodName = "unsuppressInstances(long sessionKey)";
    LT.enter(CLASS_NAME, methodName);

    Connection con = getConnection();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement(SQL_UNSUPPRESS_INSTANCES);

      int i = 1;
      DBUtility.setLong(stmt, i++, sessionKey);
      DBUtility.executeUpdate(stmt);
    }
    catch (SQLException e) {
      LT.error(methodName, e);
      throw SqlUtility.sqlToSlmException(e);
    }
    finally {
      DBUtility.close(stmt);
    }
  }

  /**
   * Must follow suppressInstances. Once branch_id is -1, a new suppression would save -1 as the
   * old branch.
   */
  public void resetProductsForSuppressed(long sessionKey) throws SlmException {
    String methodName = "resetProductsForSuppressed(long sessionKey)";
    LT.enter(CLASS_NAME, methodName);

    Connection con = getConnection();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement(SQL_RESET_BRANCH_FOR_SUPPRESSED);
      DBUtility.setLong(stmt, 1, sessionKey);
      DBUtility.executeUpdate(stmt);
    }
    catch (SQLException e) {
      LT.error(methodName, e);
      throw SqlUtility.sqlToSlmException(e);
    }
    finally {
      DBUtility.close(stmt);
    }
  }

  /**
   * Must run before unsuppressInstances. Its source inner-joins component_instance_info, so once
   * those rows are deleted it matches nothing and prod_inv stays unchanged.
   */
  public void setBranchIdForUnsuppressed(long sessionKey) throws SlmException {
    String methodName = "setBranchIdForUnsuppressed(long sessionKey)";
    LT.enter(CLASS_NAME, methodName);

    Connection con = getConnection();
    PreparedStatement stmt = null;

    try {
      stmt = con.prepareStatement(SQL_SET_BRANCH_FOR_UNSUPPRESSED);
      // Only the session key is bound; the whole branch choice happens inside the merge.
      DBUtility.setLong(stmt, 1, sessionKey);
      DBUtility.executeUpdate(stmt);
    }
    catch (SQLException e) {
      LT.error(methodName, e);
      throw SqlUtility.sqlToSlmException(e);
    }
    finally {
      DBUtility.close(stmt);
    }
  }

  /**
   * Marks records in sam.temp_bundle_ids which do not need to be unsuppressed as finished.
   * A record is marked when all of the following conditions are met:
   * <ul>
   *   <li>id_type is 0 - instance ID</li>
   *   <li>the record is still in the initial processing phase</li>
   *   <li>the instance has no entry in component_instance_info or its 'suppressed' column is 0</li>
   * </ul>
   *
   * @param sessionKey session key
   */
  public void clearTempBundleIdsForUnsuppress(long sessionKey) throws SlmException {
    String methodName = "clearTempBundleIdsForUnsuppress(long sessionKey)";
    LT.enter(CLASS_NAME, methodName);
    // The session key fills the single marker, which sits in the source query's join condition.
    update(SQL_CLEAR_RECORDS_NOT_REQUIRING_CHANGES_FOR_UNSUPPRESS, sessionKey);
    LT.exit(CLASS_NAME, methodName);
  }
}
