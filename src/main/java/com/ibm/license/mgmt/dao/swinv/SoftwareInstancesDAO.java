package com.ibm.license.mgmt.dao.swinv;

import com.ibm.license.mgmt.beans.rest.RequestParametersBean;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * DAO for Software Instances report
 */
public class SoftwareInstancesDAO extends DAO {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME = SoftwareInstancesDAO.class
            .getName();

    /**
     * Node tag shown when the left join to ibm.node finds no row, so callers never get a null tag.
     */
    private static final String UNKNOWN_NODE_NAME = "Unknown";

    /*
     * SELECT
     */

    private static final String SQL_SELECT_PLACEHOLDER = "%selectPlaceholder%";
    /**
     * Both paging placeholders are replaced with literal row numbers in findAllRangeNew before the
     * statement is prepared.
     */
    private static final String SQL_START_PLACEHOLDER = "%start%";
    private static final String SQL_END_PLACEHOLDER = "%end%";
    /**
     * Orders by the same key as row_number(), so both paging modes count rows in the same order.
     */
    private static final String SQL_ORDER_BY = " order by pi.id";
    /**
     * Opens the CTE that SQL_OFFSET closes; the filter must be appended between them, inside the
     * parentheses.
     */
    private static final String SQL_WITH_STMT = " with data as ( ";

    /**
     * Counts rows of the same joined set the listing reads, so countAll and findAll agree for
     * equal parameters.
     */
    private static final String SELECT_COUNT = " select count(pi.id) ";
    /**
     * Appended after the last listed column, so getInstanceFromRS still reads columns 1..24 by
     * position and ignores row_number.
     */
    private static final String SQL_ROW_NUMBER = ", row_number() over (order by pi.id) as row_number ";

    /**
     * The subquery keeps one row per (branch_id, instance_hash), the one with the highest id,
     * ignoring rows whose end_time is not after start_time. Outer joins on ibm.node, adm.paths and
     * adm.excluded_targets keep instances lacking those rows. The text ends without a where
     * clause, so filters appended later must start with " where ".
     */
    private static final String SQL_SELECT_INSTANCES = SQL_SELECT_PLACEHOLDER
            + "from "
            + "       ( select   max(pi.id) as id"
            + "         from adm.prod_inv pi "
            + "         where pi.end_time > pi.start_time " // avoid 0-duration instances
            + "         group by  pi.branch_id,"
            + "                   pi.instance_hash"
            + "        ) repi"
            + " inner join adm.prod_inv pi"
            + "         on repi.id = pi.id"
            + " inner join adm.branch br "
            + "         on pi.branch_id = br.id"
            + " inner join sam.software_components_scd scp "
            + "         on scp.id = br.component_id"
            + "        and scp.valid_to = " + DBUtility.printMaxTimestamp()
            + " inner join sam.software_components_persistent scpers " //scpers used only to select GUID
            + "         on scpers.id = br.component_id"
            + " inner join sam.publishers_scd comp_pub "
            + "         on scp.publisher_id = comp_pub.id"
            + "        and comp_pub.valid_to = " + DBUtility.printMaxTimestamp()
            + " inner join sam.software_title_releases_scd str "
            + "         on str.id = br.release_id"
            + "        and str.valid_to = " + DBUtility.printMaxTimestamp()
            + " inner join sam.software_title_releases_persistent stpers "
            + "         on str.id = stpers.id" // stpers used only to select GUID
            + " inner join sam.software_titles_scd sts "
            + "         on sts.id = br.product_id"
            + "        and sts.valid_to = " + DBUtility.printMaxTimestamp()
            + " inner join sam.publishers_scd rel_pub "
            + "         on sts.publisher_id = rel_pub.id"
            + "        and rel_pub.valid_to = " + DBUtility.printMaxTimestamp()
            + " inner join ibm.computer_hw chw"
            + "         on chw.computer_id = pi.computer_id"
            + " inner join dbo.computers_persistent computers"
            + "         on chw.computer_id = computers.id"
            + " left outer join ibm.node n "
            + "         on n.id = chw.node_id"
            + " left outer join adm.paths fp"
            + "         on pi.path_id = fp.id"
            + " left outer join adm.excluded_targets et " //exclusion details for computer-release pair
            + "         on et.target_type = " + ExcludedTargetType.COMPUTER.getId() //join only with machine exclusion
            + "        and et.target_id = pi.computer_id"
            + "        and et.release_id = br.release_id "
            ;

    /*
     * Columns selected for each instance, in the order read by
     * getInstanceFromRS().
     */
    private static final String SQL_SELECT_ALL =
            "select pi.id,"
                    + "    pi.computer_id,"
                    + "    computers.remote_id,"
                    + "    chw.hostname,"
                    + "    n.tag as server_name,"
                    + "    fp.path as path,"
                    + "    pi.start_time,"
                    + "    pi.end_time,"
                    + "    br.component_id,"
                    + "    scpers.guid as component_guid,"
                    + "    scp.name as component_name,"
                    + "    scp.release as component_version,"
                    + "    comp_pub.name as component_vendor,"
                    + "    br.release_id as product_id,"
                    + "    stpers.guid as product_guid,"
                    + "    str.name as product_name,"
                    + "    str.release as product_version,"
                    + "    rel_pub.name as product_vendor,"
                    + "    pi.status,"
                    + "    pi.confidence_level,"
                    + "    pi.bundle_type,"
                    + "    pi.last_modified,"
                    + "    et.reason as exclusion_reason,"
                    + "    et.comment as exclusion_comment ";

    /*
     * Used by findAll() command.
     */
    private static final String SQL_FIND_ALL = SQL_SELECT_INSTANCES
            .replaceAll(SQL_SELECT_PLACEHOLDER, SQL_SELECT_ALL);

    /*
     * Used by findAllNew() command.
     */
    private static final String SQL_FIND_ALL_NEW = SQL_SELECT_INSTANCES
            .replaceAll(SQL_SELECT_PLACEHOLDER, SQL_SELECT_ALL+SQL_ROW_NUMBER);
    
    /*
     * Used by countAll() command.
     */
    private static final String SQL_COUNT_ALL = SQL_SELECT_INSTANCES.replaceAll(
            SQL_SELECT_PLACEHOLDER, SELECT_COUNT);

    /*
     * Used by find() command.
     */
    private static final String SQL_FIND_BY_ID = SQL_FIND_ALL
            + " where pi.id = ?" + SQL_ORDER_BY;

    /**
     * Closes the CTE and keeps row_number from start to end, both inclusive; for example start 1
     * and end 10 return up to ten rows.
     */
    private static final String SQL_OFFSET = " )"
            + " select *"
            + " from data"
            + " where row_number >= " + SQL_START_PLACEHOLDER
            + " and row_number <= " + SQL_END_PLACEHOLDER;

    /*
     * CONSTRUCTORS
     */

    // Default constructor is implicitly used

    /*
     * METHODS
     */

    /**
     * Fetch all Software Instances matching given range
     * @param start - start row
     * @param end - end row
     * @param parameters - row filtering parameters
     * @param new_mode - run in new row_number() function mode
     * @return list of instances matching filter
     */
    public List<SoftwareInstance> findAll(int start, int end,
            RequestParametersBean parameters, boolean new_mode) throws SlmException {
       // row_number() counts from 1 while callers pass start from 0; start 0 and end 9 become rows
       // 1 to 10.
       if (new_mode){
           return findAllRangeNew(start+1, end+1,
                   SQL_WITH_STMT + SQL_FIND_ALL_NEW +
                   getFilterFromParameters(parameters, true, false) + SQL_OFFSET, null,
                   "findAllNew(int,int,param)");    
       } else{
           // The legacy mode fetches the whole filtered, ordered result and skips rows on the
           // client.
           return findAllRange(start, end,
                   SQL_FIND_ALL + getFilterFromParameters(parameters, true, false)
                   + SQL_ORDER_BY, null, "findAll(int,int,param)");
       }
    }

    /**
     * Find number of all Software Instances matching parameters given
     * @param parameters - row filtering parameters
     * @return number of instances matching filter
     */
    public int countAll(RequestParametersBean parameters)
            throws SlmException {
        // The filter gets the " where " prefix because SQL_COUNT_ALL has no where clause of its
        // own.
        return count(SQL_COUNT_ALL
                + getFilterFromParameters(parameters, true, false) , null,
                "countAll()");
    }

    /**
     * Find a Software Instance by ID
     *
     * @param id -
     *            ID of required instance
     * @return instance of SoftwareInstance with requested id
     * @throws SlmException -
     *             if not found
     */
    public SoftwareInstance find(long id) throws SlmException {
        // Binds the id to the single "?" in SQL_FIND_BY_ID; only the first row returned is used.
        List<SoftwareInstance> softwareInstanceList = findAllRange(0, 1,
                SQL_FIND_BY_ID, id, "find(int)");
        // No row for this id is reported as an SlmException, never as a null result.
        if (softwareInstanceList.isEmpty()) {
            SlmException e = new SlmException("CODDB2002E",
                    new Object[] { "SoftwareInstance", String.valueOf(id) });
            LT.error("find(long)", e);
            throw e;
        }
        return softwareInstanceList.get(0);
    }

    /**
     * Takes fetched result set and transforms it into a list of instanced,
     * includes paging support
     *
     * @param start -
     *            first displayed item
     * @param end -
     *            last displayed item
     * @param sql -
     *            SQL statement
     * @param instanceId -
     *            ID of instance. Can be null
     * @param methodName -
     *            method name for printing it into log entries
     * @return List of Software Instance, that contains only SoftwareInstance
     *         objects with fields
     */
    private List<SoftwareInstance> findAllRange(int start, int end, String sql,
            Long instanceId, String methodName) throws SlmException {

        // findAll returns from this method without LT.exit.
        LT.enter(CLASS_NAME, methodName);

        /*
         *  Initialize results
         */
        List<SoftwareInstance> result = new LinkedList<SoftwareInstance>();

        /*
         *  Get DB connection
         */
        Connection conn = getConnection();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            /*
             * Execute query
             */
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Only SQL_FIND_BY_ID has a "?" parameter; listing queries pass null and bind nothing.
            if (instanceId != null) {
                DBUtility.setLong(pstmt, 1, instanceId);
            }
            // A scroll-insensitive cursor is required for rs.absolute below.
            rs = pstmt.executeQuery();
            /*
             * Move down the browsable list
             */
            rs.absolute(start);
            // Reads at most end - start + 1 rows starting after the cursor position; for example
            // start 0 and end 9 give up to 10 rows, starting with row 1. absolute(0) leaves the
            // cursor before the first row, and absolute past the last row leaves nothing to read,
            // giving an empty list.
            int finalCount = (end - start + 1);
            // rs.next() runs before the count check, so the cursor may move one row past the last
            // row read.
            for (int count = 0; rs.next() && count < finalCount; count++) {
                result.add(getInstanceFromRS(rs));
            }            
        } catch (SQLException e) {
            LT.error(methodName, e);
            // SQL errors are logged and then rethrown as SlmException; statement and result set
            // are closed in finally either way.
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        return result;
    }
    
    /**
     * Takes fetched result set and transforms it into a list of instanced
     * includes paging support for new method with row_number() function
     *
     * @param start -
     *            first displayed item
     * @param end -
     *            last displayed item
     * @param sql -
     *            SQL statement
     * @param instanceId -
     *            ID of instance. Can be null
     * @param methodName -
     *            method name for printing it into log entries
     * @return List of Software Instance, that contains only SoftwareInstance
     *         objects with fields
     */
    private List<SoftwareInstance> findAllRangeNew(int start, int end, String sql,
            Long instanceId, String methodName) throws SlmException {

        // This method also ends without LT.exit.
        LT.enter(CLASS_NAME, methodName);

        /*
         *  Initialize results
         */
        List<SoftwareInstance> result = new LinkedList<SoftwareInstance>();

        /*
         *  Get DB connection
         */
        Connection conn = getConnection();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            /*
             * Execute query
             */
            sql = sql.replaceAll(SQL_START_PLACEHOLDER, String.valueOf(start));
            // start and end are ints, so they are inserted as plain text; replaceAll treats the
            // placeholder as a regex, and "%" has no special meaning there.
            sql = sql.replaceAll(SQL_END_PLACEHOLDER, String
                    .valueOf(end));
            pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (instanceId != null) { 
                DBUtility.setLong(pstmt, 1, instanceId);
            }
            rs = pstmt.executeQuery();
            // The database has already limited the rows to the page, so every row returned is
            // read.
            while (rs.next())
            {
                result.add(getInstanceFromRS(rs));
            }            
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        return result;
        
    }

    /**
     * Helper function. Takes SELECT COUNT(...) sql query and performing it on
     * connection. Returns integer.
     *
     * @param sql -
     *            sql - query string w/o parameters
     * @param parameter -
     *            parameter if present in sql
     * @param methodName -
     *            method name for printing it into log entries
     * @return number of selected count
     */
    private int count(String sql, Object parameter, String methodName)
            throws SlmException {
        // Only the first column of the first row is read. A null count leaves it null, and
        // unboxing it on return would then throw.
        LT.enter(CLASS_NAME, methodName);

        /*
         * Initialize values
         */
        Integer count = 0;

        /*
         * Get DB connection
         */
        Connection conn = getConnection();

        // The parameter argument is never bound, so sql must not contain a "?".
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            /*
             * Execute query
             */
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();

            // An empty result leaves the count at 0.
            if (rs.next()) {
                count = DBUtility.getOptInteger(rs, 1);
            }
        } catch (SQLException e) {
            LT.error(methodName, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally {
            DBUtility.close(rs);
            DBUtility.close(pstmt);
        }
        LT.exit(CLASS_NAME, methodName);
        return count;
    }

    /**
     * Helper function, that extracts SoftwareInstance from the current string
     * of the result set
     *
     * @param rs - the result set
     * @return SoftwareInstance with all the fields populated
     * @throws SQLException -
     *             an error occurred while getting the field
     */
    private SoftwareInstance getInstanceFromRS(ResultSet rs)
            throws SQLException {
        SoftwareInstance si = new SoftwareInstance();

        /*
         * Read the values from result set in the order they have been
         * returned in the query.
         */
        int i = 1;
        // Indices must follow the column order of SQL_SELECT_ALL; adding, removing or moving a
        // column there requires the same change here.
        si.setId(DBUtility.getLong(rs, i++));
        si.setComputerId(DBUtility.getLong(rs, i++));
        si.setRemoteComputerId(DBUtility.getLong(rs, i++));
        si.setHostname(DBUtility.getString(rs, i++));
        /*
         * Server name can be null for partition, or a node name
         * for the server (target)
         */
        String nodeName = DBUtility.getString(rs, i++);
        // The left join leaves server_name null when the hardware row has no node.
        si.setNodeTag(nodeName == null ? UNKNOWN_NODE_NAME : nodeName);
        si.setInstallPath(DBUtility.getString(rs, i++));
        si.setStartTime(DBUtility.getGmtTimestamp(rs, i++));
        si.setEndTime(DBUtility.getGmtTimestamp(rs, i++));
        si.setComponentId(DBUtility.getLong(rs, i++));
        si.setComponentGuid(DBUtility.getString(rs, i++));
        si.setComponentName(DBUtility.getString(rs, i++));
        si.setComponentVersion(DBUtility.getString(rs, i++));
        si.setComponentVendor(DBUtility.getString(rs, i++));
        si.setReleaseId(DBUtility.getLong(rs, i++));
        si.setReleaseGuid(DBUtility.getString(rs, i++));
        si.setReleaseName(DBUtility.getString(rs, i++));
        si.setReleaseVersion(DBUtility.getString(rs, i++));
        si.setReleaseVendor(DBUtility.getString(rs, i++));
        // status 0 maps to 1, any other status to 2
        si.setDBConfirmed((DBUtility.getShort(rs, i++).shortValue() == 0)
                ? (short) 1
                : (short) 2);
        si.setConfidenceLevel(DBUtility.getInteger(rs, i++));
        i++; // bundle_type column is skipped
        si.setLastModified(DBUtility.getGmtTimestamp(rs, i++));
        Integer exclusionReasonInt = DBUtility.getOptInteger(rs, i++);
        // A non-null exclusion reason means the left join found a computer exclusion for this
        // release, so it marks the instance excluded.
        si.setExcluded(exclusionReasonInt != null);
        si.setExclusionReason(exclusionReasonInt);
        String exclusionComment = DBUtility.getString(rs, i++);
        // The comment is kept only together with a reason; otherwise it is set to null.
        si.setExclusionComment(exclusionReasonInt != null
                ? exclusionComment
                : null);
        return si;
    }

    /**
     * Helper routine. Returns part of SQL that does filtering according to the
     * data parameter.
     *
     * @param parameters -
     *            RequestParametersBean
     * @param addWhere -
     *            add "where" prefix
     * @param addAnd -
     *            add "and" prefix
     * @return sql string
     */
    private String getFilterFromParameters(RequestParametersBean parameters,
            boolean addWhere, boolean addAnd) {
        // Every condition uses the aliases of SQL_SELECT_INSTANCES (br, scp, pi, str, comp_pub,
        // rel_pub, stpers, scpers), so it is valid only after that text.
        LT.enter(CLASS_NAME, "getFilterFromParameters");
        StringBuilder sb = new StringBuilder();

        if (parameters != null) {

            // Flag isFirst is for detecting first processed parameter
            boolean isFirst = !addAnd;

            /**
             * Component ID
             */
            if (parameters.getComponentId() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                sb.append(" br.component_id = ");
                sb.append(parameters.getComponentId());
                sb.append(" ");
                isFirst = false;
            }
            /**
             * Component name;
             */
            if (parameters.getComponentName() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                sb.append(" lower(scp.name) like '%");
                // Substring match that ignores case: both sides are lowercased, Locale.US keeps
                // lowercasing independent of the default locale, and doubling single quotes keeps
                // the value inside the string literal.
                sb.append(parameters.getComponentName().toLowerCase(Locale.US).replace("'", "''"));
                sb.append("%' ");
                isFirst = false;
            }
            /**
             * Complex component: true selects bundled instances,
             * false selects unbundled instances only
             */
            if (parameters.getComplexComponent() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                // A complex component is a nonzero bundle_type; false keeps only bundle_type 0.
                if (parameters.getComplexComponent()){
                    // bundled instances condition
                    sb.append(" pi.bundle_type <> 0 "); 
                }else {
                    // unbundled instances only condition
                    sb.append(" pi.bundle_type = 0 ");
                }
                isFirst = false;
            }

            /**
             * Confirmed: true selects bundle type 2, false selects bundle type 1
             */
            if (parameters.getConfirmed() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                // This adds its own condition on pi.bundle_type; combined with the
                // complex-component filter, both conditions must hold.
                if (parameters.getConfirmed()){
                    sb.append(" pi.bundle_type = 2 ");
                } else{
                    sb.append(" pi.bundle_type = 1 ");
                }
                isFirst = false;
            }

            /**
             * Product (Release) ID
             */
            if (parameters.getReleaseId() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                sb.append(" br.release_id = ");
                sb.append(parameters.getReleaseId());
                sb.append(" ");
                isFirst = false;
            }
            /**
             * Product name;
             */
            if (parameters.getReleaseName() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                sb.append(" lower(str.name) like '%");
                sb.append(parameters.getReleaseName().toLowerCase(Locale.US).replace("'", "''"));
                sb.append("%' ");
                isFirst = false;
            }
            /**
             * Component vendors name;
             */
            if (parameters.getComponentVendorName() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                sb.append(" lower(comp_pub.name) like '%");
                sb
                        .append(parameters.getComponentVendorName().toLowerCase(
                                Locale.US).replace("'", "''"));
                sb.append("%' ");
                isFirst = false;
            }

            /*
             * Product (Release) vendor name
             */
            if (parameters.getReleaseVendorName() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                sb.append(" lower(rel_pub.name) like '%");
                sb.append(parameters.getReleaseVendorName().toLowerCase(
                        Locale.US).replace("'", "''"));
                sb.append("%' ");
                isFirst = false;
            }
            /**
             * Product (Release) guid
             */
            if (parameters.getReleaseGuid() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                // GUIDs are compared exactly and are case-sensitive, unlike the name filters.
                sb.append(" stpers.guid = '");
                sb.append(parameters.getReleaseGuid().replace("'", "''"));
                sb.append("' ");
                isFirst = false;
            }
            /**
             * Component guid
             */
            if (parameters.getComponentGuid() != null) {
                if (!isFirst) {
                    sb.append(" and ");
                }
                sb.append(" scpers.guid = '");
                sb.append(parameters.getComponentGuid().replace("'", "''"));
                sb.append("' ");
                isFirst = false;
            }
            /**
             * null, true or false If null no filter on "end of time" is used.
             * If false, no filter in current is performed If true only instance
             * annotated as "current" are returned
             */
            if (parameters.getCurrentInstances() != null) {
                // Only true adds a condition: instances whose end_time equals the maximum
                // timestamp. False adds nothing.
                if (parameters.getCurrentInstances()) {
                    if (!isFirst) {
                        sb.append(" and ");
                    }
                    sb.append(" pi.end_time = "
                            + DBUtility.printMaxTimestamp());
                }
                isFirst = false;
            }

        }

        String result = "";

        /*
         * Based on flag, add a where clause or just return the result. The
         * "where" clause is not added if there are no actual parameters to
         * filter on
         */
        if (addWhere) {
            // With addWhere, an empty filter yields "" so the query is not left with a bare "
            // where ".
            if (sb.length() > 0) {
                result = " where " + sb.toString();
            }
        } else {
            result = sb.toString();
        }

        LT.exit(CLASS_NAME, "getFilterFromParameters");

        return result;
    }
}
