package com.ibm.license.mgmt.dao.bigfix;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DatasourceDAO extends DAO {
	
	/**
	 * Skips deleted datasources and those whose database type is 'filesystem'. The inner join also
	 * drops datasources without a matching datasource_databases row. The literal must equal the
	 * stored DatasourceDatabaseType name.
	 */
	private static final String SQL_GET_ALL_BIGFIX_IDS = "select d.id from dbo.datasources d join dbo.datasource_databases dd on d.bes_database_id = dd.id where d.deleted = 0 and dd.database_type <> 'filesystem' ";
	
	/**
	 * Fetch all BigFix based datasource's IDs from the DB.
	 * @return The wanted list of all BigFix based datasource's IDs (empty if there isn't in the DB).
	 * @throws SlmException In case of an error while reading from the DB.
	 */
	public List<Long> getAllBigFixBasedDatasourceIDs() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The result is empty when nothing matches, and its order is whatever the database
		// returns.
		List<Long> result = new LinkedList<>();
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_GET_ALL_BIGFIX_IDS);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1)); 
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
}
