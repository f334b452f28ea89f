/*
 * Answers two yes/no questions about the Flexpoint bundle details view. isBundleRelationExists
 * counts rows for one product, metric and bundle and returns true when there is at least one.
 * isBundleRelationExistsForAll takes a table of ids named by the caller and joins it to product
 * inventory and to branches that are not deleted. It then counts the branches whose product and
 * metric have no detail row for the bundle, and returns true only when that count is zero.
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

public class FlexpointBundlesDetailDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String VIEW_NAME = "ibm.flexpoint_bundles_details_v";
	/**
	 * This token is replaced as text with the caller's table name before the statement is
	 * prepared.
	 */
	public static final String VIEW_NAME_PLACEHOLDER = "%TABLE_NAME_PLACEHOLDER%";
	
	/**
	 * The LEFT JOIN followed by WHERE fbd.bundle_id IS NULL keeps only the branches that have no
	 * matching detail row for the bundle, so COUNT(*) counts the gaps.
	 */
	private static final String SQL_VALIDATE_BUNDLE_EXISTENCE =
		" SELECT COUNT(*) " +
		" FROM " + VIEW_NAME_PLACEHOLDER + " tmp " +
		" JOIN adm.prod_inv pi ON pi.id = tmp.id " +
		" JOIN adm.branch b ON b.id = pi.branch_id AND b.is_deleted = 0 " +
		" LEFT JOIN ibm.flexpoint_bundles_details_v fbd ON " +
		"   fbd.product_id = b.product_id AND " +
		"   fbd.metric_id = b.metric_id AND " +
		"   fbd.bundle_id = ? " +
		" WHERE fbd.bundle_id IS NULL ";
	
	private static final String SQL_VALIDATE_EXISTENCE =
		" SELECT COUNT(*) " +
		" FROM " + VIEW_NAME +
		" WHERE product_id = ? AND metric_id = ? AND bundle_id = ? ";
	
	public boolean isBundleRelationExistsForAll(String tableName,long bundleId) throws SlmException {	
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try {
			con = getConnection();
			// The table name goes into the SQL text because JDBC cannot bind identifiers. bundleId
			// is the only bound parameter.
			stmt = con.prepareStatement(SQL_VALIDATE_BUNDLE_EXISTENCE.replace(VIEW_NAME_PLACEHOLDER, tableName));
			DBUtility.setLong(stmt, 1, bundleId);
			
			rs = stmt.executeQuery();
			
			// Zero gaps means true. For example, if 3 branches are found and 1 lacks a detail row,
			// the count is 1 and the result is false. An empty id table gives 0, so the result is
			// true.
			if (rs.next())
				result = DBUtility.getInteger(rs, 1) == 0;
			
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return result;
	}

	public boolean isBundleRelationExists(long productId, int metricId, long bundleId) throws SlmException {	
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_VALIDATE_EXISTENCE);
			DBUtility.setLong(stmt, 1, productId);
			DBUtility.setInteger(stmt, 2, metricId);
			DBUtility.setLong(stmt, 3, bundleId);
			
			rs = stmt.executeQuery();
			
			// Any positive count means the product, metric and bundle combination is present.
			if (rs.next())
				result = DBUtility.getInteger(rs, 1) > 0;
			
		} catch (SQLException e) {
			LT.error(e.getLocalizedMessage());
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return result;
	}

}
