package com.ibm.license.mgmt.dao.disconnected;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.dbo.ComputerPropertyDAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * Class used to store information about disconnected scan files which
 * are being processed, per datasource.
 * </p>
 *
 */
public class ProcessingDisconnectedScansDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Query used to insert new entry */
	private static final String SQL_INSERT = "insert into sam.processing_disconnected_scans (datasource_id, file_name) values (?,?)";

	/** Query used to lookup entry by datasource identity */
	private static final String SQL_FIND_ALL_BY_DATASOURCE_ID = "select file_name from sam.processing_disconnected_scans where datasource_id = ?";
	
	/** Query used to remove recovery info for given datasource identity */
	private static final String SQL_DELETE_BY_DATASOURCE_ID = "delete from sam.processing_disconnected_scans where datasource_id = ?";
	
	/**
	 * Keeps a filesystem datasource only when the oldest import date across its sequences equals
	 * the newest import time. One sequence left behind by the last import therefore drops the
	 * whole datasource. If dbo.imports has no rows, the subquery yields null, the comparison is
	 * never true, and the result is empty.
	 */
	private static final String SQL_FIND_DATASOURCE_ID_OF_SUCESSFULLY_IMPORTED_DISCONNECTED_SCANS = 
				" select \td.id "
				+ " from dbo.datasources d "
				+ " join dbo.datasource_databases dd on d.bes_database_id = dd.id "
				+ " join dbo.datasource_sequences ds on ds.datasource_id = d.id "
				+ " where dd.database_type = 'filesystem' "
				+ " group by d.id "
				+ " having min(ds.last_import_date) = (select max(created_at) from dbo.imports) ";
	
	/**
	 * Method used to insert new entry into processing_disconnected_scans table.
	 * 
	 * @param datasourceId
	 * @param fileName
	 * @throws SlmException
	 */
	public void insertNew(Long datasourceId, String fileName) throws SlmException {
		PreparedStatement stmt = null;
		try {
			stmt = getConnection().prepareStatement(SQL_INSERT);
			DBUtility.setLong(stmt, 1, datasourceId);
			DBUtility.setString(stmt, 2, fileName);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LT.error(ComputerPropertyDAO.class.getSimpleName(), "insertNew", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	/**
	 * Method used to lookup file names stored for given datasource identity.
	 * 
	 * @param datasourceId
	 * @return list of file names
	 * @throws SlmException
	 */
	public List<String> findAllByDatasourceID(Long datasourceId)
			throws SlmException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty list, never null, is returned when the datasource has no entries.
		List<String> result = new LinkedList<String>();

		try {
			stmt = getConnection().prepareStatement(SQL_FIND_ALL_BY_DATASOURCE_ID);
			DBUtility.setLong(stmt, 1, datasourceId);
			rs = stmt.executeQuery();

			while (rs.next()) {
				String name = DBUtility.getString(rs, 1);
				result.add(name);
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
	 * Method used to lookup for datasource identities of filesystem datasources which had been
	 * successfully processed during last import.
	 * 
	 * @return list of datasource identities
	 * @throws SlmException
	 */
	public List<Long> findSuccessfullyProcessedDatasourceIDs()
			throws SlmException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new LinkedList<Long>();

		try {
			// The query takes no parameters, so the same statement returns every qualifying
			// datasource at once.
			stmt = getConnection().prepareStatement(SQL_FIND_DATASOURCE_ID_OF_SUCESSFULLY_IMPORTED_DISCONNECTED_SCANS);
			rs = stmt.executeQuery();

			while (rs.next()) {
				long id = DBUtility.getLong(rs, 1);
				result.add(id);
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
	 * Removes processing information for given datasource identity.
	 *
	 * @param datasourceId
	 * @throws SlmException
	 */
	public void deleteFromDatasourceId(Long datasourceId)
			throws SlmException {
		// Removes every file name recorded for the datasource, not a single entry.
		update(SQL_DELETE_BY_DATASOURCE_ID, datasourceId);
	}
}
