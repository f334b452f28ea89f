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
import java.sql.Timestamp;

public class DatasourceDatabaseDAO extends DAO {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Column order is the read order in createVOFromResultSet. d.id (the datasource id) comes
	 * first and dd.id (the VO oid) second. A new column must be added at the same index on both
	 * sides.
	 */
	private static final String ALL_COLUMNS = 
			"   d.id, "
			+ "   dd.id, "
			+ "   host, "
			+ surroundWithBrackets("database") + ", "
			+ "   username, "
			+ "   password, "
			+ "   windows_authenticated, "
			+ "   actionsite_epoch, "
			+ "   database_type, "
			+ "   port, "
			+ "   character_set ";

	/**
	 * A deleted datasource, or one with no matching datasource_databases row, yields no row and so
	 * a null result.
	 */
	private static final String SQL_GET_FOR_ID = " SELECT "
			+ ALL_COLUMNS
			+ " FROM dbo.datasources d "
			+ " JOIN dbo.datasource_databases dd ON d.bes_database_id = dd.id "
			+ " WHERE d.id = ? AND d.deleted = 0 ";

	/**
	 * Fetch a datasource database from the database. 
	 * @param datasourceId The ID of the wanted datasource to fetch.
	 * @return The wanted DatasourceDatabaseVO based on datasource which has this datasourceId
	 * (or null if It doesn't exist in the DB).
	 * @throws SlmException In case of an error while reading from the DB.
	 */
	public DatasourceDatabaseVO loadForDatasource(long datasourceId) throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		DatasourceDatabaseVO result = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_GET_FOR_ID);
			DBUtility.setLong(stmt , 1 , datasourceId);
			rs = stmt.executeQuery();
			// Only the first row is used.
			if (rs.next()) {
				result = (DatasourceDatabaseVO) createVOFromResultSet(rs);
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

	/**
	 * Reads columns strictly in ALL_COLUMNS order through i++. Inserting or reordering a column
	 * shifts every later field.
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
		DatasourceDatabaseVO vo = new DatasourceDatabaseVO();
		int i = 1; 
		vo.setDatasourceId(DBUtility.getLong(rs, i++));
		vo.setOid(DBUtility.getLong(rs, i++));
		vo.setHost(DBUtility.getString(rs, i++));
		vo.setDatabase(DBUtility.getString(rs, i++));
		// username, password, port and character_set are read with the Opt getters, unlike host
		// and database. The port is held as a nullable Long.
		vo.setUsername(DBUtility.getOptString(rs, i++));
		vo.setPassword(DBUtility.getOptString(rs, i++));
		vo.setWindowsAuthenticated(DBUtility.getBoolean(rs, i++));
		vo.setActionsiteEpoch(DBUtility.getGmtTimestamp(rs, i++));
		// valueOf needs the stored text to equal a constant name exactly, case included. Any other
		// text throws IllegalArgumentException, which the SQLException handler in
		// loadForDatasource does not catch.
		vo.setDatabaseType(DatasourceDatabaseType.valueOf(DBUtility.getString(rs, i++)));
		vo.setPort(DBUtility.getOptLong(rs,i++));
		vo.setCharacterSet(DBUtility.getOptString(rs,i++));
		return vo;
	}

	/**
	 * A mutable bean filled by createVOFromResultSet. oid holds dd.id, while datasourceId holds
	 * d.id.
	 */
	public static class DatasourceDatabaseVO extends PersistentVO {
		/** The ID of the datasource this database belongs to */
		private long datasourceId;

		private String host;
		private String database;
		private String username;
		private String password;
		private boolean windowsAuthenticated;
		private Timestamp actionsiteEpoch;
		private DatasourceDatabaseType databaseType;
		private Long port;
		private String characterSet;

		/**
		 * @return the ID of the datasource this database belongs to
		 */
		public long getDatasourceId() {
			return datasourceId;
		}

		/**
		 * @param datasourceId the ID of the datasource this database belongs to to set
		 */
		public void setDatasourceId(long datasourceId) {
			this.datasourceId = datasourceId;
		}

		/**
		 * @return the host
		 */
		public String getHost() {
			return host;
		}

		/**
		 * @param host the host to set
		 */
		public void setHost(String host) {
			this.host = host;
		}

		/**
		 * @return the database
		 */
		public String getDatabase() {
			return database;
		}

		/**
		 * @param database the database to set
		 */
		public void setDatabase(String database) {
			this.database = database;
		}

		/**
		 * @return the username
		 */
		public String getUsername() {
			return username;
		}

		/**
		 * @param username the username to set
		 */
		public void setUsername(String username) {
			this.username = username;
		}

		/**
		 * @return the password
		 */
		public String getPassword() {
			return password;
		}

		/**
		 * @param password the password to set
		 */
		public void setPassword(String password) {
			this.password = password;
		}

		/**
		 * @return the windowsAuthenticated
		 */
		public boolean isWindowsAuthenticated() {
			return windowsAuthenticated;
		}

		/**
		 * @param windowsAuthenticated the windowsAuthenticated to set
		 */
		public void setWindowsAuthenticated(boolean windowsAuthenticated) {
			this.windowsAuthenticated = windowsAuthenticated;
		}

		/**
		 * @return the actionsiteEpoch
		 */
		public Timestamp getActionsiteEpoch() {
			return actionsiteEpoch;
		}

		/**
		 * @param actionsiteEpoch the actionsiteEpoch to set
		 */
		public void setActionsiteEpoch(Timestamp actionsiteEpoch) {
			this.actionsiteEpoch = actionsiteEpoch;
		}

		/**
		 * @return the databaseType
		 */
		public DatasourceDatabaseType getDatabaseType() {
			return databaseType;
		}

		/**
		 * @param databaseType the databaseType to set
		 */
		public void setDatabaseType(DatasourceDatabaseType databaseType) {
			this.databaseType = databaseType;
		}
		
		/**
		 * Returns the port of the database
		 * 
		 * @return the port of the database
		 */
		public Long getPort() {
			return port;
		}

		/**
		 * Sets the port of the database
		 * 
		 * @param port the port of the database
		 */
		public void setPort(Long port) {
			this.port = port;
		}
		
		
		/**
		 * Returns the character set of the database
		 * 
		 * @return the character set of the database
		 */
		public String getCharacterSet() {
			return characterSet;
		}

		/**
		 * Sets the character set of the database
		 * 
		 * @param characterSet the character set of the database
		 */
		public void setCharacterSet(String characterSet) {
			this.characterSet = characterSet;
		}
		
		/**
		 * A null password still prints as null, so the output shows whether one is set.
		 */
		@Override
		public String toString() {
			// The password is masked so it does not end up in logs
			return "DatasourceDatabaseVO [id=" + oid + ", host=" + host + ", database=" + database + ", username=" + username + ", password=" + (password == null ? null : "****") + ", windowsAuthenticated=" + windowsAuthenticated + ", actionsiteEpoch=" + actionsiteEpoch + ", databaseType=" + databaseType + ", port="+ port+ ", characterSet="+ characterSet + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
		}
	}
}
