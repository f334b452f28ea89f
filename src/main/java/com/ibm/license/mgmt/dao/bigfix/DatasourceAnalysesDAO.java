package com.ibm.license.mgmt.dao.bigfix;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Read-only lookups on dbo.datasource_analyses.
 */
public class DatasourceAnalysesDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Unlike the name lookup, this query has no deleted filter, so rows marked deleted are found
	 * by ID too.
	 */
	private static final String SQL_FIND_BY_ID = " SELECT"
			+ "    id,"
			+ "    name,"
			+ "    remote_id,"
			+ "    datasource_site_id "
			+ " FROM dbo.datasource_analyses "
			+ " WHERE"
			+ "    id = ? ";
	
	/**
	 * Only rows with deleted = 0 match. Both queries must keep the same select order, because the
	 * finders read columns by position into the VO constructor.
	 */
	private static final String SQL_FIND_BY_DATASOURCE_AND_NAME = " SELECT"
			+ "    id,"
			+ "    name,"
			+ "    remote_id,"
			+ "    datasource_site_id "
			+ " FROM dbo.datasource_analyses "
			+ " WHERE"
			+ "    datasource_id = ? AND"
			+ "    datasource_site_id = ? AND"
			+ "    name = ? AND"
			+ "    deleted = 0 ";
	
	/**
	 * Fetch from the database the first analysis for this ID.
	 * @param id The ID of the wanted analysis.
	 * @return The wanted DatasourceAnalysesVO (or null if It doesn't exist in the DB).
	 * @throws SlmException In case of an error while reading from the DB.
	 */
	public DatasourceAnalysesVO findById(long id) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DatasourceAnalysesVO result = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_BY_ID);
			// The running index keeps bind positions aligned with the order of the placeholders.
			int i = 1;
			DBUtility.setLong(stmt, i++, id);
			rs = stmt.executeQuery();
			// Only the first row is used. The result stays null when no row matches.
			if (rs.next()) {
				result = new DatasourceAnalysesVO(
						DBUtility.getLong(rs, 1),
						DBUtility.getString(rs, 2), 
						DBUtility.getLong(rs, 3), 
						DBUtility.getLong(rs, 4));
			}
		} catch (SQLException e) {
			// The error is logged and then rethrown as SlmException.
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
	
	/**
	 * Fetch from the database the first datasource analysis for this 
	 * datasourceId + datasourceSiteId + name.
	 * @param datasourceId The datasource ID of the wanted analysis to fetch.
	 * @param siteId The site ID of the wanted analysis to fetch.
	 * @param name The name of the wanted analysis to fetch.
	 * @return The wanted datasource analysis (or null if It doesn't exist in the DB).
	 * @throws SlmException In case of an error while reading from the DB.
	 */
	@SuppressWarnings("boxing")
	public DatasourceAnalysesVO findByDatasourceSiteAndName(long datasourceId, long siteId, String name) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DatasourceAnalysesVO result = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_BY_DATASOURCE_AND_NAME);
			int i = 1;
			// Bind order must follow the placeholders: datasource_id, datasource_site_id, name.
			// siteId binds to the datasource_site_id column.
			DBUtility.setLong(stmt, i++, datasourceId);
			DBUtility.setLong(stmt, i++, siteId);
			DBUtility.setString(stmt, i++, name);
			rs = stmt.executeQuery();
			// Without an ORDER BY, which row comes first is up to the database when several match.
			// The result is null when none match.
			if (rs.next()) {
				result = new DatasourceAnalysesVO(
						DBUtility.getLong(rs, 1),
						DBUtility.getString(rs, 2), 
						DBUtility.getLong(rs, 3), 
						DBUtility.getLong(rs, 4));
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
	 * Fixed at construction. oid is the table id, remoteId is the id in the remote BigFix
	 * database, and siteId is datasource_site_id.
	 */
	public static class DatasourceAnalysesVO extends DAO.PersistentVO {
		/** The name of the DatasourceAnalysisVO */
		private String name;

		/** The id of the corresponding DatasourceAnalysisVO in the remote Big Fix database */
		private long remoteId;
		
		private long siteId;

		/**
		 * Creates an object instance to represent an DatasourceAnalysisVO in the DB with the given details.
		 * 
		 * @param oid db identifier
		 * @param name the name of the DatasourceAnalysisVO
		 * @param remoteId the id in the remote Big Fix database
		 * @param siteId the datasource site id
		 */
		public DatasourceAnalysesVO(long oid, String name, long remoteId, long siteId) {
			this.oid = oid;
			this.name = name;
			this.remoteId = remoteId;
			this.siteId = siteId;
		}

		/**
		 * Returns the id of the corresponding DatasourceAnalysisVO in the remote Big Fix database
		 * 
		 * @return the id of the corresponding DatasourceAnalysisVO in the remote Big Fix database
		 */
		public long getRemoteId() {
			return remoteId;
		}

		/**
		 * Returns the name for the DatasourceAnalysisVO.
		 * 
		 * @return the name for the DatasourceAnalysisVO
		 */
		public String getName() {
			return name;
		}
		
		@Override
		public long getOid() {
			return oid;
		}
		
		public long getSiteId() {
			return siteId;
		}
		
		@Override
		public String toString() {
			return "DatasourceAnalysisVO [name=" + name + ", remoteId=" + remoteId + ", siteId=" + siteId + ", oid=" + oid + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		}
	}
}
