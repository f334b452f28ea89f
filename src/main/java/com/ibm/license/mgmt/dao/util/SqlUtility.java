package com.ibm.license.mgmt.dao.util;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.SQLException;

/**
 * contains utility methods related to SQL operations
 */
public class SqlUtility {
    
    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    // SQL state returned when no rows are found
    private static final String JDBC_NO_ROWS_SQL_STATE_ERROR_CODE  = "02000";

    // SQL states signalling pooler problems
    private static final String JDBC_BL_POOLER_EMPTY               = "POOLER_EMPTY";
    private static final String JDBC_BL_POOLER_FULL                = "POOLER_FULL";

    //70001	Unique constraint or index violation. 
    private static final String JDBC_SQL_STATE_UNIQUE_ERROR         = "70001";
    //40003   connection to the database lost
    private static final String JDBC_SQL_STATE_CONNECTION_LOST      = "40003";
    //57014 sql state code when SQL statement has been stopped via Interrupt
    private static final String JDBC_SQL_STATE_CANCELED_BY_INTR     = "57014";

    /**
     * traces content of a SQLException exception
     *
     * @param sqle exception to be traced; it could be null.
     * @param message information to be added
     */
    public static void traceSQLException(SQLException sqle, String message) {
        // A null exception is ignored and nothing is logged.
        if (sqle != null) {
            String msg = "SQLException -> Message       : " + message
                    + "\n             -> SQL Message   : "
                    + sqle.getLocalizedMessage()
                    + "\n             -> SQL ErrorCode : "
                    + sqle.getErrorCode()
                    + "\n             -> SQL State     : "
                    + sqle.getSQLState() + "\n";
            LT.error(msg, sqle);
        }
    }

    /**
     * conversion from SqlException in a typed exception
     * without tracing it.
     */
    public static SlmException sqlToSlmExceptionNoTrace(SQLException e) {

        String sqlState = e.getSQLState();

        // JDBC error codes
        int errorCode = e.getErrorCode();
        // The vendor error code is checked first. The SQL state only refines some cases, and
        // anything unmatched falls to the generic CODDB2001E below.
        switch(errorCode) {
            // sql state code when SQL statement has been stopped via Interrupt
            case -952 :
                // -952 maps to CODDB2009E only with state 57014. Otherwise it becomes the generic
                // error.
                if (sqlState != null && sqlState.equals(JDBC_SQL_STATE_CANCELED_BY_INTR))  {
                    return new SlmException("CODDB2009E", e);
                }
                break;

            // unique index violated
            case -803 :
                return new SlmException("CODDB2003E", e);

            case -302 :
                return new SlmException("CODDB3018E", e);

            // Both codes map to the same message.
            case -911 :
            case 1205:
                return new SlmException("CODDB3021E", e);

            case -1476:
                // -1476 is mapped only when its message mentions -911. Otherwise it falls back to
                // the generic error.
                if (e.getMessage() != null && e.getMessage().contains("-911")) {
                    return new SlmException("CODDB3021E", e);
                }
                break;

            case -99999:
                // State 40003 takes priority. Otherwise the chained exception is converted
                // instead, and that one is traced.
                if (sqlState != null && sqlState.equals(JDBC_SQL_STATE_CONNECTION_LOST)) {
                    return new SlmException("CODIF6007E", e);
                }

                SQLException ne = e.getNextException();
                if (ne != null) {
                    return sqlToSlmException(ne);
                }
                break;
                
            case -4229:
                // Converts the chained exception instead when there is one. Without one, the
                // generic error applies.
                SQLException next = e.getNextException();
                if (next != null) {
                    return sqlToSlmException(next);
                }
                break;
                
            case -1224:
                return new SlmException("CODIF6007E", e);
                
            case -30081:
                return new SlmException("CODIF6007E", e);

            case -4499:
                return new SlmException("CODIF6007E", e);
                
            case        0:
                // With code 0, a null state or POOLER_FULL gives CODIF6006E. States other than the
                // three recognised ones fall through to the generic error.
                if (sqlState != null && !sqlState.equals(JDBC_BL_POOLER_FULL)) {
                    if (sqlState.equals(JDBC_BL_POOLER_EMPTY)) {
                        return new SlmException("CODIF2805E", e);
                    
                    } else if (sqlState.equals(JDBC_NO_ROWS_SQL_STATE_ERROR_CODE)) {
                        return new SlmException("CODDB2002E", e);
                        
                    } else if (sqlState.equals(JDBC_SQL_STATE_UNIQUE_ERROR)) {
                        return new SlmException("CODDB2003E", e);
                    }
                }
                else {
                    return new SlmException("CODIF6006E", e);
                }
                break;
        }

        // Fallback: the message (possibly null) and error code become the text parameters.
        Object[] msgParams = { e.getMessage(), new Integer(e.getErrorCode())};
        return new SlmException("CODDB2001E",
                                msgParams,
                                e);
    }

    /**
     * conversion from SqlException in a typed exception;
     * the message and SQL state are traced.
     */
    public static SlmException sqlToSlmException(SQLException e) {
        // Tracing happens before conversion, so each unwrapped chained exception is traced as
        // well.
        traceSQLException(e, "mainException");
        return sqlToSlmExceptionNoTrace(e);
    }

    /**
     * conversion from SqlException in a typed exception of the import core;
     * the message and SQL state are traced.
     */
    public static IBMSlmException sqlToIBMSlmException(SQLException e) {
        SlmException slmException = sqlToSlmException(e);
        // Copies only code and text parameters. The cause is set to the original SQLException, not
        // to the SlmException.
        IBMSlmException exception = new IBMSlmException(slmException.getErrorCode(), slmException.getTextParameters());
        exception.initCause(e);
        return exception;
    }
}
