/*
 * Looks up rows of dbo.datasource_properties that are not marked deleted and maps the first
 * matching row to a DatasourcePropertyVO. One lookup filters by datasource and property name. The
 * other also joins the owning analysis and site, so it can filter by site name and fill in the
 * analysis and site remote ids. Both methods get a connection from the DAO base and bind
 * parameters through DBUtility. They log any SQLException and convert it to an SlmException, and
 * they close the result set and statement in finally.
 */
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

public class DatasourcePropertyDAO extends DAO 
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	
	/**
	 * findByDatasourceAndName reads these columns by position, so their order must match the four
	 * constructor arguments: id, name, remote id, analysis id.
	 */
	private static final String SQL_FIND_BY_DATASOURCE_AND_NAME = 
		  " SELECT"
		+ "    id,"
		+ "    name,"
		+ "    remote_id,"
		+ "    datasource_analysis_id"
		+ "  FROM dbo.datasource_properties"
		+ "  WHERE"
		+ "    datasource_id = ? AND"
		+ "    name = ? AND"
		+ "    deleted = 0 ";
	
	/**
	 * Returns null when no undeleted property matches. When several rows match, only the first row
	 * the database returns is used, since the query has no ORDER BY. The returned object keeps
	 * analysisRemoteId and siteRemoteId at their -1 defaults.
	 */
	public DatasourcePropertyVO findByDatasourceAndName(long datasourceId, String name) throws SlmException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DatasourcePropertyVO result = null;
		try
		{
			con = getConnection();
			
			stmt = con.prepareStatement(SQL_FIND_BY_DATASOURCE_AND_NAME);

			int i = 1;
			DBUtility.setLong(stmt, i++, datasourceId);
			DBUtility.setString(stmt, i++, name);

			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				result = new DatasourcePropertyVO(
						DBUtility.getLong(rs, 1), 
						DBUtility.getString(rs, 2),
						DBUtility.getLong(rs, 3),
						DBUtility.getLong(rs, 4));
			}
		}
		catch (SQLException e)
		{
			LT.error(e.getLocalizedMessage());
			// Callers see only SlmException; the message of the original SQLException is logged
			// first.
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return result;
	}
	
	
	/**
	 * A property is excluded if it, its analysis or its site is soft-deleted, because all three
	 * rows must have deleted = 0.
	 */
	private static final String SQL_FIND_BY_DATASOURCE_SITE_AND_PROPERTY_NAME = 
		  " SELECT"
		+ "    dp.id,"
		+ "    dp.name,"
		+ "    dp.remote_id AS property_remote_id,"
		+ "    dp.datasource_analysis_id,"
		+ "    da.remote_id AS analysis_remote_id,"
		+ "    site.remote_id AS site_remote_id"
		+ "  FROM dbo.datasource_properties dp"
		+ "  JOIN dbo.datasource_analyses da ON da.id = dp.datasource_analysis_id"
		+ "  JOIN dbo.datasource_sites site ON site.id = da.datasource_site_id"
		+ "  WHERE"
		+ "    dp.datasource_id = ? AND"
		+ "    dp.name = ? AND"
		+ "    site.name = ? AND"
		+ "    site.deleted = 0 AND"
		+ "    da.deleted = 0 AND"
		+ "    dp.deleted = 0 ";
	
	/**
	 * Works like findByDatasourceAndName but narrows the lookup to one site by name. It also fills
	 * analysisRemoteId and siteRemoteId from the joined rows. Returns null when nothing matches.
	 */
	public DatasourcePropertyVO findByDatasourceSiteAndPropertyName(long datasourceId, String siteName, String name) throws SlmException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DatasourcePropertyVO result = null;
		try
		{
			con = getConnection();
			
			stmt = con.prepareStatement(SQL_FIND_BY_DATASOURCE_SITE_AND_PROPERTY_NAME);

			int i = 1;
			// Binding order follows the SQL placeholders (datasource, property name, site name),
			// not the method's parameter order, so siteName is bound last.
			DBUtility.setLong(stmt, i++, datasourceId);
			DBUtility.setString(stmt, i++, name);
			DBUtility.setString(stmt, i++, siteName);

			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				// Restarting the index at 1 walks the six selected columns in order. The last two
				// go into setters because the constructor takes only four values.
				i = 1;
				result = new DatasourcePropertyVO(
						DBUtility.getLong(rs, i++), 
						DBUtility.getString(rs, i++),
						DBUtility.getLong(rs, i++),
						DBUtility.getLong(rs, i++));
				result.setAnalysisRemoteId(DBUtility.getLong(rs, i++));
				result.setSiteRemoteId(DBUtility.getLong(rs, i++));
			}
		}
		catch (SQLException e)
		{
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		}
		finally
		{
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return result;
	}
	
	
	/**
	 * Holds one property row. analysisRemoteId and siteRemoteId stay -1 unless set, and within
	 * this class only findByDatasourceSiteAndPropertyName sets them.
	 */
	public static class DatasourcePropertyVO extends PersistentVO
	{
		private String name;
		private long remoteId = -1L;
		private long datasourceAnalysisId;
		private long analysisRemoteId = -1L;
		private long siteRemoteId = -1L;
		
		public DatasourcePropertyVO(long oid, String name, long remoteId, long datasourceAnalysisId)
		{
			this.oid = oid;
			this.name = name;
			this.remoteId = remoteId;
			this.datasourceAnalysisId = datasourceAnalysisId;
		}
		
		public long getRemoteId()
		{
			return remoteId;
		}
		
		public String getName()
		{
			return name;
		}

		@Override
		public long getOid()
		{
			return oid;
		}

		public long getDatasourceAnalysisId()
		{
			return datasourceAnalysisId;
		}
		
		public long getAnalysisRemoteId()
		{
			return analysisRemoteId;
		}
		
		public void setAnalysisRemoteId(long analysisRemoteId)
		{
			this.analysisRemoteId = analysisRemoteId;
		}
		
		public long getSiteRemoteId()
		{
			return siteRemoteId;
		}
		
		public void setSiteRemoteId(long siteRemoteId)
		{
			this.siteRemoteId = siteRemoteId;
		}

		@Override
		public String toString()
		{
			// Leaves out oid and the analysis and site remote ids.
			return "DatasourcePropertyVO [name=" + name + ", remoteId=" + remoteId + ", datasourceAnalysisId=" + datasourceAnalysisId + "]";
		}
		
		
	}
}
