package com.ibm.license.mgmt.dao.vmman;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.FilterHelper;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *         The database management class responsible for storing the virtual manager pojo objects into the database and
 *         retrieving their values.
 */
public class VMManagerDAO extends DAO implements VMManagerConstants {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Parameters separator char
     */
    public static final char PARAMS_SEPARATOR_CHAR = (char) 7;

    /**
     * Database field names used to select them from tables
     */
    private static final String SQL_ALL_FIELDS =
            "  v.id, " +
                    "  v.vmmanager_remote_id, " +
                    "  v.vm_manager_tool_id, " +
                    "  v.url, " +
                    "  v.login, " +
                    "  v.password, " +
                    "  v.status, " +
                    "  v.type, " +
                    "  v.last_connection, " +
                    "  v.last_merge_time, " +
                    "  v.share_credentials, " +
                    "  v.params, " +
                    "  v.deleted, " +
                    "  v.last_status_modified, " +
                    "  v.updated_at, " +
                    "  v.protocol, " +
                    "  v.type_string ";

    /**
     * string representation of the sql statement used to insert elements (with all fields (except from deleted))
     * into virtual managers table.
     */
    private static final String SQL_INSERT =
            "insert into sam.vm_managers ( " +
                    "  vmmanager_remote_id, " +
                    "  vm_manager_tool_id, " +
                    "  url, " +
                    "  login, " +
                    " password, " +
                    "  status, " +
                    "  type, " +
                    "  last_connection, " +
                    "  last_merge_time, " +
                    "  share_credentials, " +
                    "  params, " +
                    "  protocol, " +
                    "  type_string " +
                    ") " +
                    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Remote id, status, timestamps, params and type string are not listed, so a new row gets
     * whatever the table supplies for those columns.
     */
    private static final String SQL_INSERT_WITHOUT_REMOTE_ID =
            "insert into sam.vm_managers ( " +
                    "  vm_manager_tool_id, " +
                    "  url, " +
                    "  login, " +
                    " password, " +
                    "  type, " +
                    "  protocol, " +
                    "  share_credentials " +
                    ") " +
                    "values (?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_FIND_NEW_ID = "select id from sam.vm_managers " +
            "where vmmanager_remote_id = ? and vm_manager_tool_id = ?";

    /**
     * Password and protocol are not part of this lookup, so two managers differing only there
     * match the same rows and insert takes the first one returned.
     */
    private static final String SQL_FIND_NEW_WITHOUT_REMOTE_ID = "select id from sam.vm_managers " +
            "where vm_manager_tool_id = ? and url = ? and login = ? and type = ? ";


    /**
     * Sets status 98 on managers whose last connection is older than the given time, or that never
     * connected and whose valid_from is older than it. Both placeholders take the same time.
     */
    private static final String SQL_SET_INACTIVE_VM_MANAGERS = " update sam.vm_managers_persistent set status = 98 where id in " +
            " (select id from sam.vm_managers where ? > last_connection OR (last_connection is null AND ? > valid_from))";
    /**
     * String representation of the sql statement used to update an existing vm managers data in the database.
     */
    private static final String SQL_UPDATE =
            "update sam.vm_managers_persistent set " +
                    "  vmmanager_remote_id = ?, " +
                    "  vm_manager_tool_id = ?, " +
                    "  url = ?, " +
                    "  login = ?, " +
                    "  password = ?, " +
                    "  status = ?, " +
                    "  type = ?, " +
                    "  last_connection = ?, " +
                    "  last_merge_time = ?, " +
                    "  share_credentials = ?, " +
                    "  params = ?, " +
                    "  protocol = ?, " +
                    "  type_string = ?, " +
                    "  updated_at = ? " +
                    " where " +
                    "  id = ? ";

    /**
     * String representation of the sql statement used to select vm managers data with a given remote id in
     * the database.
     */
    private static final String SQL_LOAD_BY_REMOTE_ID =
            "select " + SQL_ALL_FIELDS +
                    "from sam.vm_managers_persistent v " +
                    "where vmmanager_remote_id = ?";

    /**
     * String representation of the sql statement used to select vm managers data with a list of IDs in the
     * database.
     */
    private static final String SQL_LOAD_BY_IDS =
            "select " + SQL_ALL_FIELDS +
                    "from sam.vm_managers_persistent v " +
                    "where id in ";

    /**
     * String representation of the sql statement used to select all the vm managers data from the database.
     */
    private static final String SQL_FIND_ALL =
            "select " + SQL_ALL_FIELDS +
                    "from sam.vm_managers_persistent v";

    private static final String SQL_FIND_ALL_FOR_COMPUTER_GROUP_ID =
            " select " + SQL_ALL_FIELDS +
                    " from sam.vm_managers_persistent v " +
                    " join sam.vm_manager_tools t on v.vm_manager_tool_id = t.id " +
                    " join dbo.computers c on c.id = t.computer_id " +
                    " join dbo.computer_group_memberships cg on cg.computer_id = c.id " +
                    " where cg.computer_group_id = ? ";

    /**
     * String representation of the sql statement used to select a vmManager ID with given type and url from the
     * database.
     */
    private static final String SQL_FIND_ID_BY_TYPE_AND_URL =
            "select id from sam.vm_managers where type = ? and url = ? and deleted = 0 ";

    /**
     * String representation of the sql statement used to select vm managers data with a given url in
     * the database.
     */
    private static final String SQL_FIND_BY_URL =
            "select " + SQL_ALL_FIELDS +
                    "from\tsam.vm_managers v " +
                    "where \tupper(url) = ? ";

    /**
     * String representation of the sql statement used to delete the item with given id from the database.
     */
    private static final String SQL_DELETE =
            " delete from " +
                    " \tsam.vm_managers " +
                    " where " +
                    "\tid = ? ";

    /**
     * Class constructor.
     */
    public VMManagerDAO() {
        // Set table name
        tableName = " sam.vm_managers ";
    }

    /**
     * Inserts all columns except deleted and updated_at, then stores the new row id in the VO with
     * setOid.
     */
    public void insertWithKnownRemoteOID(VMManagerVO vmManagerVO) throws SlmException {
        PreparedStatement stmt = null;
        Connection conn = getConnection();
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SQL_INSERT);
            fillStatementFromVO(stmt, vmManagerVO, false);
            DBUtility.executeUpdate(stmt);
            DBUtility.close(stmt);

            // The insert does not return the new id, so it is read back by remote id and tool id;
            // this pair must identify a single row, otherwise the id from the first row returned
            // is stored in the VO.
            stmt = conn.prepareStatement(SQL_FIND_NEW_ID);
            DBUtility.setLong(stmt, 1, vmManagerVO.getVmManagerRemoteId());
            DBUtility.setLong(stmt, 2, vmManagerVO.getToolId());
            rs = stmt.executeQuery();
            DBUtility.forceNextResultSet(rs);
            vmManagerVO.setOid(DBUtility.getLong(rs, 1));

        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
    }

    /**
     * Inserts a manager without a remote id and stores the new row id in the VO with setOid.
     */
    public void insert(VMManagerVO vmvo) throws SlmException {
        PreparedStatement stmt = null;
        Connection conn = getConnection();
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SQL_INSERT_WITHOUT_REMOTE_ID);
            int i = 1;
            DBUtility.setLong(stmt, i++, vmvo.getToolId());
            DBUtility.setString(stmt, i++, vmvo.getHostName());
            DBUtility.setString(stmt, i++, vmvo.getUserName());
            DBUtility.setString(stmt, i++, vmvo.getPassword());
            DBUtility.setInteger(stmt, i++, vmvo.getType());
            DBUtility.setOptShort(stmt, i++, vmvo.getProtocol());
            DBUtility.setBoolean(stmt, i++, vmvo.isShareCredentials());
            DBUtility.executeUpdate(stmt);
            DBUtility.close(stmt);

            // Binds the same tool, url, login and type values that were just inserted, in the
            // placeholder order of SQL_FIND_NEW_WITHOUT_REMOTE_ID.
            stmt = conn.prepareStatement(SQL_FIND_NEW_WITHOUT_REMOTE_ID);
            int j = 1;
            DBUtility.setLong(stmt, j++, vmvo.getToolId());
            DBUtility.setString(stmt, j++, vmvo.getHostName());
            DBUtility.setString(stmt, j++, vmvo.getUserName());
            DBUtility.setInteger(stmt, j++, vmvo.getType());
            rs = stmt.executeQuery();
            DBUtility.forceNextResultSet(rs);
            vmvo.setOid(DBUtility.getLong(rs, 1));

        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }
    }

    public void setInactiveVMManagers(Timestamp time) throws SlmException {
        PreparedStatement stmt = null;
        Connection conn = getConnection();
        try {
            stmt = conn.prepareStatement(SQL_SET_INACTIVE_VM_MANAGERS);
            // The same timestamp is bound to both placeholders, one per branch of the OR.
            DBUtility.setGmtTimestamp(stmt, 1, time);
            DBUtility.setGmtTimestamp(stmt, 2, time);

            DBUtility.executeUpdate(stmt);
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Returns the first row with the given remote id, deleted or not, or null when there is none.
     */
    public VMManagerVO findByIdRemoteId(long id) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        VMManagerVO result = null;

        try {
            stmt = conn.prepareStatement(SQL_LOAD_BY_REMOTE_ID);

            DBUtility.setLong(stmt, 1, id);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = createVOFromRSet(rs);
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
     * Loads virtual managers data with the given OIDs into the result list from the database.
     */
    public Map<Long, VMManagerVO> findByIds(Set<Long> ids) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        Map<Long, VMManagerVO> result = new HashMap<>();

        // The ids are passed through a session temporary table instead of an inline list, so the
        // statement text does not grow with the size of the set. Ids without a row are simply
        // absent from the returned map.
        try (SessionTmpTable tmpTable = new SessionTmpTable(conn, ids)) {
            stmt = conn.prepareStatement(SQL_LOAD_BY_IDS + tmpTable.returnSurroundedSelect());
            rs = stmt.executeQuery();
            while (rs.next()) {
                VMManagerVO vmvo = createVOFromRSet(rs);
                result.put(vmvo.getOid(), vmvo);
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
     * Send a request to the database to find the OIDs of the non-deleted vm managers with the given type and url.
     *
     * @param type Type of the vm managers whose data is needed.
     * @param url  The url of the vm manager whose data is needed.
     * @return Set of OIDs of the matching vm managers, empty set if no such data is found.
     * @throws SlmException If any database error occurs.
     */
    public Set<Long> findIdByUrlAndType(short type, String url) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        Set<Long> result = new HashSet<>();

        try {
            stmt = conn.prepareStatement(SQL_FIND_ID_BY_TYPE_AND_URL);

            DBUtility.setShort(stmt, 1, type);
            DBUtility.setString(stmt, 2, url);

            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(DBUtility.getLong(rs, 1));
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
     * Sends request to database to find all the non-deleted virtual managers instances in the database.
     *
     * @return List of virtualManagerVO objects with all the data taken from the database, empty list if none is found in
     * the database.
     * @throws SlmException If there is fault due to some database error.
     */
    public List<VMManagerVO> findAll(FiltersContainer filters) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        List<VMManagerVO> results = new LinkedList<>();

        try {
            // filters are set to get all object that were not deleted
            if (filters != null) {
                // The deleted filter is added to the caller's container, so the passed filters are
                // changed by this call.
                filters.addFilter(new Filter("deleted", "=", 0));
            }
            stmt = FilterHelper.createPreparedStatement(conn,
                    filters == null ? SQL_FIND_ALL + " WHERE deleted = 0" : SQL_FIND_ALL, "WHERE", filters);

            rs = stmt.executeQuery();
            int rowCount = Integer.MAX_VALUE;
            if (filters != null) {
                // absolute(n) puts the cursor on row n, and the next() below then moves past it,
                // so reading starts at row n + 1. Example: rowStart 10 and rowCount 5 return rows
                // 11 to 15; rowStart 0 places the cursor before the first row.
                rs.absolute(filters.getRowStart());
                rowCount = filters.getRowCount();
            }
            int count = 0;
            // next() is evaluated before the count check, so the cursor moves one row beyond the
            // last one kept; with rowCount 0 nothing is added.
            while (rs.next() && count++ < rowCount) {
                results.add(createVOFromRSet(rs));
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }

        return results;
    }


    /**
     * Finds all vm managers defined for computer group with id {@param computerGroupId}
     *
     * @param computerGroupId id of computer group for which vm manager will be searched
     * @return list of vm managers as a VMManagerVO objects
     */
    public List<VMManagerVO> findAllForComputerGroup(Long computerGroupId) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        List<VMManagerVO> results = new LinkedList<>();

        try {
            stmt = conn.prepareStatement(SQL_FIND_ALL_FOR_COMPUTER_GROUP_ID);
            DBUtility.setLong(stmt, 1, computerGroupId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                results.add(createVOFromRSet(rs));
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }

        return results;
    }

    /**
     * Sends request to database to find all the virtual managers instances in the database, including deleted ones.
     *
     * @return List of virtualManagerVO objects with all the data taken from the database, empty list if none is found in
     * the database.
     * @throws SlmException If there is fault due to some database error.
     */
    public List<VMManagerVO> findAll() throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        List<VMManagerVO> results = new LinkedList<>();

        try {
            stmt = conn.prepareStatement(SQL_FIND_ALL);

            rs = stmt.executeQuery();

            while (rs.next()) {
                results.add(createVOFromRSet(rs));
            }
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(stmt);
        }

        return results;
    }

    /**
     * Send a request to the database to find the vm manager that has the same url (case insensitive), to get the
     * data.
     *
     * @param url The url of the vm manager whose data is needed.
     * @return VO with all the field set, related the given vm manager url, NULL if no such data is found.
     * @throws SlmException If any database error occurs.
     */
    public VMManagerVO findByUrl(String url) throws SlmException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection conn = getConnection();
        VMManagerVO result = null;

        try {
            stmt = conn.prepareStatement(SQL_FIND_BY_URL);

            // Locale.US keeps the upper-casing independent of the default locale, so it agrees
            // with the database upper() on ASCII urls. A null url throws NullPointerException
            // here, before any query runs.
            DBUtility.setString(stmt, 1, url.toUpperCase(Locale.US));

            rs = stmt.executeQuery();

            // Only the first matching row is returned; the query has no deleted condition, so
            // deleted managers can be found as well.
            if (rs.next()) {
                result = createVOFromRSet(rs);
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
     * Deletes virtual manager with id {@param vmManagerId}.
     */
    public void delete(long vmManagerId) throws SlmException {
        // Removes the row from sam.vm_managers instead of setting the deleted flag.
        executeUpdate(SQL_DELETE, vmManagerId);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.DAO#doUpdate(java.sql.Connection, java.util.Collection)
     */
    @Override
    protected void doUpdate(Connection con, Collection<PersistentVO> pVOs) throws SlmException {
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(SQL_UPDATE);
            for (PersistentVO pVO : pVOs) {
                VMManagerVO vmManagerVO = null;
                if (pVO instanceof VMManagerVO) {
                    vmManagerVO = (VMManagerVO) pVO;

                    int i = fillStatementFromVO(stmt, vmManagerVO, true);
                    // Index 15 here, because fillStatementFromVO bound updated_at at 14 for the
                    // update statement.
                    DBUtility.setLong(stmt, i++, vmManagerVO.getOid());
                    stmt.addBatch();

                } else {
                    throw objectTypeIncorrectSlmException();
                }
            }
            stmt.executeBatch();
        } catch (SQLException e) {
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(stmt);
        }
    }

    /**
     * Fills an instance of virtualManagerVO object with the data taken form the resultset of the sql statement executed
     * before.
     *
     * @param rs ResultSet containing the data to be used to fill the virtualManagerVO object.
     * @return The virtualManagerVO object with the data taken from the database.
     * @throws SQLException If there is trouble in accessing the result fetch from the database.
     */
    private VMManagerVO createVOFromRSet(ResultSet rs) throws SQLException {
        // Read order must follow SQL_ALL_FIELDS column by column (17 columns); adding or moving a
        // field there means changing this method in the same order.
        int i = 1;
        VMManagerVO vo = new VMManagerVO();

        vo.setOid(DBUtility.getLong(rs, i++));
        vo.setVmManagerRemoteId(DBUtility.getLong(rs, i++));
        vo.toolId = DBUtility.getLong(rs, i++);
        vo.hostName = DBUtility.getString(rs, i++);
        vo.userName = DBUtility.getString(rs, i++);
        vo.password = DBUtility.getString(rs, i++);
        vo.status = DBUtility.getInteger(rs, i++);
        vo.type = DBUtility.getInteger(rs, i++);
        vo.lastSuccessfullOperation = DBUtility.getGmtTimestampAsDate(rs, i++);
        vo.lastMergeTime = DBUtility.getGmtTimestampAsDate(rs, i++);
        vo.shareCredentials = DBUtility.getBoolean(rs, i++);
        // The params column is optional; a null value becomes an empty array, never null.
        vo.params = parseParams(DBUtility.getOptString(rs, i++));
        // No statement in this DAO writes the deleted column, so setDeleted changes only the
        // object, never the stored row.
        vo.isDeleted = DBUtility.getBoolean(rs, i++);
        vo.lastStatusModified = DBUtility.getGmtTimestampAsDate(rs, i++);
        vo.setLastModified(DBUtility.getGmtTimestamp(rs, i++));
        // Protocol and type string are optional and may come back null.
        vo.protocol = DBUtility.getOptShort(rs, i++);
        vo.typeString = DBUtility.getOptString(rs, i++);
        return vo;
    }

    /**
     * Set parameter values taken rom the object into the prepared statement.
     */
    private int fillStatementFromVO(PreparedStatement stmt, VMManagerVO vo, boolean setLastModified) throws SQLException {
        // Binding order must match the column list of both SQL_INSERT and SQL_UPDATE for the first
        // 13 placeholders. Returns the next free index: 14 when setLastModified is false, 15 when
        // true, where doUpdate binds the id.
        int i = 1;
        DBUtility.setLong(stmt, i++, vo.getVmManagerRemoteId());
        DBUtility.setLong(stmt, i++, vo.getToolId());
        DBUtility.setString(stmt, i++, vo.getHostName());
        DBUtility.setString(stmt, i++, vo.getUserName());
        DBUtility.setString(stmt, i++, vo.getPassword());
        DBUtility.setInteger(stmt, i++, vo.getStatus());
        DBUtility.setInteger(stmt, i++, vo.getType());
        DBUtility.setGmtTimestamp(stmt, i++, vo.getLastSuccessfullOperation());
        DBUtility.setGmtTimestamp(stmt, i++, vo.getLastMergeTime());
        DBUtility.setBoolean(stmt, i++, vo.isShareCredentials());
        DBUtility.setOptString(stmt, i++, mergeParams(vo.getParams()));
        DBUtility.setOptShort(stmt, i++, vo.getProtocol());
        DBUtility.setOptString(stmt, i++, vo.getTypeString());
        if (setLastModified) {
            DBUtility.setGmtTimestamp(stmt, i++, vo.getLastModified());
        }
        return i;
    }

    /**
     * Parses string retrieved from the database into the table of parameters.
     */
    private String[] parseParams(String params) {
        List<String> result = new ArrayList<>();
        if (params != null) {
            // Empty tokens are dropped, so consecutive separators collapse on reload: {"a", "",
            // "b"} is stored with two separators in a row and reads back as {"a", "b"}. A
            // parameter that itself contains the separator character comes back split in two.
            StringTokenizer tokenizer = new StringTokenizer(params, "" + PARAMS_SEPARATOR_CHAR, false);
            while (tokenizer.hasMoreTokens()) {
                result.add(tokenizer.nextToken());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Merges array of parameter into a string for persistence
     */
    private String mergeParams(String[] params) {
        if (params == null || params.length == 0) {
            return null;
        } else {
            String result = "";
            for (int i = 0; i < params.length; i++) {
                // A null element cannot be told apart from the separators on reload, so it is
                // logged and rejected with a NullPointerException before anything is written.
                if (params[i] == null) {
                    LT.error(VMManagerDAO.class.getName(), "mergeParams",
                            new NullPointerException("Parameter of the status can not be NULL"));
                    throw new NullPointerException();
                }
                if (i == 0) {
                    result = params[i];
                } else {
                    result += (PARAMS_SEPARATOR_CHAR + params[i]);
                }
            }
            return result;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.license.mgmt.dao.DAO#isUsingLastModifiedDate()
     */
    @Override
    public boolean isUsingLastModifiedDate() {
        return false;
    }

    /**
     * It is VO class object corresponding to the items of virtual managers table in the database.
     */
    public static class VMManagerVO extends PersistentVO {

        /**
         * Status of virtual manager according to validation.
         */
        private int status = 0;

        /**
         * Virtual manager OID notified by virtualization manager
         */
        private long vmManagerRemoteId;

        /**
         * Host name of the virtual manager.
         */
        private String hostName;

        /**
         * User name to access the virtual manager.
         */
        private String userName;

        /**
         * Password to access the virtual manager.
         */
        private String password;

        /**
         * Link to the correlated SlmTool used for communication with the VM Manager.
         */
        private long toolId;

        /**
         * Type of the VM Manager
         */
        private int type;

        /**
         * Type of network protocol used to communicate with VMManager.
         */
        private Short protocol;

        /**
         * Denotes the last time when any connection is established with this virtual manager successfully.
         */
        private Date lastSuccessfullOperation;

        /**
         * Indicates whether credentials to the VM manage are used for mapping computers with the VMs hosted on them from
         * this VM Manager
         */
        private boolean shareCredentials;

        /** Contains additional VM Manager specific parameters relevant for communication */
        private String[] params;

        /** A flag which denotes whether the VM manager is marked as deleted in the database or not. */
        private boolean isDeleted = false;

        /** Last successfully merge from VM Manager. */
        private Date lastMergeTime;

        /** Last modification date of status. */
        private Date lastStatusModified;

        /**
         * unknown by native query type of VM Manager
         */
        private String typeString;

        /**
         * Getter for vmManagerRemoteId variable.
         */
        public long getVmManagerRemoteId() {
            return vmManagerRemoteId;
        }

        /**
         * Setter for vmManagerRemoteId variable.
         */
        public void setVmManagerRemoteId(long vmManagerRemoteId) {
            this.vmManagerRemoteId = vmManagerRemoteId;
        }

        /**
         * Getter for the password for the virtual manager.
         */
        public String getPassword() {
            return password;
        }

        /**
         * Getter for the correlated SlmTool OID.
         */
        public long getToolId() {
            return toolId;
        }

        /**
         * Setter for toolId variable.
         */
        public void setToolId(long toolId) {
            this.toolId = toolId;
        }

        /**
         * Getter for virtual manager host name.
         */
        public String getHostName() {
            return hostName;
        }

        /**
         * Getter for lastSuccessfulOperation variable.
         */
        public Date getLastSuccessfullOperation() {
            return lastSuccessfullOperation;
        }

        /**
         * Getter for status field.
         */
        public int getStatus() {
            return status;
        }

        /**
         * Getter for type field.
         */
        public int getType() {
            return type;
        }

        /**
         * Getter for username of the virtual manager to access it.
         */
        public String getUserName() {
            return userName;
        }

        /**
         * Getter for lastMergeTime variable.
         */
        public Date getLastMergeTime() {
            return lastMergeTime;
        }

        /**
         * Getter for protocol field
         */
        public Short getProtocol() {
            return protocol;
        }

        /**
         * Setter for protocol variable.
         */
        public void setProtocol(Short protocol) {
            this.protocol = protocol;
        }

        /**
         * Setter for password field of the virtual manager.
         */
        public void setPassword(String password) {
            this.password = password;
        }

        /**
         * Setter for hostName variable of the virtual manager.
         */
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        /**
         * Setter for the username variable for the virtual manager.
         */
        public void setUserName(String userName) {
            this.userName = userName;
        }

        @Override
        public void setOid(long oid) {
            this.oid = oid;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Setter for the lastSuccessfully operation variable.
         */
        public void setLastSuccessfullOperation(Date lastSuccessfullOperation) {
            this.lastSuccessfullOperation = lastSuccessfullOperation;
        }

        /**
         * Setter for the type of the virtual manager.
         */
        public void setType(int type) {
            this.type = type;
        }

        /**
         * Getter for shareCredentials variable.
         */
        public boolean isShareCredentials() {
            return shareCredentials;
        }

        /**
         * Setter for shareCredentials variable.
         */
        public void setShareCredentials(boolean shareCredentials) {
            this.shareCredentials = shareCredentials;
        }

        /**
         * Getter for params.
         */
        public String[] getParams() {
            // Returns the stored array itself, so changes made by the caller show up in this VO
            // and in what is persisted later.
            return params;
        }

        /**
         * Setter for params variable.
         */
        public void setParams(String[] params) {
            this.params = params;
        }

        /**
         * Setter for lastMergeTime variable.
         */
        public void setLastMergeTime(Date lastMergeTime) {
            this.lastMergeTime = lastMergeTime;
        }

        /**
         * Getter for isDeleted variable.
         */
        public boolean isDeleted() {
            return isDeleted;
        }

        /**
         * Setter for isDeleted variable.
         */
        public void setDeleted(boolean isDeleted) {
            this.isDeleted = isDeleted;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "VMManagerVO: oid=" + oid + ",vmManagerRemoteId=" + vmManagerRemoteId + ", hostName=" + hostName + ", userName="
                    + userName + ", status=" + status + ", type=" + type + ", typeString=" + typeString + ", protocol=" + protocol + ", password=" + (password == null ? null : "********") + ", toolId="
                    + toolId + ", lastSuccessfullOperation=" + lastSuccessfullOperation + ", lastMergeTime="
                    + lastMergeTime + ", shareCredentials=" + shareCredentials + ", idDeleted=" + isDeleted + ", params= "
                    + Arrays.toString(params);
        }

        public Date getLastStatusModified() {
            return lastStatusModified;
        }

        public void setLastStatusModified(Date lastStatusModified) {
            this.lastStatusModified = lastStatusModified;
        }

        public String getTypeString() {
            return typeString;
        }

        public void setTypeString(String typeString) {
            this.typeString = typeString;
        }
    }

}
