/*
 * Builds SQL for per-session temporary id tables by substituting table names and bounds into text
 * templates, then uses it to slice, check and shrink those tables. getBucketOfIdsQuery only
 * returns query text. The three validate methods run a check query and return the ids that fail
 * it. The remove methods delete ids from the named table in place, so the table shrinks across
 * calls. The tag filters copy the tag list into their own session temp table, which exists only
 * for that one statement. Table names are inserted into the SQL as given.
 */
package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.Db2Options;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TempSessionTableDAO extends DAO {
  public static final String COPYRIGHT = Copyright.COPYRIGHT;
  private static final String CLASS_NAME = TempSessionTableDAO.class.getName();

  /**
   * Markers are replaced with String.replace, which swaps every occurrence. Templates that name
   * the same temp table twice rely on this.
   */
  private static final String TEMP_TABLE_PLACEHOLDER = "%TEMP_TABLE_PLACEHOLDER%";
  private static final String START_INDEX_PLACEHOLDER = "%START_INDEX_PLACEHOLDER%";
  private static final String END_INDEX_PLACEHOLDER = "%END_INDEX_PLACEHOLDER%";
  private static final String TEMP_SECOND_TABLE_PLACEHOLDER = "%TEMP_SECOND_TABLE_PLACEHOLDER%";

  /**
   * BETWEEN includes both ends, so the bucket covers fromIndex through toIndex.
   */
  private static final String SQL_GET_BUCKET_OF_IDS =
      " ( "
          + "   SELECT id "
          + "   FROM "
          + TEMP_TABLE_PLACEHOLDER
          + "   WHERE id BETWEEN "
          + START_INDEX_PLACEHOLDER
          + " AND "
          + END_INDEX_PLACEHOLDER
          + " ) ";

  private static final String SQL_GET_ONLY_ONE_ID =
      " ( "
          + "   SELECT id "
          + "   FROM "
          + TEMP_TABLE_PLACEHOLDER
          + "   WHERE id = "
          + START_INDEX_PLACEHOLDER
          + " ) ";

  /**
   * Returns ids with no prod_inv row, and ids whose product's computer has no computer_hw row.
   */
  private static final String SQL_CHECK_PROD_INV_EXISTENCE =
      "   SELECT tmp.id "
          + " FROM "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + " LEFT JOIN adm.prod_inv pi ON pi.id = tmp.id "
          + " LEFT JOIN ibm.computer_hw chw ON chw.computer_id = pi.computer_id "
          + " WHERE pi.id IS NULL OR chw.computer_id IS NULL ";

  /**
   * Ids without a prod_inv row drop out of the inner join, so only existing products whose
   * branch_id matches no adm.branch row are returned. is_deleted is not tested, so a deleted
   * branch still counts as existing.
   */
  private static final String SQL_CHECK_BRANCH_EXISTENCE =
      "   SELECT tmp.id "
          + " FROM "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + " JOIN adm.prod_inv pi ON pi.id = tmp.id "
          + " LEFT JOIN adm.branch b ON b.id = pi.branch_id "
          + " WHERE b.id IS NULL ";

  /**
   * Returns ids whose instance hash has suppressed = 1, the value SuppressInstancesDiscoveryDAO
   * writes when suppressing.
   */
  private static final String SQL_CHECK_SUPPRESSED_PROD_INVS =
      "   SELECT tmp.id "
          + " FROM "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + " JOIN adm.prod_inv pi ON pi.id = tmp.id "
          + " JOIN adm.component_instance_info cii ON cii.instance_hash = pi.instance_hash "
          + " WHERE cii.suppressed = 1 ";

  private static final String SQL_REMOVE_IDS =
      "   DELETE FROM "
          + TEMP_TABLE_PLACEHOLDER
          + " WHERE id IN ( SELECT id FROM "
          + TEMP_SECOND_TABLE_PLACEHOLDER
          + " )";

  /**
   * Deletes ids whose product already has the bundle id bound to the single marker.
   */
  private static final String SQL_REMOVE_ALREADY_ASSIGNED_IDS =
      " MERGE INTO "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + "USING ( "
          + "   SELECT tmp.id AS prod_inv_id "
          + "   FROM "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + "   JOIN adm.prod_inv pi ON pi.id = tmp.id AND pi.bundle_id = ? "
          + " ) to_skip "
          + " ON tmp.id = to_skip.prod_inv_id "
          + " WHEN MATCHED THEN DELETE "
          + semicolonForMSSQL();

  /**
   * Deletes ids that carry every tag in the tag table. ROW_NUMBER numbers each product's matching
   * tag rows from 1, and the join keeps a product only when one of its numbers equals the tag
   * count N. Example: tags 3 and 8 give N=2; a product tagged 3, 8 and 11 reaches 2 and is
   * removed, while a product tagged only 3 stops at 1 and stays. An empty tag list gives N=0, no
   * row is numbered 0, and nothing is removed.
   */
  private static final String SQL_REMOVE_ALREADY_TAGGED =
      " MERGE INTO "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + "USING ( "
          + "   SELECT all_tagged.prod_inv_id "
          + "   FROM ( "
          + "     SELECT "
          + "       tmp.id AS prod_inv_id, "
          + "       ROW_NUMBER() OVER(PARTITION BY tmp.id ORDER BY tags.id) AS num "
          + "     FROM "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + "     JOIN sam.software_instance_tags sit ON sit.prod_inv_id = tmp.id "
          + "     JOIN "
          + TEMP_SECOND_TABLE_PLACEHOLDER
          + " tags ON tags.id = sit.tag_id "
          + "   ) AS all_tagged "
          + "   JOIN ( SELECT COUNT(id) AS num FROM "
          + TEMP_SECOND_TABLE_PLACEHOLDER
          + " ) counter ON counter.num = all_tagged.num "
          + " ) to_skip "
          + " ON tmp.id = to_skip.prod_inv_id "
          + " WHEN MATCHED THEN DELETE "
          + semicolonForMSSQL();

  /**
   * Deletes ids that have none of the listed tags, found as rows with no match in the tagged set.
   * An empty tag list leaves that set empty, so every id is removed.
   */
  private static final String SQL_REMOVE_NOT_TAGGED =
      " MERGE INTO "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + "USING ( "
          + "   SELECT DISTINCT tmp.id AS prod_inv_id "
          + "   FROM "
          + TEMP_TABLE_PLACEHOLDER
          + " tmp "
          + "   LEFT JOIN ( "
          + "     SELECT sit.prod_inv_id "
          + "     FROM sam.software_instance_tags sit "
          + "     JOIN "
          + TEMP_SECOND_TABLE_PLACEHOLDER
          + " tags ON tags.id = sit.tag_id "
          + "   ) tagged ON tmp.id = tagged.prod_inv_id "
          + "   WHERE tagged.prod_inv_id IS NULL "
          + " ) to_skip "
          + " ON tmp.id = to_skip.prod_inv_id "
          + " WHEN MATCHED THEN DELETE "
          + semicolonForMSSQL();

  /**
   * Returns a parenthesised subquery. fromIndex < toIndex gives the range, equal values give a
   * single-id match, and fromIndex > toIndex returns null, which callers must handle. Example: (t,
   * 5, 9) selects ids 5 to 9 of t; (t, 5, 5) selects only id 5.
   */
  public String getBucketOfIdsQuery(String tableName, long fromIndex, long toIndex) {
    String result = null;
    if (fromIndex < toIndex) {
      result =
          SQL_GET_BUCKET_OF_IDS
              .replace(TEMP_TABLE_PLACEHOLDER, tableName)
              .replace(START_INDEX_PLACEHOLDER, String.valueOf(fromIndex))
              .replace(END_INDEX_PLACEHOLDER, String.valueOf(toIndex));
    }
    else if (fromIndex == toIndex) {
      result =
          SQL_GET_ONLY_ONE_ID
              .replace(TEMP_TABLE_PLACEHOLDER, tableName)
              .replace(START_INDEX_PLACEHOLDER, String.valueOf(fromIndex));
    }
    return result;
  }

  public List<Long> validateProdInvExistence(String tableName) throws SlmException {
    String methodName = "validateProdInvExistence(String tableName)";
    LT.enter(CLASS_NAME, methodName);

    List<Long> result =
        validateExistence(SQL_CHECK_PROD_INV_EXISTENCE.replace(TEMP_TABLE_PLACEHOLDER, tableName));

    LT.exit(CLASS_NAME, methodName);
    return result;
  }

  public List<Long> validateBranchExistence(String tableName) throws SlmException {
    String methodName = "validateBranchExistence(String tableName)";
    LT.enter(CLASS_NAME, methodName);

    List<Long> result =
        validateExistence(SQL_CHECK_BRANCH_EXISTENCE.replace(TEMP_TABLE_PLACEHOLDER, tableName));

    LT.exit(CLASS_NAME, methodName);
    return result;
  }

  public List<Long> validateSuppression(String tableName) throws SlmException {
    String methodName = "validateSuppression(String tableName)";
    LT.enter(CLASS_NAME, methodName);

    List<Long> result =
        validateExistence(SQL_CHECK_SUPPRESSED_PROD_INVS.replace(TEMP_TABLE_PLACEHOLDER, tableName));

    LT.exit(CLASS_NAME, methodName);
    return result;
  }

  /**
   * Deletes from baseTable every id that also appears in tableWithIdsToRemove.
   */
  public void removeIds(String baseTable, String tableWithIdsToRemove) throws SlmException {
    String sql =
        SQL_REMOVE_IDS
            .replace(TEMP_TABLE_PLACEHOLDER, baseTable)
            .replace(TEMP_SECOND_TABLE_PLACEHOLDER, tableWithIdsToRemove);

    update(sql);
  }

  public void removeIfAlreadyAssignedToBundle(String tableName, long bundleId) throws SlmException {
    String sql = SQL_REMOVE_ALREADY_ASSIGNED_IDS.replace(TEMP_TABLE_PLACEHOLDER, tableName);
    update(sql, bundleId);
  }

  public void removeIfAlreadyTagged(String tableName, List<Long> tags) throws SlmException {
    String METHOD = "removeIfAlreadyTagged";
    try {
      // The tag table is closed when the block ends, even if the update throws. Any SQLException
      // raised in the block, including one from creating or closing the tag table, is logged and
      // rethrown as SlmException.
      try (SessionTmpTable tagsTable = new SessionTmpTable(getConnection(), tags, Db2Options.PRESERVE_ROWS)) {
        String sql =
            SQL_REMOVE_ALREADY_TAGGED
                .replace(TEMP_TABLE_PLACEHOLDER, tableName)
                .replace(TEMP_SECOND_TABLE_PLACEHOLDER, tagsTable.getTableName());
        update(sql);
      }
    }
    catch (SQLException e) {
      LT.error(CLASS_NAME, METHOD, e);
      throw SqlUtility.sqlToSlmException(e);
    }
  }

  public void removeIfNotTagged(String tableName, List<Long> tags) throws SlmException {
    String METHOD = "removeNotTagged";
    try {
      // Same pattern as removeIfAlreadyTagged, but with the not-tagged template.
      try (SessionTmpTable tagsTable = new SessionTmpTable(getConnection(), tags, Db2Options.PRESERVE_ROWS)) {
        String sql =
            SQL_REMOVE_NOT_TAGGED
                .replace(TEMP_TABLE_PLACEHOLDER, tableName)
                .replace(TEMP_SECOND_TABLE_PLACEHOLDER, tagsTable.getTableName());
        update(sql);
      }
    }
    catch (SQLException e) {
      LT.error(CLASS_NAME, METHOD, e);
      throw SqlUtility.sqlToSlmException(e);
    }
  }

  /**
   * The query is already fully substituted and has no markers, so a plain Statement runs it. The
   * first column of every row is collected, and an empty list means no id failed the check.
   */
  private List<Long> validateExistence(String query) throws SlmException {
    String methodName = "validateExistence(String query)";
    LT.enter(CLASS_NAME, methodName);

    Connection conn = getConnection();
    Statement stmt = null;
    ResultSet rs = null;
    List<Long> result = new ArrayList<>();
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(query);

      while (rs.next()) {
        result.add(DBUtility.getLong(rs, 1));
      }
    }
    catch (SQLException e) {
      LT.error(methodName, e);
      throw SqlUtility.sqlToSlmException(e);
    }
    finally {
      // The result set is closed before its statement, on both the success and the error path.
      DBUtility.close(rs);
      DBUtility.close(stmt);
    }
    LT.exit(CLASS_NAME, methodName);
    return result;
  }
}
