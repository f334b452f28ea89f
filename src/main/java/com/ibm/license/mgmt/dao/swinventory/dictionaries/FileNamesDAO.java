/*
 * Maintains the adm.file_names dictionary, which pairs file-name ids with their texts, and reads
 * it back. updateFilesNames hands control to the inherited updateDictionary, which gets its SQL
 * and batch size from the four overridden getters. The populate statement collects candidate (id,
 * name) pairs into the shared temporary table. The insert statement then copies the pairs whose id
 * is still missing into adm.file_names. loadAll reads the table back, and createVOFromResultSet
 * maps each row to a FileNameVO.
 */
package com.ibm.license.mgmt.dao.swinventory.dictionaries;

import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 *     Persistency of File_Names
 * 
 */
public class FileNamesDAO extends DictionaryDAO {

    public final static String COPYRIGHT = Copyright.COPYRIGHT;
    
    public final static String TABLE_NAME = "adm.file_names";
    /**
     * Column order matters: createVOFromResultSet reads by position, taking id as column 1 and
     * name as column 2.
     */
    private final static String ALL = " id,  name ";
    private final static String SQL_LOAD_ALL = " select " + ALL + " from "
            + TABLE_NAME;
    /**
     * Combines three sources with union all. The first is file facts listed in adm.ff_to_process
     * whose file_name_id has no dictionary row yet. The second is current isotag facts (valid_to
     * equal to the maximum timestamp) that became valid after the placeholder time. The third is
     * current cit rules with a file_name_id other than -1, whose name is computed by
     * sam.fileNameFromSignature. The outer query drops null names, and distinct removes repeated
     * (id, name) pairs. %QUERY_PLACEHOLDER% is literal text, not a JDBC parameter, so it must be
     * replaced before the statement runs.
     */
    private final static String SQL_POPULATE_TMP = 
              " insert into " + TMP_TABLE_NAME + " (id, text) " + " select distinct files.id as id, files.name " + collate() + " as text from " + " ( "
            + "\tselect distinct ff.file_name_id as id, ff.name " + collate() + " as name "
            + "\tfrom sam.file_facts_scd ff   " + " join adm.ff_to_process tff on tff.id = ff.id   " + " left join " + TABLE_NAME + " tab on tab.id = ff.file_name_id   "
            + " where tab.id is null "
            + "\t\tunion all   "
            + " select distinct ff.file_name_id as id, ff.name " + collate() + " as name "
            + "\tfrom sam.isotag_facts_scd ff " + withUrMSSQL()
            + " \twhere valid_to = " +DBUtility.printMaxTimestamp()+ " and valid_from > " + "%QUERY_PLACEHOLDER%"
            + " \t\tunion all   "
            + " select distinct ff.file_name_id as id, sam.fileNameFromSignature(ff.type, ff.text) " + collate() + " as name "
            + "\tfrom sam.cit_rules_scd ff " + withUrMSSQL()
            + " \twhere valid_to = " +DBUtility.printMaxTimestamp()+ " and valid_from > " + "%QUERY_PLACEHOLDER%" + " and file_name_id <> -1 ) as files "
            + " where files.name is not null "
            + withUrDB2();

    protected final static int BATCH_SIZE_FOR_INSERT = 1000000;

    
    /**
     * Only the id decides what is new: a temporary row whose id already exists in adm.file_names
     * is skipped, even if its text differs. This filter also covers the isotag and cit branches,
     * which do not check the dictionary themselves. BATCH_SIZE_FOR_INSERT is passed to both
     * getTopRows and fetchFirstRows.
     */
    private final static String SQL_INSERT_NEW = 
            "insert into " + TABLE_NAME + " (id, name) " + " select " + getTopRows(BATCH_SIZE_FOR_INSERT)
          + " \ttp.id, tp.text " + collate() + " as name " 
          + " from "+ TMP_TABLE_NAME+" tp " + withUrMSSQL() + " left join "+TABLE_NAME+" p " + withUrMSSQL() 
                + " on tp.id  = p.id "
          + " where p.id is null " + fetchFirstRows(BATCH_SIZE_FOR_INSERT) + withUrDB2();
     
    
    @Override
    protected int getBatchSizeForInsert() {
        return BATCH_SIZE_FOR_INSERT;               
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getInsertSQL() {
        return SQL_INSERT_NEW;
    }

    @Override
    protected String getPopulateSQL() {
        return SQL_POPULATE_TMP;
    }
    /**
     * Load all dictionary content
     * 
     * @return list of FileNameVO
     * @throws SlmException
     */
    public List<FileNameVO> loadAll() throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FileNameVO> result = new ArrayList<FileNameVO>();
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_LOAD_ALL);
            rs = stmt.executeQuery();
            // Each row becomes one FileNameVO, so an empty table yields an empty list, never null.
            while (rs.next()) {
                result.add((FileNameVO) createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            // SQL errors leave as SlmException, and the finally block still closes the statement
            // and result set.
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
            // Connection are handled globally, not here
        }
        return result;
    }

    /**
     * Update the File Names table with the new names found from reports
     * transformation
     * 
     * @param lastEtlTime -
     *            the timestamp from which to search for new names
     * @throws SlmException
     */
    public void updateFilesNames(Timestamp lastEtlTime) throws SlmException {
        super.updateDictionary(256, lastEtlTime);
    }

    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs)
            throws SQLException {
        FileNameVO result = null;

        // The index advances after each read, so the columns are consumed in the order listed in
        // ALL.
        int i = 1;
        result = new FileNameVO();
        result.setOid(DBUtility.getLong(rs, i++));
        result.setName(DBUtility.getString(rs, i++));

        return result;
    }

    /*
     *     Language independent value object 
     */
    public static class FileNameVO extends PersistentVO {

        private String name;

        public long getId() {
            return oid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Example: id 5 with name setup.exe gives " (id=5, name=setup.exe)", including the
            // leading space.
            return " (id=" + oid + ", name=" + name + ")";
        }
    }

}
