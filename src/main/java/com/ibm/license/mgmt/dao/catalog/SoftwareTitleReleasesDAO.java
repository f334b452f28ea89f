/*
 * Turns rows of the release view into SoftwareTitleReleasesVO objects and looks them up by a set
 * of ids, by name and release, or by GUID; getTitleId goes from a release to its owning title
 * through sam.software_title_versions. Lookups by many keys put the keys into a SessionTmpTable
 * and splice its select text into an IN clause. Each query method uses the DAO's connection, logs
 * any SQLException and rethrows it as SlmException, and closes the result set and statement in
 * finally. Every full row is mapped by createVOFromResultSet, which depends on the column order in
 * ALL.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * DAO of the software title releases of the catalog (the view sam.software_title_releases: the
 * current state of each release). Read only.
 */
public class SoftwareTitleReleasesDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SoftwareTitleReleasesDAO.class.getName();

	public static final String TABLE_NAME = "sam.software_title_releases";

	/**
	 * Replaced with the select text of a session temporary table, not with bound parameters, so
	 * any number of keys fits in one statement.
	 */
	private static final String IDS_PLACEHOLDER = "%IDS%";

	/** Length of a GUID written as text */
	private static final int GUID_LENGTH = 36;

	/**
	 * The order of these columns is the order createVOFromResultSet reads them in; a column added,
	 * dropped or moved here must be changed there too.
	 */
	private static final String ALL =
			" id, software_title_version_id, software_title_version_guid, definition_source_id, " +
			" definition_source_remote_id, name, release, identifier, description, is_ibm, " +
			" created_at, edited_at, valid_from, valid_to, updated_at ";

	private static final String SQL_LOAD = " SELECT " + ALL + " FROM " + TABLE_NAME + " WHERE id = ? ";

	private static final String SQL_FIND_BY_IDS =
			" SELECT " + ALL + " FROM " + TABLE_NAME + " WHERE id IN ( " + IDS_PLACEHOLDER + " ) ORDER BY id ";

	private static final String SQL_FIND_BY_NAME_AND_RELEASE =
			" SELECT " + ALL + " FROM " + TABLE_NAME + " WHERE name = ? AND release = ? ORDER BY id ";

	/**
	 * LOWER on the column, together with lower-cased inputs, makes GUID matching ignore case.
	 */
	private static final String SQL_FIND_IDS_FOR_GUIDS =
			" SELECT guid, id FROM " + TABLE_NAME + " WHERE LOWER(guid) IN ( " + IDS_PLACEHOLDER + " ) ";

	private static final String SQL_GET_TITLE_ID =
			" SELECT software_title_id FROM sam.software_title_versions WHERE id = ? ";

	public SoftwareTitleReleasesDAO() {
		// Sets the inherited table name used by the base DAO.
		tableName = TABLE_NAME;
	}

	/**
	 * @return the releases of these ids that exist, by id
	 */
	public List<SoftwareTitleReleasesVO> findByIds(Set<Long> ids) throws SlmException {
		final String METHOD = "findByIds";
		List<SoftwareTitleReleasesVO> result = new ArrayList<SoftwareTitleReleasesVO>();
		// A null or empty set returns an empty list without opening a connection or building a
		// temporary table.
		if (ids == null || ids.isEmpty()) {
			return result;
		}
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The temporary table holds the ids for this session; try-with-resources closes it even
		// when the query fails.
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, ids)) {
			stmt = con.prepareStatement(SQL_FIND_BY_IDS.replace(IDS_PLACEHOLDER, tmpTable.returnSelect()));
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

	/**
	 * @return the releases of this title name and release, by id
	 */
	public List<SoftwareTitleReleasesVO> findByNameAndRelease(String name, String release) throws SlmException {
		final String METHOD = "findByNameAndRelease";
		List<SoftwareTitleReleasesVO> result = new ArrayList<SoftwareTitleReleasesVO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_FIND_BY_NAME_AND_RELEASE);
			// Name and release must both match exactly; no empty check, so it always queries.
			DBUtility.setString(stmt, 1, name);
			DBUtility.setString(stmt, 2, release);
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

	/**
	 * @param guids release GUIDs as text (case ignored)
	 * @return the ids of the releases found, by GUID; GUIDs of no release are left out
	 */
	public Map<UUID, Long> findIdsForReleaseGuids(Set<String> guids) throws SlmException {
		final String METHOD = "findIdsForReleaseGuids";
		Map<UUID, Long> result = new HashMap<UUID, Long>();
		// A null or empty set returns an empty map and makes no query.
		if (guids == null || guids.isEmpty()) {
			return result;
		}
		Set<String> wanted = new HashSet<String>();
		for (String guid : guids) {
			// Trimmed and lower-cased with Locale.US so that, for example, " 1A2B…" and "1a2b…"
			// become the same key and compare equal to LOWER(guid).
			wanted.add(guid.trim().toLowerCase(Locale.US));
		}
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// GUID_LENGTH is the text width given to the temporary table for these 36-character
		// values.
		try (SessionTmpTable tmpTable = new SessionTmpTable(con, GUID_LENGTH, wanted)) {
			stmt = con.prepareStatement(SQL_FIND_IDS_FOR_GUIDS.replace(IDS_PLACEHOLDER, tmpTable.returnSelect()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				String guid = DBUtility.getString(rs, 1);
				try {
					// The key is parsed from the stored GUID, not from the caller's text. If two
					// rows parse to the same UUID, the later row's id replaces the earlier one.
					result.put(UUID.fromString(guid.trim()), DBUtility.getLong(rs, 2));
				} catch (IllegalArgumentException e) {
					// A stored GUID that UUID.fromString rejects is logged and skipped, so one bad
					// row does not fail the whole lookup.
					LT.warning(CLASSNAME, METHOD, "Release " + DBUtility.getLong(rs, 2) + " has no valid GUID: " + guid);
				}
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

	/**
	 * @return the id of the software title the release belongs to (through its title version)
	 * @throws SlmException CODDB2002E when the version of the release is not found
	 */
	public long getTitleId(SoftwareTitleReleasesVO vo) throws SlmException {
		final String METHOD = "getTitleId";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_GET_TITLE_ID);
			// The release's version id may be null; the lookup then fails the same way as for a
			// missing version.
			DBUtility.setOptLong(stmt, 1, vo.getSoftwareTitleVersionId());
			rs = stmt.executeQuery();
			// No version row means the release points to a version that is not there; it is
			// reported as CODDB2002E naming the version id.
			if (!rs.next()) {
				LT.error(CLASSNAME, METHOD, "No software title version " + vo.getSoftwareTitleVersionId() + " of release " + vo.getOid());
				throw new SlmException("CODDB2002E", new Object[] { "software title version",
						String.valueOf(vo.getSoftwareTitleVersionId()) });
			}
			// Only the first row is read; the query is on the version's id.
			return DBUtility.getLong(rs, 1);
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
	}

	@Override
	protected PersistentVO doLoad(Connection con, long oid) throws SlmException {
		// Delegates to loadVO with the one-id query; the connection passed in is not used here.
		return loadVO(SQL_LOAD, oid);
	}

	@Override
	protected SoftwareTitleReleasesVO createVOFromResultSet(ResultSet rs) throws SQLException {
		// Columns are read by position in the order of ALL: id is column 1 and updated_at is
		// column 15, which becomes lastModified.
		int i = 1;
		SoftwareTitleReleasesVO vo = new SoftwareTitleReleasesVO();
		vo.setOid(DBUtility.getLong(rs, i++));
		// The version id, version GUID, identifier and description are read with the optional
		// getters and may be null; the other columns are read as required values.
		vo.setSoftwareTitleVersionId(DBUtility.getOptLong(rs, i++));
		vo.setSoftwareTitleVersionGuid(DBUtility.getOptString(rs, i++));
		vo.setDefinitionSourceId(DBUtility.getLong(rs, i++));
		vo.setDefinitionSourceRemoteId(DBUtility.getLong(rs, i++));
		vo.setName(DBUtility.getString(rs, i++));
		vo.setRelease(DBUtility.getString(rs, i++));
		vo.setIdentifier(DBUtility.getOptString(rs, i++));
		vo.setDescription(DBUtility.getOptString(rs, i++));
		// Stored through the private setter, which only this mapping calls, so callers can read
		// the IBM flag but not change it.
		vo.setIBM(DBUtility.getBoolean(rs, i++));
		vo.setCreatedAt(DBUtility.getGmtTimestamp(rs, i++));
		vo.setEditedAt(DBUtility.getGmtTimestamp(rs, i++));
		vo.setValidFrom(DBUtility.getGmtTimestamp(rs, i++));
		vo.setValidTo(DBUtility.getGmtTimestamp(rs, i++));
		vo.setLastModified(DBUtility.getGmtTimestamp(rs, i++));
		return vo;
	}

	/**
	 * A release of a software title (a product release of the catalog).
	 */
	public static class SoftwareTitleReleasesVO extends PersistentVO {

		/**
		 * Nullable because the release may have no title version; getTitleId then finds none.
		 */
		private Long softwareTitleVersionId;
		private String softwareTitleVersionGuid;
		private long definitionSourceId;
		private long definitionSourceRemoteId;
		private Timestamp createdAt;
		private Timestamp editedAt;
		private Timestamp validFrom;
		private Timestamp validTo;
		private String name;
		private String release;
		private String identifier;
		private String description;
		private boolean ibm;

		public Long getSoftwareTitleVersionId() {
			return softwareTitleVersionId;
		}

		public void setSoftwareTitleVersionId(Long softwareTitleVersionId) {
			this.softwareTitleVersionId = softwareTitleVersionId;
		}

		public String getSoftwareTitleVersionGuid() {
			return softwareTitleVersionGuid;
		}

		public void setSoftwareTitleVersionGuid(String softwareTitleVersionGuid) {
			this.softwareTitleVersionGuid = softwareTitleVersionGuid;
		}

		public long getDefinitionSourceId() {
			return definitionSourceId;
		}

		public void setDefinitionSourceId(long definitionSourceId) {
			this.definitionSourceId = definitionSourceId;
		}

		public long getDefinitionSourceRemoteId() {
			return definitionSourceRemoteId;
		}

		public void setDefinitionSourceRemoteId(long definitionSourceRemoteId) {
			this.definitionSourceRemoteId = definitionSourceRemoteId;
		}

		public Timestamp getCreatedAt() {
			return createdAt;
		}

		public void setCreatedAt(Timestamp createdAt) {
			this.createdAt = createdAt;
		}

		public Timestamp getEditedAt() {
			return editedAt;
		}

		public void setEditedAt(Timestamp editedAt) {
			this.editedAt = editedAt;
		}

		public Timestamp getValidFrom() {
			return validFrom;
		}

		public void setValidFrom(Timestamp validFrom) {
			this.validFrom = validFrom;
		}

		public Timestamp getValidTo() {
			return validTo;
		}

		public void setValidTo(Timestamp validTo) {
			this.validTo = validTo;
		}

		/**
		 * @return the name of the title
		 */
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the release (version text) of the title
		 */
		public String getRelease() {
			return release;
		}

		public void setRelease(String release) {
			this.release = release;
		}

		public String getIdentifier() {
			return identifier;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * @return whether it is an IBM release
		 */
		public boolean isIBM() {
			return ibm;
		}

		/**
		 * Private, so outside this DAO a release's IBM flag is fixed once it is mapped.
		 */
		private void setIBM(boolean ibm) {
			this.ibm = ibm;
		}

		@Override
		public String toString() {
			// Leaves out description, createdAt, editedAt and lastModified.
			return "SoftwareTitleReleasesVO [oid=" + oid + ", softwareTitleVersionId=" + softwareTitleVersionId
					+ ", softwareTitleVersionGuid=" + softwareTitleVersionGuid + ", definitionSourceId="
					+ definitionSourceId + ", definitionSourceRemoteId=" + definitionSourceRemoteId + ", name=" + name
					+ ", release=" + release + ", identifier=" + identifier + ", ibm=" + ibm + ", validFrom="
					+ validFrom + ", validTo=" + validTo + "]";
		}
	}
}
