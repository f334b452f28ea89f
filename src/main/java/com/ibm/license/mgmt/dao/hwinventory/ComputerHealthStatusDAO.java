/*
 * Keeps one row of health flags per live computer in the status table, and reads those rows back.
 * updateComputerHealthStatuses first deletes rows for deleted computers. It then runs four MERGE
 * statements, each setting one 0/1 column from scan times, last-seen times, control_values
 * thresholds and scanner versions. Filesystem-type datasources use the "_disconnected" control
 * value and the other types use the plain one. getStatistics and getAllForTestCheck read the flags
 * back. The two interface methods read last hardware scan times from a datasource's own database
 * and merge the newer ones into the current computer_healths_scd rows through a session temporary
 * table.
 */
package com.ibm.license.mgmt.dao.hwinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.bigfix.DatasourceDatabaseType;
import com.ibm.license.mgmt.dao.bigfix.IBigFixDAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.database.DBDateUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Uses the inherited getConnection for the application database and getConnectionToBigFixDB for a
 * datasource's database; the SQL texts are built once, at class load, through the inherited cast,
 * dateTimeDiff, currentUTCDate and semicolonForMSSQL helpers.
 */
public class ComputerHealthStatusDAO extends DAO implements IBigFixDAO {

    // =======================================================================
    //
    //                               CONSTANTS
    //
    // =======================================================================

    public static final String COMPUTER_HEALTH_STATUS_TABLE_NAME = " sam.computer_health_statuses ";

    /**
     * Sets delayed_data_upload to 0 when the date part of last_seen is on or after the current UTC
     * date minus cv.value days, and to 1 otherwise. With a threshold of 3 and today as day 10, a
     * computer last seen on day 7 gives 0 and one last seen on day 6 gives 1. A computer whose
     * datasource type finds no matching control_values row drops out of the inner join, so its
     * stored flag stays as it was.
     */
    private static final String SQL_MERGE_DELAYED_DATA_UPLOAD = " merge into " + COMPUTER_HEALTH_STATUS_TABLE_NAME + " hstat "
	    + " using (" + "	select " + "		c.id, "
	    + "		case "
	    + "			when " + cast("c.last_seen", "date") + "					>= "
	    + dateTimeDiff(currentUTCDate(), "-cast(cv.value as smallint)", DBTransformUtility.DateDiffType.DAY) + "			then 0 "
	    + "			else 1 " + "		end as delayed_data_upload " + "	from dbo.computers_persistent c "
	    + "	join dbo.datasources d on " + "		c.datasource_id = d.id "
	    + "	join dbo.datasource_databases dd on " + "		 dd.id = d.bes_database_id " + "	join sam.control_values cv on "
	    + "		(cv.name = '" + "computer_health_delayed_data_config_disconnected" + "' and dd.database_type = '" + DatasourceDatabaseType.filesystem.name() + "') or "
	    + "		(cv.name = '" + "computer_health_delayed_data_config" + "' and dd.database_type <> '" + DatasourceDatabaseType.filesystem.name() + "') "
	    + "	where " + "		c.id > 0 and c.deleted = 0 " + " ) as prst on hstat.computer_id = prst.id " + " when matched " + "then update set "
	    + "hstat.delayed_data_upload = prst.delayed_data_upload " + " when not matched " + "then insert "
	    + "(computer_id, delayed_data_upload) " + "values(prst.id, prst.delayed_data_upload)" + semicolonForMSSQL();

    /**
     * The first half covers filesystem datasources: it uses last_sw_scan_success_time when a
     * standalone status row exists, and otherwise falls back to
     * computer_healths.last_scan_attempt. The second half covers all other types and uses
     * last_scan_attempt only. In every branch a null time yields 1, so a computer with no recorded
     * scan counts as missing.
     */
    private static final String SQL_MERGE_MISSING_SOFTWARE_SCAN = " merge into " + COMPUTER_HEALTH_STATUS_TABLE_NAME + " hstat "
	    + " using (" + "	select " + "		c.id, "
	    + "		case "
	    + "			when scsd.computer_id is not null then "
	    + "				case "
	    + "					when scsd.last_sw_scan_success_time is not null and " + cast("scsd.last_sw_scan_success_time", "date") + "							>= "
	    + dateTimeDiff(currentUTCDate(), "-cast(cv.value as smallint)", DBTransformUtility.DateDiffType.DAY) + "					then 0 "
	    + "					else 1 " + "				end "
	    + "			else "
	    + "				case "
	    + "					when ch.last_scan_attempt is not null and " + cast("ch.last_scan_attempt", "date") + "							>= "
	    + dateTimeDiff(currentUTCDate(), "-cast(cv.value as smallint)", DBTransformUtility.DateDiffType.DAY) + "					then 0 "
	    + "					else 1 " + "				end " + "		end as missing_software_scan " + "	from dbo.computers_persistent c "
	    + "	join dbo.datasources d on " + "		c.datasource_id = d.id "
	    + "	join dbo.datasource_databases dd on " + "		 dd.id = d.bes_database_id and dd.database_type = '"
	    + DatasourceDatabaseType.filesystem.name() + "' " + "	join sam.control_values cv on " + "		cv.name = '"
	    + "computer_health_missing_software_scan_config_disconnected" + "' "
	    + "	left join sam.computer_healths ch on " + "		c.id = ch.computer_id "
	    + "	left join sam.standalone_computers_status_details scsd on " + "		c.id = scsd.computer_id " + "	where "
	    + "		c.id > 0 and c.deleted = 0 " + "   " + "union all " + "	select " + "		c.id, " + "		case "
	    + "			when ch.last_scan_attempt is not null and " + cast("ch.last_scan_attempt", "date") + "					>= "
	    + dateTimeDiff(currentUTCDate(), "-cast(cv.value as smallint)", DBTransformUtility.DateDiffType.DAY) + "			then 0 "
	    + "			else 1 " + "		end as missing_software_scan " + "	from dbo.computers_persistent c "
	    + "	join dbo.datasources d on " + "		c.datasource_id = d.id " + "	join dbo.datasource_databases dd on "
	    + "		 dd.id = d.bes_database_id and dd.database_type <> '" + DatasourceDatabaseType.filesystem.name() + "' "
	    + "	join sam.control_values cv on " + "		cv.name = '" + "computer_health_missing_software_scan_config"
	    + "' " + "	left join sam.computer_healths ch on " + "		c.id = ch.computer_id " + "	where "
	    + "		c.id > 0 and c.deleted = 0 " + " ) as prst on hstat.computer_id = prst.id " + " when matched "
	    + "then update set " + "hstat.missing_software_scan = prst.missing_software_scan " + " when not matched " + "then insert "
	    + "(computer_id, missing_software_scan) " + "values(prst.id, prst.missing_software_scan)"
	    + semicolonForMSSQL();

    /**
     * Unlike the other merges, this one measures in hours back from the computer's own last_seen,
     * not from the current date, and a null success time yields 0. With a threshold of 24 and
     * last_seen at 12:00 on day 5, a scan at 13:00 on day 4 gives 0 and one at 11:00 on day 4
     * gives 1. Filesystem computers without a standalone status row are skipped by the inner join.
     */
    private static final String SQL_MERGE_OUTDATED_CAPACITY_SCAN = " merge into " + COMPUTER_HEALTH_STATUS_TABLE_NAME + " hstat "
	    + " using (" + "	select " + "		c.id, " + "		case "
	    + "			when scsd.last_hw_scan_success_time is null or "
	    + "				scsd.last_hw_scan_success_time					>= " + dateTimeDiff("c.last_seen", "-cast(cv.value as smallint)", DBTransformUtility.DateDiffType.HOUR) + "			then 0 "
	    + "			else 1 " + "		end as outdated_capacity_scan " + "	from dbo.computers_persistent c "
	    + "	join dbo.datasources d on " + "		c.datasource_id = d.id "
	    + "	join dbo.datasource_databases dd on " + "		 dd.id = d.bes_database_id and dd.database_type = '"
	    + DatasourceDatabaseType.filesystem.name() + "' " + "	join sam.standalone_computers_status_details scsd on "
	    + "		c.id = scsd.computer_id " + "	join sam.control_values cv on " + "		cv.name = '"
	    + "computer_health_outdated_capacity_config_disconnected" + "' " + "	where "
	    + "		c.id > 0 and c.deleted = 0 " + "   " + "union all " + "	select " + "		c.id, " + "		case "
	    + "			when ch.last_hw_scan_success is null or "
	    + "				ch.last_hw_scan_success					>= " + dateTimeDiff("c.last_seen", "-cast(cv.value as smallint)", DBTransformUtility.DateDiffType.HOUR) + "			then 0 "
	    + "			else 1 " + "		end as missing_software_scan " + "	from dbo.computers_persistent c "
	    + "	join dbo.datasources d on " + "		c.datasource_id = d.id " + "	join dbo.datasource_databases dd on "
	    + "		 dd.id = d.bes_database_id and dd.database_type <> '" + DatasourceDatabaseType.filesystem.name() + "' "
	    + "	join sam.control_values cv on " + "		cv.name = '" + "computer_health_outdated_capacity_config"
	    + "' " + "	left join sam.computer_healths ch on " + "		c.id = ch.computer_id " + "	where "
	    + "		c.id > 0 and c.deleted = 0 " + " ) as prst on hstat.computer_id = prst.id " + " when matched "
	    + "then update set "
	    + "hstat.outdated_capacity_scan = prst.outdated_capacity_scan " + " when not matched " + "then insert "
	    + "(computer_id, outdated_capacity_scan) " + "values(prst.id, prst.outdated_capacity_scan)"
	    + semicolonForMSSQL();

    /**
     * Flags 1 when the computer's scanner version, converted by sam.version_to_bigint, is at or
     * below the reference version put in place of the placeholder, and 0 when it is newer or null.
     * Placeholder 0 serves filesystem datasources and placeholder 1 the others. cv supplies no
     * value here, but a computer is selected only if the named control row exists and it has a
     * computer_healths row.
     */
    private static final String SQL_MERGE_OBSOLETE_SCANNER = " merge into " + COMPUTER_HEALTH_STATUS_TABLE_NAME + " hstat "
	    + " using (" + "	select " + "		c.id, " + "		case "
	    + "			when ch.scanner_version is null or sam.version_to_bigint ('%QUERY_PLACEHOLDER_0%') < sam.version_to_bigint (ch.scanner_version) "
	    + "			then 0 " + "			else 1 " + "		end as obsolete_scanner " + "	from dbo.computers_persistent c "
	    + "	join dbo.datasources d on " + "		c.datasource_id = d.id "
	    + "	join dbo.datasource_databases dd on " + "		 dd.id = d.bes_database_id and dd.database_type = '"
	    + DatasourceDatabaseType.filesystem.name() + "' " + "	join sam.computer_healths ch on " + "		c.id = ch.computer_id "
	    + "	join sam.control_values cv on " + "		cv.name = '"
	    + "computer_health_obsolete_scanner_config_disconnected" + "' " + "	where "
	    + "		c.id > 0 and c.deleted = 0 " + "   " + "union all " + "	select " + "		c.id, " + "		case "
	    + "			when ch.scanner_version is null or sam.version_to_bigint ('%QUERY_PLACEHOLDER_1%') < sam.version_to_bigint (ch.scanner_version) "
	    + "			then 0 " + "			else 1 " + "		end as obsolete_scanner " + "	from dbo.computers_persistent c "
	    + "	join dbo.datasources d on " + "		c.datasource_id = d.id "
	    + "	join dbo.datasource_databases dd on " + "		 dd.id = d.bes_database_id and dd.database_type <> '"
	    + DatasourceDatabaseType.filesystem.name() + "' " + "	join sam.computer_healths ch on " + "		c.id = ch.computer_id "
	    + "	join sam.control_values cv on " + "		cv.name = '" + "computer_health_obsolete_scanner_config"
	    + "' " + "	where " + "		c.id > 0 and c.deleted = 0 " + " " + " ) as prst on hstat.computer_id = prst.id "
	    + " when matched " + "then update set " + "hstat.obsolete_scanner = prst.obsolete_scanner " + " when not matched "
	    + "then insert " + "(computer_id, obsolete_scanner) " + "values(prst.id, prst.obsolete_scanner)"
	    + semicolonForMSSQL();

    /**
     * Removes status rows whose computer is gone from computers_persistent or marked deleted; the
     * merges only read non-deleted computers, so without this step those rows would keep their old
     * flags.
     */
    private static final String SQL_REMOVE_DELETED_COMPUTERS = " delete from " + COMPUTER_HEALTH_STATUS_TABLE_NAME
	    + "	where " + "not exists (" + "select " + "* " + "from "
	    + "dbo.computers_persistent c " + "where " + "c.id = computer_id and c.deleted = 0" + ")";

    /**
     * Runs the cleanup, the four merges, runstats and one commit, all on a single connection, so
     * the whole refresh becomes visible at once. citVersion is the scanner version threshold for
     * non-filesystem datasources and disconnectedVersion the one for filesystem datasources. A row
     * first inserted by one merge holds only that merge's column, and the later merges then take
     * the matched branch and fill their own column.
     */
    public void updateComputerHealthStatuses(String citVersion, String disconnectedVersion) throws SlmException {
	Connection conn = getConnection();
	try {
	    LT.performanceInfo("ComputerHealthStatusDAO->updateComputerHealthStatuses: About to execute: SQL_REMOVE_DELETED_COMPUTERS");
	    // Deletion runs first so that the merges that follow only work on rows for computers still
	    // present.
	    DBUtility.executeUpdate(SQL_REMOVE_DELETED_COMPUTERS, conn);
	    LT.performanceInfo("ComputerHealthStatusDAO->updateComputerHealthStatuses: About to execute: SQL_MERGE_DELAYED_DATA_UPLOAD");
	    DBUtility.executeUpdate(SQL_MERGE_DELAYED_DATA_UPLOAD, conn);
	    LT.performanceInfo("ComputerHealthStatusDAO->updateComputerHealthStatuses: About to execute: SQL_MERGE_MISSING_SOFTWARE_SCAN");
	    DBUtility.executeUpdate(SQL_MERGE_MISSING_SOFTWARE_SCAN, conn);
	    LT.performanceInfo("ComputerHealthStatusDAO->updateComputerHealthStatuses: About to execute: SQL_MERGE_OUTDATED_CAPACITY_SCAN");
	    DBUtility.executeUpdate(SQL_MERGE_OUTDATED_CAPACITY_SCAN, conn);
	    LT.performanceInfo("ComputerHealthStatusDAO->updateComputerHealthStatuses: About to execute: SQL_MERGE_OBSOLETE_SCANNER");
	    // The version strings are spliced directly into the quoted literal; for example, "9.2"
	    // turns sam.version_to_bigint ('%QUERY_PLACEHOLDER_1%') into sam.version_to_bigint
	    // ('9.2').
	    DBUtility.executeUpdate(SQL_MERGE_OBSOLETE_SCANNER
		    .replace("%QUERY_PLACEHOLDER_0%", disconnectedVersion).replace("%QUERY_PLACEHOLDER_1%", citVersion), conn);
	    // Refreshes the table statistics after the bulk changes, before the commit.
	    DBUtility.runRunstatsOnTable(conn, COMPUTER_HEALTH_STATUS_TABLE_NAME);
	    // Reached only if every earlier statement succeeded; an SQLException skips it and leaves
	    // the method through the converted SlmException.
	    conn.commit();
	} catch (SQLException e) {
	    LT.error("ComputerHealthStatusDAO", "updateComputerHealthStatuses", e);
	    // Wraps the database error in the application's SlmException type, after it has been
	    // logged.
	    throw SqlUtility.sqlToSlmException(e);
	}
    }

    /**
     * The column order here must match the positional reads in setComputerHwVOAttributes.
     */
    private static final String SQL_FIND_ALL_ORDERED = " select" + " 	computer_id," + " 	delayed_data_upload," + " 	missing_software_scan,"
	    + " 	outdated_capacity_scan," + " 	obsolete_scanner " + " from " + COMPUTER_HEALTH_STATUS_TABLE_NAME + " order by computer_id";

    /**
     * Returns every status row as a value object, sorted by computer_id, and an empty list when
     * the table is empty. The result set and the statement are closed in finally blocks, and SQL
     * errors are rethrown as SlmException.
     */
    public List<ComputerHealthStatusVO> getAllForTestCheck() throws SlmException {
	Connection con = null;
	PreparedStatement stmt = null;
	List<ComputerHealthStatusVO> result = new LinkedList<>();
	try {
	    con = getConnection();
	    stmt = con.prepareStatement(SQL_FIND_ALL_ORDERED);
	    ResultSet rs = null;
	    try {
		rs = stmt.executeQuery();
		while (rs.next()) {
		    ComputerHealthStatusVO vo = setComputerHwVOAttributes(rs);
		    result.add(vo);
		}
	    } finally {
		DBUtility.close(rs);
	    }
	} catch (SQLException sqle) {
	    throw SqlUtility.sqlToSlmException(sqle);
	} finally {
	    DBUtility.close(stmt);
	}
	return result;
    }

    /**
     * Maps the current result set row by column position 1 to 5, so any query passed in must
     * select computer_id followed by the four flags in this order. The 0/1 flag columns become
     * booleans through DBUtility.getBoolean.
     */
    protected ComputerHealthStatusVO setComputerHwVOAttributes(ResultSet rs) throws SQLException {
	ComputerHealthStatusVO computerHwVO = new ComputerHealthStatusVO();
	int i = 1;
	computerHwVO.computerId = DBUtility.getLong(rs, i++);
	computerHwVO.delayedDataUpload = DBUtility.getBoolean(rs, i++);
	computerHwVO.missingSoftwareScan = DBUtility.getBoolean(rs, i++);
	computerHwVO.outdatedCapacityScan = DBUtility.getBoolean(rs, i++);
	computerHwVO.obsoleteScanner = DBUtility.getBoolean(rs, i++);
	return computerHwVO;
    }

    /**
     * Holds one row of the status table. getOid returns the computer id, so the computer serves as
     * the identity of its status row.
     */
    public static class ComputerHealthStatusVO extends PersistentVO {
	private long computerId;
	private boolean delayedDataUpload;
	private boolean missingSoftwareScan;
	private boolean outdatedCapacityScan;
	private boolean obsoleteScanner;

	@Override
	public long getOid() {
	    return computerId;
	}

	public void setComputerId(long computerId) {
	    this.computerId = computerId;
	}

	public long getComputerId() {
	    return computerId;
	}

	public boolean isDelayedDataUpload() {
	    return delayedDataUpload;
	}

	public void setDelayedDataUpload(boolean delayedDataUpload) {
	    this.delayedDataUpload = delayedDataUpload;
	}

	public boolean isMissingSoftwareScan() {
	    return missingSoftwareScan;
	}

	public void setMissingSoftwareScan(boolean missingSoftwareScan) {
	    this.missingSoftwareScan = missingSoftwareScan;
	}

	public boolean isOutdatedCapacityScan() {
	    return outdatedCapacityScan;
	}

	public void setOutdatedCapacityScan(boolean outdatedCapacityScan) {
	    this.outdatedCapacityScan = outdatedCapacityScan;
	}

	public boolean isObsoleteScanner() {
	    return obsoleteScanner;
	}

	public void setObsoleteScanner(boolean obsoleteScanner) {
	    this.obsoleteScanner = obsoleteScanner;
	}
    }

    /**
     * Limits the count to the computers in one computer group, bound to the single parameter. The
     * flags are 0 or 1, so each sum is a count; for example, three computers with delayed flags 1,
     * 0, 1 give delayed_upload_count 2. disconnected_computers_count counts the computers on
     * filesystem-type datasources. obsolete_scanner is not summed.
     */
    private static final String SQL_GET_STATISTICS = "select "
	    + "	count(s.computer_id) as computers_count, "
	    + "	sum(case when dd.database_type = '" + DatasourceDatabaseType.filesystem.name() + "' then 1 else 0 end) as disconnected_computers_count, "
	    + "	sum(s.delayed_data_upload) as delayed_upload_count, "
	    + "	sum(s.missing_software_scan) as missing_sw_count, "
	    + "	sum(s.outdated_capacity_scan) as outdated_hw_count "
	    + "from " + COMPUTER_HEALTH_STATUS_TABLE_NAME + " s "
	    + "join dbo.computers_persistent cp on "
	    + "cp.id = s.computer_id "
	    + "join dbo.datasources d on "
	    + "cp.datasource_id = d.id "
	    + "join dbo.datasource_databases dd on "
	    + "dd.id = d.bes_database_id "
	    + "join adm.computer_membership cm on "
	    + "cp.id = cm.computer_id and cm.computer_group_id = ? "
	    + "where "
	    + "cp.deleted = 0";

    /**
     * An aggregate query with no GROUP BY returns one row, so the if branch fills a new statistics
     * object from columns 1 to 5 in select order. That order differs from the field and
     * constructor order of ComputerHealthStatusStatistics.
     */
    public ComputerHealthStatusStatistics getStatistics(Long computerGroupId) throws SlmException {
	Connection con = null;
	PreparedStatement stmt = null;
	ComputerHealthStatusStatistics result = null;
	try {
	    con = getConnection();
	    stmt = con.prepareStatement(SQL_GET_STATISTICS);
	    DBUtility.setLong(stmt, 1, computerGroupId);
	    ResultSet rs = null;
	    try {
		rs = stmt.executeQuery();
		if (rs.next()) {
		    result = new ComputerHealthStatusStatistics();
		    int i = 1;
		    result.computersCount = DBUtility.getLong(rs, i++);
		    result.disconnectedComputersCount = DBUtility.getLong(rs, i++);
		    result.delayedDataUploadCount = DBUtility.getLong(rs, i++);
		    result.missingSoftwareCount = DBUtility.getLong(rs, i++);
		    result.outdatedCapacityCount = DBUtility.getLong(rs, i++);
		}
	    } finally {
		DBUtility.close(rs);
	    }
	} catch (SQLException sqle) {
	    throw SqlUtility.sqlToSlmException(sqle);
	} finally {
	    DBUtility.close(stmt);
	}
	return result;
    }

    /**
     * Holds the counts for one computer group; equals and hashCode cover all five counts, so two
     * results compare equal only when every count matches.
     */
    public static class ComputerHealthStatusStatistics {
	private long computersCount;
	private long disconnectedComputersCount;
	private long outdatedCapacityCount;
	private long missingSoftwareCount;
	private long delayedDataUploadCount;

	public ComputerHealthStatusStatistics() {

	}

	/**
	 * The parameter order (outdated, missing, delayed) differs from the query's column order
	 * (delayed, missing, outdated), so positional calls must follow this signature.
	 */
	public ComputerHealthStatusStatistics(long computersCount, long disconnectedComputersCount,
		long outdatedCapacityCount, long missingSoftwareCount, long delayedDataUploadCount) {
	    super();
	    this.computersCount = computersCount;
	    this.disconnectedComputersCount = disconnectedComputersCount;
	    this.outdatedCapacityCount = outdatedCapacityCount;
	    this.missingSoftwareCount = missingSoftwareCount;
	    this.delayedDataUploadCount = delayedDataUploadCount;
	}

	public long getComputersCount() {
	    return computersCount;
	}

	public void setComputersCount(long computersCount) {
	    this.computersCount = computersCount;
	}

	public long getDisconnectedComputersCount() {
	    return disconnectedComputersCount;
	}

	public void setDisconnectedComputersCount(long disconnectedComputersCount) {
	    this.disconnectedComputersCount = disconnectedComputersCount;
	}

	public long getOutdatedCapacityCount() {
	    return outdatedCapacityCount;
	}

	public void setOutdatedCapacityCount(long outdatedCapacityCount) {
	    this.outdatedCapacityCount = outdatedCapacityCount;
	}

	public long getMissingSoftwareCount() {
	    return missingSoftwareCount;
	}

	public void setMissingSoftwareCount(long missingSoftwareCount) {
	    this.missingSoftwareCount = missingSoftwareCount;
	}

	public long getDelayedDataUploadCount() {
	    return delayedDataUploadCount;
	}

	public void setDelayedDataUploadCount(long delayedDataUploadCount) {
	    this.delayedDataUploadCount = delayedDataUploadCount;
	}

	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    // Each long is folded into an int by XOR-ing its high 32 bits with its low 32 bits, as
	    // Long.hashCode does; a count of 5 contributes 5.
	    result = prime * result + (int) (computersCount ^ (computersCount >>> 32));
	    result = prime * result + (int) (delayedDataUploadCount ^ (delayedDataUploadCount >>> 32));
	    result = prime * result
		    + (int) (disconnectedComputersCount ^ (disconnectedComputersCount >>> 32));
	    result = prime * result + (int) (missingSoftwareCount ^ (missingSoftwareCount >>> 32));
	    result = prime * result + (int) (outdatedCapacityCount ^ (outdatedCapacityCount >>> 32));
	    return result;
	}

	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
		return true;
	    if (obj == null)
		return false;
	    // Comparing classes exactly means an instance of a subclass never equals an instance of
	    // this class.
	    if (getClass() != obj.getClass())
		return false;
	    ComputerHealthStatusStatistics other = (ComputerHealthStatusStatistics) obj;
	    if (computersCount != other.computersCount)
		return false;
	    if (delayedDataUploadCount != other.delayedDataUploadCount)
		return false;
	    if (disconnectedComputersCount != other.disconnectedComputersCount)
		return false;
	    if (missingSoftwareCount != other.missingSoftwareCount)
		return false;
	    if (outdatedCapacityCount != other.outdatedCapacityCount)
		return false;
	    return true;
	}

	@Override
	public String toString() {
	    return "ComputerHealthStatusStatistics [computersCount=" + computersCount
		    + ", disconnectedComputersCount=" + disconnectedComputersCount + ", outdatedCapacityCount="
		    + outdatedCapacityCount + ", missingSoftwareCount=" + missingSoftwareCount
		    + ", delayedDataUploadCount=" + delayedDataUploadCount + "]";
	}
    }

    // =======================================================================
    //
    //          SQL statements for update from IBigFixDAO
    //
    // =======================================================================

    private static final String SQL_GET_BIGFIX_COMPUTERS_LAST_HW = " select " + "   p.ComputerID AS remote_id, "
	    + "   p.ResultsText AS last_hw_scan_success " + " from dbo.COMPUTERS c " + " join dbo.QUESTIONRESULTS  p "
	    + " ON p.ComputerID = c.ComputerID " + " where " + " SiteID = ? "
	    + " and p.AnalysisID = ? and p.PropertyID = ? " + " and c.IsDeleted = 0 ";

    /**
     * Opens a connection to the datasource's own database with the given credentials and reads the
     * text result of one property (site, analysis and property ids) for each non-deleted computer.
     * It returns a map from remote computer id to the parsed date. Rows with no usable value are
     * left out, and if an id appears twice the later row replaces the earlier one in the map.
     */
    @Override
    public Map<Long, Date> getBigFixComputersLastHwScan(long siteId, long analysisId, long propertyId, String host,
	    String database, String user, String pass, DatasourceDatabaseType dbType, Long port, boolean windowsAuthenticated)
	    throws SlmException {
	Map<Long, Date> result = new HashMap<>();
	Connection con = getConnectionToBigFixDB(host, database, user, pass, dbType, port, windowsAuthenticated);
	try {
	    PreparedStatement pstmt = con.prepareStatement(SQL_GET_BIGFIX_COMPUTERS_LAST_HW);
	    DBUtility.setLong(pstmt, 1, siteId);
	    DBUtility.setLong(pstmt, 2, analysisId);
	    DBUtility.setLong(pstmt, 3, propertyId);
	    ResultSet rs = pstmt.executeQuery();
	    while (rs.next()) {
		Long computerID = DBUtility.getLong(rs, 1);
		String lastHwScanString = DBUtility.getString(rs, 2);
		// Skips null or empty text and text containing "No information" or "Not supported", which
		// carry no timestamp to parse.
		if (lastHwScanString != null && lastHwScanString.length() > 0
			&& !lastHwScanString.contains("No information")
			&& !lastHwScanString.contains("Not supported")) {
		    // Removing line breaks and the UTC marker
		    lastHwScanString = lastHwScanString.replace("\n", "").replace("\r", "").replace("UTC", "");
		    // A single bad value is logged as a warning and skipped, so it does not stop the
		    // remaining rows.
		    try {
			Date lastHwScan = DBDateUtility.parseTime(lastHwScanString);
			result.put(computerID, lastHwScan);
		    } catch (Exception e) {
			LT.warning("Invalid value of last hw scan time for computer with remote id: " + computerID
				+ ". Invalid value: '" + lastHwScanString + "'.");
		    }
		}
	    }
	    return result;
	} catch (SQLException e) {
	    LT.error(e.getLocalizedMessage());
	    // Only SQLException is converted; the per-row parse failures are already handled inside
	    // the loop.
	    throw SqlUtility.sqlToSlmException(e);
	}
    }

    /**
     * Joins the temporary table (remote id to date) to the computers of one datasource and their
     * live computer_healths_persistent rows, then updates the open computer_healths_scd row, the
     * one whose valid_to equals the maximum timestamp. It updates only when the new date is later
     * than the stored one; a stored null fails that comparison, so such a row keeps its value.
     * With no insert branch, computers without an open row are left unchanged.
     */
    private static final String SQL_MERGE_NEW_LAST_HW_SUCCESS = " merge into sam.computer_healths_scd ch "
	    + "using ( " + "	select "
	    + "		chp.id as id, "
	    + "		t.date as new_last_hw_scan "
	    + "	from dbo.computers_persistent cp "
	    + "	join %QUERY_PLACEHOLDER_1% t on "
	    + "t.id = cp.remote_id "
	    + "   join sam.computer_healths_persistent chp on "
	    + "chp.computer_id = cp.id and chp.deleted = 0 "
	    + "	where "
	    + "cp.deleted = 0 "
	    + "and cp.datasource_id = ? " + ") as tmp on " + "	 ch.id = tmp.id " + "and ch.valid_to = "
	    + DBUtility.printMaxTimestamp() + " when matched and " + "	tmp.new_last_hw_scan"
	    + " > ch.last_hw_scan_success " + " then update set " + "	ch.last_hw_scan_success = tmp.new_last_hw_scan "
	    + semicolonForMSSQL();
    /**
     * Loads the map from getBigFixComputersLastHwScan into a session temporary table and runs the
     * merge against it, with datasourceId bound to the single parameter. The table name is
     * substituted into the SQL because it is only known after the table exists.
     */
    @Override
    public void updateLastHwForDatasource(Long datasourceId, Map<Long, Date> computersWithLastHw) throws SlmException {
	// try-with-resources closes the temporary table when the update finishes or throws.
	try (SessionTmpTable tmpTable = new SessionTmpTable(getConnection(), computersWithLastHw)) {
	    update(SQL_MERGE_NEW_LAST_HW_SUCCESS.replace("%QUERY_PLACEHOLDER_1%", tmpTable.getTableName()), datasourceId);
	} catch (SQLException e) {
	    LT.error("ComputerHealthStatusDAO", "updateLastHwForDatasource", e);
	    throw SqlUtility.sqlToSlmException(e);
	}
    }

}
