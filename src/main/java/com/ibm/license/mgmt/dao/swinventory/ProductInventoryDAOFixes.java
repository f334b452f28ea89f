/*
 * Repairs rows of adm.prod_inv with SQL statements run on the connection inherited from DAO. The
 * MSSQL hash fix is a staged job over a scratch table that must run in this order: create it, fill
 * it with pairs of a current inventory row and the row it follows, remove surplus pairs, copy each
 * older row's data onto its current row, delete the older rows, then drop the table. On DB2 each
 * of these staged steps returns at once. The other public methods each run one or two standalone
 * statements with no DB2 check.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.SQLException;

public class ProductInventoryDAOFixes extends DAO {

	private static final String TEMP_TABLE_NAME = "adm.fix_prod_invs";
	/**
	 * Its value is built into the top(...) limits when the SQL strings are created at class
	 * initialization, so reassigning it later changes only the size passed to updateInBatches, not
	 * the limits in the SQL.
	 */
	public static Integer BATCH_SIZE = 1000000;
	
	/**
	 * Holds one row per pairing: the new_* columns identify the current inventory row, and the
	 * old_* columns hold the preceding row's values that are later copied onto it.
	 */
	private static final String SQL_CREATE_TEMP_TABLE = 
		"create table " + TEMP_TABLE_NAME + " ( " +
		"	new_id bigint, " +
		"	new_instance_hash bigint, " +
		"	old_id bigint, " +
		"	old_instance_hash bigint, " +
		"	old_start_time datetime, " +
		"	old_status smallint, " +
		"	old_branch_id bigint, " +
		"	old_bundle_type smallint, " +
		"	old_confidence_level smallint, " +
		"	old_bundle_rules nvarchar(50) " +
		") ";

	public void createTempTableForFixMSSQLHashes() 
											throws SlmException {
		// The statements below use SQL Server syntax such as top(), CHECKSUM and COLLATE, so every
		// staged step is skipped on DB2.
		if (isDB2())
			return;
		
		// Dropping first means a table left behind by an interrupted run does not make the create
		// statement fail.
		dropTempTableForFixMSSQLHashes();
		
		try {
			DBUtility.executeStatement(getConnection(), SQL_CREATE_TEMP_TABLE);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Pairs a current row (end_time is the maximum timestamp, status 0, bundle_type 0 or 1, not
	 * shared) with the row that ended exactly when it started, for the same computer and
	 * component. The two rows must have different path ids, their paths must match ignoring case
	 * or by a case-sensitive checksum of the path combined with a checksum of the reversed path,
	 * and their status, branch or bundle type must differ. The not-exists clause skips new ids
	 * already stored, so each run reaches pairs not taken by earlier batches.
	 */
	private static final String SQL_POPULATE_TEMP_TABLE_IN_BATCHES = 
		"insert into " + TEMP_TABLE_NAME + 
		" select distinct top(" + BATCH_SIZE + ") " + 
		"  pi1.id as new_id, " + 
		"  pi1.instance_hash as new_instance_hash, " + 
		"  pi2.id as old_id, " + 
		"  pi2.instance_hash as old_instance_hash, " + 
		"  pi2.start_time as old_start_time, " + 
		"  pi2.status as old_status, " + 
		"  pi2.branch_id as old_branch_id, " + 
		"  pi2.bundle_type as old_bundle_type, " + 
		"  pi2.confidence_level as old_confidence_level, " + 
		"  pi2.bundle_rules as old_bundle_rules " + 
		"from adm.prod_inv pi1 " + 
		"join adm.prod_inv pi2 " + 
		"on " + 
		"  pi1.computer_id = pi2.computer_id and " + 
		"  pi1.component_id = pi2.component_id and " + 
		"  pi1.end_time = " + DBUtility.printMaxTimestamp() + " and " + 
		"  pi1.start_time = pi2.end_time " + 
		"join adm.paths p1 on pi1.path_id = p1.id " + 
		"join adm.paths p2 on pi2.path_id = p2.id " + 
		"where " + 
		"  p1.id <> p2.id and " + 
		"  ( " + 
		"     (lower(p1.path) = lower(p2.path)) " + 
		"        or " + 
		"     ( " + 
		"        (ABS(CHECKSUM(p1.path COLLATE SQL_Latin1_General_CP1_CS_AS)) * 2147483648 + ABS(CHECKSUM(REVERSE(p1.path COLLATE SQL_Latin1_General_CP1_CS_AS)))) " + 
		"             = " + 
		"        (ABS(CHECKSUM(p2.path COLLATE SQL_Latin1_General_CP1_CS_AS)) * 2147483648 + ABS(CHECKSUM(REVERSE(p2.path COLLATE SQL_Latin1_General_CP1_CS_AS)))) " + 
		"     ) " + 
		"  ) and " + 
		"  (pi1.status <> pi2.status or pi1.branch_id <> pi2.branch_id or pi1.bundle_type <> pi2.bundle_type) and " + 
		"  pi2.is_shared = 0 and pi1.is_shared = 0 and " +
		"  pi1.status = 0 and pi1.bundle_type in (0,1) and " +
		"  not exists (select 1 from " + TEMP_TABLE_NAME + " fpi where fpi.new_id = pi1.id) ";

	/**
	 * Keeps one pair per new_id: row_number orders its pairs by old_start_time, then old_status,
	 * then old_confidence_level. For example, if new_id 5 pairs with old rows 7 and 9 and row 9
	 * started earlier, the pair with 9 gets num 1 and stays, and the pair with 7 gets num 2 and is
	 * deleted.
	 */
	private static final String SQL_REMOVE_DUPLICATES_FROM_TEMP_TABLE = 
		" merge into " + TEMP_TABLE_NAME + " tmp " +
		"using ( " +
		"   select " +
		"     new_id, " +
		"     old_id, " +
		"     row_number() over(partition by new_id order by old_start_time, old_status, old_confidence_level) as num " +
		"   from " + TEMP_TABLE_NAME +
		" ) dup " +
		" on tmp.new_id = dup.new_id and tmp.old_id = dup.old_id and dup.num > 1 " +
		" when matched then delete; ";
				
	public void populateTempTableForFixMSSQLHashes() 
											throws SlmException {
		if (isDB2())
			return;
		
		updateInBatches(SQL_POPULATE_TEMP_TABLE_IN_BATCHES, BATCH_SIZE);
	}

	/**
	 * Must run before fixNewProdInvsForMSSQLHashes, because SQL Server rejects a MERGE in which
	 * one target row matches several source rows.
	 */
	public void removeDuplicatesFromTempTableForFixMSSQLHashes() 
											throws SlmException {
		if (isDB2())
			return;
		
		update(SQL_REMOVE_DUPLICATES_FROM_TEMP_TABLE);
	}
	
	/**
	 * The left join keeps only pairs whose current row does not yet have start_time equal to
	 * old_start_time. After a row is updated, its pair drops out of the source, so the next batch
	 * moves on to unfixed rows. Each current row takes over the older row's start time, status,
	 * branch, bundle type, confidence and rules.
	 */
	private static final String SQL_FIX_NEW_PROD_INVS_IN_BATCHES = 
		" merge into adm.prod_inv pi " + 
		"using ( " + 
		"   select top(" + BATCH_SIZE + ") " + 
		"     fpi.new_id, " + 
		"     fpi.old_start_time, " + 
		"     fpi.old_status, " + 
		"     fpi.old_branch_id, " + 
		"     fpi.old_bundle_type, " + 
		"     fpi.old_confidence_level, " + 
		"     fpi.old_bundle_rules " + 
		"   from " + TEMP_TABLE_NAME + " fpi " +
		"   left join adm.prod_inv pi on fpi.new_id = pi.id and fpi.old_start_time = pi.start_time " +
		"   where pi.id is null " + 
		" ) as tmp " + 
		" on tmp.new_id = pi.id " + 
		" when matched then update set " +
		"   pi.start_time = tmp.old_start_time, " +
		"   pi.status = tmp.old_status, " +
		"   pi.branch_id = tmp.old_branch_id, " +
		"   pi.bundle_type = tmp.old_bundle_type, " +
		"   pi.confidence_level = tmp.old_confidence_level, " +
		"   pi.bundle_rules = tmp.old_bundle_rules; ";
	
	public void fixNewProdInvsForMSSQLHashes() 
											throws SlmException {		
		if (isDB2())
			return;
		
		updateInBatches(SQL_FIX_NEW_PROD_INVS_IN_BATCHES, BATCH_SIZE);		
	}

	/**
	 * The source lists only old ids that still exist in adm.prod_inv, so rows deleted by one batch
	 * are not selected again by the next.
	 */
	private static final String SQL_DELETE_INVALID_PROD_INVS_IN_BATCHES = 
		" merge into adm.prod_inv pi " + 
		"using ( " + 
		"   select top(" + BATCH_SIZE + ") " + 
		"     fpi.old_id " + 
		"   from " + TEMP_TABLE_NAME + " fpi " +
		"   join adm.prod_inv pi on fpi.old_id = pi.id " +
		" ) as tmp " + 
		" on tmp.old_id = pi.id " + 
		" when matched then delete; ";
	
	public void deleteInvalidProdInvsForMSSQLHashes() 
											throws SlmException {		
		if (isDB2())
			return;

		updateInBatches(SQL_DELETE_INVALID_PROD_INVS_IN_BATCHES, BATCH_SIZE);
	}

	public void dropTempTableForFixMSSQLHashes() 
											throws SlmException {
		if (isDB2())
			return;
		
		DBUtility.dropTable(TEMP_TABLE_NAME, getConnection(), true); 
	}
	
	/**
	 * Marks every row whose instance hash is suppressed with branch -1 and status 1. Rows already
	 * on branch -1 are excluded, so running it again changes nothing.
	 */
	private static final String SQL_FIX_SUPPRESS_DATA_AFTER_HOBBIT = 
		"update adm.prod_inv " +
		"set branch_id = -1, status = 1 " +
		"where instance_hash in (select instance_hash from " + 
							"adm.component_instance_info" + 
							" where suppressed = 1) " +
	  "and branch_id <> -1";

	/**
	 * Has no DB2 check, so it runs on either database.
	 */
	public void runFixForSuppressAfterHobbit() throws SlmException {
		try{
		DBUtility.executeStatement(getConnection(), 
						SQL_FIX_SUPPRESS_DATA_AFTER_HOBBIT);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	// copies the bundling of path-less inventory rows onto their duplicates that have a path
	private static final String SQL_PRESERVE_CUSTOM_BUNDLINGS = 
		"merge into adm.prod_inv pi " + 
		"using ( " + 
		"	select distinct p2.id, p1.branch_id, p1.confidence_level, p1.is_shared, p1.status, p1.bundle_rules " + 
		"	from adm.prod_inv p1 " + 
		"	join adm.prod_inv p2 on " + 
		"		p1.id <> p2.id and " + 
		"		p1.computer_id = p2.computer_id and " + 
		"		p1.component_id = p2.component_id and " + 
		"		p1.start_time = p2.start_time and " + 
		"		p1.path_id = 0 and p2.path_id <> 0 and " + 
		"		 (p1.branch_id <> p2.branch_id or p1.status <> p2.status) and " + 
		"		p1.bundle_type = 2 and " + 
		"		p2.bundle_type = 1 " + 
		") as tmp on " + 
		"	pi.id = tmp.id " + 
		"when matched then update set " + 
		"	pi.branch_id = tmp.branch_id, " + 
		"	pi.confidence_level = tmp.confidence_level, " + 
		"	pi.is_shared = tmp.is_shared, " + 
		"	pi.status = tmp.status, " + 
		"	pi.bundle_type = 2, " + 
		"	pi.bundle_rules = tmp.bundle_rules " + semicolonForMSSQL();

	/**
	 * Deletes a path-less row when a row with a path exists for the same computer, component and
	 * start time. The condition p1.id < p2.id deletes the path-less row only when its id is lower
	 * than its partner's.
	 */
	private static final String SQL_DELETE_INVALID_PROD_INVS = 
		"delete from adm.prod_inv where id in ( " + 
		"	select distinct p1.id " + 
		"	from adm.prod_inv p1 " + 
		"	join adm.prod_inv p2 on " + 
		"		p1.id < p2.id and " + 
		"		p1.computer_id = p2.computer_id and " + 
		"		p1.component_id = p2.component_id and " + 
		"		p1.start_time = p2.start_time and " + 
		"		p1.path_id = 0 and p2.path_id <> 0 " + 
		") ";

	public void runFixAfterCoconut() throws SlmException {
		try{
			// The bundling copy must run first, because the delete that follows removes the
			// path-less rows it copies from.
			DBUtility.executeStatement(getConnection(), 
							SQL_PRESERVE_CUSTOM_BUNDLINGS);
			
			DBUtility.executeStatement(getConnection(), 
							SQL_DELETE_INVALID_PROD_INVS);
			
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	// updates adm.prod_inv.branch_id from -1 to a valid default value for the component (if exists)
	private static final String SQL_MIGRATE_CATALOGLESS_PRODINV = 
		"MERGE INTO adm.prod_inv pi " +
		"USING (SELECT id, is_default, is_deleted, component_id, is_complex FROM " +
					"adm.branch" + " ) AS b " +
		"	ON (pi.branch_id = -1 AND b.is_default = 1 AND b.is_deleted = 0 AND  pi.component_id = b.component_id) " +
		"WHEN MATCHED THEN " +
		"	UPDATE SET " +
		"		pi.branch_id = b.id, " +
		"		pi.bundle_type = b.is_complex, " +
		"		pi.status = 0, pi.bundle_rules = null, " +
		"		pi.confidence_level = case when b.is_complex = 1 then 1 else 100 end " +
		" " + semicolonForMSSQL();

	/**
	 * A row on branch -1 moves to its component's default, non-deleted branch, taking bundle_type
	 * from is_complex. Confidence becomes 1 for a complex branch and 100 otherwise, status becomes
	 * 0 and rules are cleared. Rows whose component has no such branch keep branch -1.
	 */
	public void runCatatalogLessMigration() throws SlmException {
		try{
			DBUtility.executeStatement(getConnection(), SQL_MIGRATE_CATALOGLESS_PRODINV);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
}
