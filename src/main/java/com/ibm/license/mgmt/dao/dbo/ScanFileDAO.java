package com.ibm.license.mgmt.dao.dbo;

import com.ibm.ilmt.core.dao.common.ScanningComputer;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseType;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.suaservice.SUASecurityService;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * DAO of the scan files the computers uploaded to their datasources (dbo.datasource_files, filled
 * by the datasource import), with what is needed to download them: the datasource and the
 * connection data of its database (dbo.datasources, dbo.datasource_databases). Files of
 * disconnected (file system) datasources are taken from the local copy folder; the others come from
 * the upload store of the BigFix server, whose database tells the current state of a file.
 */
public class ScanFileDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = ScanFileDAO.class.getName();

	/**
	 * One backslash (Java escapes it) used as the LIKE escape character in the SQL below and in
	 * escapeLike.
	 */
	private static final String ESCAPE = "\\";

	/**
	 * Filled per call by bigFixSql for the type of the BigFix database, which can differ from this
	 * application's database. The application's own queries use withUrMSSQL() and withUrDB2() when
	 * the class is loaded.
	 */
	private static final String WITH_UR_DB2_PLACEHOLDER = "%WITH_UR_DB2%";
	private static final String WITH_UR_MSSQL_PLACEHOLDER = "%WITH_UR_MSSQL%";

	/** Port of a BigFix server that does not tell its URL */
	private static final int BIGFIX_DEFAULT_PORT = 52311;

	/**
	 * Turns the binary SHA-1 into lower-case hex text, so DB2 and SQL Server give the same form.
	 * DB2 hex() returns upper case, and CONVERT style 2 gives hex without a "0x" prefix.
	 */
	private static final String SQL_SHA1_AS_HEX = isDB2()
			? " lower(cast(hex(f.sha1) as varchar(255))) "
			: " lower(convert(nvarchar(max), f.sha1, 2)) ";

	/**
	 * Only non-empty files of computers and datasources that are not deleted are included.
	 * %FILTERS% is filled by getScanFiles, which binds parameters in this order: prefix, suffixes,
	 * updatedSince, computerId, datasourceId. Columns are read by position in createScanFileVo.
	 */
	private static final String SQL_GET_SCAN_FILES =
			" SELECT " +
			"   f.computer_id, " +
			"   f.full_path, " +
			"   f.file_name, " +
			"   f.file_size, " +
			SQL_SHA1_AS_HEX + ", " +
			"   f.encrypt_key, " +
			"   f.encrypt_iv, " +
			"   f.version, " +
			"   f.updated_at, " +
			"   d.id, " +
			"   db.id, " +
			"   db.host, " +
			"   db." + surroundWithBrackets("database") + ", " +
			"   db.username, " +
			"   db.database_type, " +
			"   db.windows_authenticated, " +
			"   db.password, " +
			"   db.port, " +
			"   f.sequence " +
			" FROM dbo.datasource_files f " + withUrMSSQL() +
			" JOIN dbo.computers_persistent c " + withUrMSSQL() + " ON c.id = f.computer_id AND c.deleted = 0 " +
			" JOIN dbo.datasources d " + withUrMSSQL() + " ON d.id = c.datasource_id AND d.deleted = 0 " +
			" JOIN dbo.datasource_databases db " + withUrMSSQL() + " ON db.id = d.bes_database_id " +
			" WHERE f.file_size > 0 " +
			"   AND f.file_name LIKE ? ESCAPE '" + ESCAPE + "' " +
			"%FILTERS%" +
			" ORDER BY f.computer_id, f.sequence " + withUrDB2();

	/**
	 * The third column is 1 for a file system (disconnected) datasource and 0 otherwise.
	 */
	private static final String SQL_GET_SCANNING_COMPUTERS =
			" SELECT DISTINCT c.id, c.remote_id, " +
			"   CASE WHEN db.database_type = '" + DatasourceDatabaseType.filesystem.name() + "' THEN 1 ELSE 0 END " +
			" FROM dbo.datasource_files f " + withUrMSSQL() +
			" JOIN dbo.computers_persistent c " + withUrMSSQL() + " ON c.id = f.computer_id AND c.deleted = 0 " +
			" JOIN dbo.datasources d " + withUrMSSQL() + " ON d.id = c.datasource_id AND d.deleted = 0 " +
			" JOIN dbo.datasource_databases db " + withUrMSSQL() + " ON db.id = d.bes_database_id " +
			" WHERE f.file_size > 0 AND f.file_name LIKE ? ESCAPE '" + ESCAPE + "' " +
			" ORDER BY c.id " + withUrDB2();

	/** The upload of the BigFix server stored under the path */
	private static final String SQL_GET_BIGFIX_UPLOAD =
			" SELECT FilePath, FileSize, SHA1, EncryptKey, EncryptIV " +
			" FROM dbo.UPLOADS " + WITH_UR_MSSQL_PLACEHOLDER +
			" WHERE FilePath = ? AND IsDeleted = 0 " + WITH_UR_DB2_PLACEHOLDER;

	/** The URL of the BigFix (root) server */
	private static final String SQL_GET_BIGFIX_SERVER_URL =
			" SELECT URL FROM dbo.REPLICATION_SERVERS " + WITH_UR_MSSQL_PLACEHOLDER +
			" WHERE URL IS NOT NULL ORDER BY ServerID " + WITH_UR_DB2_PLACEHOLDER;

	/** The URL of a site of the datasource (the action site tells the server) */
	private static final String SQL_GET_SITE_URL =
			" SELECT url FROM dbo.datasource_sites WHERE datasource_id = ? AND name = ? AND deleted = 0 ";

	/**
	 * Lists the scan files to download: the non-empty files whose name starts with the prefix, of
	 * the computers in use.
	 *
	 * @param fileNamePrefix     start of the file names
	 * @param fileNameSuffixes   when not empty, only files whose name ends with one of them
	 * @param updatedSince       when given, only files updated since then
	 * @param computerId         when given, only files of this computer
	 * @param datasourceId       when given, only files of this datasource
	 * @return the files, by computer and upload sequence
	 */
	public List<ScanFileVo> getScanFiles(String fileNamePrefix, Set<String> fileNameSuffixes, Date updatedSince,
			Long computerId, Long datasourceId) throws SlmException {
		final String METHOD = "getScanFiles";
		LT.enter(CLASSNAME, METHOD);
		StringBuilder filters = new StringBuilder();
		// One LIKE per suffix. They are ORed inside parentheses so they do not bind looser than
		// the ANDs around them.
		if (fileNameSuffixes != null && !fileNameSuffixes.isEmpty()) {
			filters.append(" AND ( ");
			for (int i = 0; i < fileNameSuffixes.size(); i++) {
				filters.append(i == 0 ? "" : " OR ").append("f.file_name LIKE ? ESCAPE '" + ESCAPE + "'");
			}
			filters.append(" ) ");
		}
		if (updatedSince != null) {
			filters.append(" AND f.updated_at >= ? ");
		}
		if (computerId != null) {
			filters.append(" AND f.computer_id = ? ");
		}
		if (datasourceId != null) {
			filters.append(" AND d.id = ? ");
		}

		List<ScanFileVo> result = new ArrayList<ScanFileVo>();
		// Decrypted passwords are cached by database id, so each database's password is decrypted
		// at most once per call.
		Map<Long, String> passwordsPerDatabase = new HashMap<Long, String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_GET_SCAN_FILES.replace("%FILTERS%", filters.toString()));
			int p = 1;
			// The prefix is escaped so that % and _ in it match literally, for example "scan_"
			// becomes "scan\_%". A null prefix gives "%", which matches every name.
			DBUtility.setString(stmt, p++, escapeLike(fileNamePrefix == null ? "" : fileNamePrefix) + "%");
			// Binds one parameter per suffix, as many as the placeholders appended above, and in
			// the same order as the filters.
			if (fileNameSuffixes != null) {
				for (String suffix : fileNameSuffixes) {
					// A leading % makes it an "ends with" match.
					DBUtility.setString(stmt, p++, "%" + escapeLike(suffix));
				}
			}
			if (updatedSince != null) {
				DBUtility.setGmtTimestamp(stmt, p++, updatedSince);
			}
			if (computerId != null) {
				DBUtility.setLong(stmt, p++, computerId);
			}
			if (datasourceId != null) {
				DBUtility.setLong(stmt, p++, datasourceId);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(createScanFileVo(rs, passwordsPerDatabase));
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		LT.debug(CLASSNAME, METHOD, result.size() + " file(s) named " + fileNamePrefix + "*");
		LT.exit(CLASSNAME, METHOD);
		return result;
	}

	/**
	 * @return the computers in use that uploaded non-empty files whose name starts with the prefix,
	 *         by id
	 */
	public List<ScanningComputer> getScanningComputers(String fileNamePrefix) throws SlmException {
		final String METHOD = "getScanningComputers";
		List<ScanningComputer> result = new ArrayList<ScanningComputer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getConnection().prepareStatement(SQL_GET_SCANNING_COMPUTERS);
			// Unlike getScanFiles, the prefix must not be null here; escapeLike calls replace on
			// it.
			DBUtility.setString(stmt, 1, escapeLike(fileNamePrefix) + "%");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new ScanningComputer(DBUtility.getLong(rs, 1), DBUtility.getLong(rs, 2),
						DBUtility.getBoolean(rs, 3)));
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		LT.debug(CLASSNAME, METHOD, result.size() + " computer(s) with files named " + fileNamePrefix + "*");
		return result;
	}

	/**
	 * Reads the current state of an upload from the database of the BigFix server: the file may have
	 * been uploaded again since the datasource import listed it.
	 *
	 * @param dbType name of the {@link DatasourceDatabaseType}
	 * @param port   port of the database, negative for the default one
	 * @return the upload (path, size, SHA-1, encryption key and IV); all empty when the server has no
	 *         such upload
	 */
	public ScanFileVo getScanFileDirectlyFromTemServer(String filePath, String host, String database, String user,
			String pass, String dbType, int port, boolean windowsAuthenticated) throws SlmException {
		final String METHOD = "getScanFileDirectlyFromTemServer";
		// Lower-cased with Locale.US to match the enum constant names. A name that is no constant
		// makes valueOf throw IllegalArgumentException.
		DatasourceDatabaseType type = DatasourceDatabaseType.valueOf(dbType.toLowerCase(Locale.US));
		// A negative port is passed as null, meaning the default port of the database type.
		Connection con = getConnectionToBigFixDB(host, database, user, pass, type, port < 0 ? null : Long.valueOf(port),
				windowsAuthenticated);
		// If no row is found, this stays empty: filePath and sha1 are null, the size is 0 and the
		// port is -1.
		ScanFileVo result = new ScanFileVo();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Fills the isolation hints for the BigFix database type, not for this application's
			// database.
			stmt = con.prepareStatement(bigFixSql(SQL_GET_BIGFIX_UPLOAD, type));
			DBUtility.setString(stmt, 1, filePath);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int i = 1;
				result.setFilePath(DBUtility.getString(rs, i++));
				result.setFileSize(DBUtility.getLong(rs, i++));
				String sha1 = DBUtility.getString(rs, i++);
				// Lower-cased to compare with the lower-case hex from getScanFiles.
				result.setSha1(sha1 == null ? null : sha1.toLowerCase(Locale.US));
				result.setEncryptKey(DBUtility.getBytes(rs, i++));
				result.setEncryptIV(DBUtility.getBytes(rs, i++));
			} else {
				// A missing upload is not an error; the empty VO is returned.
				LT.debug(CLASSNAME, METHOD, "The BigFix server " + host + " has no upload " + filePath);
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		return result;
	}

	/**
	 * @return the URL of the BigFix server the files of the datasource are downloaded from (no
	 *         trailing slash): the server URL its database gives, else the server of the action site
	 *         of the datasource, else the database host on the default BigFix port
	 */
	public String getScanFileBaseUrl(String host, String database, String user, String pass, String dbType, int port,
			boolean windowsAuthenticated, long datasourceId) throws SlmException {
		final String METHOD = "getScanFileBaseUrl";
		DatasourceDatabaseType type = DatasourceDatabaseType.valueOf(dbType.toLowerCase(Locale.US));
		String url = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = getConnectionToBigFixDB(host, database, user, pass, type,
					port < 0 ? null : Long.valueOf(port), windowsAuthenticated);
			stmt = con.prepareStatement(bigFixSql(SQL_GET_BIGFIX_SERVER_URL, type));
			rs = stmt.executeQuery();
			if (rs.next()) {
				url = DBUtility.getString(rs, 1);
			}
			// Closed before the variables are reused for the second query. The finally block
			// closes whatever they hold at the end.
			DBUtility.close(rs);
			DBUtility.close(stmt);

			// First fallback: the URL of the action site of the datasource, read from this
			// application's database.
			if (url == null || url.trim().isEmpty()) {
				stmt = getConnection().prepareStatement(SQL_GET_SITE_URL);
				DBUtility.setLong(stmt, 1, datasourceId);
				DBUtility.setString(stmt, 2, SlmSystem.getInstance().getGeneralActionSiteName());
				rs = stmt.executeQuery();
				// Only scheme, host and port are kept; path, query and fragment are dropped. A
				// site URL that cannot be parsed gives null.
				url = rs.next() ? serverOf(DBUtility.getString(rs, 1)) : null;
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		// Last fallback: plain http to the database host on the BigFix default port. This is
		// logged as a warning.
		if (url == null || url.trim().isEmpty()) {
			url = "http://" + host + ":" + BIGFIX_DEFAULT_PORT;
			LT.warning(CLASSNAME, METHOD, "No URL of the BigFix server of datasource " + datasourceId + " found, using " + url);
		}
		url = url.trim();
		// All trailing slashes are removed, so a path can be appended with a single slash.
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		LT.debug(CLASSNAME, METHOD, "Scan files of datasource " + datasourceId + " come from " + url);
		return url;
	}

	/**
	 * Reads the columns by position in the order of SQL_GET_SCAN_FILES.
	 */
	private ScanFileVo createScanFileVo(ResultSet rs, Map<Long, String> passwordsPerDatabase) throws SQLException, SlmException {
		ScanFileVo vo = new ScanFileVo();
		int i = 1;
		vo.setComputerId(DBUtility.getLong(rs, i++));
		vo.setFilePath(DBUtility.getString(rs, i++));
		vo.setFileName(DBUtility.getString(rs, i++));
		vo.setFileSize(DBUtility.getLong(rs, i++));
		vo.setSha1(DBUtility.getString(rs, i++));
		vo.setEncryptKey(DBUtility.getBytes(rs, i++));
		vo.setEncryptIV(DBUtility.getBytes(rs, i++));
		vo.setVersion(DBUtility.getOptString(rs, i++));
		vo.setUpdatedAt(DBUtility.getGmtTimestamp(rs, i++));
		vo.setDatasourceId(DBUtility.getLong(rs, i++));
		// Not stored in the VO; used only as the key of the password cache.
		long databaseId = DBUtility.getLong(rs, i++);
		vo.setHost(DBUtility.getOptString(rs, i++));
		vo.setDatabase(DBUtility.getOptString(rs, i++));
		vo.setUser(DBUtility.getOptString(rs, i++));
		vo.setDbType(DBUtility.getString(rs, i++));
		// Disconnected when the database type is filesystem, with case ignored.
		vo.setDisconnected(DatasourceDatabaseType.filesystem.name().equalsIgnoreCase(vo.getDbType()));
		boolean windowsAuthenticated = DBUtility.getBoolean(rs, i++);
		// Windows authentication counts only for mssql databases; the flag is ignored for other
		// types.
		vo.setWindowsAuthenticated(DatasourceDatabaseType.mssql.name().equalsIgnoreCase(vo.getDbType()) && windowsAuthenticated);
		String encryptedPassword = DBUtility.getOptString(rs, i++);
		// The password is decrypted only when it is used: not Windows-authenticated, not file
		// system, and stored.
		if (!vo.isWindowsAuthenticated() && !vo.isDisconnected() && encryptedPassword != null) {
			if (!passwordsPerDatabase.containsKey(databaseId)) {
				passwordsPerDatabase.put(databaseId, decryptPassword(encryptedPassword));
			}
			vo.setPass(passwordsPerDatabase.get(databaseId));
		}
		// A NULL port becomes -1, meaning the default port.
		vo.setPort(DBUtility.getOptInt(rs, i++, -1));
		vo.setSequence(DBUtility.getLong(rs, i++));
		return vo;
	}

	private static String decryptPassword(String encryptedPassword) throws SlmException {
		try {
			SUASecurityService security = SUASecurityServiceImpl.getInstance();
			return security.decryptDatabasePassword(encryptedPassword);
		} catch (InitializationException e) {
			LT.error(CLASSNAME, "decryptPassword", e.getLocalizedMessage());
			// An initialization failure of the security service becomes CODDB3013E; its message is
			// only logged.
			throw new SlmException("CODDB3013E");
		}
	}

	private static String bigFixSql(String sql, DatasourceDatabaseType type) {
		return sql.replace(WITH_UR_DB2_PLACEHOLDER, withUrBigFixDB2(type))
				.replace(WITH_UR_MSSQL_PLACEHOLDER, withUrBigFixMSSQL(type));
	}

	/**
	 * @return scheme, host and port of the URL, null when it is no URL
	 */
	private static String serverOf(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = new URI(url.trim());
			// Without a scheme or authority, such as a relative path, there is no server to take,
			// so the caller moves to the next fallback.
			if (uri.getScheme() == null || uri.getRawAuthority() == null) {
				return null;
			}
			return uri.getScheme() + "://" + uri.getRawAuthority();
		} catch (URISyntaxException e) {
			LT.debug(CLASSNAME, "serverOf", "Not a URL: " + url);
			return null;
		}
	}

	private static String escapeLike(String text) {
		// The escape character is doubled first; otherwise the backslashes added before % and _
		// would be doubled as well. For example, "a_b%" becomes "a\_b\%".
		return text.replace(ESCAPE, ESCAPE + ESCAPE).replace("%", ESCAPE + "%").replace("_", ESCAPE + "_");
	}

	/**
	 * A scan file uploaded by a computer and where to get it: the datasource, the connection data of
	 * its database, and whether the datasource is a disconnected (file system) one.
	 */
	public static class ScanFileVo extends PersistentVO {

		private long computerId;
		private String filePath;
		private String fileName;
		private long fileSize;
		private String sha1;
		private byte[] encryptKey;
		private byte[] encryptIV;
		private String version;
		private Timestamp updatedAt;
		private long datasourceId;
		private String host;
		private String database;
		private String user;
		private String pass;
		private String dbType;
		private boolean windowsAuthenticated;
		private int port = -1;
		private long sequence;
		private boolean disconnected;

		public long getComputerId() {
			return computerId;
		}

		public void setComputerId(long computerId) {
			this.computerId = computerId;
		}

		/**
		 * @return the path of the file in the upload store of the server
		 */
		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}

		/**
		 * @return the SHA-1 of the content, lower case hex
		 */
		public String getSha1() {
			return sha1;
		}

		public void setSha1(String sha1) {
			this.sha1 = sha1;
		}

		public byte[] getEncryptKey() {
			return encryptKey;
		}

		public void setEncryptKey(byte[] encryptKey) {
			this.encryptKey = encryptKey;
		}

		public byte[] getEncryptIV() {
			return encryptIV;
		}

		public void setEncryptIV(byte[] encryptIV) {
			this.encryptIV = encryptIV;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public void setUpdatedAt(Timestamp updatedAt) {
			this.updatedAt = updatedAt;
		}

		public long getDatasourceId() {
			return datasourceId;
		}

		public void setDatasourceId(long datasourceId) {
			this.datasourceId = datasourceId;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getDatabase() {
			return database;
		}

		public void setDatabase(String database) {
			this.database = database;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPass() {
			return pass;
		}

		public void setPass(String pass) {
			this.pass = pass;
		}

		/**
		 * @return the name of the {@link DatasourceDatabaseType} of the datasource
		 */
		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public boolean isWindowsAuthenticated() {
			return windowsAuthenticated;
		}

		public void setWindowsAuthenticated(boolean windowsAuthenticated) {
			this.windowsAuthenticated = windowsAuthenticated;
		}

		/**
		 * @return the port of the database, -1 for the default one
		 */
		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public void setSequence(long sequence) {
			this.sequence = sequence;
		}

		/**
		 * @return whether the file comes from a disconnected (file system) datasource
		 */
		public boolean isDisconnected() {
			return disconnected;
		}

		public void setDisconnected(boolean disconnected) {
			this.disconnected = disconnected;
		}

		@Override
		public String toString() {
			// Leaves out the password and the encryption key and IV.
			return "ScanFileVo [computerId=" + computerId + ", filePath=" + filePath + ", fileName=" + fileName
					+ ", fileSize=" + fileSize + ", sha1=" + sha1 + ", version=" + version + ", updatedAt=" + updatedAt
					+ ", datasourceId=" + datasourceId + ", host=" + host + ", database=" + database + ", user=" + user
					+ ", dbType=" + dbType + ", windowsAuthenticated=" + windowsAuthenticated + ", port=" + port
					+ ", sequence=" + sequence + ", disconnected=" + disconnected + "]";
		}
	}
}
