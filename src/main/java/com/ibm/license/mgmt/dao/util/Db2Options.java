/*
 * Lists DB2 table clauses whose toString yields the SQL text, with two preset groups for tables
 * that drop or keep rows at commit.
 */
package com.ibm.license.mgmt.dao.util;

public enum Db2Options {
	ON_COMMIT_PRESERVE_ROWS("on commit preserve rows"), ON_COMMIT_DELETE_ROWS("on commit delete rows"), ON_ROLLBACK_DELETE_ROWS("on rollback delete rows"), NOT_LOGGED("not logged"), WITH_REPLACE("with replace");

	public static final Db2Options[] DELETE_ROWS = { ON_COMMIT_DELETE_ROWS, NOT_LOGGED, ON_ROLLBACK_DELETE_ROWS };
	/**
	 * Unlike DELETE_ROWS, this preset also adds WITH_REPLACE; both delete rows on rollback.
	 */
	public static final Db2Options[] PRESERVE_ROWS = { ON_COMMIT_PRESERVE_ROWS, NOT_LOGGED, ON_ROLLBACK_DELETE_ROWS, WITH_REPLACE };

	private final String command;

	private Db2Options(final String _command) {
		command = _command;
	}

	@Override
	public String toString() {
		return command;
	}
}
