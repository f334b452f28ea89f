/*
 * Reads the last sequence number stored for each class name of one datasource from
 * dbo.datasource_sequences and returns them as a map. The SQL text depends on isDB2(). On DB2 the
 * column is selected as is, and the loop converts its raw bytes to a number. On other databases
 * the column is cast to BIGINT in SQL and read as a long.
 */
package com.ibm.license.mgmt.dao.bigfix;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.UTIL;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatasourceSequenceDAO extends DAO 
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	
	/**
	 * This constant is built once, when the class initializes, so its isDB2() choice is fixed from
	 * then on. The row loop calls isDB2() again, and both choices must agree for column 2 to be
	 * read in the form the query produced.
	 */
	private static final String SQL_LOAD_FOR_DATASOURCE = 
		  " SELECT"
		+ "    class_name, "
			+ (isDB2() ? " last_sequence " : cast("last_sequence", "BIGINT") + " AS last_sequence ")
		+ " FROM dbo.datasource_sequences"
		+ "  WHERE datasource_id = ? ";
	
	/**
	 * Returns an empty map when the datasource has no rows. If a class_name appears more than
	 * once, the later row overwrites the earlier one in the map.
	 */
	public Map<String, Long> loadLastSequences(long datasourceId) throws SlmException
	{
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<String, Long> result = new HashMap<>();
		try
		{
			con = getConnection();
			
			stmt = con.prepareStatement(SQL_LOAD_FOR_DATASOURCE);

			int i = 1;
			DBUtility.setLong(stmt, i++, datasourceId);

			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				String className = DBUtility.getString(rs, 1);
				// On DB2 the sequence column is read as raw bytes and converted to a number
				Long lastSequence = isDB2() ? UTIL.bytesToLong(DBUtility.getBytes(rs, 2)) : DBUtility.getLong(rs, 2);
				result.put(className, lastSequence);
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
}
