/*
 * Stages planned changes to software instances (rows of adm.prod_inv) in a per-session temporary
 * table, then applies them to the permanent tables with set-based SQL. The flow is: create the
 * table and optionally its index, batch-insert one value object per instance, pick each row's
 * target branch, and merge the result into prod_inv. It then writes audit rows, drops computer
 * exclusions that no longer apply, and can list the instances that were skipped. Every statement
 * is built from a constant by swapping %TABLE_NAME% for the trimmed table name plus a caller-given
 * suffix, so all calls in one run must pass the same suffix. Each staged row carries the prod_inv
 * last_modified value it was read with, and the merges only touch instances that still carry it.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TempUIRebundleInfoDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The name ends in a space so it can be pasted straight into SQL; every method trims it before
	 * adding a suffix, so a suffix such as "_2" attaches directly to temp_ui_rebundle_info.
	 */
	public static final String TABLE_NAME =
		sessionTablePrefix() + "temp_ui_rebundle_info ";

	/**
	 * prepareIndex gives this the same suffix as the table, so each suffixed copy of the table
	 * gets its own index name.
	 */
	private static final String INDEX_NAME =
		indexNamePrefix("session") + "temp_ui_re_bndle";

	/**
	 * Placeholders are swapped with String.replaceAll; the patterns hold no regex metacharacters,
	 * but the replacement text is parsed for '$' and '\', so a suffix must not contain them.
	 */
	private static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";

	private static final String INDEX_NAME_PLACEHOLDER = "%INDEX_NAME%";

	/**
	 * The column order here fixes the bind order in fillStatementFromVO; the two must change
	 * together.
	 */
	private static final String ALL =
		" prod_inv_id, " +
		" release_id, " +
		" metric_id, " +
		" is_charged, " +
		" component_id, " +
		" branch_id, " +
		" last_modified, " +
		" old_release_id, " +
		" old_branch_id, " +
		" computer_id, " +
		" was_confirmed, " +
		" old_bundle_id ";

	/**
	 * Rows are deleted on commit and on rollback, so staging, merging, auditing and the
	 * concurrency check must all run before the transaction ends. branch_id is the one nullable
	 * column; updateBranchInfo fills it after the insert.
	 */
	private static final String SQL_CREATE_TABLE =
		createSessionTable(TABLE_NAME_PLACEHOLDER,
			" (" +
			"    prod_inv_id        bigint     not null," +
			"    release_id         bigint     not null," +
			"    metric_id          bigint     not null," +
			"    is_charged         smallint   not null," +
			"    component_id       bigint     not null," +
			"    branch_id          bigint," +
			"    last_modified      " + timestamp() + "  not null," +
			"    old_release_id     bigint     not null," +
			"    old_branch_id      bigint     not null," +
			"    computer_id        bigint     not null," +
			"    was_confirmed      smallint   not null," +
			"    old_bundle_id      bigint     not null " +
			" ) ",
		" on commit delete rows " +
		" not logged on rollback delete rows " +
		" with replace ");

	/**
	 * Allows one row per prod_inv_id; once this index exists, a list holding a duplicate id makes
	 * the batch insert fail.
	 */
	private static final String SQL_CREATE_UNIQUE_INDEX =
		" create unique index " + INDEX_NAME_PLACEHOLDER + " on " +
			TABLE_NAME_PLACEHOLDER + " (" +
			"    prod_inv_id " +
			" ) ";

	private static final String SQL_INSERT =
			" insert into " + TABLE_NAME_PLACEHOLDER + " (" + ALL +
			") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * For each staged row, ranks the non-deleted branches with the same release, metric and
	 * component: 0 if is_charged equals the staged value, 1 if charged, else 2. It keeps the row
	 * numbered 1. Example: a staged is_charged of 0 with branches A (charged) and B (uncharged)
	 * picks B; if only A exists, A is used. A staged row with no matching branch is not matched
	 * and keeps its inserted branch_id.
	 */
	private static final String SQL_UPDATE_BRANCH_INFO =
			" merge into " + TABLE_NAME_PLACEHOLDER + " tmp " +
			" using ( " +
			"   select " +
			"     b.id, " +
			"     b.release_id, " +
			"     b.metric_id, " +
			"     b.component_id, " +
			"     tmp.prod_inv_id, " +
			"     row_number() over( " +
			"       partition by tmp.prod_inv_id " +
			"       order by ( " +
			"         case " +
			"           when b.is_charged = tmp.is_charged then 0 " +
			"           when b.is_charged = 1 then 1 " +
			"           else 2 " +
			"         end " +
			"       ) " +
			"     ) as num " +
			"   from adm.branch b " +
			"   join " + TABLE_NAME_PLACEHOLDER + " tmp on " +
			"     tmp.release_id = b.release_id and " +
			"     tmp.metric_id = b.metric_id and " +
			"     tmp.component_id = b.component_id " +
			"   where b.is_deleted = 0 " +
			" ) as branch " +
			" on ( " +
			"   tmp.release_id = branch.release_id and " +
			"   tmp.metric_id = branch.metric_id and " +
			"   tmp.component_id = branch.component_id and " +
			"   tmp.prod_inv_id = branch.prod_inv_id and " +
			"   branch.num = 1 " +
			" ) " +
			" when matched then " +
			" update set " +
			"   branch_id = branch.id" +
			semicolonForMSSQL();

	// A changed branch resets the bundle id to 0; the status is set to 1
	private static final String SQL_REBUNDLE_WITH_CONFIRM =
			" merge into adm.prod_inv pi " +
			" using ( " +
			"   select " +
			"     tri.prod_inv_id as prod_inv_id, " +
			"     tri.last_modified as last_modified, " +
			"     tri.branch_id as branch_id, " +
			"     case " +
			"       when tri.old_branch_id <> tri.branch_id and tri.old_branch_id <> -1 then " + BundleType.COMPLEX_USER_DEFINED.getDbValue() +
			"       else prod_inv.bundle_type " +
			"     end as bundle_type, " +
			"     case " +
			"       when tri.release_id <> tri.old_release_id then null " +
			"       else prod_inv.bundle_rules " +
			"     end as bundle_rules, " +
			"     case " +
			"       when tri.old_branch_id <> tri.branch_id then " + 0L +
			"       else prod_inv.bundle_id " +
			"     end as bundle_id " +
			"   from " + TABLE_NAME_PLACEHOLDER + " tri " +
			"   join adm.prod_inv prod_inv ON tri.prod_inv_id = prod_inv.id " +
			" ) as tmp " +
			" on ( " +
			"   pi.id = tmp.prod_inv_id and " +
			"   pi.last_modified = tmp.last_modified " +
			" ) " +
			" when matched and ( " +
			"    pi.branch_id <> tmp.branch_id or " +
			"    pi.confidence_level <> 100 or " +
			"    pi.status <> " + 1 + " or " +
			"    pi.bundle_rules <> tmp.bundle_rules or " +
			"    pi.bundle_type <> tmp.bundle_type or " +
			"    pi.bundle_id <> tmp.bundle_id " +
			" ) " +
			" then update set " +
			"   pi.branch_id = tmp.branch_id, " +
			"   pi.confidence_level = 100, " +
			"   pi.bundle_rules = tmp.bundle_rules, " +
			"   pi.status = " + 1 + ", " +
			"   pi.bundle_type = tmp.bundle_type, " +
			"   pi.bundle_id = tmp.bundle_id " +
			semicolonForMSSQL();

	// Same as above, but the status is set to 0 and the confidence level is kept
	private static final String SQL_REBUNDLE_WITH_UNCONFIRM =
			" merge into adm.prod_inv pi " +
			" using ( " +
			"   select " +
			"     tri.prod_inv_id as prod_inv_id, " +
			"     tri.last_modified as last_modified, " +
			"     tri.branch_id as branch_id, " +
			"     case " +
			"       when tri.old_branch_id <> tri.branch_id and tri.old_branch_id <> -1 then " + BundleType.COMPLEX_USER_DEFINED.getDbValue() +
			"       else prod_inv.bundle_type" +
			"     end as bundle_type, " +
			"     case " +
			"       when tri.release_id <> tri.old_release_id then null " +
			"       else prod_inv.bundle_rules " +
			"     end as bundle_rules, " +
			"     case " +
			"       when tri.old_branch_id <> tri.branch_id then " + 0L +
			"       else prod_inv.bundle_id " +
			"     end as bundle_id " +
			"   from " + TABLE_NAME_PLACEHOLDER + " tri " +
			"   join adm.prod_inv prod_inv ON tri.prod_inv_id = prod_inv.id " +
			" ) as tmp " +
			" on ( " +
			"   pi.id = tmp.prod_inv_id and " +
			"   pi.last_modified = tmp.last_modified " +
			" ) " +
			" when matched and ( " +
			"   pi.branch_id <> tmp.branch_id or " +
			"   pi.bundle_rules <> tmp.bundle_rules or " +
			"   pi.status <> " + 0 + " or " +
			"   pi.bundle_type <> tmp.bundle_type or " +
			"   pi.bundle_id <> tmp.bundle_id " +
			" ) " +
			" then update set " +
			"   pi.branch_id = tmp.branch_id, " +
			"   pi.bundle_rules = tmp.bundle_rules, " +
			"   pi.status = " + 0 + ", " +
			"   pi.bundle_type = tmp.bundle_type, " +
			"   pi.bundle_id = tmp.bundle_id " +
			semicolonForMSSQL();

	/**
	 * Logs changes of release, or of metric or charge state compared with the old branch, but only
	 * where the component or either release is IBM. Grouping by the descriptive columns writes one
	 * row per distinct combination, targeting the highest prod_inv_id. When old_branch_id has no
	 * branch row, the b1 columns are null and only a release change passes the filter. Paths are
	 * cut at 256 characters and '-1' becomes null; is_charged 1 maps to 1 and 0 maps to 2.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL =
			" insert into " +
			"  sam.audit_trails_insert_v " +
			" ( " +
			"  user_id, " +
			"  target_id, " +
			"  target_type, " +
			"  action_type, " +
			"  param1, " +
			"  param2, " +
			"  param3, " +
			"  param4, " +
			"  param5, " +
			"  param6, " +
			"  param7, " +
			"  param8" +
			" ) " +
			" select " +
			"   ?, " +
			"    max(tmp.prod_inv_id), " + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() +
				", ?" +
			"   , comp.hostname, " +
			"    c.name " + concat() + " ' ' " + concat() + " c.release, " +
			"   case " +
			"     when fp.path is null or fp.path = '-1' then null " +
			"     when " + length("fp.path") + " <= 256 then fp.path " +
			"     else " + substring("fp.path", "1", "256") +
			"   end, " +
			"   case when r1.name is not null then r1.name " + concat() +
			" ' ' " + concat() + " r1.release else null end, " +
			"    r2.name " + concat() + " ' ' " + concat() + " r2.release, " +
			"   b1.metric_id, " +
			"    tmp.metric_id, " +
			"   case " +
			"     when tmp.is_charged = 1 then " + 1 +
			"     when tmp.is_charged = 0 then " + 2 +
			"     else null " +
			"   end " +
			" from " + TABLE_NAME_PLACEHOLDER + " tmp " +
			" join ibm.computer_hw comp on comp.computer_id = tmp.computer_id " +
			" join sam.software_components c on tmp.component_id = c.id " +
			" join sam.software_title_releases r2 on tmp.release_id = r2.id " +
			" join adm.prod_inv pi on pi.id = tmp.prod_inv_id " +
			" left join sam.software_title_releases r1 on tmp.old_release_id = r1.id " +
			" left join adm.branch b1 on tmp.old_branch_id = b1.id " +
			" left join adm.paths fp on pi.path_id = fp.id " +
			" where (tmp.release_id <> tmp.old_release_id " + "OR " +
			" b1.metric_id <> tmp.metric_id or tmp.is_charged <> b1.is_charged) and (c.is_ibm = 1 or r1.is_ibm = 1 or r2.is_ibm = 1) " +
			" group by comp.hostname, c.name, c.release, fp.path, r1.name, r1.release, r2.name, r2.release, b1.metric_id, tmp.metric_id, tmp.is_charged ";

	/**
	 * Logs instances whose stored status equals the bound value and differs from was_confirmed, or
	 * that were confirmed and changed release; param5 and param7 are null here. Because it reads
	 * pi.status when it runs, a status flip is seen only if rebundle ran earlier in the same
	 * transaction.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM =
			" INSERT INTO " +
			"  sam.audit_trails_insert_v " +
			" ( " +
			"  user_id, " +
			"  target_id, " +
			"  target_type, " +
			"  action_type, " +
			"  param1, " +
			"  param2, " +
			"  param3, " +
			"  param4, " +
			"  param5, " +
			"  param6, " +
			"  param7, " +
			"  param8" +
			" ) " +
			" SELECT " +
			"   ?, " +
			"   MAX(pi.id), " + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() +
				", ?" +
			"   , comp.hostname, " +
			"   c.name " + concat() + " ' ' " + concat() + " c.release, " +
			"   case " +
			"     when fp.path is null or fp.path = '-1' then null " +
			"     when " + length("fp.path") + " <= 256 then fp.path " +
			"     else " + substring("fp.path", "1", "256") +
			"   end, " +
			"   r.name " + concat() + " ' ' " + concat() + " r.release, " +
			"   NULL, " +
			"   tmp.metric_id, " +
			"   NULL, " +
			"   case " +
			"     when tmp.is_charged = 1 then " + 1 +
			"     when tmp.is_charged = 0 then " + 2 +
			"     else null " +
			"   end " +
			" FROM " + TABLE_NAME_PLACEHOLDER + " tmp " +
			" JOIN ibm.computer_hw comp ON comp.computer_id = tmp.computer_id " +
			" JOIN sam.software_components c ON tmp.component_id = c.id " +
			" JOIN sam.software_title_releases r ON tmp.release_id = r.id " +
			" JOIN adm.prod_inv pi ON pi.id = tmp.prod_inv_id " +
			" LEFT JOIN adm.paths fp ON pi.path_id = fp.id " +
			" WHERE " +
			"   ( " +
			"    (pi.status = ? AND pi.status <> tmp.was_confirmed) OR  " +
			"    (tmp.was_confirmed = 1 AND tmp.release_id <> tmp.old_release_id) " +
			"   ) AND " +
			"   (c.is_ibm = 1 OR r.is_ibm = 1) " +
			" GROUP BY comp.hostname, c.name, c.release, fp.path, r.name, r.release, tmp.metric_id, tmp.is_charged ";

	/**
	 * Logs instances whose branch changed while old_bundle_id was above 0. The inner join to
	 * bundles_v supplies the bundle name as param5 and drops rows whose old bundle has no entry
	 * there.
	 */
	private static final String SQL_UPDATE_AUDIT_TRAIL_FOR_UNASSIGN_FROM_FLEXPOINT =
			" INSERT INTO " +
			"  sam.audit_trails_insert_v " +
			" ( " +
			"  user_id, " +
			"  target_id, " +
			"  target_type, " +
			"  action_type, " +
			"  param1, " +
			"  param2, " +
			"  param3, " +
			"  param4, " +
			"  param5, " +
			"  param6, " +
			"  param7, " +
			"  param8" +
			" ) " +
			" SELECT " +
			"   ?, " +
			"   MAX(pi.id), " + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() +
				", ?" +
			"   , comp.hostname, " +
			"   c.name " + concat() + " ' ' " + concat() + " c.release, " +
			"   case " +
			"     when fp.path is null or fp.path = '-1' then null " +
			"     when " + length("fp.path") + " <= 256 then fp.path " +
			"     else " + substring("fp.path", "1", "256") +
			"   end, " +
			"   r.name " + concat() + " ' ' " + concat() + " r.release, " +
			"   bun.name, " +
			"   tmp.metric_id, " +
			"   NULL, " +
			"   NULL " +
			" FROM " + TABLE_NAME_PLACEHOLDER + " tmp " +
			" JOIN ibm.computer_hw comp ON comp.computer_id = tmp.computer_id " +
			" JOIN sam.software_components c ON tmp.component_id = c.id " +
			" JOIN sam.software_title_releases r ON tmp.release_id = r.id " +
			" JOIN adm.prod_inv pi ON pi.id = tmp.prod_inv_id " +
			" JOIN ibm.bundles_v bun ON bun.id = tmp.old_bundle_id " +
			" LEFT JOIN adm.paths fp ON pi.path_id = fp.id " +
			" WHERE " +
			"   tmp.branch_id <> tmp.old_branch_id AND " +
			"   tmp.old_bundle_id > " + 0L + " AND " +
			"   (c.is_ibm = 1 OR r.is_ibm = 1) " +
			" GROUP BY comp.hostname, c.name, c.release, fp.path, r.name, r.release, tmp.metric_id, tmp.is_charged, bun.name ";

	/**
	 * Deletes computer-level exclusions for each staged row's old release when no prod_inv on that
	 * computer still points at a branch of that release. The left join followed by the null check
	 * finds those cases. Example: computer 10 excludes release 3 and its only instance moved from
	 * 3 to 4; once prod_inv holds the new branch the exclusion is deleted, but a second instance
	 * still on release 3 keeps it.
	 */
	private static final String SQL_UPDATE_EXCLUDED_TARGETS =
			" merge into adm.excluded_targets et " +
			" using ( " +
			"   select distinct " +
			"     temp_rebundle_info.old_release_id as release_id, " +
			"     temp_rebundle_info.computer_id as computer_id " +
			"   from " + TABLE_NAME_PLACEHOLDER + " temp_rebundle_info " +
			"   join adm.excluded_targets excluded_targets " +
			"   on " +
			"      excluded_targets.target_id = temp_rebundle_info.computer_id and " +
			"      excluded_targets.target_type = " + ExcludedTargetType.COMPUTER.getId() + " and " +
			"      excluded_targets.release_id = temp_rebundle_info.old_release_id " +
			"   left join ( " +
			"     select " +
			"       b.release_id as release_id, " +
			"       pi.computer_id as computer_id " +
			"     from adm.prod_inv pi " +
			"     join adm.branch b on b.id = pi.branch_id " +
			"   ) prod_inv " +
			"   on " +
			"     temp_rebundle_info.old_release_id = prod_inv.release_id and " +
			"     temp_rebundle_info.computer_id = prod_inv.computer_id " +
			"   where prod_inv.release_id is null " +
			" ) as tmp " +
			" on ( " +
			"   et.target_id = tmp.computer_id and " +
			"   et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " and " +
			"   et.release_id = tmp.release_id " +
			" ) " +
			" when matched then " +
			"   delete" +
			semicolonForMSSQL();

	/**
	 * Finds staged rows whose prod_inv changed after the snapshot was read; the inner join leaves
	 * out prod_inv rows that no longer exist.
	 */
	private static final String SQL_GET_CONCURRENTLY_UPDATED_RECORDS =
			" select " +
			"   tri.prod_inv_id " +
			" from " + TABLE_NAME_PLACEHOLDER + " tri " +
			" join adm.prod_inv pi on pi.id = tri.prod_inv_id " +
			" where tri.last_modified <> pi.last_modified ";

	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Binds the twelve placeholders of SQL_INSERT in the order of ALL. Booleans fill the smallint
	 * columns is_charged and was_confirmed, and branchId goes through setOptLong because branch_id
	 * is the nullable column.
	 */
	@Override
	protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO vo)
		throws SQLException {
		int i = 1;
		TempUIRebundleInfoVO triVO = (TempUIRebundleInfoVO) vo;
		DBUtility.setLong(stmt, i++, triVO.getProdInvId());
		DBUtility.setLong(stmt, i++, triVO.getReleaseId());
		DBUtility.setLong(stmt, i++, triVO.getMetricId());
		DBUtility.setBoolean(stmt, i++, triVO.isCharged());
		DBUtility.setLong(stmt, i++, triVO.getComponentId());
		DBUtility.setOptLong(stmt, i++, triVO.getBranchId());
		DBUtility.setGmtTimestamp(stmt, i++, triVO.getLastModified());
		DBUtility.setLong(stmt, i++, triVO.getOldReleaseId());
		DBUtility.setLong(stmt, i++, triVO.getOldBranchId());
		DBUtility.setLong(stmt, i++, triVO.getComputerId());
		DBUtility.setBoolean(stmt, i++, triVO.getWasConfirmed());
		DBUtility.setLong(stmt, i++, triVO.getOldBundleId());
	}

	/**
	 * Uses no suffix, so the table is created under the plain trimmed TABLE_NAME.
	 */
	public void prepareTable() throws SlmException {
		prepareTable("");
	}

	/**
	 * Creates the suffixed session table. On databases other than DB2 a table with that name is
	 * dropped first; on DB2 the create runs directly. Any SQLException is rethrown as an
	 * SlmException.
	 */
	public void prepareTable(String suffix) throws SlmException {
        Connection connection = null;
		PreparedStatement createStmt = null;
        try {
            connection = getConnection();
			String tableName = TABLE_NAME.trim() + suffix;
			// Drop any existing table first, except on DB2
			if (!(isDB2())) {
				DBUtility.dropTable(tableName, connection, true);
			}
			createStmt = connection.prepareStatement(
					SQL_CREATE_TABLE.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
			createStmt.executeUpdate();
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(createStmt);
		}
	}

	/**
	 * Adds the unique prod_inv_id index. Call it after prepareTable with the same suffix, and
	 * before inserting if duplicate ids are to be rejected.
	 */
	public void prepareIndex(String suffix) throws SlmException {
        Connection connection = null;
		Statement stmt = null;
		try {
			connection = getConnection();
			stmt = connection.createStatement();
			String tableName = TABLE_NAME.trim() + suffix;
			String indexName = INDEX_NAME.trim() + suffix;
			stmt.execute(
				SQL_CREATE_UNIQUE_INDEX.
					replaceAll(TABLE_NAME_PLACEHOLDER, tableName).
					replaceAll(INDEX_NAME_PLACEHOLDER, indexName));
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Adds every VO to one JDBC batch and sends it once after the loop, so an SQL failure anywhere
	 * in the list surfaces as a single SlmException.
	 */
	public void insertTempNewRecords(
		List<TempUIRebundleInfoVO> pVOList, String tableNameSuffix)
		throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			String tableName = TABLE_NAME.trim() + tableNameSuffix;
			stmt = con.prepareStatement(
				SQL_INSERT.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
			for (TempUIRebundleInfoVO tempProdInvVO : pVOList) {
				fillStatementFromVO(stmt, tempProdInvVO);
				DBUtility.addBatchUpdate(stmt);
			}
			DBUtility.sendBatchUpdate(stmt);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Must run after insertTempNewRecords and before rebundle and the audit and exclusion steps,
	 * since all of them read tmp.branch_id.
	 */
	public void updateBranchInfo(String tableNameSuffix) throws SlmException {
		LT.enter(getClass().getName(),
			"updateBranchInfo(String tableNameSuffix)");
		String tableName = TABLE_NAME.trim() + tableNameSuffix;
		update(SQL_UPDATE_BRANCH_INFO.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
		LT.exit(getClass().getName(),
			"updateBranchInfo(String tableNameSuffix)");
	}

	/**
	 * Merges staged rows into adm.prod_inv, matching only instances whose last_modified still
	 * equals the snapshot and writing only where a value differs. A changed branch sets
	 * bundle_type to COMPLEX_USER_DEFINED unless old_branch_id is -1; a changed release clears
	 * bundle_rules. Example: old branch 5 and new branch 7 gives the user-defined type and bundle
	 * id 0; old -1 and new 7 keeps the type and sets id 0; old 7 and new 7 keeps both.
	 */
	public void rebundle(String tableNameSuffix, boolean confirm) throws SlmException {
		LT.enter(getClass().getName(),
			"rebundle(String tableNameSuffix, boolean confirm)");
		String tableName = TABLE_NAME.trim() + tableNameSuffix;
		String sql = SQL_REBUNDLE_WITH_CONFIRM;
		if (!confirm) {
			sql = SQL_REBUNDLE_WITH_UNCONFIRM;
		}
		update(sql.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
		LT.exit(getClass().getName(),
			"rebundle(String tableNameSuffix, boolean confirm)");
	}

	/**
	 * Writes three audit groups for the given user, with action types passed in: 1 for release,
	 * metric or charge changes; 4 when confirming or 43 otherwise for status changes; and 48 for
	 * bundle removals. The confirm flag is also bound to pi.status = ? in the second insert, so
	 * this should follow rebundle.
	 */
	public void updateAuditTrail(Long userId, String tableNameSuffix, boolean confirm)
		throws SlmException {
		LT.enter(getClass().getName(),
			"updateAuditTrail(Long userId, String tableNameSuffix, boolean confirm)");
		String tableName = TABLE_NAME.trim() + tableNameSuffix;
		update(SQL_UPDATE_AUDIT_TRAIL.replaceAll(TABLE_NAME_PLACEHOLDER, tableName),
				userId, 1);
		update(SQL_UPDATE_AUDIT_TRAIL_FOR_CONFIRM.replaceAll(TABLE_NAME_PLACEHOLDER, tableName),
				userId, confirm ? 4 : 43, confirm);
		update(SQL_UPDATE_AUDIT_TRAIL_FOR_UNASSIGN_FROM_FLEXPOINT.replaceAll(TABLE_NAME_PLACEHOLDER, tableName),
				userId, 48);
		LT.exit(getClass().getName(),
			"updateAuditTrail(Long userId, String tableNameSuffix)");
	}

	/**
	 * Run this after rebundle so the prod_inv subquery sees the new branches; before that, an
	 * instance still on its old release keeps the exclusion.
	 */
	public void updateExcludedTargets(String tableNameSuffix) throws SlmException {
		LT.enter(getClass().getName(),
			"updateExcludedTargets(String tableNameSuffix)");
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		try {
			String tableName = TABLE_NAME.trim() + tableNameSuffix;
			stmt = conn.prepareStatement(
				SQL_UPDATE_EXCLUDED_TARGETS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
		LT.exit(getClass().getName(),
			"updateExcludedTargets(String tableNameSuffix)");
	}

	/**
	 * Returns the ids of prod_inv rows whose last_modified no longer equals the staged value.
	 * These are the rows the rebundle merges cannot match in their ON clause. An empty list means
	 * no existing staged instance has changed since it was read.
	 */
	public List<Long> getConcurrentlyUpdatedProdInvs(String tableNameSuffix)
		throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<Long>();
		try {
			String tableName = TABLE_NAME.trim() + tableNameSuffix;
			stmt = conn.prepareStatement(
				SQL_GET_CONCURRENTLY_UPDATED_RECORDS.replaceAll(TABLE_NAME_PLACEHOLDER, tableName));
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			// Both the statement and the result set are closed whether the query succeeds or
			// fails.
			DBUtility.close(rs);
		}
		return result;
	}

	/**
	 * One staged instance; each field maps to a temp table column through fillStatementFromVO.
	 */
	public static class TempUIRebundleInfoVO extends PersistentVO {

		private long prodInvId;
		private long releaseId;
		private long metricId;
		/**
		 * Defaults to true, so a VO built without setCharged stages a charged row; the ids default
		 * to 0 and lastModified to null.
		 */
		private boolean isCharged = true;
		private long componentId;
		private long branchId;
		private long oldReleaseId;
		/**
		 * A value of -1 makes the rebundle merges keep bundle_type while still setting bundle_id
		 * to 0 when the branch differs.
		 */
		private long oldBranchId;
		private long computerId;
		/**
		 * The status before the change; the confirm audit compares it with pi.status to detect a
		 * flip.
		 */
		private boolean wasConfirmed;
		/**
		 * The prod_inv timestamp read with the row; only prod_inv rows still carrying this value
		 * are updated by rebundle.
		 */
		private Timestamp lastModified;
		/**
		 * A value above 0 makes a branch change produce a bundle-removal audit row.
		 */
		private long oldBundleId;

		public long getProdInvId() {
			return prodInvId;
		}

		public void setProdInvId(long prodInvId) {
			this.prodInvId = prodInvId;
		}

		public long getReleaseId() {
			return releaseId;
		}

		public void setReleaseId(long releaseId) {
			this.releaseId = releaseId;
		}

		public long getMetricId() {
			return metricId;
		}

		public void setMetricId(long metricId) {
			this.metricId = metricId;
		}

		public boolean isCharged() {
			return isCharged;
		}

		public void setCharged(boolean isCharged) {
			this.isCharged = isCharged;
		}

		public long getComponentId() {
			return componentId;
		}

		public void setComponentId(long componentId) {
			this.componentId = componentId;
		}

		public long getBranchId() {
			return branchId;
		}

		public void setBranchId(long branchId) {
			this.branchId = branchId;
		}

		public long getOldReleaseId() {
			return oldReleaseId;
		}

		public void setOldReleaseId(long oldReleaseId) {
			this.oldReleaseId = oldReleaseId;
		}

		public long getOldBranchId() {
			return oldBranchId;
		}

		public void setOldBranchId(long oldBranchId) {
			this.oldBranchId = oldBranchId;
		}

		public long getComputerId() {
			return computerId;
		}

		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}

		@Override
		public Timestamp getLastModified() {
			return lastModified;
		}

		@Override
		public void setLastModified(Timestamp lastModified) {
			this.lastModified = lastModified;
		}

		public boolean getWasConfirmed() {
			return wasConfirmed;
		}

		public void setWasConfirmed(boolean wasConfirmed) {
			this.wasConfirmed = wasConfirmed;
		}

		public long getOldBundleId() {
			return oldBundleId;
		}

		public void setOldBundleId(long oldBundleId) {
			this.oldBundleId = oldBundleId;
		}

		/**
		 * Prints every field, lastModified included, for logging.
		 */
		@Override
		public String toString() {
			return("TempUIRebundleInfoVO [prodInvId=" + prodInvId +
				", releaseId=" + releaseId + ", metricId=" + metricId +
				", isCharged=" + isCharged + ", componentId=" + componentId +
				", branchId=" + branchId + ", oldReleaseId=" + oldReleaseId +
				", oldBranchId=" + oldBranchId +
				", computerId=" + computerId +
				", wasConfirmed=" + wasConfirmed +
				", lastModified=" + lastModified +
				", oldBundleId=" + oldBundleId + "]");
		}
	}
}
