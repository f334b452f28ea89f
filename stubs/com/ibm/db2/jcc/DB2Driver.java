/*
 * Stand-in for IBM's DB2 JDBC driver class com.ibm.db2.jcc.DB2Driver (not served). It takes
 * jdbc:db2://host:port/DBNAME and jdbc:db2:DBNAME URLs (properties after the name are ignored)
 * and hands on to the DB2 server stand-in (DB2StandIn), which keeps DBNAME as an H2 database; host
 * and port are not used, user and password are accepted and not checked. Registered with
 * DriverManager through META-INF/services/java.sql.Driver.
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {

	private static final String PREFIX = "jdbc:db2:";

	/** the database name: after "//host:port/" or straight after the prefix, up to the properties */
	private static final Pattern DATABASE = Pattern.compile("jdbc:db2:(?://[^/]*/)?([^:;/]+).*", Pattern.DOTALL);

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Matcher m = DATABASE.matcher(url);
		if (!m.matches()) {
			throw new SQLException("No database name in " + url, "08001");
		}
		return DB2StandIn.connect(m.group(1));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 4;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("The DB2 stand-in does not log through java.util.logging");
	}
}
