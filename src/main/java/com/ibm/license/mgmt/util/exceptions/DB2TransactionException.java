package com.ibm.license.mgmt.util.exceptions;

import java.sql.SQLException;

import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A TransactionException caused by a database error; its code is the one SqlUtility maps the
 * SQL error to.
 */
public class DB2TransactionException extends TransactionException {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	public DB2TransactionException(SQLException cause) {
		// The SQL error is first mapped to an SlmException, whose code becomes this exception's
		// message and error code.
		super(SqlUtility.sqlToSlmException(cause));
	}
}
