/*
 * Maintains the adm.paths dictionary of install-path ids and path texts and reads it back.
 * updateFilesPaths calls the inherited updateDictionary, which takes the batch size, table name,
 * populate SQL and insert SQL from the overridden getters. The populate SQL fills the shared
 * temporary table with candidate paths, and the insert SQL moves those with an unknown id into
 * adm.paths. loadAll and createVOFromResultSet turn the stored rows into PathVO objects.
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

public class PathsDAO extends DictionaryDAO {

    public final static String COPYRIGHT = Copyright.COPYRIGHT;
    
    public final static String TABLE_NAME = "adm.paths";
    /**
     * createVOFromResultSet reads these columns by position, id first and path second, so the
     * order must stay.
     */
    private final static String ALL = " id,  path ";
    private final static String SQL_LOAD_ALL = " select " + ALL + " from "
            + TABLE_NAME + " ";
    /**
     * Unions three sources. The first is file facts queued in adm.ff_to_process whose
     * install_path_id is absent from adm.paths. The second is current cit facts that became valid
     * after the placeholder time. The third is current isotag facts that became valid after that
     * time. In the cit and isotag branches, install_path_id values -2, -1 and 0 are excluded. The
     * outer distinct collapses repeated (id, path) pairs. %QUERY_PLACEHOLDER% appears twice as
     * plain text and must be substituted before execution.
     */
    private final static String SQL_POPULATE_TMP =   
            " insert into " + TMP_TABLE_NAME + " (id, text) " + " select distinct files.id as id, files.path " + collate() + " as text from " + " ( "
            + "\tselect distinct ff.install_path_id as id, ff.path " + collate() + " as path "
            + "\tfrom sam.file_facts_scd ff   " + " join adm.ff_to_process tff on tff.id = ff.id   " + " left join " + TABLE_NAME + " tab on tab.id = ff.install_path_id   "
            + " where tab.id is null "
            + "\t\tunion all " 
            + "\tselect distinct install_path_id as id, install_path " + collate() + " as path from sam.cit_facts_scd " 
            + withUrMSSQL()	 + " where valid_to = " + DBUtility.printMaxTimestamp()+ " and valid_from > " + "%QUERY_PLACEHOLDER%" 
            + " and install_path_id not in (-2,-1,0) "
            + "\t\tunion all " 
            + "\tselect distinct install_path_id as id, install_path " + collate() + " as path from sam.isotag_facts_scd " 
            + withUrMSSQL()	 + " where valid_to = " + DBUtility.printMaxTimestamp() + " and valid_from > " + "%QUERY_PLACEHOLDER%" 
            + " and install_path_id not in (-2,-1,0)  ) as files " + withUrDB2();
            

    protected final static int BATCH_SIZE_FOR_INSERT = 1000000;
    
    /**
     * Matches on id alone: a temporary row is inserted only when adm.paths has no row with the
     * same id, so an existing id keeps its stored path. The batch size goes to both getTopRows and
     * fetchFirstRows.
     */
    private final static String SQL_INSERT_NEW = "insert into " + TABLE_NAME + " (id, path) " + " select " + getTopRows(BATCH_SIZE_FOR_INSERT)
            + " \ttp.id, tp.text " + collate() + " as path " + " from "+ TMP_TABLE_NAME+" tp " + withUrMSSQL() + " left join " + TABLE_NAME + " p " + withUrMSSQL()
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
     * @return list of PathVO
     * @throws SlmException
     */
    public List<PathVO> loadAll() throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PathVO> result = new ArrayList<PathVO>();
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_LOAD_ALL);
            rs = stmt.executeQuery();
            // One PathVO per row, in whatever order the database returns, because SQL_LOAD_ALL has
            // no order by clause. An empty table gives an empty list.
            while (rs.next()) {
                result.add((PathVO) createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            // The SQLException is converted to SlmException, and the finally block closes the
            // statement and result set on both paths.
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
            // Connection are handled globally, not here
        }
        return result;
    }

    /**
     * Update the paths table with the new paths found from reports
     * transformation
     * 
     * @param lastEtlTime -
     *            the timestamp from which to search for new paths
     * @throws SlmException
     */
    public void updateFilesPaths(Timestamp lastEtlTime) throws SlmException {
        super.updateDictionary(2000, lastEtlTime);
    }

    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs)
            throws SQLException {
        PathVO result = null;

        // The index steps from 1 to 2, matching the id and path columns of ALL.
        int i = 1;
        result = new PathVO();
        result.setOid(DBUtility.getLong(rs, i++));
        result.setPath(DBUtility.getString(rs, i++));

        return result;
    }

    /*
     *     Language independent value object
     */
    public static class PathVO extends PersistentVO {

        private String path;

        public long getId() {
            return oid;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            // Example: id 12 with path /opt/app prints " (id=12, path=/opt/app)".
            return " (id=" + oid + ", path=" + path + ")";
        }
    }

}
