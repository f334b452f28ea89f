/*
 * Stores shared disks and the links between shared disks and computers, and runs the set-based SQL
 * steps that move each disk through its SharedDiskStatus values. One scan's links flow in a fixed
 * order: prepareTable recreates a temp link table, insertAllRelsToTemp fills it, insertPaths adds
 * unseen mount points to adm.paths, and insertNewRels reconciles
 * sam.shared_disks_computers_rel_table against it. updateComputersCount then refreshes each disk's
 * computers_count from the link table. Most later queries and deletes depend on that count or on
 * the link table. The designation queries return SharedDiskVO rows, which callers change and write
 * back through updateDesignationWithStatus.
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Each query selects the columns of ALL in the same order, because createVOFromResultSet reads
 * them by position.
 */
public class SharedDiskDAO extends DAO {

	private static final String CLASS_NAME = SharedDiskDAO.class.getName();

	/**
	 * The table names keep spaces at both ends so they can be concatenated straight into SQL text
	 * without extra separators.
	 */
	public static final String TABLE_NAME = " sam.shared_disks_table ";
	public static final String REL_TABLE_NAME = " sam.shared_disks_computers_rel_table ";
	/**
	 * This temp table lives only between prepareTable and dropTable, and it holds the links
	 * reported in the current pass.
	 */
	private static final String TMP_REL_TABLE_NAME = " sam.shared_disks_rels_tmp ";
	/**
	 * This single value is passed both into the row-limiting helpers inside the INSERT/MERGE
	 * sources and to batchUpdate, so the two agree on the size of a batch.
	 */
	private static final int BATCH_SIZE_FOR_INSERT = 1000000;

	/**
	 * mount_point_path_id is not inserted by the code. The column definition derives it from
	 * mount_point through persistedChecksum, and that derived id is what the other queries match
	 * against adm.paths.id and the link table.
	 */
	private static final String SQL_CREATE_TMP_TABLE = createTable(TMP_REL_TABLE_NAME,
			" (" +
			"   computer_id		bigint 			not null," +
			"   shared_disk_id	bigint		not null," +
			"   mount_point		nvarchar(2000) " + collate() + "," +
			"   mount_point_path_id " + persistedChecksum("mount_point") +
			" ) ", " not logged initially");
	private static final String SQL_INSERT_TEMP =
			" INSERT INTO " + TMP_REL_TABLE_NAME +
			" (" +
			"    computer_id," +
			"    shared_disk_id," +
			"    mount_point" +
			"  ) VALUES (?, ?, ?) ";

	/**
	 * Copies each distinct (path id, path) pair from the temp table that has no row in adm.paths
	 * yet. The LEFT JOIN with "p.id IS NULL" skips paths that already exist, so running it again
	 * adds nothing.
	 */
	private static final String SQL_INSERT_PATHS =
			new StringBuilder(" INSERT INTO adm.paths (id, path) ")
			.append(" SELECT DISTINCT ")
			.append(getTopRows(BATCH_SIZE_FOR_INSERT))
			.append("   tmp.mount_point_path_id as path_id, ")
			.append("   tmp.mount_point as path ")
			.append(" FROM ").append(TMP_REL_TABLE_NAME).append(" tmp ")
			.append(" LEFT JOIN adm.paths p ON tmp.mount_point_path_id = p.id ")
			.append(" WHERE p.id IS NULL ")
			.append(fetchFirstRows(BATCH_SIZE_FOR_INSERT)).toString();

	/**
	 * %QUERY_PLACEHOLDER_1% is swapped for a subquery that returns the processed computer ids. For
	 * those computers, the statement deletes every link whose (computer, disk, mount point path)
	 * triple is absent from the temp table. Links of computers outside that set are left alone.
	 */
	private static final String SQL_DELETE_NO_LONGER_VALID_RELS =
			" delete from " + REL_TABLE_NAME + " where computer_id in ( %QUERY_PLACEHOLDER_1% ) " +
					" and not exists (select * from " + TMP_REL_TABLE_NAME + " tmp " +
					"					where " + REL_TABLE_NAME + ".computer_id = tmp.computer_id and " +
					"					" + REL_TABLE_NAME + ".shared_disk_id = tmp.shared_disk_id and " +
					"					" + REL_TABLE_NAME + ".mount_point_path_id = tmp.mount_point_path_id ) ";
	/**
	 * The placeholder is replaced with a numeric datasource id, which limits the delete to deleted
	 * computers of one datasource.
	 */
	private static final String SQL_DELETE_RELS_FOR_DELETED_COMPUTERS =
			" delete from " + REL_TABLE_NAME +
			" where computer_id in " +
			" 	(select id from dbo.computers_persistent where deleted = 1 and datasource_id = %QUERY_PLACEHOLDER_1%) ";
	/**
	 * Unlike the datasource-scoped variant, this version also removes links whose computer id has
	 * no row at all in computers_persistent, because NOT IN compares against non-deleted ids only.
	 */
	private static final String SQL_DELETE_RELS_FOR_DELETED_COMPUTERS_GLOBAL =
			" delete from " + REL_TABLE_NAME +
					" where computer_id not in (select id from dbo.computers_persistent where deleted = 0) ";

	/**
	 * The source subquery keeps only temp rows that have no link row yet, matched on all three key
	 * columns. The MERGE has only a "not matched" branch, so it inserts new links and never
	 * changes existing ones.
	 */
	private static final String SQL_INSERT_OR_UPDATE_RELS =
			new StringBuilder(" merge into ")
			.append(REL_TABLE_NAME).append(" per using ( ")
			.append(	"	select ")
			.append(getTopRows(BATCH_SIZE_FOR_INSERT))
			.append("		t.computer_id, ")
			.append("		t.shared_disk_id, ")
			.append("		t.mount_point_path_id ")
			.append("	from ").append(TMP_REL_TABLE_NAME).append(" t ")
			.append("	left join ").append(REL_TABLE_NAME).append(" p on ")
			.append(	"p.computer_id = t.computer_id and ")
			.append(	"p.shared_disk_id = t.shared_disk_id and ")
			.append(	"p.mount_point_path_id = t.mount_point_path_id ")
			.append(	"	where ")
			.append(	"		p.computer_id is null ")
			.append(fetchFirstRows(BATCH_SIZE_FOR_INSERT))
			.append(" ) tmp ")
			.append(" on per.computer_id = tmp.computer_id and per.shared_disk_id = tmp.shared_disk_id and per.mount_point_path_id = tmp.mount_point_path_id ")
			.append(" when not matched then insert ( ")
			.append("	computer_id, ")
			.append("	shared_disk_id, ")
			.append("	mount_point_path_id ")
			.append(" ) values ( ")
			.append("	tmp.computer_id, ")
			.append("	tmp.shared_disk_id, ")
			.append("	tmp.mount_point_path_id ")
			.append(" ) ").append(semicolonForMSSQL()).toString();

	private static final String SQL_INSERT =
			" INSERT INTO " + TABLE_NAME +
			" (" +
			"    id," +
			"    type," +
			"    exported_directory" +
			"  ) VALUES (?, ?, ?) ";
	/**
	 * Column order here sets both the SELECT order read by createVOFromResultSet and the parameter
	 * order bound by fillStatementFromVO.
	 */
	private static final String ALL_WITHOUT_ID = "status,type,designated_computer_id,computer_designated_at," +
			"new_designated_computer_id,scan_template_id,parent_id,computers_count,exported_directory";
	private static final String ALL = "id," + ALL_WITHOUT_ID;
	private static final String SQL_INSERT_ALL =
			" INSERT INTO " + TABLE_NAME +
			" ( " + ALL + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
	private static final String SQL_GET_ALL =
			"select " + ALL + " from " + TABLE_NAME;
	private static final String WHERE_COMPUTERS_COUNT_GRATHER_THEN_ZERO =
			" where computers_count > 0 ";
	/**
	 * Each '/' is replaced with the character built by chr() from 0 before sorting, and a binary
	 * collation is added outside DB2. Directories therefore sort directly before their children.
	 * For example "/a", "/a-x" and "/a/b" come out as "/a", "/a/b", "/a-x", whereas plain byte
	 * order puts "/a-x" before "/a/b" because '-' is below '/'.
	 */
	private static final String SQL_GET_ALL_SORTED =
			"select " + ALL + " from " + TABLE_NAME + "%QUERY_PLACEHOLDER_1% order by replace(exported_directory,'/',"	+ chr() + "(0)) " + (isDB2() ? "" : "COLLATE Latin1_General_BIN");
	/**
	 * The third column is the stored path from adm.paths, so createRelVOFromResultSet puts a path
	 * into mountPoint. Because of the inner join, links whose path id has no adm.paths row are
	 * left out.
	 */
	private static final String SQL_GET_ALL_RELS_SORTED =
			"select r.computer_id, r.shared_disk_id, p.path  from " + REL_TABLE_NAME + " r " +
			" join adm.paths p on p.id = r.mount_point_path_id " +
			" order by computer_id, shared_disk_id";
	private static final String SQL_LOAD_TEMP =
			" select computer_id, shared_disk_id, mount_point from " + TMP_REL_TABLE_NAME
			+ " order by computer_id, shared_disk_id";
	/**
	 * Sets the count to zero for disks that have no link rows at all. PART2 only visits disks that
	 * do have links, so both statements are needed.
	 */
	private static final String SQL_UPDATE_COMPUTERS_COUNT_PART1 =
			" update " + TABLE_NAME + " set computers_count = 0 where id not in " +
			"(select distinct shared_disk_id from " + REL_TABLE_NAME + ")";
	/**
	 * Counts distinct computers per disk, so several mount points on one computer count once. For
	 * example, computer 5 mounting disk 9 at /mnt/a and /mnt/b plus computer 6 at /x gives 2. A
	 * row is written only when the stored count differs.
	 */
	private static final String SQL_UPDATE_COMPUTERS_COUNT_PART2 =
			" merge into " + TABLE_NAME + " sd using ( " +
			"	select shared_disk_id as id, count(*) as computers_count from ( " +
			"		select distinct computer_id, shared_disk_id from " + REL_TABLE_NAME +
			"	) t " +
			"	group by shared_disk_id " +
			" ) as tmp " +
			" on sd.id = tmp.id " +
			" when matched and sd.computers_count <> tmp.computers_count then update set " +
			"	sd.computers_count = tmp.computers_count " + semicolonForMSSQL();
	/**
	 * Removes disks with no linked computers that also have no designated computer. The result is
	 * only correct after updateComputersCount has run.
	 */
	private static final String SQL_DELETE_IF_NO_COMPUTERS_CONNECTED_NOT_SCANNED =
			" delete from " + TABLE_NAME +
			" where computers_count = 0 and designated_computer_id is null ";
	private static final String SQL_UPDATE_PARENT_ID =
			" update " + TABLE_NAME + " set parent_id = ? where id = ? ";
	private static final String SQL_GET_SHARED_DISKS_TO_REMOVE =
			" select " + ALL + " from " + TABLE_NAME + " where computers_count = 0 ";
	/**
	 * Every child disk, meaning one with a parent, that is currently in a working status is
	 * flagged CHILD_TO_RESET for reprocessing.
	 */
	private static final String SQL_MARK_DISKS_TO_REPROCESS =
			" UPDATE " + TABLE_NAME + " SET status = " + SharedDiskStatus.CHILD_TO_RESET.getId() +
			" WHERE " +
			"   parent_id IS NOT NULL AND " +
			"   status IN (" + SharedDiskStatus.getWorkingStatuses().stream().map(Object::toString).collect(Collectors.joining(",")) + ") ";

	/**
	 * Undoes the reset flag on disks that have lost their parent. Such a disk returns to
	 * ROOT_OPERATIONAL if it already has a scan template, and otherwise to ROOT_ENDPOINT_CHOOSEN.
	 */
	private static final String SQL_RESTORE_MARKED_TO_REPROCESS_WHEN_NEW_ROOT_LOST =
			" UPDATE " + TABLE_NAME + " SET status = (" +
			"	case when scan_template_id is not null then " + SharedDiskStatus.ROOT_OPERATIONAL.getId() +
			" 	else " + SharedDiskStatus.ROOT_ENDPOINT_CHOOSEN.getId() + " 	end " +
			" ) " +
			" WHERE " +
			"   parent_id IS NULL AND " +
			"   status = " + SharedDiskStatus.CHILD_TO_RESET.getId();
	/**
	 * The recursive CTE gives each disk its topmost ancestor. Parentless disks start with root_id
	 * null, and each child takes its parent's root_id, or the parent's own id when the parent is a
	 * root. With A as root, B under A and C under B, both B and C get A. Roots carry a null
	 * root_id and are dropped by the join. The query returns CHILD_TO_RESET disks whose top root
	 * is ROOT_OPERATIONAL.
	 */
	private static final String SQL_GET_NOT_LONGER_ROOTS =
			" WITH roots(id, root_id) AS ( " +
			"   SELECT id, parent_id " +
			"   FROM " + TABLE_NAME +
			"   WHERE parent_id IS NULL " +
			"   UNION ALL " +
			"   SELECT sd.id, CASE WHEN r.root_id IS NOT NULL THEN r.root_id ELSE r.id END " +
			"   FROM " + TABLE_NAME + " sd, roots r " +
			"  WHERE r.id = sd.parent_id " +
			" ), roots_statuses(sd_id, root_status) AS ( " +
			"   SELECT r.id, sd.status " +
			"   FROM roots r " +
			"   JOIN " + TABLE_NAME + " sd ON sd.id = r.root_id " +
			" ) " +
			" SELECT " + ALL + " FROM " + TABLE_NAME + " sd " +
			" JOIN roots_statuses rs ON rs.sd_id = sd.id " +
			" WHERE " +
			"   sd.status = " + SharedDiskStatus.CHILD_TO_RESET.getId() + " AND " +
			"   rs.root_status = " + SharedDiskStatus.ROOT_OPERATIONAL.getId();
	/**
	 * The designated computer either has no live row in computers_persistent or is deleted, and
	 * the disk is in one of the two statuses that rely on that designation.
	 */
	private static final String SQL_GET_DESIGNATED_TO_NOT_EXISTING_COMPUTER_NOT_NEW_PART =
			" (designated_computer_id is not null and" +
			"         designated_computer_id not in (select id from dbo.computers_persistent where deleted = 0) " +
			"        and status in (" + SharedDiskStatus.ROOT_ENDPOINT_CHOOSEN.getId() + "," + SharedDiskStatus.ROOT_OPERATIONAL.getId() + "))";
	/**
	 * Same check as the previous fragment, but for the pending new designee while the disk waits
	 * in ROOT_NEW_ENDPOINT_CHOOSEN.
	 */
	private static final String SQL_GET_DESIGNATED_TO_NOT_EXISTING_COMPUTER_NEW_PART =
			"  (new_designated_computer_id is not null and " +
			"        new_designated_computer_id not in (select id from dbo.computers_persistent where deleted = 0) " +
			"        and status = " + SharedDiskStatus.ROOT_NEW_ENDPOINT_CHOOSEN.getId() + ") ";
	/**
	 * The placeholder takes one of the two fragments above, chosen by
	 * getSharedDisksWithDesignatedNotExistingComputer.
	 */
	private static final String SQL_GET_DESIGNATED_TO_NOT_EXISTING_COMPUTER =
			" SELECT " + ALL + " FROM " + TABLE_NAME + " where %QUERY_PLACEHOLDER_1%";
	/**
	 * Finds operational disks whose scan template was deleted or no longer exists. A null
	 * scan_template_id makes NOT IN unknown, so such rows are not returned.
	 */
	private static final String SQL_GET_DESIGNATED_TO_NOT_EXISTING_SCAN_TEMPLATE =
			" SELECT " + ALL + " FROM " + TABLE_NAME +
			" where status = " + SharedDiskStatus.ROOT_OPERATIONAL.getId() + " "
			+ "   and scan_template_id not in (select id from sam.scan_templates where is_deleted = 0)";
	/**
	 * Parentless disks that are NEW or CHILD become ROOT_PENDING, and NEW disks with a parent
	 * become CHILD. The WHERE clause limits the update to exactly those two groups.
	 */
	private static final String SQL_SET_AS_CHILD_OR_ROOT =
			" UPDATE " + TABLE_NAME + " SET status = " +
			"   CASE " +
			"     WHEN " +
			"       parent_id IS NULL AND " +
			"       (status = " + SharedDiskStatus.NEW.getId() + " OR status = " + SharedDiskStatus.CHILD.getId() + ") " +
			"     THEN " + SharedDiskStatus.ROOT_PENDING.getId() + 
			"     WHEN parent_id IS NOT NULL AND status = " + SharedDiskStatus.NEW.getId() +
			"     THEN " + SharedDiskStatus.CHILD.getId() +
			"     ELSE status " +
			"   END " +
			" WHERE " +
			"   status = " + SharedDiskStatus.NEW.getId() + " OR " + 
			"   (status = " + SharedDiskStatus.CHILD.getId() + " AND parent_id IS NULL )";
	/**
	 * The first parameter picks disks that have at least one linked computer seen at or after the
	 * bound. The second keeps only operational disks whose designated computer was last seen
	 * before it.
	 */
	private static final String SQL_GET_DESIGNATED_BUT_NOT_ACTIVE =
			" WITH has_active_endpoints(shared_disk_id) AS ( " +
			"   SELECT sd.id " +
			"   FROM " + TABLE_NAME + " sd " +
			"   JOIN " + REL_TABLE_NAME + " rel ON rel.shared_disk_id = sd.id " +
			"   JOIN  ibm.computer_hw  comp ON comp.computer_id = rel.computer_id " +
			"   WHERE comp.last_seen >= ? " +
			"   GROUP BY sd.id " +
			" ) " +
			" SELECT " + ALL + " FROM " + TABLE_NAME + " sd " +
			" JOIN has_active_endpoints tmp ON tmp.shared_disk_id = sd.id " +
			" JOIN  ibm.computer_hw  comp ON comp.computer_id = sd.designated_computer_id " +
			" WHERE " +
			"   sd.status = " + SharedDiskStatus.ROOT_OPERATIONAL.getId() + " AND " +
			"   comp.last_seen < ? ";
	/**
	 * The LEFT JOIN looks for a link between the disk and its own designated computer. A missing
	 * link selects the disk, and this includes a null designated_computer_id, which can never
	 * match. Only the root statuses listed are returned.
	 */
	private static final String SQL_GET_DESIGNATED_AND_UNMOUNTED =
			" WITH designated_unmounted (shared_disk_id) AS ( " +
			"   SELECT sd.id " +
			"   FROM " + TABLE_NAME + " sd " +
			"   LEFT JOIN " + REL_TABLE_NAME + " rel ON rel.shared_disk_id = sd.id AND rel.computer_id = sd.designated_computer_id " +
			"  WHERE rel.computer_id IS NULL " +
			" ) " +
			" SELECT " + ALL + " FROM " + TABLE_NAME + " sd " +
			" JOIN designated_unmounted tmp ON tmp.shared_disk_id = sd.id " +
			" WHERE sd.status IN (" + SharedDiskStatus.ROOT_PENDING.getId() + "," + SharedDiskStatus.ROOT_ENDPOINT_CHOOSEN.getId() + "," + SharedDiskStatus.ROOT_OPERATIONAL.getId() + " )";
	/**
	 * The CTE keeps disks that some other linked computer has reported since the first bound,
	 * excluding both the current and the new designee. The outer query then needs the designation
	 * to be older than the second bound. The disk must also be either waiting for a template on
	 * its first designee or waiting on a new designee.
	 */
	private static final String SQL_GET_DESIGNATED_BUT_NO_RESULTS =
			" WITH has_active_endpoints_other_then_current (shared_disk_id) AS ( " +
			"   SELECT sd.id " +
			"   FROM " + TABLE_NAME + " sd " +
			"   JOIN " + REL_TABLE_NAME + " rel ON rel.shared_disk_id = sd.id " +
			"   JOIN  ibm.computer_hw  comp ON comp.computer_id = rel.computer_id " +
			"   WHERE comp.last_seen >= ? and " +
			"     (sd.designated_computer_id is null or sd.designated_computer_id <> comp.computer_id) and " +
			"     (sd.new_designated_computer_id is null or sd.new_designated_computer_id <> comp.computer_id)" +
			"   GROUP BY sd.id " +
			" ) " +
			" SELECT " + ALL + " FROM " + TABLE_NAME + " sd " +
			" JOIN has_active_endpoints_other_then_current tmp ON tmp.shared_disk_id = sd.id " +
			" WHERE " +
			"   computer_designated_at < ? and " +
			"   (" +
			"      (scan_template_id is null and status = " + SharedDiskStatus.ROOT_ENDPOINT_CHOOSEN.getId() + ") " +
			"     or " +
			"     (new_designated_computer_id is not null and status = " + SharedDiskStatus.ROOT_NEW_ENDPOINT_CHOOSEN.getId() + ") " +
			"  )";
	/**
	 * ROW_NUMBER ranks each disk's linked computers by most recent last_seen, with ties broken by
	 * lower id, and only rank 1 is kept. For example, computers 7 (seen later) and 3 give 7.
	 * ROOT_PENDING disks get the winner as designated_computer_id. ROOT_NEW_PENDING disks keep it
	 * and get the winner as new_designated_computer_id. For ROOT_NEW_PENDING with no designated
	 * computer, "designated_computer_id <> comp.id" is unknown, so no candidate is produced.
	 */
	private static final String SQL_GET_ENDPOINTS_TO_DESIGNATE =
			new StringBuilder(" WITH designations(")
			.append("    id,")
			.append("    status,")
			.append("    type,")
			.append("    designated_computer_id,")
			.append("    computer_designated_at,")
			.append("    new_designated_computer_id,")
			.append("    scan_template_id,")
			.append("    parent_id,")
			.append("    computers_count,")
			.append("    exported_directory,")
			.append("    num ")
			.append(" ) AS ( ")
			.append("   SELECT ")
			.append("     sd.id, ")
			.append("     sd.status, ")
			.append("    sd.type, ")
			.append("    case when status = ").append(SharedDiskStatus.ROOT_PENDING.getId()).append(" then comp.id else sd.designated_computer_id end as designated_computer_id, ")
			.append("    sd.computer_designated_at, ")
			.append("    case when status = ").append(SharedDiskStatus.ROOT_NEW_PENDING.getId()).append(" then comp.id else null end as new_designated_computer_id, ")
			.append("    sd.scan_template_id, ")
			.append("    sd.parent_id, ")
			.append("    sd.computers_count, ")
			.append("    sd.exported_directory, ")
            .append("     ROW_NUMBER() OVER(PARTITION BY sd.id ORDER BY comp.last_seen DESC, comp.id) AS num ")
            .append("   FROM ").append(TABLE_NAME).append(" sd ")
            .append("   JOIN ").append(REL_TABLE_NAME).append(" rel ON rel.shared_disk_id = sd.id ")
            .append("   JOIN dbo.computers comp ON comp.id = rel.computer_id ")
            .append("   WHERE (sd.status = ").append(SharedDiskStatus.ROOT_PENDING.getId()).append(" and (sd.new_designated_computer_id is null or sd.new_designated_computer_id <> comp.id)) ")
            .append("     OR (sd.status = ").append(SharedDiskStatus.ROOT_NEW_PENDING.getId()).append(" and sd.designated_computer_id <> comp.id and (sd.new_designated_computer_id is null or sd.new_designated_computer_id <> comp.id)) ) ")
            .append(" SELECT ").append(ALL).append(" FROM designations ")
            .append(" WHERE num = 1 ")
            .toString();
	/**
	 * A template matches when its name equals the exported directory, its type equals the disk
	 * type, its computer is the designated one, and it is not deleted. Matched disks record the
	 * template id and become ROOT_OPERATIONAL.
	 */
	private static final String SQL_UPDATE_SCAN_TEMPLATE_FOR_DESIGNATED =
			" MERGE INTO " + TABLE_NAME + " sd USING ( " +
			"   SELECT sd.id AS shared_disk_id, st.id AS scan_template_id " +
			"   FROM " + TABLE_NAME + " sd " +
			"   JOIN  sam.scan_templates  st ON " +
			"     sd.exported_directory = st.name AND " +
			"     sd.type = st.type AND " +
			"     sd.designated_computer_id = st.computer_id " +
			"   WHERE sd.status = " + SharedDiskStatus.ROOT_ENDPOINT_CHOOSEN.getId() + " AND st.is_deleted = 0 " +
			" ) tmp ON sd.id = tmp.shared_disk_id " +
			" WHEN MATCHED THEN UPDATE SET " +
			"   scan_template_id = tmp.scan_template_id, " +
			"   status = " + SharedDiskStatus.ROOT_OPERATIONAL.getId() + semicolonForMSSQL();
	/**
	 * For disks waiting on a new designee, a matching template promotes the new designee to
	 * designated_computer_id, clears new_designated_computer_id and marks the disk
	 * ROOT_OPERATIONAL.
	 */
	private static final String SQL_UPDATE_SCAN_TEMPLATE_FOR_NEW_DESIGNATED =
			" MERGE INTO " + TABLE_NAME + " sd USING ( " +
			"   SELECT sd.id AS shared_disk_id, st.id AS scan_template_id, sd.new_designated_computer_id as designated_computer_id " +
			"   FROM " + TABLE_NAME + " sd " +
			"   JOIN  sam.scan_templates  st ON " +
			"     sd.exported_directory = st.name AND " +
			"     sd.type = st.type AND " +
			"     sd.new_designated_computer_id = st.computer_id " +
			"   WHERE sd.status = " + SharedDiskStatus.ROOT_NEW_ENDPOINT_CHOOSEN.getId() + " AND st.is_deleted = 0 " +
			" ) tmp ON sd.id = tmp.shared_disk_id " +
			" WHEN MATCHED THEN UPDATE SET " +
			"   sd.scan_template_id = tmp.scan_template_id, " +
			"sd.designated_computer_id = tmp.designated_computer_id, " +
			"sd.new_designated_computer_id = null, " +
			"   sd.status = " + SharedDiskStatus.ROOT_OPERATIONAL.getId() + semicolonForMSSQL();
	/**
	 * Parameter order is status, designated, designated-at, new designated, template, then id.
	 * This order must stay in step with updateDesignationWithStatus. type, parent_id, count and
	 * directory are not touched.
	 */
	private static final String SQL_UPDATE = 
			"update " + TABLE_NAME + " set status = ?, designated_computer_id = ?, computer_designated_at = ?," +
			" new_designated_computer_id = ?, scan_template_id = ? " + " where id = ? ";

	/**
	 * The id is a long, so concatenating it yields a plain numeric literal.
	 */
	public void deleteByID(long oid) throws SlmException {
		try {
			DBUtility.executeUpdate("delete from "+ TABLE_NAME + " where id = " + oid, getConnection());
		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Writes back the designation fields that a caller changed on a VO returned by one of the
	 * designation queries. Only the statement is closed here, and the connection from
	 * getConnection stays open.
	 */
	public void updateDesignationWithStatus(SharedDiskVO vo) throws SlmException {
		PreparedStatement stmt = null;
		Connection con = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_UPDATE);
			int i = 1;
			// status must be set, because getId is called on it.
			DBUtility.setInteger(stmt, i++, vo.getStatus().getId());
			DBUtility.setOptLong(stmt, i++, vo.getDesignatedComputerId());
			DBUtility.setGmtTimestamp(stmt, i++, vo.getComputerDesignatedAt());
			DBUtility.setOptLong(stmt, i++, vo.getNewDesignatedComputerId());
			DBUtility.setOptLong(stmt, i++, vo.getScanTemplateId());
			DBUtility.setLong(stmt, i++, vo.getOid());
			DBUtility.executeUpdate(stmt);
		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Inserts every column of each VO, executing one row at a time. A non-SharedDiskVO element
	 * throws, and the rows already executed before it remain.
	 */
	@Override
	protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_INSERT_ALL);
			for (PersistentVO pVO : pVOs) {
				SharedDiskVO vo = null;
				if (pVO instanceof SharedDiskVO) {
					vo = (SharedDiskVO)pVO;
				} else {
					throw objectTypeIncorrectSlmException();
				}
				fillStatementFromVO(stmt, vo);
				DBUtility.executeUpdate(stmt);
			}
		} catch (SQLException e) {
			LT.error("doInsert", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Reads back what insertAllRelsToTemp wrote, ordered by computer and then disk. The third
	 * column here is the raw mount point, not an adm.paths value.
	 */
	public List<SharedDiskComputerRelVO> loadTemp() throws SlmException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		List<SharedDiskComputerRelVO> result = new ArrayList<SharedDiskComputerRelVO>();
		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL_LOAD_TEMP);
			while(rs.next()) {
				result.add(createRelVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Only VOs flagged through setUpdated(true) are added to the batch. Others are skipped even if
	 * their parentId differs from the database.
	 */
	public void updateParentIdForMarkedRecords(List<SharedDiskVO> list) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_UPDATE_PARENT_ID);
			for (SharedDiskVO vo : list) {
				if (vo.isUpdated()) {
					DBUtility.setOptLong(stmt, 1, vo.getParentId());
					DBUtility.setLong(stmt, 2, vo.getOid());
					DBUtility.addBatchUpdate(stmt);
				}
			}
			DBUtility.sendBatchUpdate(stmt);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/**
	 * Links of deleted or missing computers are removed first, so that both count statements
	 * exclude those computers.
	 */
	public void updateComputersCount() throws SlmException {
		update(SQL_DELETE_RELS_FOR_DELETED_COMPUTERS_GLOBAL);
		update(SQL_UPDATE_COMPUTERS_COUNT_PART1);
		update(SQL_UPDATE_COMPUTERS_COUNT_PART2);
	}

	/**
	 * Run this after updateComputersCount, because it deletes on computers_count = 0.
	 */
	public void deleteIfNoComputersConnectedNotScanned() throws SlmException {
		update(SQL_DELETE_IF_NO_COMPUTERS_CONNECTED_NOT_SCANNED);
	}

	/**
	 * Returns stored links ordered by computer and then disk, with mountPoint filled from
	 * adm.paths.
	 */
	public List<SharedDiskComputerRelVO> getAllRelsSorted() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SharedDiskComputerRelVO> result = new LinkedList<SharedDiskDAO.SharedDiskComputerRelVO>();
		try {
			stmt = conn.prepareStatement(SQL_GET_ALL_RELS_SORTED);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createRelVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getAllSharedDisks", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Reads columns 1 to 3 by position, so each query it serves must select computer id, disk id
	 * and mount point or path in that order.
	 */
	private SharedDiskComputerRelVO createRelVOFromResultSet(ResultSet rs) throws SQLException {
		int i = 1;
		SharedDiskComputerRelVO vo = new SharedDiskComputerRelVO();
		vo.setComputerId(DBUtility.getLong(rs, i++));
		vo.setSharedDisksId(DBUtility.getLong(rs, i++));
		vo.setMountPoint(DBUtility.getString(rs, i++));
		return vo;
	}

	/**
	 * An empty list returns before a connection is taken. The temp table must already exist from
	 * prepareTable, and the path id column is filled by the table itself.
	 */
	public void insertAllRelsToTemp(List<SharedDiskComputerRelVO> sharedDisksRels) throws SlmException {
		if (sharedDisksRels.isEmpty()) {
			return;
		}
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_INSERT_TEMP);
			for (SharedDiskComputerRelVO vo : sharedDisksRels) {
				int i = 1;
				DBUtility.setLong(stmt, i++, vo.getComputerId());
				DBUtility.setLong(stmt, i++, vo.getSharedDisksId());
				DBUtility.setString(stmt, i++, vo.getMountPoint());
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
	 * Inserts only id, type and exported directory. Every other column gets the table's default or
	 * null until a later update.
	 */
	public void insertAll(List<SharedDiskVO> newShares) throws SlmException {
		if (newShares.isEmpty()) {
			return;
		}
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_INSERT);
			for (SharedDiskVO vo : newShares) {
				int i = 1;
				DBUtility.setLong(stmt, i++, vo.getOid());
				DBUtility.setInteger(stmt, i++, vo.getType().getId());
				DBUtility.setString(stmt, i++, vo.getExportedDirectory());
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
	 * Must run after the temp table is filled and before getAllRelsSorted is relied on, since that
	 * query inner-joins links to adm.paths.
	 */
	public void insertPaths() throws SlmException {
		batchUpdate(SQL_INSERT_PATHS, BATCH_SIZE_FOR_INSERT);
	}

	/**
	 * Removes stale links of the processed computers, then links of deleted computers in the
	 * datasource, then inserts new links from the temp table. datasourceId must not be null,
	 * because toString is called on it.
	 */
	public void insertNewRels(Set<Long> processedComputers, Long datasourceId) throws SlmException {
		PreparedStatement stmt = null;
		Connection conn = getConnection();
		// Remove relations of the processed computers that are no longer reported
		try(SessionTmpTable tmpTable = new SessionTmpTable(conn, processedComputers)) {
			stmt = conn.prepareStatement(SQL_DELETE_NO_LONGER_VALID_RELS
					.replaceFirst("%QUERY_PLACEHOLDER_1%", tmpTable.returnSelect()));
			stmt.execute();
			conn.commit();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
		batchUpdate(SQL_DELETE_RELS_FOR_DELETED_COMPUTERS.replaceFirst("%QUERY_PLACEHOLDER_1%", datasourceId.toString()), BATCH_SIZE_FOR_INSERT);

		batchUpdate(SQL_INSERT_OR_UPDATE_RELS, BATCH_SIZE_FOR_INSERT);
	}

	/**
	 * Drops any leftover temp table before creating it, so each pass starts with an empty one.
	 */
	public void prepareTable() throws SlmException {
		Connection connection = null;
		try {
			connection = getConnection();
			DBUtility.dropTable(TMP_REL_TABLE_NAME, connection, true);
			DBUtility.executeStatement(connection, SQL_CREATE_TMP_TABLE);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		}
	}

	public void dropTable() throws SlmException {
		DBUtility.dropTable(TMP_REL_TABLE_NAME, getConnection(), true);
	}

	public void markDisksToReprocess() throws SlmException {
		update(SQL_MARK_DISKS_TO_REPROCESS);
	}

	public void restoreMarkedToReprocessWhenNewRootWasLost() throws SlmException {
		update(SQL_RESTORE_MARKED_TO_REPROCESS_WHEN_NEW_ROOT_LOST);
	}

	/**
	 * Keys the map by exported directory only. When two rows share a directory but differ in type,
	 * the row read later replaces the earlier one.
	 */
	public Map<String, SharedDiskVO> getAllSharedDisks() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, SharedDiskVO> result = new HashMap<String, SharedDiskDAO.SharedDiskVO>();
		try {
			stmt = conn.prepareStatement(SQL_GET_ALL);
			rs = stmt.executeQuery();
			while (rs.next()) {
				SharedDiskVO vo = createVOFromResultSet(rs);
				result.put(vo.getExportedDirectory(), vo);
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getAllSharedDisks", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Shared runner for parameterless queries whose columns follow ALL, returning rows in the
	 * order the query produced.
	 */
	private List<SharedDiskVO> getShareDisksUsingQueryAsList(String query) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SharedDiskVO> result = new LinkedList<SharedDiskDAO.SharedDiskVO>();
		try {
			stmt = conn.prepareStatement(query);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getShareDisksUsingQuery", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * With the flag false, the WHERE clause restricts the result to disks that still have at least
	 * one linked computer. The directory-first order is kept either way.
	 */
	public List<SharedDiskVO> getAllSharedDisksSorted(boolean includeSharesWithoutComputers) throws SlmException {
		return getShareDisksUsingQueryAsList(
				SQL_GET_ALL_SORTED.replaceFirst("%QUERY_PLACEHOLDER_1%", 
						includeSharesWithoutComputers ? "" : WHERE_COMPUTERS_COUNT_GRATHER_THEN_ZERO));
	}

	/**
	 * Includes disks that have a designated computer, unlike
	 * deleteIfNoComputersConnectedNotScanned.
	 */
	public List<SharedDiskVO> getSharedDisksWithoutComputers() throws SlmException {
		return getShareDisksUsingQueryAsList(SQL_GET_SHARED_DISKS_TO_REMOVE);
	}

	/**
	 * true checks the pending new designee in ROOT_NEW_ENDPOINT_CHOOSEN. false checks the current
	 * designee in ROOT_ENDPOINT_CHOOSEN or ROOT_OPERATIONAL.
	 */
	public List<SharedDiskVO> getSharedDisksWithDesignatedNotExistingComputer(boolean isNewDesignationCheck) throws SlmException {
		return getShareDisksUsingQueryAsList(SQL_GET_DESIGNATED_TO_NOT_EXISTING_COMPUTER
				.replaceFirst("%QUERY_PLACEHOLDER_1%", isNewDesignationCheck ?
						SQL_GET_DESIGNATED_TO_NOT_EXISTING_COMPUTER_NEW_PART : SQL_GET_DESIGNATED_TO_NOT_EXISTING_COMPUTER_NOT_NEW_PART));
	}

	public List<SharedDiskVO> getSharedDisksWithDesignatedToNotExistingScanTemplate() throws SlmException {
		return getShareDisksUsingQueryAsList(SQL_GET_DESIGNATED_TO_NOT_EXISTING_SCAN_TEMPLATE);
	}

	public List<SharedDiskVO> getSharedDisksThatAreNotLongerRoots() throws SlmException {
		return getShareDisksUsingQueryAsList(SQL_GET_NOT_LONGER_ROOTS);
	}

	public void setAsChildOrRoot() throws SlmException {
		update(SQL_SET_AS_CHILD_OR_ROOT);
	}

	/**
	 * lastSeen is the bound for another computer counting as active. maxWaitDate is compared with
	 * computer_designated_at, so only older designations are returned.
	 */
	public List<SharedDiskVO> getDesignatedButNotResultsForLongPeriodOfTime(Date lastSeen, Date maxWaitDate) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SharedDiskVO> result = new ArrayList<SharedDiskDAO.SharedDiskVO>();
		try {
			stmt = conn.prepareStatement(SQL_GET_DESIGNATED_BUT_NO_RESULTS);
			int i = 1;
			DBUtility.setGmtTimestamp(stmt, i++, lastSeen);
			DBUtility.setGmtTimestamp(stmt, i++, maxWaitDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getDesignatedButNotActive", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * The same instant is bound to both parameters. A disk qualifies when some linked computer was
	 * seen at or after it and its designee was last seen before it.
	 */
	public List<SharedDiskVO> getDesignatedButNotActive(Date lastSeen) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SharedDiskVO> result = new ArrayList<SharedDiskDAO.SharedDiskVO>();
		try {
			stmt = conn.prepareStatement(SQL_GET_DESIGNATED_BUT_NOT_ACTIVE);
			int i = 1;
			DBUtility.setGmtTimestamp(stmt, i++, lastSeen);
			DBUtility.setGmtTimestamp(stmt, i++, lastSeen);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getDesignatedButNotActive", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	public List<SharedDiskVO> getDesignatedAndUnmounted() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SharedDiskVO> result = new ArrayList<SharedDiskDAO.SharedDiskVO>();
		try {
			stmt = conn.prepareStatement(SQL_GET_DESIGNATED_AND_UNMOUNTED);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getDesignatedAndUnmounted", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * Each returned VO already carries the chosen computer in designated_computer_id or
	 * new_designated_computer_id, but the database is unchanged until it is written back.
	 */
	public List<SharedDiskVO> getCandidatesForDesignations() throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SharedDiskVO> result = new ArrayList<SharedDiskDAO.SharedDiskVO>();
		try {
			stmt = conn.prepareStatement(SQL_GET_ENDPOINTS_TO_DESIGNATE);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASS_NAME, "getCandidatesForDesignations", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * The first MERGE handles only ROOT_ENDPOINT_CHOOSEN and the second only
	 * ROOT_NEW_ENDPOINT_CHOOSEN. A disk changed by one therefore no longer matches the other.
	 */
	public void updateScanTemplateForDesignated() throws SlmException {
		update(SQL_UPDATE_SCAN_TEMPLATE_FOR_DESIGNATED);
		update(SQL_UPDATE_SCAN_TEMPLATE_FOR_NEW_DESIGNATED);
	}

	@Override
	protected SharedDiskVO createVOFromResultSet(ResultSet rs) throws SQLException {
		int i = 1;
		SharedDiskVO vo = new SharedDiskVO();
		vo.setOid(DBUtility.getLong(rs, i++));
		vo.setStatus(SharedDiskStatus.getInstanceByValue(DBUtility.getInteger(rs, i++)));
		vo.setType(ScanTemplateType.getInstanceByValue(DBUtility.getInteger(rs, i++)));
		vo.setDesignatedComputerId(DBUtility.getOptLong(rs, i++));
		vo.setComputerDesignatedAt(DBUtility.getGmtTimestamp(rs, i++));
		vo.setNewDesignatedComputerId(DBUtility.getOptLong(rs, i++));
		vo.setScanTemplateId(DBUtility.getOptLong(rs, i++));
		vo.setParentId(DBUtility.getOptLong(rs, i++));
		vo.setComputersCount(DBUtility.getInteger(rs, i++));
		vo.setExportedDirectory(DBUtility.getString(rs, i++));
		return vo;
	}

	@Override
	protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO vo)
			throws SQLException {
		SharedDiskVO auVO = (SharedDiskVO)vo;
		int i = 1;
		DBUtility.setLong(stmt, i++, auVO.getOid());
		DBUtility.setInteger(stmt, i++, auVO.getStatus().getId());
		DBUtility.setInteger(stmt, i++, auVO.getType().getId());
		DBUtility.setOptLong(stmt, i++, auVO.getDesignatedComputerId());
		DBUtility.setGmtTimestamp(stmt, i++, auVO.getComputerDesignatedAt());
		DBUtility.setOptLong(stmt, i++, auVO.getNewDesignatedComputerId());
		DBUtility.setOptLong(stmt, i++, auVO.getScanTemplateId());
		DBUtility.setOptLong(stmt, i++, auVO.getParentId());
		DBUtility.setOptInteger(stmt, i++, auVO.getComputersCount());
		DBUtility.setString(stmt, i++, auVO.getExportedDirectory());
	}

	/**
	 * mountPoint holds the raw mount point when read from or written to the temp table, and the
	 * adm.paths path when read by getAllRelsSorted.
	 */
	public static class SharedDiskComputerRelVO extends PersistentVO {

		private Long computerId;
		private Long sharedDisksId;
		private String mountPoint;

		public SharedDiskComputerRelVO() {

		}

		public SharedDiskComputerRelVO(Long computerId, Long sharedDisksId,String mountPoint) {
			this.computerId = computerId;
			this.sharedDisksId = sharedDisksId;
			this.mountPoint = mountPoint;
		}

		public Long getComputerId() {
			return computerId;
		}
		public void setComputerId(Long computerId) {
			this.computerId = computerId;
		}
		public Long getSharedDisksId() {
			return sharedDisksId;
		}
		public void setSharedDisksId(Long sharedDisksId) {
			this.sharedDisksId = sharedDisksId;
		}
		public String getMountPoint() {
			return mountPoint;
		}
		public void setMountPoint(String mountPoint) {
			this.mountPoint = mountPoint;
		}

		@Override
		public String toString() {
			return "SharedDiskComputerRelVO [computerId=" + computerId + ", sharedDisksId="
					+ sharedDisksId + ", mountPoint=" + mountPoint + "]";
		}
	}

	/**
	 * The updated flag is never stored in the database. It only selects which VOs
	 * updateParentIdForMarkedRecords writes.
	 */
	public static class SharedDiskVO extends PersistentVO {

		private ScanTemplateType type;
		private String exportedDirectory;
		private SharedDiskStatus status;
		private Long designatedComputerId;
		private Timestamp computerDesignatedAt;
		private Long newDesignatedComputerId;
		private Long scanTemplateId;
		private Long parentId;
		private Integer computersCount;
		private boolean updated = false;

		public SharedDiskVO(Long oid, String exportedDirectory, ScanTemplateType type) {
			super();
			this.oid = oid;
			this.exportedDirectory = exportedDirectory;
			this.type = type;
		}

		public SharedDiskVO() {
		}

		public SharedDiskVO(long id, ScanTemplateType type, String exportedDirectory, 
				SharedDiskStatus status, Long designatedComputerId, Timestamp computerDesignatedAt,
				Long newDesignatedComputerId, Long scanTemplateId,
				Long parentId, Integer computersCount) {
			super();
			this.oid = id;
			this.type = type;
			this.exportedDirectory = exportedDirectory;
			this.status = status;
			this.designatedComputerId = designatedComputerId;
			this.computerDesignatedAt = computerDesignatedAt;
			this.newDesignatedComputerId = newDesignatedComputerId;
			this.scanTemplateId = scanTemplateId;
			this.parentId = parentId;
			this.computersCount = computersCount;
		}

		public Timestamp getComputerDesignatedAt() {
			return computerDesignatedAt;
		}
		public void setComputerDesignatedAt(Timestamp computerDesignatedAt) {
			this.computerDesignatedAt = computerDesignatedAt;
		}
		public Long getNewDesignatedComputerId() {
			return newDesignatedComputerId;
		}
		public void setNewDesignatedComputerId(Long newDesignatedComputerId) {
			this.newDesignatedComputerId = newDesignatedComputerId;
		}

		public ScanTemplateType getType() {
			return type;
		}
		public void setType(ScanTemplateType type) {
			this.type = type;
		}
		public String getExportedDirectory() {
			return exportedDirectory;
		}
		/**
		 * Strips a single trailing '/'. For example "/export/home/" becomes "/export/home", and
		 * "/" becomes an empty string. The directory must not be null.
		 */
		public String getExportedDirectoryWithoutFileSeparator() {
			if (exportedDirectory.endsWith("/")) {
				return exportedDirectory.substring(0, exportedDirectory.length() - 1);
			}
			return exportedDirectory;
		}
		public void setExportedDirectory(String exportedDirectory) {
			this.exportedDirectory = exportedDirectory;
		}
		public SharedDiskStatus getStatus() {
			return status;
		}
		public void setStatus(SharedDiskStatus status) {
			this.status = status;
		}
		public Long getDesignatedComputerId() {
			return designatedComputerId;
		}
		public void setDesignatedComputerId(Long designatedComputerId) {
			this.designatedComputerId = designatedComputerId;
		}
		public Long getScanTemplateId() {
			return scanTemplateId;
		}
		public void setScanTemplateId(Long scanTemplateId) {
			this.scanTemplateId = scanTemplateId;
		}
		public Long getParentId() {
			return parentId;
		}
		public void setParentId(Long parentId) {
			this.parentId = parentId;
		}
		public Integer getComputersCount() {
			return computersCount;
		}
		public void setComputersCount(Integer computersCount) {
			this.computersCount = computersCount;
		}

		public boolean isUpdated() {
			return updated;
		}

		public void setUpdated(boolean updated) {
			this.updated = updated;
		}

		@Override
		public String toString() {
			return "SharedDiskVO [type=" + type + ", exportedDirectory="
					+ exportedDirectory + ", status=" + status
					+ ", designatedComputerId=" + designatedComputerId
					+ ", computerDesignatedAt=" + computerDesignatedAt
					+ ", newDesignatedComputerId=" + newDesignatedComputerId
					+ ", scanTemplateId=" + scanTemplateId + ", parentId="
					+ parentId + ", computersCount=" + computersCount
					+ ", updated=" + updated + ", oid=" + oid + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((exportedDirectory == null) ? 0 : exportedDirectory.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SharedDiskVO other = (SharedDiskVO) obj;
			if (exportedDirectory == null) {
				if (other.exportedDirectory != null) {
					return false;
				}
			} else if (!exportedDirectory.equals(other.exportedDirectory)) {
				return false;
			}
			if (type != other.type) {
				return false;
			}
			return true;
		}
	}
}
