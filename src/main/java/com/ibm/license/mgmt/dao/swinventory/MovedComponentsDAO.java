/*
 * Maintains a mapping table of old to new software component ids and uses it to move branches,
 * product inventory, instance information and audit trails from old components to their
 * replacements. The mapping gets pairs from three sources. Consecutive catalog versions where the
 * old one came from an IBM no-license ISO tag and the new one did not. Rows of an invalid-ISO-tag
 * table. An optional fix table. Every statement that reads the mapping expects prepareTable to
 * have created it and a populate method to have filled it. dropTable removes the mapping and
 * empties the invalid-ISO-tag table.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.aggregation.AggrPendingDAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

public class MovedComponentsDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Names carry surrounding spaces so they can be concatenated straight into SQL text without
	 * extra separators.
	 */
	public static final String TABLE_NAME = " adm.temp_moved_components ";
	
	/**
	 * Optional extra source of old/new pairs, read once by populateUsingFixTable and then dropped.
	 */
	public static final String TABLE_NAME_FOR_FIX = " adm.fix_moved_components ";
	
	/**
	 * Second source of old/new pairs; whether it holds any row decides if the ISO tag repair steps
	 * run at all.
	 */
	public static final String INVALID_ISOTAGS_TABLE_NAME = " sam.invalid_isotags ";
	
	/**
	 * The table has no key, so uniqueness of old_component_id is kept only by the merges below,
	 * which insert a pair only when its old id is not yet mapped.
	 */
	static final String SQL_CREATE_MOVED_COMPONENTS_TABLE =
			createTable(TABLE_NAME, 
					" (" +
					"    old_component_id       bigint     not null," +
					"    new_component_id       bigint     not null" +
					"  ) ",
					"  not logged initially ");
	
	// Components whose previous version came from an IBM no-license ISO tag and whose
	// new version (valid from the given catalog import time) comes from another source.
	private static final String SQL_POPULATE_MOVED_COMPONENENTS =
			" insert into " + TABLE_NAME +
			" select " +
			"	o.id as old_component_id, " + 
			"	n.id as new_component_id " +
			" from sam.software_components_scd as n " +
			" join sam.software_components_scd as o on" +
			"    lower(n.name) "+collate()+" = lower(o.name) "+collate()+
			" and" +
			"    n.release = o.release and" +
			"    o.valid_to = n.valid_from " +
			" where (" +
			"    (n.definition_source_remote_id not in (" + DefinitionSource.IBM_NO_LIC_ISOTAG + ") or n.definition_source_remote_id is null) and" +
			"    o.definition_source_remote_id in (" + DefinitionSource.IBM_NO_LIC_ISOTAG + ") and" +
			"    n.valid_from = ? and" +
			"    n.valid_to = " + DBUtility.printMaxTimestamp() + " ) ";
	
	/**
	 * Adds invalid-ISO-tag pairs only for old ids not already mapped, so a pair found from the
	 * catalog wins over one from this table.
	 */
	private static final String SQL_MOVE_INVALID_ISOTAGS_COMPONENTS =
			" merge into " + TABLE_NAME + " mc using (" +
			"    select old_component_id, new_component_id" +
			"    from " + INVALID_ISOTAGS_TABLE_NAME + 
			" ) tmp on mc.old_component_id = tmp.old_component_id" +
			"  when not matched then" +
			"    insert(old_component_id, new_component_id)" +
			"    values(tmp.old_component_id, tmp.new_component_id) " +
			semicolonForMSSQL();
	
	/**
	 * Same rule as the invalid-ISO-tag merge: existing mappings for an old id are kept and only
	 * unmapped old ids are added.
	 */
	private static final String SQL_MOVE_FROM_FIX_TABLE = 
			" merge into " + TABLE_NAME + " mc using (" +
			"    select old_component_id, new_component_id" +
			"    from " + TABLE_NAME_FOR_FIX + 
			" ) tmp on mc.old_component_id = tmp.old_component_id" +
			"  when not matched then" +
			"    insert(old_component_id, new_component_id)" +
			"    values(tmp.old_component_id, tmp.new_component_id) " +
			semicolonForMSSQL();
	
	/**
	 * Stages, in the temp branch table, one row per live custom branch of an old component whose
	 * release is not deleted, re-keyed to the new component. Duplicates from grouping are folded
	 * with max() on the flags. row_number per old component, newest last_modified first, becomes
	 * length, e.g. branches modified at t2 > t1 get 1 and 2. Rows with is_custom 2 get 32760
	 * instead. An existing staged row only has its flags updated when they differ; its length is
	 * left as is.
	 */
	private static final String SQL_MOVE_CUSTOM_BRANCHES_FROM_OLD_COMPONENTS_INTO_TEMP_BRANCH =
			" merge into " + TempBranchDAO.TABLE_NAME + " branch " +
			" using (  " +
			"	select " +
			"		b.release_id," +
			"        rel.guid, " +
			"		m.new_component_id as component_id, " +
			"		max(b.is_charged) as is_charged, " +
			"		max(b.is_custom) as is_custom, " +
			"		row_number() over (partition by b.component_id order by max(b.last_modified) desc) as length  " + 
			"	from " +
			" adm.branch " + " b " +
			"   join sam.software_title_releases_persistent rel on rel.id = b.release_id and rel.deleted = 0  " +
			"	join " + TABLE_NAME + " m on b.component_id = m.old_component_id " +
			"	where " +
			"   	b.is_custom <> " + 0 +
			" and b.is_deleted = 0 " +
			"  group by b.release_id, rel.guid, m.new_component_id, b.component_id " +
			") as relation " +
			" on (" +
			"   branch.component_id = relation.component_id and " +
			"   branch.release_id = relation.release_id " +
			" ) " +
			" when matched and ((branch.is_charged <> relation.is_charged) or (branch.is_custom <> relation.is_custom)) " +
			" then  " +
			"	update set branch.is_charged = relation.is_charged, branch.is_custom = relation.is_custom " +
			" when not matched then" +
			"    insert (release_id, release_guid, component_id, is_charged, is_custom, length)" +
			"    values (relation.release_id, relation.guid, relation.component_id, relation.is_charged, relation.is_custom, case when relation.is_custom = " + 2 + " then 32760 else relation.length end)" +
			semicolonForMSSQL();
	
	/**
	 * Re-points inventory rows sitting on a live custom branch of an old component to the new
	 * component's live branch with the same release and metric, and recomputes the instance hash.
	 * Rows for which no such branch exists are not matched and stay unchanged, which is why the
	 * missing branches are created first.
	 */
	private static final String SQL_PROCESS_PRODUCT_INVENTORY_WITH_CUSTOM_BRANCHES_AFTER_CHANGE =
			" merge into " + " adm.prod_inv " + " pp " +
			" using ( " +
			"	select " +
			"		pi.id as prod_inv_id, " +
			"		new_b.id as branch_id, " +
			"		tmc.new_component_id as component_id," +
			"        " + "sam.instance_hash(pi.computer_id, tmc.new_component_id, pi.path_id)" + " as instance_hash " +
			"	from " + " adm.prod_inv " + " pi " +
			"	join " + " adm.branch " + " old_b on pi.branch_id = old_b.id and old_b.is_deleted = 0 " +
			"	join " + TABLE_NAME + " tmc on tmc.old_component_id = old_b.component_id and old_b.is_custom <> " + 0 +
			"	join " + " adm.branch " + " new_b on new_b.component_id = tmc.new_component_id and new_b.release_id = old_b.release_id and new_b.metric_id = old_b.metric_id and new_b.is_deleted = 0 " +
			") as tmp on " +
			"	pp.id = tmp.prod_inv_id " +
			" when matched then " +
			" update set pp.component_id = tmp.component_id, pp.instance_hash = tmp.instance_hash, pp.branch_id = tmp.branch_id " +
			semicolonForMSSQL();
	
	/**
	 * Inventory rows with no branch (branch_id -1) on an old component get the new component's
	 * live default branch, status 0 and bundle_type from that branch's is_complex; without a live
	 * default branch the row is left alone.
	 */
	private static final String SQL_PROCESS_PRODUCT_INVENTORY_WITHOUT_BRANCHES_AFTER_CHANGE =
			" merge into " + " adm.prod_inv " + " pp " +
			" using ( " +
			"	select " +
			"		pi.id as prod_inv_id, " +
			"		tmc.new_component_id as component_id, " +
			"		new_b.id as branch_id, " +
			"		new_b.is_complex as is_complex," +
			"        " + "sam.instance_hash(pi.computer_id, tmc.new_component_id, pi.path_id)" + " as instance_hash " + 
			"	from " + " adm.prod_inv " + " pi " +
			"	join " + TABLE_NAME + " tmc on tmc.old_component_id = pi.component_id " +
			"	join " + " adm.branch " + " new_b on new_b.component_id = tmc.new_component_id and new_b.is_default = 1 and new_b.is_deleted = 0 " +
			"	where pi.branch_id = " + -1 + " " +
			" ) as tmp on " +
			"	pp.id = tmp.prod_inv_id " +
			" when matched then " +
			" update set pp.component_id = tmp.component_id, pp.instance_hash = tmp.instance_hash, pp.branch_id = tmp.branch_id, pp.status = " + 0 +
			", pp.bundle_type = tmp.is_complex " +
			semicolonForMSSQL();
	
	/**
	 * Not limited to moved components: of any two open rows (end_time at the maximum) sharing an
	 * instance hash, unshared or on the same branch, the one that started earlier is deleted. On
	 * equal start times the lower id goes.
	 */
	private static final String SQL_DELETE_POTENTIAL_DUPLICATED_PROD_INVS =
			" delete from adm.prod_inv where id in ( " +
			"	select " +
			"		distinct case when p1.start_time > p2.start_time then p2.id else p1.id end as id " +
			"	from adm.prod_inv p1 " +
			"	join adm.prod_inv p2 on p1.id < p2.id and p1.instance_hash = p2.instance_hash " +
			"   	and p1.end_time = " + DBUtility.printMaxTimestamp() + " and p2.end_time = " + DBUtility.printMaxTimestamp() +
			" 		and ((p1.is_shared = 0 and p2.is_shared = 0) or p1.branch_id = p2.branch_id) " + 
			" ) ";
	
	/**
	 * Copies each live custom branch used by an old component's inventory onto the new component,
	 * keyed on component, release and metric. Copies start as non-complex, non-default and not
	 * deleted. is_ibm is 1 when the title has a positive ibm_id or is_ibm 1.
	 */
	private static final String SQL_CREATE_MISSING_CUSTOM_BRANCHES =
			" MERGE INTO adm.branch b USING (" +
			"    SELECT DISTINCT" +
			"      tmc.new_component_id AS component_id," +
			"      b.release_id AS release_id," +
			"      b.product_id AS product_id," +
			"      case when stp.ibm_id > 0 or stp.is_ibm = 1 then 1 else 0 end as is_ibm," +
			"      b.metric_id AS metric_id," +
			"      b.is_charged AS is_charged," +
			"      b.is_custom AS is_custom" +
			"    FROM " + TABLE_NAME + " tmc" +
			"    JOIN " + " adm.prod_inv " + " pi ON pi.component_id = tmc.old_component_id" +
			"    JOIN " + " adm.branch " + " b ON b.id = pi.branch_id" +
			"    JOIN sam.software_titles stp on stp.id = b.product_id" +
			"    WHERE b.is_custom <> " + 0 + " AND b.is_deleted = 0" +
			"  ) tmp ON b.component_id = tmp.component_id AND b.release_id = tmp.release_id AND b.metric_id = tmp.metric_id" +
			"  WHEN NOT MATCHED THEN" +
			"    INSERT (component_id, release_id, product_id, is_ibm, metric_id, is_charged, is_complex, is_default, is_deleted, is_custom)" +
			"    VALUES (tmp.component_id, tmp.release_id, tmp.product_id, tmp.is_ibm, tmp.metric_id, tmp.is_charged, 0, 0, 0, tmp.is_custom) " +
			semicolonForMSSQL();
	
	/**
	 * Per new component, counts live branches. With more than one, all become complex and keep
	 * their default flag. With exactly one, e.g. a single custom copy, it becomes non-complex and
	 * default.
	 */
	private static final String SQL_UPDATE_COMPLEX_AND_DEFAULT_BRANCHES =
			" MERGE INTO adm.branch branch USING (" +
			"    SELECT" +
			"      b.component_id AS component_id," +
			"      CASE" +
			"        WHEN COUNT(*) > 1 THEN 1" +
			"        ELSE 0" +
			"      END AS is_complex" +
			"    FROM " + TABLE_NAME + " tmc" +
			"    JOIN " + " adm.branch " + " b ON tmc.new_component_id = b.component_id AND b.is_deleted = 0"+
			"    GROUP BY b.component_id" +
			"  ) tmp ON branch.component_id = tmp.component_id" +
			"  WHEN MATCHED AND branch.is_deleted = 0 THEN" +
			"    UPDATE SET branch.is_complex = tmp.is_complex, branch.is_default = (CASE WHEN tmp.is_complex = 1 THEN branch.is_default ELSE 1 END) " +
			semicolonForMSSQL();
	
	/**
	 * Rekeys instance info from each inventory row's current hash to the hash built with the new
	 * component. It joins on pi.component_id being an old id and on the old hash, so it only finds
	 * rows before the inventory merges rewrite them.
	 */
	private static final String SQL_UPDATE_COMPONENT_INSTANCE_INFO =
			" merge into adm.component_instance_info cii " +
			" using ( " +
			"	select distinct " +
			"		pi.instance_hash as old_instance_hash, " +
			"       " + "sam.instance_hash(pi.computer_id, tmc.new_component_id, pi.path_id)" + " as new_instance_hash " + 
			"	from " + " adm.prod_inv " + " pi " +
			"	join " + TABLE_NAME + " tmc on tmc.old_component_id = pi.component_id " +
			"   join adm.component_instance_info comp_instance on comp_instance.instance_hash = pi.instance_hash " +
			"   join " + " adm.branch " + " new_b on new_b.component_id = tmc.new_component_id and new_b.is_default = 1 and new_b.is_deleted = 0 " +
			" ) as tmp on " +
			"	cii.instance_hash = tmp.old_instance_hash " +
			" when matched then " +
			" update set cii.instance_hash = tmp.new_instance_hash " +
			semicolonForMSSQL();
	
	/**
	 * Inventory rows now on a new component whose instance is marked suppressed lose their branch
	 * (-1). A SIMPLE bundle type stays SIMPLE and any other becomes COMPLEX_USER_DEFINED.
	 */
	private static final String SQL_RESET_BRANCH_FOR_SUPPRESSED =
			" merge into " + " adm.prod_inv " + " pp " +
			" using ( " +
			"	select " +
			"		pi.id as prod_inv_id " +
			"	from " + " adm.prod_inv " + " pi " +
			"	join " + TABLE_NAME + " tmc on tmc.new_component_id = pi.component_id " +
			"   join adm.component_instance_info cii on cii.instance_hash = pi.instance_hash and cii.suppressed = 1 " +
			" ) as tmp on " +
			"	pp.id = tmp.prod_inv_id " +
			" when matched then " +
			" update set  " + 
			"	pp.branch_id = " + -1 + "," +
			"    pp.bundle_type = (" + 
			"      case " +
			"       when pp.bundle_type = " + BundleType.SIMPLE.getDbValue() +" then "+BundleType.SIMPLE.getDbValue()+
			"       else " + BundleType.COMPLEX_USER_DEFINED.getDbValue() +
			"     end" +
			"    ) " +
			semicolonForMSSQL();
	
	/**
	 * Rows still on a deleted custom branch of an old component move to the new component's
	 * default branch. Unlike the other moves, that branch need not be live. bundle_id is reset to
	 * 0.
	 */
	private static final String SQL_PROCESS_PRODUCT_INVENTORY_FOR_DELETED_BRANCHES_AFTER_CHANGE =
			" merge into " + " adm.prod_inv " + " pp " +
			" using ( " +
			"	select " +
			"		pi.id as prod_inv_id, " +
			"		tmc.new_component_id as component_id, " +
			"		new_b.id as branch_id, " +
			"		new_b.is_complex as is_complex," +
			"        " + "sam.instance_hash(pi.computer_id, tmc.new_component_id, pi.path_id)" + " as instance_hash " + 
			"	from " + " adm.prod_inv " + " pi " +
			"	join " + " adm.branch " + " old_b on pi.branch_id = old_b.id and old_b.is_deleted = 1 " +
			"	join " + TABLE_NAME + " tmc on tmc.old_component_id = old_b.component_id and old_b.is_custom <> " + 0 +
			"	join " + " adm.branch " + " new_b on new_b.component_id = tmc.new_component_id and new_b.is_default = 1 " +
			" ) as tmp on " +
			"	pp.id = tmp.prod_inv_id " +
			" when matched then " +
			" update set pp.component_id = tmp.component_id, pp.instance_hash = tmp.instance_hash, pp.branch_id = tmp.branch_id, pp.status = " + 0 +
			", pp.bundle_type = tmp.is_complex, pp.bundle_id = 0" + 
			semicolonForMSSQL();
	
	/**
	 * Soft-deletes every branch of every mapped old component by setting is_deleted.
	 */
	private static final String SQL_DELETE_OLD_NOT_NEEDED_BRANCHES =
			" update " + " adm.branch " + " set is_deleted = 1 where component_id in (select old_component_id from " + TABLE_NAME + ")";
	
	/**
	 * Applies to the whole inventory, not just moved rows: any row with bundle_type 0 is forced to
	 * confidence 100.
	 */
	private static final String SQL_ADJUST_PROD_INVS_CONFIDENCE_LEVEL =
			"update adm.prod_inv set confidence_level = 100 where bundle_type = 0 and confidence_level <> 100";
	
	private static final String SQL_CHECK_EXISTENCE_OF_INVALID_ISOTAGS = 
			" select count(1) from " + MovedComponentsDAO.INVALID_ISOTAGS_TABLE_NAME;
	
	private static final String SQL_CLEAN_INVALID_ISOTAGS_TABLE =
			" delete from " + INVALID_ISOTAGS_TABLE_NAME;
	
	private static final String SQL_GET_NEW_COMPONENTS =
			" select distinct new_component_id from " + INVALID_ISOTAGS_TABLE_NAME;
	
	/**
	 * For inventory on new components, when a row pi1 ends exactly where a row pi2 with the same
	 * hash and branch starts, pi2 takes pi1's start. For example pi1 [t1, t2] and pi2 [t2, max]
	 * leave pi2 as [t1, max].
	 */
	private static final String SQL_MERGE_FIXED_PROD_INV =
			" merge into " + " adm.prod_inv " + " pi using (" +
			"    select distinct" +
			"      pi1.start_time," +
			"      pi2.id" +
			"    from " + TABLE_NAME + " ii" +
			"    join " + " adm.prod_inv " + " pi1 on pi1.component_id = ii.new_component_id" +
			"    join " + " adm.prod_inv " + " pi2 on pi1.instance_hash = pi2.instance_hash and pi1.end_time = pi2.start_time and pi1.branch_id = pi2.branch_id" +
			"  ) tmp on tmp.id = pi.id" +
			"  when matched then update set" +
			"    pi.start_time = tmp.start_time " +
			semicolonForMSSQL();
	
	/**
	 * After the start-time merge, pi1 and pi2 share a start and pi1 ends earlier; memberships of
	 * the shorter pi1 are removed before pi1 itself is deleted.
	 */
	private static final String SQL_DELETE_SOFTWARE_INSTANCE_MEMBERSHIP =
			" merge into adm.software_instance_membership sim using (" +
			"    select distinct pi1.id" +
			"    from " + TABLE_NAME + " ii" +
			"    join " + " adm.prod_inv " + " pi1 on pi1.component_id = ii.new_component_id" +
			"    join " + " adm.prod_inv " + " pi2 on pi1.instance_hash = pi2.instance_hash and pi1.start_time = pi2.start_time and pi1.end_time < pi2.end_time and pi1.branch_id = pi2.branch_id" +
			"  ) tmp on tmp.id = sim.prod_inv_id" +
			"  when matched then delete " +
			semicolonForMSSQL();
	
	/**
	 * Audit entries targeting the soon-deleted pi1 as a software instance are moved onto the
	 * surviving pi2, so they are not left pointing at a removed row.
	 */
	private static final String SQL_UPDATE_TARGET_IDS_FOR_DELETED_PROD_INVS =
			" merge into sam.audit_trails at using (" +
			"    select distinct" +
			"      pi1.id as old_prod_inv_id," +
			"      pi2.id as new_prod_inv_id" +
			"    from " + TABLE_NAME + " ii" +
			"    join " + " adm.prod_inv " + " pi1 on pi1.component_id = ii.new_component_id" +
			"    join " + " adm.prod_inv " + " pi2 on pi1.instance_hash = pi2.instance_hash and pi1.start_time = pi2.start_time and pi1.end_time < pi2.end_time and pi1.branch_id = pi2.branch_id" +
			"  ) tmp " +
			"  on tmp.old_prod_inv_id = at.target_id and at.target_type = " + AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType() + 
			" when matched then update set" +
			"    target_id = tmp.new_prod_inv_id " +
			semicolonForMSSQL();
	
	/**
	 * Deletes pi1 using the same join as the two statements before it, so it must run last or they
	 * would no longer find their rows.
	 */
	private static final String SQL_DELETE_DUPLICATED_PROD_INV =
			" merge into " + " adm.prod_inv " + " pi using (" +
			"    select distinct pi1.id" +
			"    from " + TABLE_NAME + " ii" +
			"    join " + " adm.prod_inv " + " pi1 on pi1.component_id = ii.new_component_id" +
			"    join " + " adm.prod_inv " + " pi2 on pi1.instance_hash = pi2.instance_hash and pi1.start_time = pi2.start_time and pi1.end_time < pi2.end_time and pi1.branch_id = pi2.branch_id" +
			"  ) tmp on tmp.id = pi.id" +
			"  when matched then delete " +
			semicolonForMSSQL();
	
	/**
	 * Does nothing when the fix table is absent. Otherwise merges its pairs, drops it and commits
	 * on the connection used for the drop.
	 */
	public void populateUsingFixTable() throws SlmException {
		Connection con = getConnection();
		try {
			if(DBUtility.checkTableExistence(TABLE_NAME_FOR_FIX, con)) {
				update(SQL_MOVE_FROM_FIX_TABLE);
				
				DBUtility.dropTable(TABLE_NAME_FOR_FIX, con, false);
				con.commit();
			}
		}
		catch(SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
	}
	
	/**
	 * Branches are created and classified first so the inventory merges can find a target branch.
	 * Instance info is rekeyed while inventory still holds old components and hashes. Duplicates
	 * are removed after all re-pointing. Suppression and deleted-branch handling then see the
	 * moved rows.
	 */
	public void processProductInventoryAfterChange() throws SlmException {
		update(SQL_CREATE_MISSING_CUSTOM_BRANCHES);
		update(SQL_UPDATE_COMPLEX_AND_DEFAULT_BRANCHES);
		update(SQL_UPDATE_COMPONENT_INSTANCE_INFO);
		update(SQL_PROCESS_PRODUCT_INVENTORY_WITH_CUSTOM_BRANCHES_AFTER_CHANGE);
		update(SQL_PROCESS_PRODUCT_INVENTORY_WITHOUT_BRANCHES_AFTER_CHANGE);
		update(SQL_DELETE_POTENTIAL_DUPLICATED_PROD_INVS);
		update(SQL_RESET_BRANCH_FOR_SUPPRESSED);
		update(SQL_PROCESS_PRODUCT_INVENTORY_FOR_DELETED_BRANCHES_AFTER_CHANGE);
		update(SQL_ADJUST_PROD_INVS_CONFIDENCE_LEVEL);
	}
	
	public void populateMovedComponents(Timestamp lastImportedCatalogTime) throws SlmException {
		// The timestamp selects new catalog versions starting exactly then and still open. Each is
		// paired with the version of the same release and case-insensitive name that ended at that
		// moment.
		update(SQL_POPULATE_MOVED_COMPONENENTS, lastImportedCatalogTime);
		if(mustFixIsotagsComponents()) {
			populateMovedComponentsForInvalidIsotags();
		}
	}
	
	/**
	 * Only adds pairs whose old id is not already mapped, so calling it after
	 * populateMovedComponents keeps the catalog-derived pairs.
	 */
	public void populateMovedComponentsForInvalidIsotags() throws SlmException {
		update(SQL_MOVE_INVALID_ISOTAGS_COMPONENTS);
	}
	
	/**
	 * Reads the mapping, so it must run after the mapping is populated and before the old branches
	 * are soft-deleted, since the merge ignores deleted branches.
	 */
	public void moveCustomBranchesFromOldComponentsIntoTempBranch() throws SlmException {
		update(SQL_MOVE_CUSTOM_BRANCHES_FROM_OLD_COMPONENTS_INTO_TEMP_BRANCH);
	}
	
	/**
	 * Once this runs, the custom-branch moves and branch copies skip these branches because they
	 * filter on is_deleted = 0.
	 */
	public void deleteOldNotNeededBranches() throws SlmException {
		update(SQL_DELETE_OLD_NOT_NEEDED_BRANCHES);
	}
	
	/**
	 * The four steps share one join on equal start times, which only holds after the first step
	 * has merged the periods. Membership and audit rows must be handled before the inventory rows
	 * they reference are deleted.
	 */
	public void mergeProdInvsForInvalidIsotags() throws SlmException {
		if(mustFixIsotagsComponents()) {
			update(SQL_MERGE_FIXED_PROD_INV);
			update(SQL_DELETE_SOFTWARE_INSTANCE_MEMBERSHIP);
			update(SQL_UPDATE_TARGET_IDS_FOR_DELETED_PROD_INVS);
			update(SQL_DELETE_DUPLICATED_PROD_INV);
		}
	}
	
	public void createRecalculationRequestForFixedInvalidIsotags() throws SlmException {
		// Hands over the mapping table's name so the aggregation side builds its requests from the
		// same old/new pairs.
		DAOFactory.getOrCreate(AggrPendingDAO.class).createRequestsForFixedInvalidIsotagProducts(TABLE_NAME);
	}
	
	public void prepareTable() throws SlmException {
		Connection connection = null;
		try {
			connection = getConnection();
			// The mapping is dropped and recreated on each call, so any pairs from an earlier run
			// are discarded before locking.
			DBUtility.dropTable(TABLE_NAME, getConnection(), true);
			DBUtility.createTable(SQL_CREATE_MOVED_COMPONENTS_TABLE, connection);
			// Takes a lock on the new table with up to three attempts before the populate steps
			// write to it.
			DBUtility.lockTableTryMultipleTimes(connection, TABLE_NAME, 3, true);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		}
	}
	
	public void dropTable() throws SlmException {
		// The invalid-ISO-tag table is emptied only when it has rows, so later calls of
		// mustFixIsotagsComponents return false until it is filled again.
		DBUtility.dropTable(TABLE_NAME, getConnection(), true);
	
		if(mustFixIsotagsComponents()) {
			update(SQL_CLEAN_INVALID_ISOTAGS_TABLE);
		}
	}
	
	/**
	 * Reads the invalid-ISO-tag table, not the mapping; returns an empty set when that table has
	 * no rows.
	 */
	public Set<Long> getNewIsotagsComponents() throws SlmException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		Set<Long> result = new HashSet<Long>();
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL_GET_NEW_COMPONENTS);
			
			while(rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}
		}
		catch(SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
		finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}
	
	public boolean mustFixIsotagsComponents() throws SlmException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL_CHECK_EXISTENCE_OF_INVALID_ISOTAGS);
			
			// Moves to the single row of the count before it is read.
			DBUtility.forceNextResultSet(rs);
			
			// Any count above zero, e.g. 1, means ISO tag repairs are needed; 0 gives false.
			result = (DBUtility.getInteger(rs, 1) > 0);
		}
		catch(SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		}
		finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}
}
