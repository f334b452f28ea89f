/*
 * Stages flexpoint bundle rows in a scratch table, filters them, and merges what is left into the
 * bundles and bundle details tables. Callers run prepareTable first, then populateTempTable, which
 * batch-inserts rows and then deletes ambiguous rows and rows already stored.
 * checkIfAnyBundlesToProcess and getTempBundles then report what remains. moveTempToBundles must
 * run before moveTempToFlexpointBundleDetails, because the details merge finds bundle ids by
 * joining on bundle name. dropTable removes the scratch table, and every statement reaches the
 * database through the inherited getConnection or update.
 */
package com.ibm.ilmt.core.dao.flexpoint;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlexpointBundleTempDAO extends DAO {

    private static final String CLASSNAME = FlexpointBundleTempDAO.class.getName();

    public static final String DETAILS_TABLE_NAME = "ibm.flexpoint_bundles_details";

    public static final String BUNDLES_TABLE_NAME = "ibm.bundles";
    
    private static final String TEMP_FLEXPOINT_TABLE_NAME = "ibm.flexpoint_bundles_temp";
    
    /**
     * Four columns hold one incoming row: the software title guid, the bundle name, a part number
     * and its factor. The guid column type comes from guidType, and the trailing option is passed
     * to createTable separately from the column list.
     */
    private static final String SQL_CREATE_TMP_FLEXPOINT_TABLE = createTable(TEMP_FLEXPOINT_TABLE_NAME, " ( "
            + " guid     " + guidType() + " NOT NULL,"
            + "  name         VARCHAR(256)   NOT NULL,"
            + "  part_number  VARCHAR(8)     NOT NULL,"
            + "  factor       BIGINT         NOT NULL"
            + " ) ", 
            " not logged initially");
    
    private static final String SQL_INSERT_FLEXPOINT_TEMP = " INSERT INTO " + TEMP_FLEXPOINT_TABLE_NAME + " ( "
            + "   guid,"
            + "    name,"
            + "    part_number,"
            + "    factor "
            + " ) VALUES (?, ?, ?, ?) ";
    
    
    /**
     * Groups staged rows by bundle name and the product and metric that their part number maps to.
     * It ranks each group by factor descending, then part number, and deletes every row ranked
     * above 1. Example: bundle A lists P1 with factor 3 and P2 with factor 5 for the same product
     * and metric, so P2 ranks 1 and P1 ranks 2 and is deleted. Deletion matches on name, part
     * number and factor, so such a row goes from every group it sits in.
     */
    private static final String SQL_DELETE_AMBIGUOUS_TEMP = "   MERGE INTO " + TEMP_FLEXPOINT_TABLE_NAME + " tmp USING ("
            + "    SELECT DISTINCT tmp.name, tmp.part_number, tmp.factor"
            + "    FROM ("
            + "      SELECT"
            + "        tmp.name,"
            + "        pn.part_number,"
            + "        tmp.factor,"
            + "        DENSE_RANK() OVER(PARTITION BY tmp.name, pn.product_id, pn.metric_id ORDER BY tmp.factor DESC, pn.part_number) AS num"
            + "      FROM " + TEMP_FLEXPOINT_TABLE_NAME + " tmp"
            + "      JOIN " + "forlmt.part_numbers_v" + " pn ON tmp.part_number = pn.part_number"
            + "    ) tmp"
            + "    WHERE tmp.num > 1"
            + "  ) bundles ON tmp.name = bundles.name AND tmp.part_number = bundles.part_number AND tmp.factor = bundles.factor "
            + " WHEN MATCHED THEN DELETE "
            + semicolonForMSSQL();
    
    /**
     * Rebuilds the name, part number and factor triples already stored. It goes from bundle to
     * details through the bundle id, then to part numbers through product and metric, and deletes
     * staged rows that match a triple exactly.
     */
    private static final String SQL_DELETE_TEMP_ALREADY_IN_DB = "   MERGE INTO " + TEMP_FLEXPOINT_TABLE_NAME + " tmp USING ("
            + "    SELECT DISTINCT b.name, pn.part_number, details.factor"
            + "    FROM " + BUNDLES_TABLE_NAME + " b"
            + "    JOIN " + DETAILS_TABLE_NAME +  " details ON b.id = details.bundle_id"
            + "    JOIN " + "forlmt.part_numbers_v" + " pn ON details.product_id = pn.product_id AND details.metric_id = pn.metric_id"
            + "  ) bundles ON tmp.name = bundles.name AND tmp.part_number = bundles.part_number AND tmp.factor = bundles.factor "
            + " WHEN MATCHED THEN DELETE "
            + semicolonForMSSQL();
    
    /**
     * COUNT(*) yields a single row, which checkIfAnyBundlesToProcess reads as the number of staged
     * rows still left.
     */
    private static final String SQL_CHECK_IF_ANY_RECORDS_TO_PROCESS = " SELECT COUNT(*) FROM " + TEMP_FLEXPOINT_TABLE_NAME;
            
    /**
     * Keeps only guid and name pairs for which no software title matches both columns, so a guid
     * whose title carries a different name is still returned.
     */
    private static final String SQL_GET_TEMP_BUNDLES = " SELECT DISTINCT tmp.guid, tmp.name "
            + " FROM " + TEMP_FLEXPOINT_TABLE_NAME + " tmp "
            + " LEFT JOIN " + "forlmt.software_titles_v" + " st ON st.guid = tmp.guid and st.name = tmp.name "
            + " WHERE st.id IS NULL ";
    
    
    /**
     * Looks up the product id for each staged guid. A bundle that already exists for that product
     * is renamed only when its name differs; otherwise a new bundle is inserted with type 0.
     */
    private static final String SQL_MOVE_FLEXPOINT_TEMP_TO_BUNDLES =
            "    MERGE INTO " + BUNDLES_TABLE_NAME + " b USING ( "
            + "    SELECT DISTINCT "
            + "      tb.name AS bundle_name, "
            + "      st.id AS product_id "
            + "    FROM " + TEMP_FLEXPOINT_TABLE_NAME + " tb "
            + "    JOIN " + "forlmt.software_titles_v" + " st ON st.guid = tb.guid "
            + "  ) tmp "
            + "  ON tmp.product_id = b.product_id "
            + "  WHEN MATCHED AND tmp.bundle_name <> b.name THEN "
            + "    UPDATE SET name = tmp.bundle_name "
            + "  WHEN NOT MATCHED THEN "
            + "    INSERT(type, product_id, name) "
            + "    VALUES(0, tmp.product_id, tmp.bundle_name)"
            + semicolonForMSSQL();
    
    /**
     * Takes the largest factor for each bundle, product and metric. The join on bundle name means
     * bundles missing from the bundles table yield no details. An existing factor is rewritten
     * only when it differs.
     */
    private static final String SQL_MOVE_FLEXPOINT_TEMP_TO_DETAILS =
            "    MERGE INTO " + DETAILS_TABLE_NAME + " fbd USING ( "
            + "    SELECT "
            + "      b.id AS bundle_id, "
            + "      pn.product_id AS product_id, "
            + "      pn.metric_id AS metric_id, "
            + "      MAX(tb.factor) AS factor "
            + "    FROM " + FlexpointBundleTempDAO.TEMP_FLEXPOINT_TABLE_NAME + " tb "
            + "    JOIN " + FlexpointBundleTempDAO.BUNDLES_TABLE_NAME + " b ON b.name = tb.name "
            + "    JOIN " + "forlmt.part_numbers_v" + " pn ON pn.part_number = tb.part_number "
            + "    GROUP BY b.id, pn.product_id, pn.metric_id "
            + "  ) tmp "
            + "  ON tmp.bundle_id = fbd.bundle_id AND tmp.product_id = fbd.product_id AND tmp.metric_id = fbd.metric_id "
            + "  WHEN MATCHED AND tmp.factor <> fbd.factor THEN "
            + "    UPDATE SET factor = tmp.factor "
            + "  WHEN NOT MATCHED THEN "
            + "    INSERT(bundle_id,product_id,metric_id,factor) "
            + "    VALUES(tmp.bundle_id,tmp.product_id,tmp.metric_id,tmp.factor)"
            + semicolonForMSSQL();
    
    /**
     * Drops any existing scratch table before creating it, so the create does not run against a
     * table left by an earlier run. SQL failures are converted to IBMSlmException.
     */
    public void prepareTable() throws IBMSlmException, SlmException {
        Connection connection = null;
        try {
            connection = getConnection();
            DBUtility.dropTable(TEMP_FLEXPOINT_TABLE_NAME, connection, true);
            DBUtility.executeStatement(connection, SQL_CREATE_TMP_FLEXPOINT_TABLE);
        }
        catch (SQLException sqle) {
            throw SqlUtility.sqlToIBMSlmException(sqle);
        }
    }
    
    public void dropTable() throws IBMSlmException, SlmException {
        DBUtility.dropTable(TEMP_FLEXPOINT_TABLE_NAME, getConnection(), true);
    }
    
    /**
     * Does nothing for an empty list, so no delete runs. Ambiguity is judged among all incoming
     * rows before rows already stored are removed.
     */
    public void populateTempTable(List<FlexpointBundleTempVO> voList) throws IBMSlmException, SlmException {
        if (voList.isEmpty()) {
            return;
        }
        insertRecordsToTemp(voList);
        removeAmbiguousRecordsFromTemp();
        removeAlreadyImportedRecordsFromTemp();
    }
    
    /**
     * Returns true when at least one staged row remains. If the count query yields no row, it logs
     * an error and throws CODDB2001E.
     */
    public boolean checkIfAnyBundlesToProcess() throws IBMSlmException, SlmException {
        String METHOD = "checkIfAnyBundlesToProcess";
        try (
                Statement stmt = this.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(SQL_CHECK_IF_ANY_RECORDS_TO_PROCESS))
        {
            if (rs.next()) {
                Integer numberOfRecords = DBUtility.getInteger(rs, 1);
                return numberOfRecords > 0;
            } else {
                LT.error(CLASSNAME, METHOD, "No temporary table with bundles definitions.");
                throw new IBMSlmException("CODDB2001E");
            }
        } 
        catch (SQLException e) {
            LT.error(CLASSNAME, METHOD, e.getLocalizedMessage());
            throw SqlUtility.sqlToIBMSlmException(e);
        }
    }
    
    /**
     * Binds guid, name, part number and factor in the insert's column order for each value object
     * and adds one batch entry per object. The whole batch is sent once after the loop. An empty
     * list returns before any statement is prepared.
     */
    public void insertRecordsToTemp(List<FlexpointBundleTempVO> voList) throws IBMSlmException, SlmException {
        if (voList.isEmpty()) {
            return;
        }
        try (PreparedStatement stmt = this.getConnection().prepareStatement(SQL_INSERT_FLEXPOINT_TEMP);) {
            for (FlexpointBundleTempVO fbtVO : voList) {
                int i = 1;
                DBUtility.setString(stmt, i++, fbtVO.getGuid());
                DBUtility.setString(stmt, i++, fbtVO.getName());
                DBUtility.setString(stmt, i++, fbtVO.getPartNumber());
                DBUtility.setInteger(stmt, i++, fbtVO.getFactor());
                DBUtility.addBatchUpdate(stmt);
            }
            DBUtility.sendBatchUpdate(stmt);
        } catch (SQLException e) {
            throw SqlUtility.sqlToIBMSlmException(e);
        }
    }
    
    /**
     * Runs the merge that deletes staged rows whose name, part number and factor are already
     * stored.
     */
    private void removeAlreadyImportedRecordsFromTemp() throws IBMSlmException, SlmException {
        update(SQL_DELETE_TEMP_ALREADY_IN_DB);
    }
    
    /**
     * Runs the ranking merge that keeps one row per bundle, product and metric.
     */
    private void removeAmbiguousRecordsFromTemp() throws IBMSlmException, SlmException {
        update(SQL_DELETE_AMBIGUOUS_TEMP);
    }
    
    /**
     * Creates or renames bundles from staged rows; it must run before the details merge.
     */
    public void moveTempToBundles() throws IBMSlmException, SlmException {
        update(SQL_MOVE_FLEXPOINT_TEMP_TO_BUNDLES);
    }
    
    /**
     * Writes factors into bundle details for bundles the previous merge created or renamed.
     */
    public void moveTempToFlexpointBundleDetails() throws IBMSlmException, SlmException {
        update(SQL_MOVE_FLEXPOINT_TEMP_TO_DETAILS);
    }
    
    /**
     * Builds a map from guid to bundle name out of the rows that have no matching software title.
     * Because the query is distinct on the pair, one guid staged under two names returns two rows.
     * The second row for that guid then logs an error and throws CODDB2003E instead of overwriting
     * the first. The map is empty when no rows qualify.
     */
    public Map<String, String> getTempBundles() throws IBMSlmException, SlmException {
        String METHOD = "getTempBundles";
        try (
                Statement stmt = this.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(SQL_GET_TEMP_BUNDLES)) 
        {
            Map<String, String> result = new HashMap<>();
            while (rs.next()) {
                String guid = DBUtility.getString(rs, 1);
                String name = DBUtility.getString(rs, 2);
                if (result.containsKey(guid)) {
                    LT.error(CLASSNAME, METHOD, "Duplicate guid in imported bundles");
                    throw new IBMSlmException("CODDB2003E");
                }
                result.put(guid, name);
            }
            
            return result;
        } catch (SQLException e) {
            LT.error(CLASSNAME, METHOD, e.getLocalizedMessage());
            throw SqlUtility.sqlToIBMSlmException(e);
        }
    }
    
    /**
     * Immutable holder for one staged row. The constructor's bundle argument is stored as the
     * name, and the factor is a primitive int, so it is never null.
     */
    public static class FlexpointBundleTempVO {
        
        private final String guid;
        
        private final String name;
        
        private final String partNumber;
        
        private final int factor;
        
        public FlexpointBundleTempVO(String guid, String bundle, String partNumber, int factor) {
            super();
            this.guid = guid;
            this.name = bundle;
            this.partNumber = partNumber;
            this.factor = factor;
        }
        
        public String getGuid() {
            return guid;
        }
        
        public String getName() {
            return name;
        }
        
        public String getPartNumber() {
            return partNumber;
        }
        
        public int getFactor() {
            return factor;
        }

        /**
         * Prints all four fields for logging.
         */
        @Override
        public String toString() {
            return "FlexpointBundleTempVO [guid=" + guid + ", name=" + name + ", partNumber=" + partNumber + ", factor="
                    + factor + "]";
        }
    }
}
