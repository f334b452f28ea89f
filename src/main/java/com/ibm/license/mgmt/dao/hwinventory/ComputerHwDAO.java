/*
 * Checks whether a computer is a Kubernetes cluster by reading its os_name from the computer
 * hardware view. The query turns a case-insensitive match on k8s_cluster into 1 or 0, which is
 * read back as a boolean.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ComputerHwDAO extends DAO {

	public static final String COMPUTER_HW_VIEW_NAME = " ibm.computer_hw ";

	/**
	 * lower() makes the match case-insensitive, so an os_name of K8S_Cluster gives 1 and any other
	 * name gives 0.
	 */
	private static final String SQL_FIND_LAST_PENDING_ID =
		" select case when lower(os_name) = 'k8s_cluster' then 1 else 0 end as isCluster" +
		" from " + COMPUTER_HW_VIEW_NAME + 
		" where computer_id = ? ";

	/***************************************************************************
	 * Checks if the asset with given id is a Kubernetes cluster
	 *
	 * @param computerId
	 * @return is k8s cluster
	 */	
	public boolean isKubernetesCluster(long computerId) throws SlmException {
		boolean result = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_FIND_LAST_PENDING_ID);
			DBUtility.setLong(stmt, 1, computerId);
			rs = stmt.executeQuery();
			// With no row for the computer, result stays false. If several rows come back, only
			// the first is read.
			if (rs.next()) {
				// Smallint returned as a result
				result = DBUtility.getBoolean(rs, 1);
			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		
		return result;
	}

}
