/*
 * Checks how SqlUtility turns SQLExceptions into application exceptions with message codes. Each
 * case builds an SQLException from a message, an SQL state and a vendor code, then reads back the
 * error code. An error chained behind a batch wrapper is matched through its next exception. An
 * unmatched error falls back to a generic code that carries the message and vendor code, and the
 * import-core form gives the same code while keeping the SQLException as its cause.
 */
package com.ibm.license.mgmt.dao.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.exceptions.SlmException;

class SqlUtilityTest {

	@Test
	void mapsDatabaseErrorsToMessageCodes() {
		assertEquals("CODDB2003E", SqlUtility.sqlToSlmExceptionNoTrace(new SQLException("duplicate", "23505", -803)).getErrorCode());
		assertEquals("CODDB3021E", SqlUtility.sqlToSlmExceptionNoTrace(new SQLException("deadlock", "40001", -911)).getErrorCode());
		assertEquals("CODIF6007E", SqlUtility.sqlToSlmExceptionNoTrace(new SQLException("link", "08001", -30081)).getErrorCode());

		// The wrapper's own state and code match no case, so CODDB2003E can only come from the
		// duplicate-key error chained behind it.
		SQLException wrapper = new BatchUpdateException("batch", "xxxxx", -4229, new int[0]);
		wrapper.setNextException(new SQLException("duplicate", "23505", -803));
		assertEquals("CODDB2003E", SqlUtility.sqlToSlmExceptionNoTrace(wrapper).getErrorCode());

		SQLException other = new SQLException("syntax", "42601", -104);
		SlmException unknown = SqlUtility.sqlToSlmExceptionNoTrace(other);
		assertEquals("CODDB2001E", unknown.getErrorCode());
		assertArrayEquals(new Object[] { "syntax", -104 }, unknown.getTextParameters());
		assertSame(other, unknown.getCause());
	}

	@Test
	void importCoreGetsTheSameCodeWithItsCause() {
		SQLException duplicate = new SQLException("duplicate", "23505", -803);
		IBMSlmException e = SqlUtility.sqlToIBMSlmException(duplicate);
		assertEquals("CODDB2003E", e.getErrorCode());
		assertSame(duplicate, e.getCause());
	}
}
