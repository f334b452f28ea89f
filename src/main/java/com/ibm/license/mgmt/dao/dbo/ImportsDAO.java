/*
 * Reads the dbo.imports table, where each row records one import run with its user, start and end
 * times, success code, duration and version. The row queries share the ALL column list, and
 * createVOFromResultSet reads those columns by position into an ImportsVO. The single-row loaders
 * all go through load, loadNew returns a list, and two aggregate queries return only a timestamp.
 * Success codes drive the filters: 1 is fully successful, 1, 2 or 3 is partially or fully
 * successful, and a null code marks an import with no result yet. Each method opens its own
 * statement and closes it, and any result set, before returning.
 */
package com.ibm.license.mgmt.dao.dbo;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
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
import java.util.Date;
import java.util.LinkedList;

/**
 * DAO class for the Imports table.
 * This is a read only table in the management repository.
 * @see Copyright
 */
public class ImportsDAO extends DAO {
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * The column order here is the read order in createVOFromResultSet. Adding, removing or
     * reordering a column needs the same change there.
     */
    private static final String ALL =
        " id, " +
        " user_id, " +
        " created_at, " +
        " ended_at, " +
        " success, " +
        " duration, " +
        " version ";

    /**
     * Only rows created strictly after the bound time are returned, oldest first. A row created
     * exactly at the bound is excluded.
     */
    private static final String SQL_LOAD_NEW =
        " select " +
        // begin of columns
        ALL +
        // end of columns
        " from dbo.imports " +
        " where created_at > ? " + 
        " order by created_at ";

    /**
     * Picks the newest row by id, with created_at only breaking ties. getTopRows(1) and
     * fetchFirstRows(1) bracket the query, and load reads only the first row in any case.
     */
    private static final String SQL_LOAD_LAST =
        " select " + getTopRows(1) +
        // begin of columns
        ALL +
        // end of columns
        " from dbo.imports " +
        " order by id desc, created_at desc " +
        fetchFirstRows(1);

    private static final String SQL_LOAD_FIRST =
        " select " + getTopRows(1) +
        // begin of columns
        ALL +
        // end of columns
        " from dbo.imports " +
        " order by created_at asc " +
        fetchFirstRows(1);

    private static final String SQL_LOAD_LAST_PARTIALLY_OR_FULLY_SUCCESSFUL =
    	" select " + getTopRows(1) +
        // begin of columns
        ALL +
        // end of columns
        " from dbo.imports " +
        " where success in (1,2,3) " + 
    	" order by id desc, created_at desc " +
        fetchFirstRows(1);
    
    private static final String SQL_LOAD_LAST_FULLY_SUCCESSFUL =
    	" select " + getTopRows(1) +
        // begin of columns
        ALL +
        // end of columns
        " from dbo.imports " +
        " where success = 1 " +
    	" order by id desc, created_at desc " +
        fetchFirstRows(1);
    
    /**
     * Returns the user of the most recent import whose success code is still null.
     */
    private static final String SQL_GET_CURRENT_ETL_USER_ID = "select " + getTopRows(1) +
    	" user_id from dbo.imports" + 
    	" where success is null " + 
        " order by created_at desc " + fetchFirstRows(1);
    
    /**
     * max over no matching rows is null, so coalesce puts in the database's current time instead.
     * The query therefore always yields one row, and with no fully successful import the caller
     * gets the current time.
     */
    private static final String GET_LAST_FULLY_SUCCESSFUL_IMPORT =
    		"select coalesce(max(created_at), current_timestamp ) as created_at from dbo.imports where success = 1 ";
    
    private static final String GET_LAST_PARTIALLY_OR_FULLY_SUCCESSFUL_IMPORT =
    		"select coalesce(max(created_at), current_timestamp ) as created_at from dbo.imports where success in (1,2,3) ";

	/**
	 * Returns the creation time of the newest successful import as a Date. Partial results count
	 * only when allowPartial is true and the allow_partial_data_view property, which defaults to
	 * "false", equals "true" ignoring case. For example, allowPartial=true with the property unset
	 * still uses the fully successful query.
	 */
	public Date getLastSuccessfulImportDate(boolean allowPartial) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date result = null;
		
		// TODO harmonize the two methods getLastSuccessfulImportDate & getLastSuccessfulImportTime
		result = SlmSystem.getInstance().getDbCreationDay();
		try {
			con = getConnection();
			String sql = null;
			if (allowPartial && SlmSystem.getInstance().getProperty("allow_partial_data_view", "false").equalsIgnoreCase("true")) {
				sql = GET_LAST_PARTIALLY_OR_FULLY_SUCCESSFUL_IMPORT;
			} else {
				sql = GET_LAST_FULLY_SUCCESSFUL_IMPORT;
			}
			stmt = con.prepareStatement(sql);
			rs = stmt.executeQuery();
			// The aggregate returns exactly one row, and forceNextResultSet is called to reach it
			// before column 1 is read.
			DBUtility.forceNextResultSet(rs);
			result = DBUtility.getGmtTimestampAsDate(rs, 1);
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
	 * Get the time of the last successful import
	 * 
	 * @return the last successful time
	 * @throws SlmException
	 */
	public Timestamp getLastSuccessfulImportTime() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;
		
		try {
			con = getConnection();
			// Always uses the fully successful query, with no partial option, and returns a
			// Timestamp rather than a Date.
			stmt = con.prepareStatement(GET_LAST_FULLY_SUCCESSFUL_IMPORT);
			rs = stmt.executeQuery();
			DBUtility.forceNextResultSet(rs);
			result = DBUtility.getGmtTimestamp(rs, 1);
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
     * Loads the newest import counted as successful: codes 1, 2 or 3 when allowPartial is true,
     * otherwise only 1. Returns null when no row matches. Unlike getLastSuccessfulImportDate, it
     * does not check any system property.
     */
    public ImportsVO loadLastSuccessful(boolean allowPartial) throws SlmException {
    	return load(allowPartial ? SQL_LOAD_LAST_PARTIALLY_OR_FULLY_SUCCESSFUL : SQL_LOAD_LAST_FULLY_SUCCESSFUL);
    }

    public ImportsVO loadLast() throws SlmException {
    	return load(SQL_LOAD_LAST);
    }

    public ImportsVO loadFirst() throws SlmException {
    	return load(SQL_LOAD_FIRST);
    }
    
    /**
     * Runs a parameterless query over the ALL columns and maps the first row, if there is one. An
     * empty result gives null, so every caller must handle null.
     */
    private ImportsVO load(String query) throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ImportsVO result = null;
        try {
            con = getConnection();
            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = (ImportsVO)createVOFromResultSet(rs);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        return result;
    }

    /**
     * Collects every import created after lastExecTime, in creation order. The list is empty,
     * never null, when none qualify. The bound is set through setGmtTimestamp, matching the GMT
     * reads of created_at.
     */
    public LinkedList<ImportsVO> loadNew(Timestamp lastExecTime) throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LinkedList<ImportsVO> result = new LinkedList<ImportsVO>();
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_LOAD_NEW);
            DBUtility.setGmtTimestamp(stmt, 1, lastExecTime);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add((ImportsVO)createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        return result;
    }

    /**
     * Returns null both when no import is pending and when the pending row's user_id is null.
     */
    public Long getCurrentETLUserId() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Long result = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_GET_CURRENT_ETL_USER_ID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = DBUtility.getOptLong(rs, 1);
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;
	}

    /**
     * Builds the import VO. Updates the OID.
     */
    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs)
        throws SQLException
    {
        ImportsVO vo = new ImportsVO();
        // The index advances once per read, so the reads follow the ALL order: id, user_id,
        // created_at, ended_at, success, duration, version.
        int i = 1;
        vo.setOid(DBUtility.getLong(rs, i++));
        vo.setUserId(DBUtility.getLong(rs, i++));
        vo.setCreatedAt(DBUtility.getGmtTimestamp(rs, i++));
        vo.setEndedAt(DBUtility.getGmtTimestamp(rs, i++));
        // Only success is read as optional and may stay null; the other columns use plain getters.
        vo.setSuccess(DBUtility.getOptShort(rs, i++));
        vo.setDuration(DBUtility.getInteger(rs, i++));
        vo.setVersion(DBUtility.getString(rs, i++));
        return vo;
    }
    
    /**
     * Holds one imports row; the row id is kept in the inherited oid field.
     */
    public static class ImportsVO extends PersistentVO {
		private long userId;
		private Timestamp createdAt;
		private Timestamp endedAt;
		private Short success;
		private int duration;
		private String version;

		public long getUserId() {
			return userId;
		}

		public void setUserId(long userId) {
			this.userId = userId;
		}

		public Timestamp getCreatedAt() {
			return createdAt;
		}

		public void setCreatedAt(Timestamp createdAt) {
			this.createdAt = createdAt;
		}

		public Timestamp getEndedAt() {
			return endedAt;
		}

		public void setEndedAt(Timestamp endedAt) {
			this.endedAt = endedAt;
		}

		public Short getSuccess() {
			return success;
		}

		/**
		 * True for any non-null, non-zero code, so 1 also counts. For example, 2 gives true, while
		 * 0 or null give false. The queries themselves accept only 1, 2 and 3 as partial or full
		 * success.
		 */
		public boolean isPartiallySuccess() {
			return success != null && success != 0;
		}
		
		/**
		 * Only code 1 counts, and the unboxed comparison runs only after the null check.
		 */
		public boolean isFullySuccess() {
			return success != null && success == 1;
		}
		
		public void setSuccess(Short success) {
			this.success = success;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		@Override
		public String toString() {
			return " id=" + oid + ", " +
					" userId=" + userId + ", " +
					" createdAt=" + createdAt + ", "+
					" endedAt=" + endedAt + ", " +
					" success=" + success + ", " +
					" duration=" + duration + ", " +
					" version=" + version;
		}
	}
}
