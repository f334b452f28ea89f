/*
 * Stores and changes links between product inventory ids and tag ids. insert writes one link per
 * value object, and loadAll reads every link back. addTags and removeTags work on a
 * caller-supplied table of inventory ids, which must have an id column. Each loads the tag ids
 * into a session temporary table, puts both table names into a MERGE, and pairs every inventory id
 * with every tag id. Missing pairs are then inserted, or existing pairs deleted.
 * countProcessedInstances counts the rows of that same caller table.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.util.Db2Options;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SoftwareInstanceTagDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SoftwareInstanceTagDAO.class.getName();

	public static final String TABLE_NAME = "sam.software_instance_tags";

	/**
	 * These markers are replaced by plain text substitution, so the table names go into the SQL
	 * exactly as given.
	 */
	private static final String TEMP_TABLE_PLACEHOLDER = "%TEMP_TABLE_PLACEHOLDER%";
	private static final String TEMP_TAG_TABLE_PLACEHOLDER = "%TEMP_TAG_TABLE_PLACEHOLDER%";

	private static final String ALL = " prod_inv_id, tag_id ";

	private static final String SQL_INSERT = new StringBuilder().append(" INSERT INTO ")
			.append(TABLE_NAME).append(" ( ").append(ALL).append(" ) VALUES (?, ?) ")
			.toString();

	private static final String SQL_LOAD_ALL = new StringBuilder().append(" SELECT ").append(ALL)
			.append(" FROM ").append(TABLE_NAME).toString();

	/**
	 * The join ON 1 = 1 builds every inventory-id and tag-id combination: 3 inventory ids and 2
	 * tags give 6 candidate pairs. DISTINCT drops duplicates from either side, and WHEN NOT
	 * MATCHED inserts only pairs not already stored, so repeating a call adds no duplicate rows.
	 */
	private final static String SQL_ADD_TAGS = new StringBuilder()
		.append(" MERGE INTO ").append(TABLE_NAME).append(" sit USING (")
		.append("    SELECT DISTINCT tmp.id AS prod_inv_id, tmp_tags.id AS tag_id")
		.append("    FROM ").append(TEMP_TABLE_PLACEHOLDER).append(" tmp")
		.append("    JOIN ").append(TEMP_TAG_TABLE_PLACEHOLDER).append(" tmp_tags ON 1 = 1")
		.append("  ) tmp ")
		.append(" ON sit.prod_inv_id = tmp.prod_inv_id AND sit.tag_id = tmp.tag_id")
		.append("  WHEN NOT MATCHED THEN")
		.append("    INSERT (prod_inv_id, tag_id)")
		.append("    VALUES (tmp.prod_inv_id, tmp.tag_id) ")
		.append(semicolonForMSSQL()).toString();
		
	/**
	 * Uses the same cross product as the add statement, but WHEN MATCHED DELETE removes only pairs
	 * that exist. Tags or pairs not in the table produce no match and are left alone.
	 */
	private final static String SQL_REMOVE_TAGS = new StringBuilder()
		.append(" MERGE INTO ").append(TABLE_NAME).append(" sit USING (")
		.append("    SELECT DISTINCT tmp.id AS prod_inv_id, tmp_tags.id AS tag_id")
		.append("    FROM ").append(TEMP_TABLE_PLACEHOLDER).append(" tmp")
		.append("    JOIN ").append(TEMP_TAG_TABLE_PLACEHOLDER).append(" tmp_tags ON 1 = 1")
		.append("  ) tmp ")
		.append(" ON sit.prod_inv_id = tmp.prod_inv_id AND sit.tag_id = tmp.tag_id")
		.append("  WHEN MATCHED THEN")
		.append("    DELETE ")
		.append(semicolonForMSSQL()).toString();

	private final static String SQL_COUNT_PROCESSED_INSTANCES = new StringBuilder()
		.append(" SELECT COUNT(*) FROM ")
		.append(TEMP_TABLE_PLACEHOLDER).toString();

	/**
	 * Runs one separate update per value object rather than a batch. An empty collection prepares
	 * the statement and executes nothing. Rows executed before a failure are not undone by this
	 * method.
	 */
	public void insert(Collection<SoftwareInstanceTagVO> vos) throws SlmException {
		try {
			try (PreparedStatement stmt = getConnection().prepareStatement(SQL_INSERT)) {
				for (SoftwareInstanceTagVO vo : vos) {
					// The parameter index restarts at 1 for each row, and its order follows ALL:
					// prod_inv_id, then tag_id.
					int i = 1;
					DBUtility.setLong(stmt, i++, vo.getProdInvId());
					DBUtility.setLong(stmt, i++, vo.getTagId());
					DBUtility.executeUpdate(stmt);
				}
			}
		} catch (SQLException sqlException) {
			LT.error("insert", sqlException);
			throw SqlUtility.sqlToSlmException(sqlException);
		}
	}

	/**
	 * Reads the whole table with no filter into memory. An empty table yields an empty list.
	 */
	public List<SoftwareInstanceTagVO> loadAll() throws SlmException {
		try (Statement stmt = getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(SQL_LOAD_ALL);) {
			List<SoftwareInstanceTagVO> result = new ArrayList<SoftwareInstanceTagVO>();
			while (rs.next()) {
				result.add(createVOFromRs(rs));
			}
			return result;
		} catch (SQLException sqlException) {
			throw SqlUtility.sqlToSlmException(sqlException);
		}
	}

	public void addTags(String prodInvIdsTable, List<Long> tagIds) throws SlmException {
		final String METHOD = "addTags";
		LT.entry(CLASSNAME, METHOD);

		// The temporary tag table exists only for this try block and is closed when it ends,
		// including when the MERGE fails.
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), tagIds, Db2Options.PRESERVE_ROWS)) {
			String sql = SQL_ADD_TAGS.replace(TEMP_TABLE_PLACEHOLDER, prodInvIdsTable)
				.replace(TEMP_TAG_TABLE_PLACEHOLDER, tmpTable.getTableName());
			// If the tag table is empty, the cross join yields no rows and the MERGE changes
			// nothing.
			this.executeUpdate(sql);
		} catch (SQLException sqlException) {
			throw SqlUtility.sqlToSlmException(sqlException);
		}

		// Reached only on success; a thrown exception skips this exit trace.
		LT.exit(CLASSNAME, METHOD);
	}

	// If a tag ID in [tagIds] list doesn't exist in the database, it's simply ignored.
	public void removeTags(String prodInvIdsTable, List<Long> tagIds) throws SlmException {
		final String METHOD = "removeTags";
		LT.entry(CLASSNAME, METHOD);

		// Mirrors addTags step for step, differing only in the MERGE text substituted.
		try (SessionTmpTable tmpTable = new SessionTmpTable(DbAccess.getConnection(), tagIds, Db2Options.PRESERVE_ROWS)) {
			String sql = SQL_REMOVE_TAGS.replace(TEMP_TABLE_PLACEHOLDER, prodInvIdsTable)
				.replace(TEMP_TAG_TABLE_PLACEHOLDER, tmpTable.getTableName());
			this.executeUpdate(sql);
		} catch (SQLException sqlException) {
			throw SqlUtility.sqlToSlmException(sqlException);
		}

		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * Counts rows in the caller's id table, not in the tag links. A duplicated id is therefore
	 * counted once per row.
	 */
	public int countProcessedInstances(String prodInvIdsTable) throws SlmException {
		String sql = SQL_COUNT_PROCESSED_INSTANCES.replace(TEMP_TABLE_PLACEHOLDER, prodInvIdsTable);
		try (Statement stmt = getConnection().createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			// COUNT(*) returns exactly one row, so the cursor is advanced onto it before column 1
			// is read.
			DBUtility.forceNextResultSet(rs);
			return DBUtility.getInteger(rs, 1);
		} catch (SQLException sqlException) {
			throw SqlUtility.sqlToSlmException(sqlException);
		}
	}


	private SoftwareInstanceTagVO createVOFromRs(ResultSet rs) throws SQLException {
		int i = 1;
		// Java evaluates the arguments left to right, so column 1 (prod_inv_id) and then column 2
		// (tag_id) fill the constructor in its parameter order.
		return new SoftwareInstanceTagVO(DBUtility.getLong(rs, i++), DBUtility.getLong(rs, i++));
	}

	/**
	 * Immutable pair of ids. It does not override equals or hashCode, so two instances with equal
	 * ids are still distinct objects.
	 */
	public static class SoftwareInstanceTagVO {
		private final long prodInvId;
		private final long tagId;

		public SoftwareInstanceTagVO(long prodInvId, long tagId) {
			this.prodInvId = prodInvId;
			this.tagId = tagId;
		}

		public long getProdInvId() {
			return prodInvId;
		}

		public long getTagId() {
			return tagId;
		}

		@Override
		public String toString() {
			return "SoftwareInstanceTagVO [prodInvId=" + prodInvId + ", tagId=" + tagId + "]";
		}
	}
}
