/*
 * Data access for sam.software_components that returns the distinct ids of all components not
 * defined by the IBM SLM tag source; the constructor sets the inherited tableName used by the base
 * DAO.
 */
package com.ibm.license.mgmt.dao.catalog;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.DefinitionSource;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class ComponentDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public final static String TABLE_NAME = " sam.software_components ";

	/**
	 * The explicit null test is needed because "<>" against NULL is not true in SQL, so components
	 * with no remote id would otherwise be dropped; withUrMSSQL() is appended right after the
	 * table name.
	 */
	private static final String SQL_GET_IDS_OF_ALL_COMPONENTS =
		" select distinct id " +
		" from " + ComponentDAO.TABLE_NAME + withUrMSSQL() +
		" where definition_source_remote_id is null or definition_source_remote_id <> " + DefinitionSource.IBM_SLM_TAG;

	public ComponentDAO() {
		tableName = TABLE_NAME;
	}

	@Override
	public boolean isUsingLastModifiedDate() {
		return false;
	}
	
	/**
	 * Returns an empty set when no component qualifies; the HashSet also absorbs duplicates,
	 * though the query already uses distinct.
	 */
	public Set<Long> getIdsOfAllComponents() throws SlmException {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Set<Long> result = new HashSet<Long>();

		try {
			Connection con = getConnection();

			stmt = con.prepareStatement(SQL_GET_IDS_OF_ALL_COMPONENTS);

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(DBUtility.getLong(rs, 1));
			}

		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally { 
			DBUtility.close(stmt);
			DBUtility.close(rs); 
		}

		return result;
	}
}
