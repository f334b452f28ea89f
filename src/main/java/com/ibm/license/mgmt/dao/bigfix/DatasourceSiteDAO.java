/*
 * Looks up undeleted rows of dbo.datasource_sites in three ways: by id, by datasource and name, or
 * by datasource, name and custom flag. The first row found becomes a DatasourceSiteVO holding id,
 * url and remote id. All three methods share one flow: get a connection, bind parameters with
 * DBUtility and read at most one row. They log and convert any SQLException to SlmException and
 * close the result set and statement in finally. Each returns null when no row matches.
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

public class DatasourceSiteDAO extends DAO 
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	
	/**
	 * The method reads only the first row, so ORDER BY id matters only when more than one row
	 * comes back.
	 */
	private static final String SQL_FIND_BY_ID = 
		  " SELECT"
		+ "    id,"
		+ "    url,"
		+ "    remote_id"
		+ "  FROM dbo.datasource_sites"
		+ "  WHERE"
		+ "    id = ? AND"
		+ "    deleted = 0 " 
		+ " ORDER BY id ";
	
	public DatasourceSiteVO findById(long id) throws SlmException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DatasourceSiteVO result = null;
		try
		{
			con = getConnection();
			
			stmt = con.prepareStatement(SQL_FIND_BY_ID);

			int i = 1;
			DBUtility.setLong(stmt, i++, id);

			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				result = new DatasourceSiteVO(
						DBUtility.getLong(rs, 1), 
						DBUtility.getString(rs, 2),
						DBUtility.getLong(rs, 3));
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
	 * Filters on name but returns url; the name is not kept in the value object. Ordering by id
	 * means the lowest id wins when several undeleted sites share the name.
	 */
	private static final String SQL_FIND_BY_DATASOURCE_AND_NAME = 
			  " SELECT"
			+ "    id,"
			+ "    url,"
			+ "    remote_id"
			+ "  FROM dbo.datasource_sites"
			+ "  WHERE"
			+ "    datasource_id = ? AND"
			+ "    name = ? AND"
			+ "    deleted = 0 "
			+ " ORDER BY id ";
		
	public DatasourceSiteVO findByDatasourceAndName(long datasourceId, String name) throws SlmException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DatasourceSiteVO result = null;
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
				result = new DatasourceSiteVO(
						DBUtility.getLong(rs, 1), 
						DBUtility.getString(rs, 2),
						DBUtility.getLong(rs, 3));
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
	
	
	private static final String SQL_FIND_BY_DATASOURCE_AND_NAME_AND_CUSTOM = 
		  " SELECT"
		+ "    id,"
		+ "    url,"
		+ "    remote_id"
		+ "  FROM dbo.datasource_sites"
		+ "  WHERE"
		+ "    datasource_id = ? AND"
		+ "    name = ? AND"
		+ "    is_custom = ? AND"
		+ "    deleted = 0 "
		+ " ORDER BY id ";
	
	/**
	 * Narrows findByDatasourceAndName to sites whose is_custom column equals isCustom. A custom
	 * and a non-custom site with the same name therefore resolve separately.
	 */
	public DatasourceSiteVO findByDatasourceAndNameAndCustom(long datasourceId, String name, boolean isCustom) throws SlmException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DatasourceSiteVO result = null;
		try
		{
			con = getConnection();
			
			stmt = con.prepareStatement(SQL_FIND_BY_DATASOURCE_AND_NAME_AND_CUSTOM);

			int i = 1;
			DBUtility.setLong(stmt, i++, datasourceId);
			DBUtility.setString(stmt, i++, name);
			DBUtility.setBoolean(stmt, i++, isCustom);

			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				result = new DatasourceSiteVO(
						DBUtility.getLong(rs, 1), 
						DBUtility.getString(rs, 2),
						DBUtility.getLong(rs, 3));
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
	 * No setters are defined here, so url and remoteId are fixed after construction, and oid comes
	 * from the id column.
	 */
	public static class DatasourceSiteVO extends PersistentVO
	{
		private String url;
		private long remoteId;
		
		public DatasourceSiteVO(long oid, String url, long remoteId)
		{
			this.oid = oid;
			this.url = url;
			this.remoteId = remoteId;
		}

		public String getUrl()
		{
			return url;
		}

		public long getRemoteId()
		{
			return remoteId;
		}

		@Override
		public String toString()
		{
			return "DatasourceSiteVO [id=" + oid + ", url=" + url + ", remoteId=" + remoteId + "]";
		}
		
	}
}
