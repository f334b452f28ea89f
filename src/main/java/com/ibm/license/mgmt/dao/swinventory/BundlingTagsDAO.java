/*
 * Stages unprocessed bundling tag facts in the temporary table adm.bundling_tags_tmp and finds the
 * product inventory instances they should be reassigned to. The facts are matched to current
 * inventory, signatures, isotags and part numbers. The temporary table is the shared state:
 * createBundlingTagTempTable must run first, and fillTempTableWithReleases should follow it,
 * because getInstancesToReassign reads the release column that it sets. The caller then passes the
 * resulting pairs to fillBundlingTagsTableWithProcessedTags, and setBundlingTagsFactsFlag marks
 * their facts as processed. dropTmpTable removes the staging table at the end.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BundlingTagsDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = BundlingTagsDAO.class.getName();

	/**
	 * Both names carry leading and trailing spaces, so they can be concatenated straight into SQL
	 * text without adding separators.
	 */
	private static final String TEMP_BT_TABLE_NAME = " adm.bundling_tags_tmp ";
	private static final String TEMP_INST_TABLE_NAME = " adm.bundling_tags_inst_tmp ";

	// bundling tags temp table
	private static final String SQL_CREATE_TEMP_BT_TABLE = createTable(TEMP_BT_TABLE_NAME, "(" + " bundling_tag_id bigint not null,"
			+ " computer_id bigint not null," + " component_id bigint not null," + " product_id bigint not null," + " metric_id smallint not null,"
			+ " release_id bigint " + ") ", " not logged initially ");

	/**
	 * Holds only bundling tag id and product inventory id pairs;
	 * fillBundlingTagsTableWithProcessedTags creates, fills and drops it within one call.
	 */
	private static final String SQL_CREATE_INST_TEMP_TABLE = createTable(TEMP_INST_TABLE_NAME, "(" + " bundling_tag_id bigint not null,"
			+ " prod_inv_id bigint not null " + ") ", " not logged initially ");

	/**
	 * Parameter 1 is the bundling tag id and parameter 2 is the product inventory id.
	 */
	private static final String SQL_INSERT_INTO_TEMP_INST_TABLE = "insert into " + TEMP_INST_TABLE_NAME
			+ "(bundling_tag_id, prod_inv_id) values(?,?) ";

	// fills bundling tags temp table WITHOUT RELEASES!!!
	// releases are being selected in other query
	private static final String SQL_FILL_TEMP_TABLE = "insert into " + TEMP_BT_TABLE_NAME
			+ " ("
			+ "   bundling_tag_id, "
			+ "   computer_id, "
			+ "   component_id, "
			+ "   product_id, "
			+ "   metric_id "
			+ ")"
			+ "select "
			+ "   b.id, "
			+ "   b.computer_id, "
			+ "   cp.id as component_id, "
			+ "   n.product_id, "
			+ "   n.metric_id "
			+ "from sam.bundling_tag_facts_scd b "
			+ "inner join adm.prod_inv pi on pi.computer_id = b.computer_id and pi.end_time = "
			+ DBUtility.printMaxTimestamp()
			+ " "
			+ "inner join sam.software_components_persistent cp on pi.component_id = cp.id and cp.deleted = 0 "
			+ "inner join sam.signatures_scd ss on cp.guid = ss.discoverable_guid and ss.valid_to = "
			+ DBUtility.printMaxTimestamp()
			+ " "
			+ "inner join sam.isotag_rules_persistent rp on rp.signature_id = ss.id and rp.deleted = 0 "
			+ "inner join sam.isotags i on rp.isotag_id = i.id and b.persistent_id = i.persistent_id "
			+ "inner join sam.isotag_facts_scd ifs on ifs.isotag_id = i.id and ifs.install_path = b.install_path "
			+ "   and ifs.computer_id = b.computer_id and ifs.valid_to = "
			+ DBUtility.printMaxTimestamp()
			+ " "
			+ "inner join adm.part_numbers n on b.part_number = n.part_number "
			+ "inner join sam.software_titles_scd sts on n.product_id = sts.id and sts.valid_to = "
			+ DBUtility.printMaxTimestamp()
			+ " and is_component = 0 "
		// choose only one product for isotag from group of equal products
		// group of equal products is when more than one product
		// detected on one path is connected through the isotag and product has already pn assigned
		// select the product with the minimal name from these products
			+ "inner join ( "
			+ "select "
			+ "   min(sts.name) as min_product_name, "
			+ "   b.computer_id, "
			+ "   b.install_path, "
			+ "   b.persistent_id "
			+ "   from sam.bundling_tag_facts_scd b "
			+ "   inner join adm.part_numbers n on b.part_number = n.part_number "
			+ "   inner join sam.software_titles_scd sts on n.product_id = sts.id and sts.valid_to = "
			+ DBUtility.printMaxTimestamp()
			+ " and is_component = 0 "
			+ "   group by b.computer_id, b.install_path, b.persistent_id "
			+ ") as tmp "
			+ "on sts.name = tmp.min_product_name and b.computer_id = tmp.computer_id and b.install_path "
			+ collate()
			+ " = tmp.install_path "
			+ collate()
			+ " and b.persistent_id = tmp.persistent_id "
			+ "where b.is_processed = 0 and b.valid_to = "
			+ DBUtility.printMaxTimestamp();

	/**
	 * Numbers the rows of each bundling_tag_id partition and deletes every row after the first, so
	 * each tag keeps exactly one row; for a tag with three rows numbered 1, 2, 3, rows 2 and 3 are
	 * deleted. No ordering is given, so which row survives is not defined.
	 */
	private static final String SQL_REMOVE_DUPLICATE_IN_TMP_TABLE_DB2 = "delete from (" +
			"select ROWNUMBER() OVER (PARTITION BY bundling_tag_id) AS cnt " +
			"from " + TEMP_BT_TABLE_NAME + " " +
			") as duplicate " +
			"where cnt > 1"
			+ semicolonForMSSQL();
	/**
	 * Same effect for SQL Server through a deletable CTE; ordering by the partition key itself
	 * gives no real order among equal ids, so the surviving row is again arbitrary.
	 */
	private static final String SQL_REMOVE_DUPLICATE_IN_TMP_TABLE_MSSQL = "with duplicate as " +
			"( " +
			"select bundling_tag_id, " +
			"row_number () over " +
			"( PARTITION BY bundling_tag_id order by bundling_tag_id desc ) as cnt " +
			"FROM " + TEMP_BT_TABLE_NAME + " " +
			") " +
			"DELETE FROM duplicate WHERE cnt > 1";

	/**
	 * The dialect is chosen once, when the class is initialised, not per call.
	 */
	private static final String SQL_REMOVE_DUPLICATE_IN_TMP_TABLE = isDB2() ? SQL_REMOVE_DUPLICATE_IN_TMP_TABLE_DB2
			: SQL_REMOVE_DUPLICATE_IN_TMP_TABLE_MSSQL;

	// release should be the highest one AND have default pn's for product and metric from found pn
	private static final String SQL_FILL_RELEASES_IN_TMP_TABLE = "merge into " + TEMP_BT_TABLE_NAME + " as target " +
			"using ( " +
			"   select distinct " +
			"   b.release_id,  b.component_id, b.product_id " +
			"   from adm.branch b inner join sam.software_title_releases r on b.release_id = r.id " +
			"   inner join sam.products_metrics pm on pm.product_id = b.product_id and pm.metric_id = b.metric_id " +
			"       and pm.is_default = 1 " +
			"   inner join " +
			"   ( " +
			"	   select " +
			"	   max(adm.release_to_int(r.release)) as rint,  b.component_id, b.product_id "
			+ "		   from adm.branch b inner join sam.software_title_releases r on b.release_id = r.id "
			+ "      inner join sam.products_metrics pm on pm.product_id = b.product_id and pm.metric_id = b.metric_id "
			+ "          and pm.is_default = 1 "
			+ "	   where is_deleted = 0 "
			+ "	   group by  b.component_id, b.product_id "
			+
			"   ) as tmp on tmp.rint = adm.release_to_int" +
			"(r.release) and b.component_id = tmp.component_id and b.product_id = tmp.product_id "
			+
			"   where is_deleted = 0 " +
			") as tmp on target.component_id = tmp.component_id and target.product_id = tmp.product_id " +
			"when matched then update set target.release_id = tmp.release_id "
			+ semicolonForMSSQL();

	/**
	 * For each product and release name, selects the release whose adm.release_to_int value is the
	 * highest. The text ends with "in " so the caller must append a parenthesised id list or
	 * subselect. A product with several release names yields several rows.
	 */
	private static final String SQL_FIND_MAX_RELEASE_FOR_PRODUCT_IDS = "select p.id, r.id "
			+ "from sam.software_titles p "
			+ "inner join sam.software_title_versions v on v.software_title_id = p.id and p.is_component = 0 "
			+ "inner join sam.software_title_releases r on r.software_title_version_id = v.id and r.is_component = 0 "
			+ "inner join ( "
			+ "   select "
			+ "   p.id, r.name, max(adm.release_to_int"
			+ "(r.release)) as max_rel "
			+ "   from sam.software_titles p "
			+ "   inner join sam.software_title_versions v on v.software_title_id = p.id "
			+ "   and p.is_component = 0 "
			+ "   inner join sam.software_title_releases r on r.software_title_version_id = v.id "
			+ "   and r.is_component = 0 "
			+ "   group by p.id, p.name, r.name "
			+ ") as mr on mr.id = p.id and mr.name = r.name and mr.max_rel = adm.release_to_int"
			+ "(r.release) "
			+ "where p.id in ";

	/**
	 * Matches staged rows to inventory on the same computer and component, only for the two bundle
	 * types listed, and only where the instance path equals the fact's install path under the
	 * collation. The left join keeps instances with no branch, giving a null old release. Column
	 * order here must match the index reads in getInstancesToReassign.
	 */
	private static final String SQL_FIND_INSTANCES_TO_REASSIGN = "select distinct "
			+
			"   pi.id as prod_inv_id, "
			+
			"   pi.bundle_type, "
			+
			"   pi.branch_id as old_branch_id, "
			+
			"   br.release_id as old_release_id, "
			+
			"   t.bundling_tag_id, "
			+
			"   t.computer_id, "
			+
			"   t.component_id, "
			+
			"   t.release_id, "
			+
			"   t.product_id, "
			+
			"   t.metric_id, "
			+
			"   pi.bundle_id as old_bundle_id "
			+
			"from " + TEMP_BT_TABLE_NAME + " t "
			+
			"inner join sam.bundling_tag_facts_scd b on t.bundling_tag_id = b.id "
			+
			"inner join adm.prod_inv pi on t.computer_id = pi.computer_id and t.component_id = pi.component_id "
			+ "   and pi.bundle_type in (" + BundleType.SIMPLE.getDbValue() + ", "
			+ BundleType.COMPLEX_SERVER_DEFINED.getDbValue() + ") "+
			"inner join adm.paths p on pi.path_id = p.id and b.install_path " + collate() + " = p.path " + collate() + " "+
			"left outer join adm.branch br on pi.branch_id = br.id ";

	/**
	 * Inserts only pairs not already present, so rerunning with the same pairs adds no duplicate
	 * rows to adm.bundling_tags.
	 */
	private static final String SQL_FILL_BUNDLING_TAGS_TABLE = "merge into adm.bundling_tags bt "
			+
			"using ( " +
			"   select " +
			"   bundling_tag_id, prod_inv_id " +
			"   from " + TEMP_INST_TABLE_NAME +
			") as tmp on bt.bundling_tag_id = tmp.bundling_tag_id and bt.prod_inv_id = tmp.prod_inv_id " +
			"when not matched then insert ( " +
			"   bundling_tag_id, prod_inv_id " +
			") values (tmp.bundling_tag_id, tmp.prod_inv_id) "
			+ semicolonForMSSQL();

	/**
	 * Flags a fact only if its id appears in adm.bundling_tags. A fact that produced no reassigned
	 * instance stays at is_processed = 0, and the fill query selects it again on the next run.
	 */
	private static final String SQL_MARK_BTF_AS_PROCESSED = "merge into sam.bundling_tag_facts_scd btf " +
			"using ( " +
			"   select distinct " +
			"   bundling_tag_id " +
			"   from adm.bundling_tags " +
			") as bt on btf.id = bt.bundling_tag_id and btf.is_processed = 0 " +
			"when matched then update set btf.is_processed = 1 "
			+ semicolonForMSSQL();

	/**
	 * Rebuilds and fills the staging table, then commits through the transaction manager so the
	 * later methods see committed rows. The fill inserts no release ids; those are set by
	 * fillTempTableWithReleases.
	 */
	public void createBundlingTagTempTable() throws SlmException {
		LT.debug(CLASS_NAME, "createBundlingTagTempTable", "Trying to create table:" + TEMP_BT_TABLE_NAME);

		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ITransactionManager trMgr = TransactionManagerFactory.getTransactionManager();
		try {
			// Dropping first lets the create succeed even when a table from an earlier run still
			// exists.
			DBUtility.dropTable(TEMP_BT_TABLE_NAME, conn, true);

			stmt = conn.prepareStatement(SQL_CREATE_TEMP_BT_TABLE);
			stmt.execute();
			DBUtility.close(stmt);

			// The table is locked, with up to three attempts, before the insert-select fills it.
			DBUtility.lockTableTryMultipleTimes(conn, TEMP_BT_TABLE_NAME, 3, true);

			stmt = conn.prepareStatement(SQL_FILL_TEMP_TABLE);
			stmt.execute();
			DBUtility.close(stmt);

			trMgr.commit();
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "createBundlingTagTempTable");
			throw SqlUtility.sqlToSlmException(e);
		} catch (TransactionException e) {
			LT.error(CLASS_NAME, "createBundlingTagTempTable", e);
			// Transaction failures are rethrown as SlmException carrying the same error code and
			// text parameters.
			throw new SlmException(e.getErrorCode(), e.getImplementation().getTextParameters());
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}

	/**
	 * Drops only the bundling tags staging table; the instance pairs table is dropped inside
	 * fillBundlingTagsTableWithProcessedTags.
	 */
	public void dropTmpTable() throws SlmException {
		DBUtility.dropTable(TEMP_BT_TABLE_NAME, getConnection(), true);
	}

	/**
	 * Builds one BundlingTagsInfo per result row of the reassignment query. Each row keeps the tag
	 * id, product id and bundle type alongside a value object that holds the old and new placement
	 * of the instance. The list keeps the row order returned by the database.
	 */
	public List<BundlingTagsInfo> getInstancesToReassign() throws SlmException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<BundlingTagsInfo> list = new LinkedList<>();
		try {
			ps = getConnection().prepareStatement(SQL_FIND_INSTANCES_TO_REASSIGN);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The index advances after every read, so the reads must stay in the exact column
				// order of the select list.
				int i = 1;
				TempRebundleInfoDAO.TempRebundleInfoVO vo = new TempRebundleInfoDAO.TempRebundleInfoVO();
				vo.setProdInvId(DBUtility.getLong(rs, i++));
				short bundleType = DBUtility.getShort(rs, i++);
				vo.setOldBranchId(DBUtility.getLong(rs, i++));
				Long oldReleaseId = DBUtility.getOptLong(rs, i++);
				// A null old release, from an instance with no branch, is stored as -1.
				vo.setOldReleaseId(oldReleaseId == null ? -1L : oldReleaseId.longValue());
				Long bundlingTagId = DBUtility.getLong(rs, i++);
				vo.setComputerId(DBUtility.getLong(rs, i++));
				vo.setComponentId(DBUtility.getLong(rs, i++));
				Long releaseId = DBUtility.getOptLong(rs, i++);
				// A staged row that the release merge did not match keeps a null release_id and is
				// stored here as -1.
				vo.setReleaseId(releaseId == null ? -1L : releaseId.longValue());
				Long productId = DBUtility.getLong(rs, i++);
				// Every instance found through bundling tags gets the same confidence level, 99,
				// and bundle rules value, "8".
				vo.setConfidenceLevel((short) 99);
				vo.setBundleRules("8");
				vo.setMetricId(DBUtility.getShort(rs, i++));
				vo.setOldBundleId(DBUtility.getLong(rs, i++));

				// Store the data
				BundlingTagsInfo bti = new BundlingTagsInfo(bundlingTagId, productId, bundleType, vo);
				list.add(bti);
			}
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "getInstancesToReassign");
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(ps);
		}
		return list;
	}

	/**
	 * First sets release_id on staged rows whose component and product have a non-deleted branch
	 * with a default metric, choosing the release with the highest adm.release_to_int value. It
	 * then trims the table to one row per bundling tag and logs a warning if any rows were
	 * removed.
	 */
	public void fillTempTableWithReleases() throws SlmException {
		try {
			int deleted = 0;
			DBUtility.executeUpdate(SQL_FILL_RELEASES_IN_TMP_TABLE, getConnection());
			deleted = DBUtility.executeUpdate(SQL_REMOVE_DUPLICATE_IN_TMP_TABLE, getConnection());
			if (deleted > 0) {
				LT.warning(CLASS_NAME, "Remove duplicates from bundling tags.");
			}
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "fillTempTableWithReleases");
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Writes the tag and instance pairs to adm.bundling_tags through a fresh instance pairs table.
	 * The pairs are sent in one batch and then merged, so existing pairs are skipped.
	 */
	public void fillBundlingTagsTableWithProcessedTags(List<BundlingTagsInfo> btiList) throws SlmException {
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement insrt = null;

		try {
			// create table
			conn = getConnection();
			// Dropping first also clears a table left behind when a previous call failed before
			// its own final drop.
			DBUtility.dropTable(TEMP_INST_TABLE_NAME, conn, true);

			stmt = conn.prepareStatement(SQL_CREATE_INST_TEMP_TABLE);
			stmt.execute();
			DBUtility.close(stmt);

			// fill temp table
			insrt = conn.prepareStatement(SQL_INSERT_INTO_TEMP_INST_TABLE);
			for (BundlingTagsInfo bti : btiList) {
				DBUtility.setLong(insrt, 1, bti.getBundlingTagId());
				DBUtility.setLong(insrt, 2, bti.getVo().getProdInvId());
				DBUtility.addBatchUpdate(insrt);
			}

			DBUtility.sendBatchUpdate(insrt);

			// fill bundling tags with temp table
			DBUtility.executeUpdate(SQL_FILL_BUNDLING_TAGS_TABLE, getConnection());

			// drop table
			DBUtility.dropTable(TEMP_INST_TABLE_NAME, conn, true);
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "fillBundlingTagsTableWithProcessedTags");
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(insrt);
		}
	}

	/**
	 * Loads the ids into a session temporary table and appends its select to the max release
	 * query, returning a map from product id to release id. Products with no matching release are
	 * absent from the map. When a product has several release names, later rows overwrite earlier
	 * ones, so only one of those releases is kept.
	 */
	public Map<Long, Long> getProductReleaseMapForProducts(Set<Long> productIds) throws SlmException {
		Connection connection = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Long> result = new HashMap<Long, Long>();

		try {
			// The try-with-resources closes the session table after all rows have been read.
			try (SessionTmpTable tmpTable = new SessionTmpTable(connection, productIds)) {
				stmt = connection.prepareStatement(SQL_FIND_MAX_RELEASE_FOR_PRODUCT_IDS + tmpTable.returnSurroundedSelect());
				rs = stmt.executeQuery();

				while (rs.next()) {
					result.put(DBUtility.getLong(rs, 1), DBUtility.getLong(rs, 2));
				}
			}
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "getProductReleaseMapForProducts");
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}

		return result;
	}

	/**
	 * Must run after fillBundlingTagsTableWithProcessedTags, since the flag is driven by the
	 * contents of adm.bundling_tags.
	 */
	public void setBundlingTagsFactsFlag() throws SlmException {
		try {
			DBUtility.executeUpdate(SQL_MARK_BTF_AS_PROCESSED, getConnection());
		} catch (SQLException e) {
			DBUtility.traceSQLException(e, "setBundlingTagsFactsFlag");
			throw SqlUtility.sqlToSlmException(e);
		}
	}

	/**
	 * Pairs a bundling tag id, product id and bundle type with the value object built from the
	 * same result row. The references are final, but the value object they point to can still be
	 * changed.
	 */
	public static class BundlingTagsInfo {
		private final Long bundlingTagId;
		private final Long productId;
		private final short bundleType;
		private final TempRebundleInfoDAO.TempRebundleInfoVO vo;

		public BundlingTagsInfo(final Long bundlingTagId, final Long productId, final short bundleType, final TempRebundleInfoDAO.TempRebundleInfoVO vo) {
			this.bundlingTagId = bundlingTagId;
			this.productId = productId;
			this.bundleType = bundleType;
			this.vo = vo;
		}

		public Long getBundlingTagId() {
			return bundlingTagId;
		}

		public Long getProductId() {
			return productId;
		}

		public short getBundleType() {
			return bundleType;
		}

		public TempRebundleInfoDAO.TempRebundleInfoVO getVo() {
			return vo;
		}
	}
}
