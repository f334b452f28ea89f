/*
 * Records which software title each persistent id from the expanded usage facts maps to, in the
 * persistent id mappings table. The bulk path works through two temporary tables in a fixed order:
 * create each table with its indexes, populate both, call moveMappings to copy the matches into
 * the mappings table, then dropTemporaryTables. Matching compares ids after lowercasing and
 * removing hyphens, so "AB-12" in a fact and "ab12" as a title guid both become "ab12" and join.
 * doInsert and loadAll write and read single mappings directly, each row being persistent_id, type
 * and title_id.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PersistentIdMappingDAO extends DAO {
    
    public static final String COPYRIGHT = Copyright.COPYRIGHT;
    
    public static final String TABLE_NAME = "sam.persistent_id_mappings";
    
    /**
     * Temporary table of fact persistent ids paired with their normalized form.
     */
    public static final String TMP_TABLE_SLMS = "sam.temp_expanded_usage_facts_for_id_mappings";
    
    /**
     * Temporary table of software title ids with their normalized guid and component flag.
     */
    public static final String TMP_TABLE_PRODUCTS = "sam.temp_software_titles_for_id_mappings";
    
    public static final String TMP_TABLE_SLMS_INDEX_PREFIX = "temp_expanded_usage_facts_for_id_mappings";
    
    public static final String TMP_TABLE_PRODUCTS_INDEX_PREFIX = "temp_software_titles_for_id_mappings";
    
    private static final String TMP_TABLE_SLMS_COLUMNS = "( persistent_id nvarchar(255), new_persistent_id nvarchar(255) )";
    
    private static final String TMP_TABLE_PRODUCTS_COLUMNS = "( id bigint, new_guid nvarchar(255), is_component smallint)";
    
    /**
     * Index on the normalized id, the join key the move query uses against the titles table.
     */
    private static final String TMP_TABLE_SLMS_INDEX_NEW_PERSISTENT_ID = 
        createIndex(
            "create index " + TMP_TABLE_SLMS_INDEX_PREFIX + "_idx1 ON " +
                TMP_TABLE_SLMS + "( " + " new_persistent_id)" + " ",
            "collect statistics");
    
    /**
     * Index on the normalized guid, the other side of the move query's join.
     */
    private static final String TMP_TABLE_PRODUCTS_INDEX_NEW_GUID =
        createIndex(
            "create index " + TMP_TABLE_PRODUCTS_INDEX_PREFIX + "_idx1 ON " +
                TMP_TABLE_PRODUCTS + "( " + " new_guid)" + " ",
            "collect statistics");
    
    /**
     * Index on is_component, the column the move query tests to pick COMPONENT or PRODUCT.
     */
    private static final String TMP_TABLE_PRODUCTS_INDEX_IS_COMPONENT =
        createIndex(
            "create index " + TMP_TABLE_PRODUCTS_INDEX_PREFIX + "_idx2 ON " +
                TMP_TABLE_PRODUCTS + "( " + " is_component)" + " ",
            "collect statistics");

    /* Columns */
    private static final String ALL =
        " persistent_id, "+
        " type, "+
        " title_id ";

    /* SQL Statements */
    private static final String SQL_INSERT =
        " INSERT INTO " + TABLE_NAME + " ( " +
            ALL +
        " ) VALUES (?, ?, ?) ";
    
    private static final String SQL_LOAD_ALL =
        " SELECT " + ALL + " FROM "+ TABLE_NAME;
    
    /**
     * Inserts each distinct triple of persistent id, type and title found by joining facts to
     * titles on the normalized id. Type is COMPONENT's number when is_component is 1 and PRODUCT's
     * otherwise; the same CASE is repeated in the LEFT JOIN so the existence check compares the
     * very type being inserted. Triples already in the table give a non-null pim.persistent_id and
     * are skipped, so running the move twice adds nothing, and DISTINCT removes repeats when one
     * persistent id occurs in several facts.
     */
    private static final String SQL_MOVE_MAPPINGS =
        " INSERT INTO " + TABLE_NAME + " " +
        " SELECT DISTINCT " +
        "   euf.persistent_id AS persistent_id, " +
        "\t(case when prod.is_component = 1 then " +
                  ExpandedUsageMatchType.COMPONENT.getNum() + " else " +
                  ExpandedUsageMatchType.PRODUCT.getNum() + " end) AS type, " +
        "   prod.id AS title_id " +
        " FROM " + TMP_TABLE_SLMS + " euf " +
        " JOIN " + TMP_TABLE_PRODUCTS + " prod ON euf.new_persistent_id = prod.new_guid " +
        " LEFT JOIN " + TABLE_NAME + " pim ON " +
        "   pim.persistent_id = euf.persistent_id AND " +
        "   pim.title_id = prod.id AND " +
        "   pim.type = (case when prod.is_component = 1 then " +
                ExpandedUsageMatchType.COMPONENT.getNum() + " else " +
                ExpandedUsageMatchType.PRODUCT.getNum() + " end) " +
        " WHERE " +
        "   pim.persistent_id IS NULL ";
    
    /**
     * Copies only facts whose status differs from OK, storing the original id beside its
     * lowercased, hyphen-free form.
     */
    private static final String SQL_POPULATE_TMP_TABLE_SLMS =
            " insert into " + TMP_TABLE_SLMS + " " + "select " + "euf.persistent_id, "
                    + "REPLACE(lower(euf.persistent_id),'-','') " + "FROM "
                    + "sam.expanded_usage_facts" + " euf " + "WHERE euf.status <> "
                    + ExpandedUsageMatchStatus.OK.getNum();

    /**
     * Copies every software title, normalizing guid the same way as the fact ids so the two can be
     * compared.
     */
    private static final String SQL_POPULATE_TMP_TABLE_PRODUCTS =
            " insert into " + TMP_TABLE_PRODUCTS + " " +
            "select " +
            "id, " +
            "REPLACE(LOWER(prod.guid),'-',''), " +
            "is_component " +
            " from " + "sam.software_titles" + " prod ";

    /**
     * Must run before populateTemporaryExpandedUsageFactsTable; the table is created with the not
     * logged initially option and then indexed, and SQL failures become SlmException.
     */
    public void createTemporaryExpandedUsageFactsTable() throws SlmException {
        try {
            Connection connection = getConnection();

            final String createTempTableSql =
                    createTable(TMP_TABLE_SLMS, TMP_TABLE_SLMS_COLUMNS,
                            " not logged initially");
            DBUtility.executeStatement(connection, createTempTableSql);

            // Index on the column used to join with the software titles
            DBUtility.executeStatement(connection, TMP_TABLE_SLMS_INDEX_NEW_PERSISTENT_ID);
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }
    
    /**
     * Must run before populateTemporarySoftwareTitlesTable; it creates the table and both indexes
     * the move query relies on.
     */
    public void createTemporarySoftwareTitlesTable() throws SlmException {
        try {
            Connection connection = getConnection();
            
            final String createTempTableSql =
                    createTable(TMP_TABLE_PRODUCTS, TMP_TABLE_PRODUCTS_COLUMNS,
                            " not logged initially");
            DBUtility.executeStatement(connection, createTempTableSql);
            
            // Indexes on the columns used when moving the mappings
            DBUtility.executeStatement(connection, TMP_TABLE_PRODUCTS_INDEX_NEW_GUID);
            DBUtility.executeStatement(connection, TMP_TABLE_PRODUCTS_INDEX_IS_COMPONENT);
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        }
    }

    /**
     * Fills the facts temporary table; calling it twice inserts the rows twice, which the DISTINCT
     * in the move query absorbs.
     */
    public void populateTemporaryExpandedUsageFactsTable() throws SlmException {
        try (Statement stmt = getConnection().createStatement()) {
            stmt.executeUpdate(SQL_POPULATE_TMP_TABLE_SLMS);
        } catch (SQLException e) {
            LT.error("populateTemporaryExpandedUsageFactsTable", e);
            throw SqlUtility.sqlToSlmException(e);
        }
    }
    
    /**
     * Fills the titles temporary table from all software titles; run after its create method and
     * before moveMappings.
     */
    public void populateTemporarySoftwareTitlesTable() throws SlmException {
        try (Statement stmt = getConnection().createStatement()) {
            stmt.executeUpdate(SQL_POPULATE_TMP_TABLE_PRODUCTS);
        } catch (SQLException e) {
            LT.error("populateTemporarySoftwareTitlesTable", e);
            throw SqlUtility.sqlToSlmException(e);
        }
    }
    
    /**
     * Drops both temporary tables; call once moveMappings has finished with them.
     */
    public void dropTemporaryTables() throws SlmException {
        DBUtility.dropTable(TMP_TABLE_SLMS, getConnection(), true);
        DBUtility.dropTable(TMP_TABLE_PRODUCTS, getConnection(), true);
    }
    
    /**
     * Every element must be a PersistentIdMappingVO, otherwise objectTypeIncorrectSlmException is
     * thrown and later elements are not written. Rows are executed one at a time through the same
     * prepared statement.
     */
    @Override
    protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
        try (PreparedStatement stmt = con.prepareStatement(SQL_INSERT)) {
            for (PersistentVO pVO : pVOs) {
                PersistentIdMappingVO pimVO = null;
                if (pVO instanceof PersistentIdMappingVO) {
                    pimVO = (PersistentIdMappingVO)pVO;
                } else {
                    throw objectTypeIncorrectSlmException();
                }
                fillStatementFromVO(stmt, pimVO);
                DBUtility.executeUpdate(stmt);
            }
        } catch (SQLException e) {
            LT.error("doInsert", e);
            throw SqlUtility.sqlToSlmException(e);
        }
    }
    
    /**
     * Returns all mappings as value objects, or an empty list for an empty table;
     * try-with-resources closes the statement and result set.
     */
    public List<PersistentIdMappingVO> loadAll() throws SlmException {
        List<PersistentIdMappingVO> result = new ArrayList<PersistentIdMappingVO>();
        try (Statement stmt = getConnection().createStatement();
             ResultSet rs = stmt.executeQuery(SQL_LOAD_ALL)) {
            while (rs.next()) {
                result.add((PersistentIdMappingVO)createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            LT.error(e.getLocalizedMessage());
            throw SqlUtility.sqlToSlmException(e);
        }
        return result;
    }
    
    /**
     * Runs the move query, so both temporary tables must already be populated.
     */
    public void moveMappings() throws SlmException {
        update(SQL_MOVE_MAPPINGS);
    }

    @Override
    protected void fillStatementFromVO(PreparedStatement stmt, PersistentVO vo)
            throws SQLException {
        // Parameter positions follow the ALL column order persistent_id, type, title_id; type must
        // be set because its numeric code is what gets written.
        int i = 1;
        PersistentIdMappingDAO.PersistentIdMappingVO eufVO =
            (PersistentIdMappingDAO.PersistentIdMappingVO)vo;
        
        DBUtility.setString(stmt, i++, eufVO.getPersistentId());
        DBUtility.setShort(stmt,  i++, eufVO.getType().getNum());
        DBUtility.setLong(stmt,   i++, eufVO.getTitleId());
    }
    
    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException {
        PersistentIdMappingVO vo = new PersistentIdMappingVO();
        // Reads the same three columns by position and turns the stored short back into an
        // ExpandedUsageMatchType.
        int i = 1;
        vo.setPersistentId(DBUtility.getString(rs, i++));
        vo.setType(ExpandedUsageMatchType.getInstanceByNum(DBUtility.getShort(rs, i++)));
        vo.setTitleId(DBUtility.getLong(rs, i++));
        return vo;
    }

    /**
     * One mapping row; it sets no oid of its own, and the move query treats the triple of
     * persistent id, type and title id as what makes a row distinct.
     */
    public static class PersistentIdMappingVO extends PersistentVO {
        private String persistentId;
        private ExpandedUsageMatchType type;
        private long titleId;
        
        public PersistentIdMappingVO() {}

        public PersistentIdMappingVO(
                String persistentId, ExpandedUsageMatchType type, long titleId) {
            this.persistentId = persistentId;
            this.type = type;
            this.titleId = titleId;
        }

        public String getPersistentId() {
            return persistentId;
        }

        public void setPersistentId(String persitentId) {
            this.persistentId = persitentId;
        }

        public ExpandedUsageMatchType getType() {
            return type;
        }

        public void setType(ExpandedUsageMatchType type) {
            this.type = type;
        }

        public long getTitleId() {
            return titleId;
        }

        public void setTitleId(long titleId) {
            this.titleId = titleId;
        }

        @Override
        public String toString() {
            return "PersistentIdMappingVO [persistentId=" + persistentId + ", type=" + type
                    + ", titleId=" + titleId + "]";
        }
    }
}
