/*
 * Reads and writes rows of adm.excluded_targets. Each row is keyed by a target id, a target type
 * and a release id, and carries a reason code and a comment. The nested ExcludedTargetsVO holds
 * one row: createVoFromRS fills it from the shared ALL column order, and the doInsert, doUpdate
 * and doDelete overrides bind VO fields to prepared statements that are sent in batches of
 * COMMIT_RATE. Set-based operations take a SessionTmpTable whose select text is spliced into the
 * SQL in place of the INCLAUSE marker, so an id list is matched through a subquery rather than
 * bound one value at a time. includeReleases deletes computer exclusions that match the given
 * adm.prod_inv rows, and updateAuditTrailIncludeReleases records one audit row per computer and
 * release among those rows.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.sam.AuditTrailsDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExcludedTargetsDAO extends DAO {
    
    /** The copyright statement */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Also handed to the base class through tableName in the constructor, and every SQL string
     * below is built on it.
     */
    private static final String TABLE_NAME = "adm.excluded_targets";
    
    /**
     * Replaced before prepare by the select text of a SessionTmpTable, so it is plain SQL text and
     * not a bind parameter.
     */
    private static final String INCLAUSE = "%INCLAUSE%";

    /** DB2 view used to query this DAO */
    public final static String BLUE_EXCLUDED_TARGETS_VIEW = "forlmt.excluded_targets";
    
    /**
     * execute the batch of operations after each 150 statements,
     * so that fewer operations are sent to the db in one batch
     */
    private final int COMMIT_RATE = 150;
    
    /**
     * Column order shared by the insert, both selects and createVoFromRS, which reads columns 1 to
     * 5 in exactly this order. A change here must be mirrored there and in the bindings of
     * doInsert.
     */
    private static final String ALL = " release_id,  target_id,  target_type,  reason,  comment ";
    
    private static final String SQL_LOAD_ALL = " select " + ALL + " from " + TABLE_NAME;
    
    
    private static final String SQL_INSERT = " insert into " + TABLE_NAME + " (" + ALL + ") "
        + " values (?, ?, ?, ?, ?)";
    
    /**
     * Only reason and comment change. The three columns that ExcludedTargetsVO.equals compares
     * form the where clause and are bound as parameters 3 to 5.
     */
    private static final String SQL_UPDATE = " update " + TABLE_NAME + " " + " set    reason = ?,"
        + "    comment = ? " + " where    target_id = ? and    target_type = ? and"
        + "    release_id = ? ";
    
    private static final String SQL_DELETE = " delete from " + TABLE_NAME + " " + " where"
        + "    target_id = ? and    target_type = ? and    release_id = ? ";
    
    /**
     * Matches on the same three key columns as the update and delete statements.
     */
    private static final String SQL_FIND_BY_TARGET_AND_RELEASE = 
        " select " + ALL + "  from " + TABLE_NAME + "  where    target_id = ? and"
        + "    target_type = ? and    release_id = ? ";

    /**
     * Ends right after target_id so that the caller can append the IN subquery. Only computer-type
     * targets are read, and distinct collapses repeated computer and release pairs.
     */
    private static final String SQL_GET_ALL_FOR_COMPUTER_BY_COMPUTER_IDS = " select distinct "
        + "   target_id,    release_id "
        + " from " + TABLE_NAME + "  where    target_type = " + ExcludedTargetType.COMPUTER.getId()
        + " and    target_id ";

    /**
     * Removes a computer exclusion only when a listed prod_inv row sits on the same computer in a
     * branch of the same release. Joining on both computer id and release id leaves exclusions of
     * other releases in place. The id column used here is not in ALL, so it never reaches a VO.
     */
    private static final String SQL_INCLUDE_RELEASES = 
          " delete from " + TABLE_NAME + " " + " where id in ( "
        + "   select distinct "
        + "     et.id as id "
        + "   from " + TABLE_NAME + " et "
        + "   join adm.prod_inv pi on "
        + "     pi.computer_id = et.target_id "
        + "   join adm.branch b on "
        + "     b.id = pi.branch_id and "
        + "     b.release_id = et.release_id "
        + "   where "
        + "     et.target_type = " + ExcludedTargetType.COMPUTER.getId() + " and "
        + "     pi.id in ( " + INCLAUSE + " ) "
        + " ) ";
    
    /**
     * Writes one audit row for each computer and release pair among the listed prod_inv rows. The
     * inner query keeps only the highest prod_inv id per pair, so several rows for the same
     * computer and release yield a single entry. The first three values are bound parameters,
     * param1 gets the hostname, param2 the release name, a space and the release, and the rest
     * stay null.
     */
    private static final String SQL_UPDATE_AUDIT_TRAIL_MSI_INCLUDE = " insert into "
        + " sam.audit_trails_insert_v "
        + " (  user_id, "
        + " target_id, "
        + " target_type, "
        + " action_type, "
        + " param1, "
        + " param2, "
        + " param3, "
        + " param4, "
        + " param5, "
        + " param6, "
        + " param7, "
        + " param8 ) "
        + " select distinct "
        + "    ?, "
        + "     pi.id, "
        + "\t ?, "
        + "     ?, "
        + "     comp.hostname, "
        + "     r.name " + concat() + " ' ' " + concat() + " r.release, "
        + "     null, "
        + "     null, "
        + "     null, "
        + "     null, "
        + "     null, "
        + "    null "
        + " from adm.prod_inv pi "
        + " join ( "
        + "\tselect "
        + "\tmax(pi.id) as id "
        + "\tfrom adm.prod_inv pi "
        + "\tjoin adm.branch b on pi.branch_id = b.id "
        + " \twhere pi.id in ( " + INCLAUSE + " ) "
        + "\tgroup by pi.computer_id, b.release_id "
        + " ) as mpi on pi.id = mpi.id "
        + " join ibm.computer_hw comp on comp.computer_id = pi.computer_id "
        + " join adm.branch b on pi.branch_id = b.id "
        + " join sam.software_title_releases r on b.release_id = r.id ";

    /**
     * Default constructor.
     */
    public ExcludedTargetsDAO() {
        super();
        // Hands the table name to the DAO base class through its tableName field.
        tableName = TABLE_NAME;
    }

    /**
     * Returns every row as a VO, or an empty list for an empty table. The order is whatever the
     * database returns, since the query has no order by.
     */
    public List<ExcludedTargetsVO> loadAll() throws SlmException {
        try (Statement stmt = getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(SQL_LOAD_ALL)) {
            List<ExcludedTargetsVO> result = new ArrayList<>();
            while (rs.next()) {
                result.add(createVoFromRS(rs));
            }
            return result;
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        }
    }

    /**
     * Reads the five columns by position from 1, so it serves any query whose select list starts
     * with ALL in that order.
     */
    private ExcludedTargetsVO createVoFromRS(ResultSet rs) throws SQLException {
        ExcludedTargetsVO result = new ExcludedTargetsVO();
        int i = 1;
        result.setReleaseId(DBUtility.getLong(rs, i++));
        result.setTargetId(DBUtility.getLong(rs, i++));
        result.setTargetType(DBUtility.getShort(rs, i++));
        result.setReason(DBUtility.getShort(rs, i++));
        result.setComment(DBUtility.getOptString(rs, i++));
        return result;
    }

    /**
     * Binds each VO in ALL column order and adds it to one batch. The batch is sent whenever
     * COMMIT_RATE rows are pending and once more after the loop for the remainder. With 320 VOs,
     * index hits 150 twice and is reset each time, so batches of 150, 150 and 20 are sent. An
     * element that is not an ExcludedTargetsVO ends the loop with an exception, after any full
     * batches before it have already been sent.
     */
    @Override
    protected void doInsert(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
        int i;
        PreparedStatement stmt = null;
        ExcludedTargetsVO etpVO;
        int index = 0;
        try {
            stmt = con.prepareStatement(SQL_INSERT);
            for (PersistentVO pVO : pVOs) {
                etpVO = null;
                if (pVO instanceof ExcludedTargetsVO) {
                    etpVO = (ExcludedTargetsVO) pVO;
                    i = 1;
                    DBUtility.setLong(stmt, i++, etpVO.getReleaseId());
                    DBUtility.setLong(stmt, i++, etpVO.getTargetId());
                    DBUtility.setShort(stmt, i++, etpVO.getTargetType());
                    DBUtility.setShort(stmt, i++, etpVO.getReason());
                    DBUtility.setString(stmt, i++, etpVO.getComment());
                    DBUtility.addBatchUpdate(stmt);

                    //  execute the batch of operations after each 150 statements
                    //  it will reduce the number of operations that have to be
                    //  sent in one batch to the db
                    if ((++index % COMMIT_RATE) == 0) {
                        // Because index is reset after each send, the count logged here is always
                        // COMMIT_RATE.
                        LT.debug(ExcludedTargetsDAO.class.getSimpleName(), "doInsert",
                                "executing the batch of " + index + " operations.");
                        DBUtility.sendBatchUpdate(stmt);
                        index = 0;
                    }
                } else {
                    throw objectTypeIncorrectSlmException();
                }
            }
            // Sends the rows left after the last full batch. It is reached even when the loop
            // added nothing, for example on an empty collection.
            DBUtility.sendBatchUpdate(stmt);
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        } finally {
            DBUtility.close(stmt);
        }
    }


    /**
     * Splices in the temporary table's select, then binds the user id, the SOFTWARE_INSTANCE audit
     * target type and the action type. One executeUpdate then inserts all the audit rows. Only
     * audit rows are written here, and the exclusions table is not touched.
     */
    public void updateAuditTrailIncludeReleases(Long userId, SessionTmpTable tmpTable) throws SlmException {
        Connection connection = getConnection();
        PreparedStatement stmt = null;
        try {
            // replaceFirst is enough because the marker occurs once in this SQL. The select text
            // must hold no backslash or dollar sign, since replaceFirst reads its second argument
            // as a replacement pattern.
            String sql = SQL_UPDATE_AUDIT_TRAIL_MSI_INCLUDE.replaceFirst(INCLAUSE, tmpTable.returnSelect());
            stmt = connection.prepareStatement(sql);
            DBUtility.setLong(stmt, 1, userId);
            DBUtility.setShort(stmt, 2, AuditTrailsDAO.TargetType.SOFTWARE_INSTANCE.getType());
            // action type
            DBUtility.setInteger(stmt, 3, 3);
            stmt.executeUpdate();
        } catch (SQLException e) {
            LT.error("updateEndDateForIds", e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }


    /**
     * Uses the same batching as doInsert. The two changed fields are bound first and the three key
     * columns after, to match the placeholder order of SQL_UPDATE. A VO whose key matches no row
     * updates nothing.
     */
    @Override
    protected void doUpdate(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
        PreparedStatement stmt = null;
        ExcludedTargetsVO etpVO;
        int index = 0;
        try {
            stmt = con.prepareStatement(SQL_UPDATE);
            for (PersistentVO pVO : pVOs) {
                etpVO = null;
                if (pVO instanceof ExcludedTargetsVO) {
                    etpVO = (ExcludedTargetsVO) pVO;
                    DBUtility.setShort(stmt, 1, etpVO.getReason());
                    DBUtility.setString(stmt, 2, etpVO.getComment());
                    DBUtility.setLong(stmt, 3, etpVO.getTargetId());
                    DBUtility.setShort(stmt, 4, etpVO.getTargetType());
                    DBUtility.setLong(stmt, 5, etpVO.getReleaseId());
                    DBUtility.setLong(stmt, 5, etpVO.getReleaseId());
                    DBUtility.addBatchUpdate(stmt);
                    
                    /*
                     * execute the batch of operations after each 150 statements
                     * it will reduce the number of operations that have to be
                     * sent in one batch to the db
                     */
                    if ((++index % COMMIT_RATE) == 0) {
                        LT.debug(ExcludedTargetsDAO.class.getSimpleName(), "doUpdate",
                                 "executing the batch of " + index + " operations.");
                        DBUtility.sendBatchUpdate(stmt);
                        index = 0;
                    }
                } else {
                    throw objectTypeIncorrectSlmException();
                }
            }
            DBUtility.sendBatchUpdate(stmt);
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Deletes by the three key columns only, so the reason and comment of the VOs play no part.
     * Batching and the failure on a wrong element type work as in doInsert.
     */
    @Override
    protected void doDelete(Connection con, List<PersistentVO> pVOs) throws SlmException {
        PreparedStatement stmt = null;
        ExcludedTargetsVO etpVO;
        int index = 0;
        try {
            stmt = con.prepareStatement(SQL_DELETE);
            for (PersistentVO pVO : pVOs) {
                etpVO = null;
                if (pVO instanceof ExcludedTargetsVO) {
                    etpVO = (ExcludedTargetsVO) pVO;
                    DBUtility.setLong(stmt, 1, etpVO.getTargetId());
                    DBUtility.setShort(stmt, 2, etpVO.getTargetType());
                    DBUtility.setLong(stmt, 3, etpVO.getReleaseId());
                    DBUtility.addBatchUpdate(stmt);
                    
                    /*
                     * execute the batch of operations after each 150 statements
                     * it will reduce the number of operations that have to be
                     * sent in one batch to the db
                     */
                    if ((++index % COMMIT_RATE) == 0) {
                        LT.debug(ExcludedTargetsDAO.class.getSimpleName(), "doDelete",
                                 "executing the batch of " + index + " operations.");
                        DBUtility.sendBatchUpdate(stmt);
                        index = 0;
                    }
                } else {
                    throw objectTypeIncorrectSlmException();
                }
            }
            DBUtility.sendBatchUpdate(stmt);
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Returns false, as the ALL column list holds no modification date.
     */
    @Override
    public boolean isUsingLastModifiedDate() {
        return false;
    }

    /**
     * Returns null when no row matches. If several rows matched, only the first is read. Only the
     * statement and result set are closed here.
     */
    public ExcludedTargetsVO findByTargetAndRelease(
            long targetId, short targetType, long releaseId) throws SlmException {
        ExcludedTargetsVO result = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = null;
        try {
            con = getConnection();            
            stmt = con.prepareStatement(SQL_FIND_BY_TARGET_AND_RELEASE);
            DBUtility.setLong(stmt, 1, targetId);
            DBUtility.setShort(stmt, 2, targetType);
            DBUtility.setLong(stmt, 3, releaseId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = createVoFromRS(rs);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);            
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
        return result;
    }    
    
    /**
     * Runs SQL_INCLUDE_RELEASES as one statement with the temporary table's select spliced in.
     * Exclusions whose release has no listed prod_inv row on that computer stay.
     */
    public void includeReleases(final SessionTmpTable tmpTable) throws SlmException {
        LT.debug("includeReleases(Set<Long> prodInvIds)");

        PreparedStatement stmt = null;
        Connection con = getConnection();
        try {
            // replaceAll treats its arguments as a regex and a replacement. The marker has no
            // regex metacharacters, so only the select text must be free of backslashes and dollar
            // signs.
            stmt = con.prepareStatement(SQL_INCLUDE_RELEASES.replaceAll(INCLAUSE, tmpTable.returnSelect()));
            DBUtility.executeUpdate(stmt);
        } catch (SQLException sqle) {
            throw SqlUtility.sqlToSlmException(sqle);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Returns the excluded release ids per computer id (targetId) from Excluded Targets
     * for the computerIds given as arguments
     */
    public Map<Long, Set<Long>> getExcludedReleasesPerComputerByComputerIds(
            Set<Long> computerIds) throws SlmException {
        // The ids go into a session temporary table, closed by try-with-resources, and the query
        // reads them through its select. Rows are grouped into a map from computer id to its set
        // of excluded releases. Computers with no computer-type exclusion are absent rather than
        // mapped to an empty set. Rows (5,10), (5,11) and (7,10) give {5=[10,11], 7=[10]}.
        Connection con = getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Set<Long>> excludedMap = new HashMap<>();
        try (SessionTmpTable tmpTable = new SessionTmpTable(con, computerIds)) {
            StringBuilder sql = new StringBuilder(SQL_GET_ALL_FOR_COMPUTER_BY_COMPUTER_IDS)
                .append(" IN (").append(tmpTable.returnSelect()).append(")");
            stmt = con.prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                Long computerId = DBUtility.getLong(rs, 1);
                Long releaseId = DBUtility.getLong(rs, 2);

                // A set is created the first time a computer id appears, later rows for that id
                // add to it, and HashSet drops repeats.
                Set<Long> set = excludedMap.get(computerId);
                if (set == null) {
                    set = new HashSet<>();
                    excludedMap.put(computerId, set);
                }
                set.add(releaseId);
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        return excludedMap;
    }

    /**
     * A VO class for {@link ExcludedTargetsDAO}.
     */
    public static class ExcludedTargetsVO extends PersistentVO {
        /**
         * These fields mirror the table columns. targetId, targetType and releaseId together
         * identify a row, while reason and comment are the values that SQL_UPDATE changes.
         */
        private long targetId;
        private short targetType;
        private long releaseId;
        private short reason;
        private String comment; 
        
        /** constructor */
        public ExcludedTargetsVO() {}
        /** constructor */
        public ExcludedTargetsVO(long targetId, short targetType, long releaseId, 
                short reason, String comment) {
            this.targetId = targetId;
            this.targetType = targetType;
            this.releaseId = releaseId;
            this.reason = reason;
            this.comment = comment;
        }
        
        @Override
        public String toString() {
            return "ExcludedTargetsVO: " + "targetId: " + targetId + ", targetType: " + targetType
                    + ", releaseId: " + releaseId + ", reason: " + reason
                    + ", comment: " + comment;
        }
        /**
         * @return the comment
         */
        public String getComment() {
            return comment;
        }

        /**
         * @param comment the comment to set
         */
        public void setComment(String comment) {
            this.comment = comment;
        }
        /**
         * @return the releaseId
         */
        public long getReleaseId() {
            return releaseId;
        }
        /**
         * @param releaseId the releaseId to set
         */
        public void setReleaseId(long releaseId) {
            this.releaseId = releaseId;
        }
        /**
         * @return the reason
         */
        public short getReason() {
            return reason;
        }
        /**
         * @param reason the reason to set
         */
        public void setReason(short reason) {
            this.reason = reason;
        }
        /**
         * @return the targetId
         */
        public long getTargetId() {
            return targetId;
        }
        /**
         * @param targetId the targetId to set
         */
        public void setTargetId(long targetId) {
            this.targetId = targetId;
        }
        /**
         * @return the targetType
         */
        public short getTargetType() {
            return targetType;
        }
        /**
         * @param targetType the targetType to set
         */
        public void setTargetType(short targetType) {
            this.targetType = targetType;
        }

        /**
         * Equality uses only the three key columns that lookup, update and delete match on. Two
         * VOs that differ only in reason or comment are equal, so a HashSet keeps just one of
         * them.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ExcludedTargetsVO other = (ExcludedTargetsVO) obj;
            if (releaseId != other.releaseId) {
                return false;
            }
            if (targetId != other.targetId) {
                return false;
            }
            if (targetType != other.targetType) {
                return false;
            }
            return true;
        }

        /**
         * Combines the same three fields as equals, so equal VOs get equal hashes. Each long is
         * folded to an int by xoring its high and low halves, so a releaseId of 1L << 32
         * contributes 1.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (releaseId ^ (releaseId >>> 32));
            result = prime * result + (int) (targetId ^ (targetId >>> 32));
            result = prime * result + targetType;
            return result;
        }
    }
}
