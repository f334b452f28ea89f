/*
 * Computes numeric ids for text values in several sam tables and fills dictionary tables, using
 * temporary tables and bulk SQL. Rows whose id column is -2 get sam.checksum of their text, so
 * each update only touches rows that are still unprocessed.
 * createAndPopulateFileFactsToProcessTmpTable must run before updateFileFactsIDs, which reads
 * adm.ff_to_process, and dropFileFactsToProcessTmpTable clears it afterwards. The isotag and CIT
 * updates first try one statement and, on SQLException, fall back to batched DB2 or MSSQL
 * variants. Subclasses supply the SQL for updateDictionary, which stages, dedupes and copies texts
 * into their own dictionary table.
 */
package com.ibm.license.mgmt.dao.swinventory.dictionaries;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A subclass provides the populate SQL, the target table, the insert SQL and its batch size; the
 * shared temp table and the batching logic live here.
 */
public abstract class DictionaryDAO extends DAO {
	
    /**
     * Every subclass uses the same temp table name, and updateDictionary drops the table before
     * creating it.
     */
    static final String TMP_TABLE_NAME = notLoggedTablePrefix("adm") + "tmp_dictionary";
    public static final String TMP_FILE_FACTS_TO_PROCESS_TABLE_NAME = "adm.ff_to_process";
    
    /**
     * updateDictionary swaps this for its size argument, so a size of 254 creates the text column
     * as varchar(254).
     */
    static final String SIZE_PLACEHOLDER = "%SIZE_PLACEHOLDER%";
    /**
     * The DB2 and MSSQL batch statements below concatenate this value when the class is
     * initialized, so a later change reaches them only through the count passed to
     * updateInBatches; updateFileFactsIDs substitutes it at call time.
     */
    public static Integer BATCH_SIZE_FOR_UPDATE = 5000000;
    
    /**
     * updateDictionary replaces every occurrence of this in the populate SQL with lastEtlTime
     * printed as a GMT date.
     */
    protected static final String QUERY_PLACEHOLDER = "%QUERY_PLACEHOLDER%";
    
    /**
     * Holds distinct pairs of file fact id and component id for the file facts update to work
     * through.
     */
    private static final String SQL_CREATE_TMP_FILE_FACTS_TO_PROCESS = 
    	createTable(TMP_FILE_FACTS_TO_PROCESS_TABLE_NAME,
        		" ("
                + "   id           	bigint not null, "
                + "   component_id    bigint not null "
    			+ ") ", " not logged initially");  
    
    /**
     * Picks file facts linked to a matched signature's component, keeping only rule rows, rule
     * matches and file facts whose valid_to equals the max timestamp, with the rule match on the
     * same computer as the signature match.
     */
    private static final String SQL_POPULATE_TMP_FILE_FACTS_TO_PROCESS = 
        " insert into " + TMP_FILE_FACTS_TO_PROCESS_TABLE_NAME
        + "	select distinct frmp.file_fact_id, comp.id "
        + "	from sam.signature_matches_scd sms " + withUrMSSQL()
        + "	inner join sam.signature_roots s " + withUrMSSQL()
        + " on sms.signature_id = s.root_id "
        + "	inner join sam.software_components_persistent comp " + withUrMSSQL()
        + " on comp.guid = s.discoverable_guid "
        + "	inner join sam.file_rules_scd fr " + withUrMSSQL()
        + " on s.id = fr.signature_id and fr.valid_to = "
        + DBUtility.printMaxTimestamp()
        + " "
        + "	inner join sam.file_rule_matches_persistent frmp " + withUrMSSQL()
        + " on fr.id = frmp.file_rule_id "
        + "	inner join sam.file_rule_matches_scd frms " + withUrMSSQL()
        + " on frms.id = frmp.id and frms.computer_id = sms.computer_id and frms.valid_to = "
        + DBUtility.printMaxTimestamp()
        + " "
        + "	inner join sam.file_facts_scd ff " + withUrMSSQL()
        + " on frms.computer_id = ff.computer_id and frmp.file_fact_id = ff.id and ff.valid_to = "
        + DBUtility.printMaxTimestamp() + " "
        + withUrDB2();
	    
    /** Temp table to use during dictionary part of ETL */
    static final String SQL_CREATE_TMP_TABLE =
        createTable(TMP_TABLE_NAME,
                " ("
            + "   id           bigint, "
            + "   text " + varchar() + "(" + SIZE_PLACEHOLDER + ") " + collate()
            + ") ",
                " not logged initially");

    /**
     * The index on id supports the duplicate check and the merge that removes duplicates.
     */
    private static final String SQL_CREATE_INDEX_ON_TMP_TABLE01 =
            createIndex("create index " + indexNamePrefix("adm")
                    + "tmpp_idx01 ON " + TMP_TABLE_NAME + "(  id) ", 
                    "collect statistics");

    /** Check for duplicate ids in tmp table */
    private static final String SQL_CHECK_FOR_DUPLICATES =
            "select count(id) from " + TMP_TABLE_NAME
                + " group by id having count(id) > 1";
    
    /** Removes second and other duplicate records */
    private static final String SQL_CLEAR_DUPLICATES =
        " merge into " + TMP_TABLE_NAME + " tpp "
            + " using ( "
            + "   select text, id from ( "
            + "     select "
            + "       text " + collate() + " as text, "
            + "       id, "
            + "       row_number() over (partition by id order by text) as nr "
            + "     from " + TMP_TABLE_NAME + " "
            + "   ) as tmp where tmp.nr > 1 "
            + " ) as temp on temp.id = tpp.id and temp.text " + collate() + " = tpp.text "
            + collate() + " "
            + " when matched then delete "
            + semicolonForMSSQL();
    
    /**
     * Update file facts IDs in batches; the batch size replaces the row limit placeholder.
     */
    private static final String SQL_UPDATE_FILE_FACTS_IN_BATCHES = 
    "update sam.file_facts_scd set install_path_id = sam.checksum(path), "
    + "file_name_id = sam.checksum(name), "
    + "version_id = sam.checksum(version) "
    + "where id in ( "
    + "	select " + getTopRows("%QUERY_PLACEHOLDER_1%") + " tmp.id from " + TMP_FILE_FACTS_TO_PROCESS_TABLE_NAME + " tmp "
    + "   join sam.file_facts_scd scd on tmp.id = scd.id "
    + "   where scd.install_path_id = -2 " + fetchFirstRows("%QUERY_PLACEHOLDER_1%") + " "
    + ") "
    + withUrDB2();        

    /**
     * Assigns ids to every isotag fact still at -2 in one statement, taking the version from the
     * matching sam.isotags row.
     */
    private static final String SQL_UPDATE_ISOTAG_FACTS =
        "update sam.isotag_facts_scd set "
        + "install_path_id = sam.checksum(install_path), "
        + "file_name_id = sam.checksum(name), "
        + "version_id = (select sam.checksum(version) from sam.isotags iso where iso.id = isotag_id) "
        + "where install_path_id = -2";

    /**
     * Update isotag facts IDs in batches (DB2 variant).
     */
    private static final String SQL_UPDATE_ISOTAG_FACTS_DB2_IN_BATCHES =
        "update ( "
        + "	select ff.*, row_number() over () as rn from sam.isotag_facts_scd ff "
        + "	where install_path_id = -2 "
        + ") set "
        + "install_path_id = sam.checksum(install_path), "
        + "file_name_id = sam.checksum(name), "
        + "version_id = (select sam.checksum(version) from sam.isotags iso where iso.id = isotag_id) "
        + "where rn <= " + BATCH_SIZE_FOR_UPDATE;
    
    /**
     * Update isotag facts IDs in batches (MSSQL variant).
     */
    private static final String SQL_UPDATE_ISOTAG_FACTS_MSSQL_IN_BATCHES =
        "update tt set "
        + "install_path_id = sam.checksum(install_path), "
        + "file_name_id = sam.checksum(name), "
        + "version_id = (select sam.checksum(version) from sam.isotags iso where iso.id = isotag_id) "
        + "from ("
        + "	select install_path_id, "
        + "	install_path, "
        + "	file_name_id, "
        + "	name, "
        + "	version_id, "
        + "	isotag_id, "
        + "	row_number() over (order by (select null)) as rn "
        + "	from sam.isotag_facts_scd "
        + "	where install_path_id = -2 "
        + ") as tt "
        + "where rn <= " + BATCH_SIZE_FOR_UPDATE;
    
    /** Update CIT facts IDs in one operation */
    private static final String SQL_UPDATE_CIT_FACTS =
        "update sam.cit_facts_scd set "
        + "install_path_id = sam.checksum(install_path) "
        + "where install_path_id = -2";
        
    /**
     * Update CIT facts IDs in batches (DB2 variant).
     */
    private static final String SQL_UPDATE_CIT_FACTS_DB2_IN_BATCHES =
        "update ( "
        + "	select ff.*, row_number() over () as rn from sam.cit_facts_scd ff "
        + "	where install_path_id = -2 "
        + ") set "
        + "install_path_id = sam.checksum(install_path) "
        + "where rn <= " + BATCH_SIZE_FOR_UPDATE;
    
    /**
     * row_number over (select null) numbers rows in no set order; updated rows leave the -2
     * filter, so each run takes the next rows.
     */
    private static final String SQL_UPDATE_CIT_FACTS_MSSQL_IN_BATCHES =
        "update tt set "
        + "install_path_id = sam.checksum(install_path) "
        + "from ("
        + "	select install_path_id, "
        + "	install_path, "
        + "	row_number() over (order by (select null)) as rn "
        + "	from sam.cit_facts_scd "
        + "	where install_path_id = -2 "
        + ") as tt "
        + "where rn <= " + BATCH_SIZE_FOR_UPDATE;
    
    /**
     * The file name and file size are both derived from the rule's signature type and text.
     */
    private static final String SQL_UPDATE_CIT_RULES =
        "update sam.cit_rules_scd set "
        + "file_name_id = sam.checksum(sam.fileNameFromSignature(type, text)), "
        + "file_size = sam.fileSizeFromSignature(type, text) "
        + "where file_name_id = -2";
    
    /**
     * Each component still at -2 gets its version id from the checksum of its release.
     */
    private static final String SQL_UPDATE_SW_COMPONENTS =
        "update sam.software_components_scd set "
        + "version_id = sam.checksum(release) "
        + "where version_id = -2";
    
    /**
     * Must fill the temp table with id and text rows; it may contain QUERY_PLACEHOLDER for the
     * last ETL time.
     */
    protected abstract String getPopulateSQL();

    protected abstract String getTableName();
    
    /**
     * The insert loop repeats while a run affects exactly getBatchSizeForInsert rows, so this SQL
     * has to copy at most that many rows that are not yet in the target, or the loop never ends.
     */
    protected abstract String getInsertSQL();
    
    protected abstract int getBatchSizeForInsert();
    
    /**
     * Drops any earlier copy, then recreates and fills the table on the same connection.
     */
    public static void createAndPopulateFileFactsToProcessTmpTable() throws SlmException {
        try {
        	Connection con = getConnection();
        	DBUtility.dropTable(TMP_FILE_FACTS_TO_PROCESS_TABLE_NAME, con, true);
        	DBUtility.executeStatement(con, SQL_CREATE_TMP_FILE_FACTS_TO_PROCESS);
            DBUtility.executeStatement(con, SQL_POPULATE_TMP_FILE_FACTS_TO_PROCESS);
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        }
    }
    
    /**
     * Run once the file facts update has finished with the table.
     */
    public static void dropFileFactsToProcessTmpTable() throws SlmException {
        DBUtility.dropTable(TMP_FILE_FACTS_TO_PROCESS_TABLE_NAME, getConnection(), true);
    }
    
    public static void updateSoftwareComponents() throws SlmException {
        try {
            DBUtility.executeUpdate(SQL_UPDATE_SW_COMPONENTS, getConnection());
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        }
    }
    
    public static void updateCITRules() throws SlmException {
        try {
            DBUtility.executeUpdate(SQL_UPDATE_CIT_RULES, getConnection());
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        }
    }
    
    /**
     * The batch size replaces both row-limit placeholders, so each pass updates up to 5000000
     * listed file facts whose install_path_id is still -2.
     */
    public static void updateFileFactsIDs() throws SlmException {
        updateInBatches(
                SQL_UPDATE_FILE_FACTS_IN_BATCHES.replaceAll(
                        "%QUERY_PLACEHOLDER_1%", BATCH_SIZE_FOR_UPDATE.toString()),
                BATCH_SIZE_FOR_UPDATE);
    }
    
    /**
     * A failed single update is logged as a warning and retried in batches for the database in
     * use; only a failure in the batches reaches the caller.
     */
    public static void updateISOTagFactsIDs() throws SlmException {
    	try {
    		DBUtility.executeUpdate(SQL_UPDATE_ISOTAG_FACTS, getConnection());
    	} catch (SQLException e) {
    		LT.warning("Some problem occured when updatging isotag facts ids in single update"
    				+ " - try to do this in batches: " + e.getLocalizedMessage());
    		
    		updateInBatches(
    				isDB2() ? SQL_UPDATE_ISOTAG_FACTS_DB2_IN_BATCHES
    						: SQL_UPDATE_ISOTAG_FACTS_MSSQL_IN_BATCHES,
    				BATCH_SIZE_FOR_UPDATE);
    	}
    }
    
    /**
     * Same fallback as the isotag update, using the CIT batch statements.
     */
    public static void updateCITFactsIDs() throws SlmException {
    	try {
    		DBUtility.executeUpdate(SQL_UPDATE_CIT_FACTS, getConnection());
    	} catch (SQLException e) {
    		LT.warning("Some problem occured when updatging cit facts ids in single update"
    				+ " - try to do this in batches: " + e.getLocalizedMessage());
    		
    		updateInBatches(
    				isDB2() ? SQL_UPDATE_CIT_FACTS_DB2_IN_BATCHES
    						: SQL_UPDATE_CIT_FACTS_MSSQL_IN_BATCHES,
    				BATCH_SIZE_FOR_UPDATE);
    	}
    }
    
	/**
	 * Builds the temp table with a text column of the given length, fills and dedupes it, then
	 * copies it into getTableName() batch by batch.
	 */
	protected void updateDictionary(Integer size, Timestamp lastEtlTime) throws SlmException {

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Removes a table left behind when an earlier call failed before its final drop.
			DBUtility.dropTable(TMP_TABLE_NAME, con, true);

			stmt = con.prepareStatement(SQL_CREATE_TMP_TABLE.replaceFirst(
					SIZE_PLACEHOLDER, size.toString()));
			stmt.execute();
			DBUtility.close(stmt);

			stmt = con.prepareStatement(getPopulateSQL().replace(
					QUERY_PLACEHOLDER, DBUtility.printGmtDate(lastEtlTime)));
			stmt.execute();
			DBUtility.close(stmt);

			// Commits the staged rows before the index is built and the duplicates are checked.
			con.commit();

			stmt = con.prepareStatement(SQL_CREATE_INDEX_ON_TMP_TABLE01);

			stmt.execute();
			DBUtility.close(stmt);

			// The query returns one row for each id that occurs more than once, so an empty result
			// means no duplicates.
			stmt = con.prepareStatement(SQL_CHECK_FOR_DUPLICATES);
			rs = stmt.executeQuery();

			// The merge keeps, for each id, the row with the lowest text (row_number 1) and
			// deletes the rest; with id 7 holding "a" and "b", "b" is removed.
			if (rs.next()) {
				DBUtility.close(stmt);
				DBUtility.close(rs);

				// found some duplicates
				stmt = con.prepareStatement(SQL_CLEAR_DUPLICATES);
				stmt.execute();
			}

			DBUtility.close(stmt);

			// lock the dictionary table before filling it
			DBUtility.lockTableTryMultipleTimes(con, getTableName(), 3, true);

			// With a batch size of 1000 and 2500 rows, runs return 1000, 1000 and 500; the first
			// two are committed inside the loop and the last by the commit after it.
			stmt = con.prepareStatement(getInsertSQL());

			// Fill the dictionary table batch by batch
			while (stmt.executeUpdate() == getBatchSizeForInsert())
				con.commit();

			con.commit();

			// update statistics on table
			DBUtility.runRunstatsOnTable(con, getTableName());

			// On SQLException this drop is skipped and the table stays until the next call's drop.
			DBUtility.dropTable(TMP_TABLE_NAME, con, true);
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			// The statement and result set are closed here on both success and failure.
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
	}
    
}
