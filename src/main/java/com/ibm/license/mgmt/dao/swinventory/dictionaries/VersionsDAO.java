/*
 * Maintains the sam.versions dictionary and answers lookups on it. updateVersions calls the
 * inherited updateDictionary, which uses the overridden getters to fetch the batch size, table
 * name, populate SQL and insert SQL. The populate SQL gathers candidate (id, version) pairs into
 * the temporary table. The insert SQL copies the pairs with unknown ids into sam.versions and
 * computes a sort_key for each. loadAll returns every row, and findByName returns the first row
 * matching a version text. Both map rows through createVOFromResultSet into VersionVO objects.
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
import java.util.Optional;

/**
 *     Persistency of Versions
 * 
 */
public class VersionsDAO extends DictionaryDAO {

    public final static String COPYRIGHT = Copyright.COPYRIGHT;
    
    public final static String TABLE_NAME = "sam.versions";
    /**
     * Three columns are selected, but createVOFromResultSet reads only the first two by position:
     * id, then version. Those two must stay first.
     */
    private final static String ALL = " id,  version,  sort_key";
    private final static String SQL_LOAD_ALL = " select " + ALL + " from "
            + TABLE_NAME;
    /**
     * Exact equality on the version text, with the value bound as the single parameter.
     */
    private final static String SQL_FIND_BY_NAME = " select " + ALL + " from "
    + TABLE_NAME + " where version = ? ";
    /**
     * Unions three sources. The first is queued file facts with a non-null version whose
     * version_id is absent from the dictionary. The second is isotag facts joined to their
     * isotags. The third is software component releases. The second and third sources skip a
     * version whose text already exists in sam.versions, which checks by text rather than id, and
     * keep only rows whose valid_from is later than the placeholder time. The outer query drops
     * null versions and deduplicates (id, version) pairs. %QUERY_PLACEHOLDER% is literal text that
     * must be replaced before execution.
     */
    private final static String SQL_POPULATE_TMP =
              " insert into " + TMP_TABLE_NAME + " (id, text) " + " select distinct versions.id as id, versions.version " + collate() + " as text from " + " ( "
            + "\tselect distinct ff.version_id as id, ff.version " + collate() + " as version "
            + "\tfrom sam.file_facts_scd ff   " + " join adm.ff_to_process tff on tff.id = ff.id   " + " left join " + TABLE_NAME + " tab on tab.id = ff.version_id   "
            + " where tab.id is null and ff.version is not null "
            + "\t\tunion all "        
            + " select iso_facts.version_id, iso.version " + collate() + " as version "      
            + " from sam.isotags iso "         
            + " join sam.isotag_facts_scd iso_facts on iso_facts.isotag_id = iso.id "
            + "where not exists (select 1 from sam.versions v where v.version=iso.version)  "
            + "and iso_facts.valid_from > " + "%QUERY_PLACEHOLDER%" 
            + " union all "        
            + " select distinct c.version_id, c.release " + collate() + "as version "      
            + " from sam.software_components_scd c "         
            + "where not exists (select 1 from sam.versions v where v.version=c.release)  "
            + "and c.valid_from > " + "%QUERY_PLACEHOLDER%" 
            + " ) as versions  "
            + "where versions.version is not null " + withUrDB2();

    protected final static int BATCH_SIZE_FOR_INSERT = 1000000;

    /**
     * Besides the id and text, each new row gets sort_key from sam.version_to_bigint applied to
     * the version text. Rows are chosen when no sam.versions row has the same id. The batch size
     * is given to getTopRows and fetchFirstRows.
     */
    private final static String SQL_INSERT_NEW = "insert into " + TABLE_NAME + " (id, version, sort_key) " + " select " + getTopRows(BATCH_SIZE_FOR_INSERT)
          + " \ttp.id, tp.text " + collate() + " as version, "
          + "  sam.version_to_bigint(tp.text) as sort_key from "+ TMP_TABLE_NAME+" tp " + withUrMSSQL() + " left join "+TABLE_NAME+" p " + withUrMSSQL()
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
     * @return list of VersionVO
     * @throws SlmException
     */
    public List<VersionVO> loadAll() throws SlmException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<VersionVO> result = new ArrayList<VersionVO>();
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_LOAD_ALL);
            rs = stmt.executeQuery();
            // Each row becomes a VersionVO whose sort_key column is not copied. An empty table
            // returns an empty list.
            while (rs.next()) {
                result.add((VersionVO) createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
            // Connection are handled globally, not here
        }
        return result;
    }

    /**
     * Load dictionary content base on the version name
     * 
     * @return optional of VersionVO
     * @throws SlmException
     */
    public Optional<VersionVO> findByName(String version) throws SlmException{
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            stmt = con.prepareStatement(SQL_FIND_BY_NAME);
            DBUtility.setString(stmt, 1, version);
            rs = stmt.executeQuery();
            // Only the first matching row is returned; if no row matches, execution falls through
            // to Optional.empty. Returning from inside the try still runs the finally block, so
            // the statement and result set are closed either way.
            if (rs.next()) {
                return Optional.of((VersionVO) createVOFromResultSet(rs));
            }
        } catch (SQLException e) {
            // Database failures surface as SlmException rather than as an empty Optional.
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
            // Connection are handled globally, not here
        }
        return Optional.empty();
    }

    /**
     * Update the Versions table with the new versions found from reports
     * transformation
     * 
     * @param lastEtlTime -
     *            the timestamp from which to search for new versions
     * @throws SlmException
     */
    public void updateVersions(Timestamp lastEtlTime) throws SlmException {
        super.updateDictionary(256, lastEtlTime);
    }

    @Override
    protected PersistentVO createVOFromResultSet(ResultSet rs)
            throws SQLException {
        VersionVO result = null;

        // Reads column 1 as the id and column 2 as the version text, then stops.
        int i = 1;
        result = new VersionVO();
        result.setOid(DBUtility.getLong(rs, i++));
        result.setVersion(DBUtility.getString(rs, i++));

        return result;
    }

    /*
     *     Language independent value object
     */
    public static class VersionVO extends PersistentVO {

        private String version;

        public long getId() {
            return oid;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            // Example: id 3 with version 7.1.2 prints " (id=3, version=7.1.2)".
            return " (id=" + oid + ", version=" + version + ")";
        }
    }

}
