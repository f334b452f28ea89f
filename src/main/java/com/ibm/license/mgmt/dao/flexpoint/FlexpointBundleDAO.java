/*
 * Reads Flexpoint bundle rows from the bundles view and turns each one into a FlexpointBundleVO.
 * doLoad fetches one row by id through the inherited loadVO, and loadAll walks every row in the
 * view. Both build their objects through createVOFromResultSet, which reads columns by position in
 * the ALL projection order: id, type, product_id, name. fillStatementFromVO binds type, product id
 * and name, without the id, as parameters 1 to 3 of a statement the caller supplies.
 */
package com.ibm.license.mgmt.dao.flexpoint;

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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class FlexpointBundleDAO extends DAO {
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String VIEW_NAME = "ibm.bundles_v";
	
	public static final long NONE_ID = 0;
	
	/*************************************************************************
	 * SQL PROJECTION
	 */
	
	private static final String ALL =
		" id, " +
		" type, " +
		" product_id, " +
		" name ";
	
	/*************************************************************************
	 * SQL COMMANDS TO FIND BY FIELD
	 */

	// DEFAULT SQL LOAD BY OID:'ID'
	private static final String SQL_FIND_BY_ID =
		" SELECT " + ALL +
		" FROM " + VIEW_NAME +
		" WHERE id = ? ";
	
	/*************************************************************************
	 * SQL COMMANDS TO LOAD ALL
	 */
	
	private static final String SQL_LOAD_ALL =
		" SELECT " + ALL +
		" FROM " + VIEW_NAME;
	
	
	@Override
	protected PersistentVO doLoad(Connection con, long oid) throws SlmException {
		LT.debug("FlexpointBundleDAO", "doLoad", "(" + oid + ")");
		// loadVO binds oid to the single placeholder of SQL_FIND_BY_ID. The cast holds because
		// rows are mapped by this class's createVOFromResultSet.
		FlexpointBundleVO vo = (FlexpointBundleVO) loadVO(SQL_FIND_BY_ID, oid);

		// A null vo means no row in the view has this id, and null is what the caller receives.
		LT.debug("FlexpointBundleDAO", "doLoad", "Loaded object " + (vo == null ? "object not found with this id" : vo.toString()));
		return vo;
	}

	public List<FlexpointBundleVO> loadAll() throws SlmException {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		// The list starts empty, so an empty view gives an empty list, not null.
		List<FlexpointBundleVO> result = new ArrayList<FlexpointBundleVO>();

		try {
			con = getConnection();
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL_LOAD_ALL);
			while (rs.next()) { 
				// This reuses the single-row mapper, so loadAll and doLoad yield objects built the
				// same way.
				result.add((FlexpointBundleVO) createVOFromResultSet(rs));
			}
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			// The SQL error is logged first and then rethrown as an SlmException, so callers only
			// deal with the checked SlmException.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return result;
	}

	@Override
	protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO vo) throws SQLException {
		// JDBC parameters start at 1. The order type, product id, name is the ALL order without
		// the id column, so it must stay in step with any SQL this fills.
		int i = 1;
		FlexpointBundleVO eufVO = (FlexpointBundleVO) vo;
		DBUtility.setShort(stmt, i++, eufVO.getType());
		DBUtility.setLong(stmt, i++, eufVO.getProductId());
		DBUtility.setString(stmt, i++, eufVO.getName());
	}

	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		FlexpointBundleVO vo = new FlexpointBundleVO();
		int i = 1;
		// Columns are read by position, so column 1 is id into oid, 2 is type, 3 is product_id and
		// 4 is name. Reordering ALL without changing these reads would put values in the wrong
		// fields.
		vo.setOid(DBUtility.getLong(rs, i++));
		vo.setType(DBUtility.getShort(rs, i++));
		vo.setProductId(DBUtility.getLong(rs, i++));
		vo.setName(DBUtility.getString(rs, i++));
		return vo;
	}

	/**
	 * Adds type, product id and name on top of the oid inherited from PersistentVO.
	 */
	public static class FlexpointBundleVO extends PersistentVO {
		private short type;
		private long productId;
		private String name;

		public short getType() {
			return type;
		}

		public void setType(short type) {
			this.type = type;
		}

		public long getProductId() {
			return productId;
		}

		public void setProductId(long productId) {
			this.productId = productId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			// Also prints the inherited oid, which tells the rows apart when debug output from
			// doLoad is logged.
			return "FlexpointBundleVO [type=" + type + ", productId=" + productId + ", name=" + name + ", oid=" + oid + "]";
		}
	}
}
