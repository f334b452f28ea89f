package com.ibm.license.mgmt.dao;

import com.ibm.license.mgmt.dao.util.DBDefaultPoolerManager;
import com.ibm.license.mgmt.dao.util.DBType;
import com.ibm.license.mgmt.dao.util.DatabaseTransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Statements run on the connection of the current transaction, so the caller must start a
 * transaction before calling these helpers.
 */
public abstract class DbAccess extends DBTransformUtility {

   static final String COPYRIGHT = Copyright.COPYRIGHT;

   public static final int DB_PRODUCT_NAME_UNKNOWN = 0;
   
      
   private static int dbProductName = DB_PRODUCT_NAME_UNKNOWN;
   
   private static String dbProductVersion = null;

   private int originalIsolationLevel = -1;


   /**
    * Executes given sql update. Uses connection from current transaction. Timestamp parameters are
    * set as GMT timestamps, other parameters are set as objects.
    * 
    * @param update
    * @param params
    * @return number of affected rows
    * @throws SlmException
    */
   protected int executeUpdate(String update, Object... params) throws SlmException {
      Connection conn = null;
      PreparedStatement stmt = null;
      int count = -1; // should be set by querys result

      try {
         conn = getConnection();
         stmt = conn.prepareStatement(update);

         // JDBC parameter indexes start at 1; each value in params fills the next placeholder in
         // order.
         int i = 1;
         for (Object param: params) {
            // Timestamps are written as GMT through the helper rather than through setObject.
            if(param instanceof Timestamp) {
               DBUtility.setGmtTimestamp(stmt, i++, (Timestamp)param);
            }
            else {
               stmt.setObject(i++, param);
            }
         }

         count = stmt.executeUpdate();
      }
      catch (SQLException e) {
         LT.error("executeUpdate", e);
         throw SqlUtility.sqlToSlmException(e);
      }
      finally {
         // Only the statement is closed; the connection belongs to the transaction and stays open
         // for its later statements.
         DBUtility.close(stmt);
      }
      return count;
   }

   /**
    * Execute given query to get Timestamp converted to GMT timezone.
    * 
    * @param query - sql query text 
    * @param oid - the id of row to get timestamp
    * @return - timestamp from the first column of the result
    * @throws SQLException
    */
   protected Timestamp sqlExecuteQueryGmtTimestamp(String query, Long oid, Connection connection) throws SQLException {
      LT.debug("getResultSetForQuery Executing statement: " + query + ", oid=" + oid);
      PreparedStatement statement = null;
      ResultSet resultSet = null;

      try {
         statement = connection.prepareStatement(query);
         // With a null oid nothing is bound, so the query must then have no placeholder.
         if (oid != null) {
            statement.setLong(1, oid);
         }

         resultSet = statement.executeQuery();

         // Moves to the first row; only column 1 of that row is read.
         DBUtility.forceNextResultSet(resultSet);
         return DBUtility.getGmtTimestamp(resultSet, 1);
      }

      finally {
         DBUtility.close(resultSet);
         DBUtility.close(statement);
      }
   }

   public final static Connection getConnection() throws SlmException {
      // get transaction from transaction manager
      DatabaseTransaction tr = (DatabaseTransaction)TransactionManagerFactory.getTransactionManager().getTransaction();
      if (tr == null) {
         LT.error("Error. Transaction not started.");
         // Thrown when no transaction has been started on this transaction manager.
         throw new SlmException("CODDB2005E");
      }
      return tr.getConnection();
   }

   public static DBType databaseType = null;

   /**
    * Resolved once and cached for the JVM, so later calls keep the first type found.
    */
   public final static synchronized DBType getDBType() {
      if (databaseType == null) {
         databaseType = getDBTypePrivate();
      }
      return databaseType;
   }

   public final static synchronized boolean isDB2() {
      // A null type counts as DB2.
      return (getDBType() == null ? true : getDBType().equals(DBType.DB2));
   }

   /**
    * Determines the database type from the current transaction, falling back to the global
    * database type or DB2.
    * 
    * @return database type
    */

   private final static DBType getDBTypePrivate() {
      // get transaction manager
      ITransactionManager tm = TransactionManagerFactory.getTransactionManager();
      if (tm != null) {
         DatabaseTransaction tr = (DatabaseTransaction)tm.getTransaction();
         // Without a transaction, falls back to the pooler's global type and then to DB2.
         if (tr == null) {
            if (DBDefaultPoolerManager.globalDbType == null) {
               LT.error("Could not determine the database type");
               return DBType.DB2;
            } else {
               return DBDefaultPoolerManager.globalDbType;
            }
         } else {
            return tr.getDBType();
         }
      }
      else {
         LT.error("Could not determine the database type");
         return DBType.DB2;
      }
   }
}
