/*
 * Reads software titles from sam.software_titles in four ways: by id, by a case-insensitive
 * substring of the name, in bulk, and as the names of titles with aggregation pending for a group
 * since a given time. Each method takes a connection from the inherited getConnection and binds
 * its parameters. It then maps the rows into SoftwareTitleVO objects or name strings. Any
 * SQLException is logged and converted to an SlmException.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SoftwareTitlesDAO extends DAO {

    private static final String CLASS_NAME = SoftwareTitlesDAO.class.getName();

    public static final String TABLE_NAME = " sam.software_titles ";
    
    /**
     * Joins titles to adm.aggr_pending on product id, keeping pending entries for one report group
     * whose end_date is at or after the start time; distinct and the returned set both drop
     * repeated names.
     */
    private static final String SQL_FIND_NAMES_WITH_REAGGR_PENDING_START = "select distinct st.name " +
            "from " + TABLE_NAME +"st "
            + " join adm.aggr_pending ap on ap.product_id = st.id and ap.end_date >= ? "
            + " where ap.report_group_id = ? ";
    
    private static final String SQL_FIND_PRODUCT_BY_ID = "select id,guid,name from " + TABLE_NAME + " where "
            + " id = ? ";

    /**
     * Ends with like so that the caller can append the lower(?) pattern and its escape clause.
     */
    private static final String SQL_FIND_PRODUCT_BY_NAME = "select id,guid,name from " + TABLE_NAME + " where "
            + " lower(name) like ";
    
    private static final String SQL_LOAD_ALL = " SELECT id, name, guid "
            + " FROM " + TABLE_NAME;

    /**
     * Return a set of software titles names that were pending during a re-aggregation
     * 
     * @param startTime
     *            Start time of the re-aggregation task
     * @param computerGroupId
     *            the OID of the computer group to aggregate
     * @return Set<String> Set of software titles names with aggregation pending
     *            from the start time on
     * @throws SlmException
     */
    public Set<String> getSoftwareTitleNamesForReaggr(Date startTime, Long computerGroupId) throws SlmException {
        LT.entry(CLASS_NAME, "getSoftwareTitleNames");

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        Set<String> result = new HashSet<String>();
        try {
            stmt = conn.prepareStatement(SQL_FIND_NAMES_WITH_REAGGR_PENDING_START);
            DBUtility.setDate(stmt, 1, startTime);
            DBUtility.setLong(stmt, 2, computerGroupId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(DBUtility.getString(rs, 1));
            }
        } catch (SQLException e) {
            LT.error(CLASS_NAME, "getSoftwareTitleNames", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        LT.exit(CLASS_NAME, "getSoftwareTitleNames");
        return result;
    }
    
	/**
	 * Find all the SoftwareTitles that has the given name in name.
	 */
    public List<SoftwareTitleVO> findProductForGivenName(String name) throws SlmException {
        Connection conn = getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SoftwareTitleVO> result = new ArrayList<SoftwareTitleVO>();
        try {
            name = name.replace("\\", "\\\\");
            name = name.replace("%", "\\%");
            name = name.replace("_", "\\_");
            stmt = conn.prepareStatement(SQL_FIND_PRODUCT_BY_NAME + "lower(?) escape '\\'");
            stmt.setString(1, "%" + name + "%");
            rs = stmt.executeQuery();
            while (rs.next()) {
                SoftwareTitleVO vo = new SoftwareTitleVO();
                int i = 1;
                vo.setOid(DBUtility.getLong(rs, i++));
                vo.setGuid(DBUtility.getString(rs, i++));
                vo.setName(DBUtility.getString(rs, i++));
				result.add(vo);
            }
        } catch (SQLException e) {
            // DB exception => rethrow as SlmException
            LT.error(CLASS_NAME, "findProductForGivenName", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }
    
	/**
	 * Find a software title for the given id.
	 */
	public SoftwareTitleVO findProductForGivenId(long id) throws SlmException {
		Connection conn = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SoftwareTitleVO result = null;
		try {
			stmt = conn.prepareStatement(SQL_FIND_PRODUCT_BY_ID);
			DBUtility.setLong(stmt, 1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new SoftwareTitleVO();
				int i = 1;
				result.setOid(DBUtility.getLong(rs, i++));
				result.setGuid(DBUtility.getString(rs, i++));
				result.setName(DBUtility.getString(rs, i++));
			}
		} catch (SQLException e) {
			// DB exception => rethrow as SlmException
			LT.error(CLASS_NAME, "findProductForGivenId", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}
	
    /**
     * Lists every title, and try-with-resources closes the statement and result set. Columns come
     * in the order id, name, guid, unlike the by-id and by-name queries, so the setters follow
     * that order.
     */
    public List<SoftwareTitleVO> loadAll() throws SlmException {
        List<SoftwareTitleVO> result = new ArrayList<SoftwareTitleVO>();
        try (Statement stmt = getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(SQL_LOAD_ALL)) {

            while (rs.next()) {
                int i = 1;
                SoftwareTitleVO vo = new SoftwareTitleVO();
                vo.setOid(DBUtility.getLong(rs, i++));
                vo.setName(DBUtility.getString(rs, i++));
                vo.setGuid(DBUtility.getString(rs, i++));
                result.add(vo);
            }
        } catch (SQLException e) {
            LT.error(e.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(e);
        }
        return result;
    }

	/**
	 * Class SoftwareTitleVO for row in sam.software_titles table
	 */
	public static class SoftwareTitleVO extends PersistentVO {
	    private String guid;
	    private String name;
	    
	    /**
	     * Leaves both fields null so that the row mappers can fill them through the setters.
	     */
	    public SoftwareTitleVO() {
        }
	    
	    public SoftwareTitleVO(String guid, String name) {
            this.guid = guid;
            this.name = name;
        }
	    
        @Override
	    public String toString() {
	    		return "SoftwareTitleVO [guid=" + guid + ", name=" + name + "]";
	    	}
	    
	    public String getGuid() {
        		return guid;
        }
	    
	    public void setGuid(String guid) {
	            this.guid = guid;
	    }
	    
	    public String getName() {
	            return name;
	    }
	    
	    public void setName(String name) {
	            this.name = name;
	    }
	}
}
