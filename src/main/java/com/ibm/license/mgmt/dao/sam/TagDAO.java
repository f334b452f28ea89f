/*
 * Stores and reads discovery tags by name. getOrCreate runs a MERGE that inserts the name only
 * when no row has it, then reads the row back through findByName, so the caller gets the id
 * whether or not the row was just made. loadAllForSelected builds its SQL at call time: the
 * caller's table name replaces the placeholder, and a name filter that ignores case is added only
 * when a term is given. Each query method closes its result set and statement, and logs any
 * SQLException before turning it into an SlmException.
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * DAO of the discovery tags (sam.tags): names users attach to software instances
 * (sam.software_instance_tags holds which instance has which tag).
 */
public class TagDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = TagDAO.class.getName();

	public static final String TABLE_NAME = "sam.tags";

	private static final String TABLE_PLACEHOLDER = "%TABLE%";

	private static final String SQL_FIND_BY_NAME = " SELECT id, name FROM " + TABLE_NAME + " WHERE name = ? ";

	/**
	 * Inserts only when no row has this name, so a second call for the same name stores nothing.
	 */
	private static final String SQL_INSERT_IF_MISSING =
			" MERGE INTO " + TABLE_NAME + " t USING ( " +
			"   SELECT CAST(? AS " + varchar255() + ") AS name " + fromSysDummy() +
			" ) tmp ON t.name = tmp.name " +
			" WHEN NOT MATCHED THEN INSERT (name) VALUES (tmp.name) " +
			semicolonForMSSQL();

	private static final String SQL_LOAD_FOR_SELECTED =
			" SELECT DISTINCT t.id, t.name FROM " + TABLE_NAME + " t " +
			" JOIN sam.software_instance_tags sit ON sit.tag_id = t.id " +
			" WHERE sit.prod_inv_id IN ( SELECT id FROM " + TABLE_PLACEHOLDER + " ) ";

	/**
	 * The backslash is the escape character, which is why loadAllForSelected puts one before each
	 * backslash, percent sign and underscore in the term.
	 */
	private static final String SQL_NAME_CONTAINS = " AND LOWER(t.name) LIKE ? ESCAPE '\\' ";

	private static final String SQL_ORDER = " ORDER BY t.name ";

	public TagDAO() {
		tableName = TABLE_NAME;
	}

	/**
	 * @return the tag of exactly this name, if there is one
	 */
	public Optional<TagVO> findByName(String name) throws SlmException {
		final String METHOD = "findByName";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_BY_NAME);
			DBUtility.setString(stmt, 1, name);
			rs = stmt.executeQuery();
			// Only the first matching row is read.
			return rs.next() ? Optional.of(createVOFromResultSet(rs)) : Optional.empty();
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	/**
	 * @return the tag of this name, stored first when there is none
	 */
	public TagVO getOrCreate(String name) throws SlmException {
		final String METHOD = "getOrCreate";
		// A positive count means the MERGE inserted the row. Either way the row is read back next,
		// because the MERGE returns no id.
		int created = update(SQL_INSERT_IF_MISSING, name);
		if (created > 0) {
			LT.debug(CLASSNAME, METHOD, "New tag " + name);
		}
		Optional<TagVO> tag = findByName(name);
		// A row missing right after the MERGE is reported as CODDB2002E instead of returning null.
		if (!tag.isPresent()) {
			LT.error(CLASSNAME, METHOD, "Tag " + name + " was neither found nor stored");
			throw new SlmException("CODDB2002E", new Object[] { "tag", name });
		}
		return tag.get();
	}

	/**
	 * @param prodInvIdsTable table whose column id lists the selected software instances
	 * @param term when not empty, only tags whose name contains it (case ignored)
	 * @return the tags the selected instances have, by name
	 */
	public List<TagVO> loadAllForSelected(String prodInvIdsTable, String term) throws SlmException {
		final String METHOD = "loadAllForSelected";
		// A null, empty or blank term means no filter, and no parameter is bound.
		boolean filtered = term != null && !term.trim().isEmpty();
		// A table name can't be bound as a parameter, so it is pasted into the SQL text, and it
		// must name something with an id column.
		String sql = SQL_LOAD_FOR_SELECTED.replace(TABLE_PLACEHOLDER, prodInvIdsTable)
				+ (filtered ? SQL_NAME_CONTAINS : "") + SQL_ORDER;
		List<TagVO> result = new ArrayList<TagVO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(sql);
			if (filtered) {
				// Backslashes are doubled first, so the escapes added for % and _ are not doubled
				// again. For example, " 50%_Off " becomes "%50\%\_off%", so % and _ match only
				// themselves.
				String escaped = term.trim().toLowerCase(Locale.ROOT).replace("\\", "\\\\").replace("%", "\\%")
						.replace("_", "\\_");
				DBUtility.setString(stmt, 1, "%" + escaped + "%");
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	@Override
	protected TagVO createVOFromResultSet(ResultSet rs) throws SQLException {
		// Column 1 is the id and column 2 the name, as both SELECTs list them.
		return new TagVO(DBUtility.getLong(rs, 1), DBUtility.getString(rs, 2));
	}

	/**
	 * A discovery tag.
	 */
	public static class TagVO extends PersistentVO {

		private final String name;

		public TagVO(long oid, String name) {
			super(oid);
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return "TagVO [oid=" + oid + ", name=" + name + "]";
		}
	}
}
