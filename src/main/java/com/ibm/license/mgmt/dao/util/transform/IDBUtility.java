package com.ibm.license.mgmt.dao.util.transform;

import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A set of functions related to database providers.
 * Each supported DB provides its own implementation, which DBUtility passes the calls to.
 */
public interface IDBUtility {

	/**
	 * Each implementation is a single instance registered in DBUtility's providers map and shared
	 * by every call. Any per-call state has to come through the parameters.
	 */
	boolean checkIndexExistence(String indexName, Connection connection) throws SQLException;

	/**
	 * DBUtility.dropTable calls this when ifCheckExistence is true. A false result skips the drop
	 * instead of raising an error.
	 */
	boolean checkTableExistence(String tableName, Connection connection) throws SQLException;

	/**
	 * DBUtility.dropView calls this when ifCheckExistence is true. A false result skips the drop,
	 * while an SQLException thrown here is rethrown to the caller unchanged.
	 */
	boolean checkViewExistence(String viewName, Connection connection) throws SQLException;
	
	/**
	 * Lock a single table in the DB exclusively
	 * @param conn a live connection
	 * @param tableName the name of the table to lock
	 * @throws SQLException table doesn't exist/no permission
	 */
	void lockTable(Connection conn, String tableName) throws SQLException;
	
	/**
	 * Lock a single table in the DB in a shared mode
	 * @param conn a live connection
	 * @param tableName the name of the table to lock
	 * @throws SQLException table doesn't exist/no permission
	 */
	void lockTableShare(Connection conn, String tableName) throws SQLException;
	
	/**
	 * Get the date & time from the DB with the timezone 0 (GMT)
	 * @param connection a live connection
	 * @return a Timestamp representing date and time in UTC from the DB
	 * @throws SQLException
	 * @throws SlmException
	 */
	Timestamp getCurrentGmtTimestamp(Connection connection) throws SQLException, SlmException;
	
	/**
	 * This function calls the simple RUNSTATS function in the DB
	 * @param conn a live connection
	 * @param tableName the name of the table to run RUNSTATS on
	 * @throws SQLException
	 */
	void runRunstatsOnTable(Connection conn, String tableName) throws SQLException;

	/**
	 * @param conn a live connection
	 * @param tableName the name of the table without a schema-prefix
	 * @throws SQLException
	 */
	void runAdvancedRunstatsOnTable(Connection conn, String tableName) throws SQLException;

	/**
	 * This function refreshes invalidated objects in the DB metadata (i.e. views, triggers, etc.)
	 * @param conn a live connection
	 * @throws SQLException
	 */
	void revalidateObjects(Connection conn, String objectType, String objectSchema, String objectName) throws SQLException;

	/**
	 * This function deletes a column from a table by name according to the DB's syntax
	 * @param conn a live connection
	 * @param tableName the table holding the column. the schema is assumed to be the current schema
	 * @param columnName the name of the column to be deleted
	 * @throws SQLException table does not exist/no permission to delete is connection is locked and can't be refreshed (exit and re-enter session) when holding a table created in the same session
	 */
	void deleteColumn(Connection conn, String tableName, String columnName) throws SQLException;

	/**
	 * This function adds a column to a table according to the DB's syntax. adds to end. can't add not null columns with out defaults to existing columns
	 * @param conn a live connection
	 * @param tableName the table to add the column to. the schema is assumed to be the current schema
	 * @param columnName the name of the column to add
	 * @param columnType the type of the column to add
	 * @throws SQLException table does not exist/no permission to edit
	 */
	void addColumn(Connection conn, String tableName, String columnName, String columnType) throws SQLException;

	/**
	 * This function can be used to rename indexes in the DB according to the DB's syntax
	 * @param conn a live connection
	 * @param tableName the table holding the index. the schema is assumed to be the current schema
	 * @param schemaName the schema of the index
	 * @param oldName the current name of the index
	 * @param newName the desired name of the index
	 * @throws SQLException table does not exist/no permission to edit is connection is locked and can't be refreshed (exit and re-enter session) when holding a table created in the same session
	 */
	void renameIndex(Connection conn, String tableName, String schemaName, String oldName, String newName) throws SQLException;

	/**
	 * This function can be used to rename tables in the DB according to the DB's syntax
	 * @param conn a live connection
	 * @param oldName the current name of the table
	 * @param newName the desired name of the table
	 * @throws SQLException table does not exist/no permission to edit is connection is locked and can't be refreshed (exit and re-enter session) when holding a table created in the same session
	 */
	void renameTable(Connection conn, String oldName, String newName) throws SQLException;

	/**
	 * This function freezes the system date of the DB to the given date
	 * @param conn a live connection
	 * @param freezeDate the desired date to freeze upon
	 * @throws SQLException access denied
	 */
	void freezeDate(Connection conn, String freezeDate) throws SQLException;

	/**
	 * This function unfreezes the system date of the DB
	 * @param conn a live connection
	 * @throws SQLException access denied
	 */
	void unfreezeDate(Connection conn) throws SQLException;
}
