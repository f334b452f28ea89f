/*
 * Changes the confirmation state of product inventory rows by running one of three MERGE
 * statements against adm.prod_inv. Each public method picks confirm or unconfirm values,
 * substitutes SQL fragments for the confidence level and bundle rules placeholders, and passes the
 * bundle type and status as arguments to the base DAO's update. The first two statements update
 * every row sharing instance hash and branch with a listed inventory item, the listed ids coming
 * from session-keyed temp bundle ids or from a named table. The third widens the set to all rows
 * on the same computer with the same release.
 */
package com.ibm.license.mgmt.dao.swclassification;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * DAO used to confirm assignments of catalog products for enterprise package instances.
 *
 */
public class ConfirmAssignmentsDAO extends DAO {
    
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    private static final String CLASS_NAME = ConfirmAssignmentsDAO.class.getName();
    
    /**
     * Placeholders are replaced with String.replaceAll, so they are read as regular expressions;
     * their percent signs and letters carry no regex meaning.
     */
    public static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";
    public static final String CONFIDENCE_LEVEL_PLACEHOLDER = "%CONFIDENCE%";
    public static final String CONFIRM_RULES_PLACEHOLDER = "%CONFIRM%";
    /**
     * Confirmation writes a fixed confidence of 100; unconfirmation writes the column name itself,
     * so the value comes from the listed inventory row read in the USING query.
     */
    public static final String SQL_CONFIRM_LEVEL = "100";
    public static final String SQL_UNCONFIRM_LEVEL = "confidence_level";
    /**
     * Confirmation copies the listed row's existing bundle_rules unchanged.
     */
    public static final String SQL_CONFIRM_RULES = "bundle_rules";
    
    /**
     * Unconfirmation clears bundle_rules only where the listed row is already server-defined and
     * keeps them otherwise; bundle_type here is read in the USING query, before the merge changes
     * it.
     */
    public static final String SQL_UNCONFIRM_RULES = ""
            + "   CASE "
            + "    WHEN bundle_type = " + BundleType.COMPLEX_SERVER_DEFINED.getDbValue() + " THEN NULL "
            + "    ELSE bundle_rules "
            + "  END ";
    
    // both confirm and unconfirm installations / discoveries
    private static final String SQL_CHANGE_CONFIRM_STATUS_OF_INSTANCES =  new StringBuilder()
            .append("   MERGE INTO adm.prod_inv pi ")
            .append(" USING ( ")
            .append("   SELECT DISTINCT ")
            .append("     instance_hash, ")
            .append("     branch_id, ")
            .append("     CASE ")
            .append("       WHEN bundle_type = ").append(BundleType.SIMPLE.getDbValue()).append(" THEN ").append(BundleType.SIMPLE.getDbValue())
            .append("       ELSE ? ") // bundle type (input)
            .append("     END AS bundle_type, ")
            .append("     ").append(CONFIDENCE_LEVEL_PLACEHOLDER).append(" AS confidence_level, ") // from above
            .append("     ").append(CONFIRM_RULES_PLACEHOLDER).append(" AS bundle_rules, ") // from above
            .append("     ? AS status ") // status (input)
            .append("   FROM ").append(SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS).append(" tbi ")
            .append("   JOIN adm.prod_inv prod_inv ON tbi.item_id = prod_inv.id ")
            .append(" ) AS tmp ")
            .append(" ON tmp.instance_hash = pi.instance_hash AND ")
            .append("    tmp.branch_id = pi.branch_id ")
            .append(" WHEN MATCHED THEN UPDATE SET ")
            .append("   status = tmp.status, ")
            .append("   bundle_rules = tmp.bundle_rules, ")
            .append("   confidence_level = tmp.confidence_level, ")
            .append("   bundle_type = tmp.bundle_type ")
            .append(" ").append(semicolonForMSSQL())
            .toString();
    
    // both confirm and unconfirm installations / discoveries
    private static final String SQL_CHANGE_CONFIRM_STATUS_OF_INSTANCES_WITH_TMP_TABLE =  new StringBuilder()
            .append("   MERGE INTO adm.prod_inv pi ")
            .append(" USING ( ")
            .append("   SELECT DISTINCT ")
            .append("     instance_hash, ")
            .append("     branch_id, ")
            .append("     CASE ")
            .append("       WHEN bundle_type = ").append(BundleType.SIMPLE.getDbValue()).append(" THEN ").append(BundleType.SIMPLE.getDbValue())
            .append("       ELSE ? ") // bundle type (input)
            .append("     END AS bundle_type, ")
            .append("     ").append(CONFIDENCE_LEVEL_PLACEHOLDER).append(" AS confidence_level, ") // from above
            .append("     ").append(CONFIRM_RULES_PLACEHOLDER).append(" AS bundle_rules, ") // from above
            .append("     ? AS status ") // status (input)
            .append("   FROM ").append(TABLE_NAME_PLACEHOLDER).append(" tmp ")
            .append("   JOIN adm.prod_inv prod_inv ON tmp.id = prod_inv.id ")
            .append(" ) AS tmp ")
            .append(" ON tmp.instance_hash = pi.instance_hash AND ")
            .append("    tmp.branch_id = pi.branch_id ")
            .append(" WHEN MATCHED THEN UPDATE SET ")
            .append("   status = tmp.status, ")
            .append("   bundle_rules = tmp.bundle_rules, ")
            .append("   confidence_level = tmp.confidence_level, ")
            .append("   bundle_type = tmp.bundle_type ")
            .append(" ").append(semicolonForMSSQL())
            .toString();
    
    /**
     * Collects the distinct computer and release pairs of the listed items, then updates every
     * inventory row on that computer whose branch has the same release, matching by row id. For
     * example, a listed item on computer 7 for release 3 also changes an unlisted row on computer
     * 7 whose branch points at release 3.
     */
    private static final String SQL_CHANGE_CONFIRM_STATUS_OF_EXLUDED_INSTANCES = new StringBuilder()
            .append("   MERGE INTO adm.prod_inv pi ")
            .append(" USING ( ")
            .append("   SELECT ")
            .append("     pi.id AS prod_inv_id, ")
            .append("     CASE ")
            .append("       WHEN bundle_type = ").append(BundleType.SIMPLE.getDbValue()).append(" THEN ").append(BundleType.SIMPLE.getDbValue())
            .append("       ELSE ? ") // bundle type (input)
            .append("     END AS bundle_type, ")
            .append("     ").append(CONFIDENCE_LEVEL_PLACEHOLDER).append(" AS confidence_level, ") // from above
            .append("     ").append(CONFIRM_RULES_PLACEHOLDER).append(" AS bundle_rules, ") // from above
            .append("     ? AS status ") // status (input)
            .append("   FROM ( ")
            .append("     SELECT ")
            .append("       prod_inv.computer_id AS computer_id, ")
            .append("       b.release_id AS release_id ")
            .append("     FROM ")
            .append(SoftwareClassificationsDAO.SQL_TEMP_BUNDLE_IDS).append(" tbi")
            .append("     JOIN adm.prod_inv prod_inv ON tbi.item_id = prod_inv.id")
            .append("     JOIN adm.branch b ON b.id = prod_inv.branch_id ")
            .append("     GROUP BY prod_inv.computer_id, b.release_id ")
            .append("   ) rel ")
            .append("   JOIN adm.prod_inv pi ON pi.computer_id = rel.computer_id ")
            .append("   JOIN adm.branch br ON br.id = pi.branch_id AND br.release_id = rel.release_id ")
            .append(" ) AS tmp ")
            .append(" ON tmp.prod_inv_id = pi.id ")
            .append(" WHEN MATCHED THEN UPDATE SET ")
            .append("   status = tmp.status, ")
            .append("   bundle_rules = tmp.bundle_rules, ")
            .append("   confidence_level = tmp.confidence_level, ")
            .append("   bundle_type = tmp.bundle_type ")
            .append(" ").append(semicolonForMSSQL())
            .toString();

    /**
     * Confirm / unconfirm instances.
     * 
     * @param sessionKey
     * @param unconfirm true if unconfirmation should be performed
     * @throws SlmException
     */
    public void changeConfirmStatusOfInstances(final long sessionKey, final boolean unconfirm) throws SlmException {

        final String methodName = "changeConfirmStatusOfInstances(long sessionKey, boolean unconfirm)";
        LT.enter(CLASS_NAME, methodName);
        
        // set variables for confirmation
        short bundleType = BundleType.COMPLEX_USER_DEFINED.getDbValue();
        short status = 1;
        String confidenceLevelStr = SQL_CONFIRM_LEVEL;
        String bundleRules = SQL_CONFIRM_RULES;
        
        // set variables for unconfirmation
        if (unconfirm) {
            bundleType = BundleType.COMPLEX_SERVER_DEFINED.getDbValue();
            status = 0;
            confidenceLevelStr = SQL_UNCONFIRM_LEVEL;
            bundleRules = SQL_UNCONFIRM_RULES;
        }
        
        // prepare sql
        String sql = SQL_CHANGE_CONFIRM_STATUS_OF_INSTANCES;
        // The two replacements are independent, since neither substituted fragment contains the
        // other placeholder, so their order does not matter.
        sql = sql.replaceAll(CONFIRM_RULES_PLACEHOLDER, bundleRules);
        sql = sql.replaceAll(CONFIDENCE_LEVEL_PLACEHOLDER, confidenceLevelStr);
        
        // execute query
        update(sql,
               bundleType,
               status,
               sessionKey);

        LT.exit(CLASS_NAME, methodName);

    }

    /**
     * Confirm / unconfirm instances.
     * 
     * @param tableName table which stores the list of executed instances to confirm / unconfirm
     * @param unconfirm
     * @throws SlmException
     */
    public void changeConfirmStatusOfInstances(final String tableName, final boolean unconfirm)
            throws SlmException {
        
        final String methodName = "changeConfirmStatusOfInstances(String tableName, boolean unconfirm)";
        LT.enter(CLASS_NAME, methodName);
        
        // set variables for confirmation
        short bundleType = BundleType.COMPLEX_USER_DEFINED.getDbValue();
        short status = 1;
        String confidenceLevelStr = SQL_CONFIRM_LEVEL;
        String bundleRules = SQL_CONFIRM_RULES;
        
        // set variables for unconfirmation
        if (unconfirm) {
            bundleType = BundleType.COMPLEX_SERVER_DEFINED.getDbValue();
            status = 0;
            confidenceLevelStr = SQL_UNCONFIRM_LEVEL;
            bundleRules = SQL_UNCONFIRM_RULES;
        }
        
        // prepare sql
        String sql = SQL_CHANGE_CONFIRM_STATUS_OF_INSTANCES_WITH_TMP_TABLE;
        // The table name is spliced into the SQL text rather than bound, so it must name a table
        // whose id column holds inventory ids.
        sql = sql.replaceAll(TABLE_NAME_PLACEHOLDER, tableName);
        sql = sql.replaceAll(CONFIRM_RULES_PLACEHOLDER, bundleRules);
        sql = sql.replaceAll(CONFIDENCE_LEVEL_PLACEHOLDER, confidenceLevelStr);
        
        // execute query
        update(sql,
               bundleType,
               status);
        
        LT.exit(CLASS_NAME, methodName);
        
    }

    /**
     * Confirm / unconfirm excluded instances, which are born in the same computer.
     * 
     * @param sessionKey
     * @param unconfirm
     * @throws SlmException
     */
    public void changeConfirmStatusOfExcludedInstances(long sessionKey, boolean unconfirm) throws SlmException {
        
        final String methodName = "changeConfirmStatusOfExcludedInstances(long sessionKey, boolean unconfirm)";
        LT.enter(CLASS_NAME, methodName);
        
        // set variables for confirmation
        short bundleType = BundleType.COMPLEX_USER_DEFINED.getDbValue();
        short status = 1;
        String confidenceLevelStr = SQL_CONFIRM_LEVEL;
        String bundleRules = SQL_CONFIRM_RULES;
        
        // set variables for unconfirmation
        if (unconfirm) {
            bundleType = BundleType.COMPLEX_SERVER_DEFINED.getDbValue();
            status = 0;
            confidenceLevelStr = SQL_UNCONFIRM_LEVEL;
            bundleRules = SQL_UNCONFIRM_RULES;
        }
        
        // prepare sql
        String sql = SQL_CHANGE_CONFIRM_STATUS_OF_EXLUDED_INSTANCES;
        sql = sql.replaceAll(CONFIRM_RULES_PLACEHOLDER, bundleRules);
        sql = sql.replaceAll(CONFIDENCE_LEVEL_PLACEHOLDER, confidenceLevelStr);
        
        // execute query
        update(sql,
               bundleType,
               status,
               sessionKey);
        
        LT.exit(CLASS_NAME, methodName);
        
    }
    
}
