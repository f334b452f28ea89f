/*
 * Lists, for one computer group, every product instance whose lifetime overlaps a reporting
 * period, as one flat row per instance. The query is a chain of common table expressions built
 * once into a static string. The chain runs from the period bounds, to one surviving instance id
 * per branch and instance hash, to the instance's branch attributes, and then joins title,
 * publisher, component, release, hardware, path, exclusion and part-number details.
 * getAllInstancesReport fills the placeholders by string replacement, optionally appends filter
 * and sort clauses, runs the query and maps each row by column position into an AllProductBean, so
 * the final select order and the getter order must stay in step.
 */
package com.ibm.license.mgmt.dao.reports;

import static com.ibm.license.mgmt.dao.util.transform.DBUtility.*;

import com.ibm.license.mgmt.beans.report.AllProductBean;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.constants.ExcludedTargetType;
import com.ibm.license.mgmt.dao.util.FilterHelper;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.ReportFilter;
import com.ibm.license.mgmt.util.filters.SortedColumnHelper;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditSnapshotDAO extends DAO {

	/**
	 * Passed to LT.enter and LT.exit as the tracing class label.
	 */
	private static final String CLASS_NAME = AuditSnapshotDAO.class.getName();

	/**
	 * String.replace substitutes every occurrence of this token, so both uses get the same
	 * computer group id literal: the membership filter and the part-number join.
	 */
	private static final String REPORT_GROUP_CONDITION_PLACEHOLDER = "%REPORT_GROUP_CONDITION_PLACEHOLDER%";
	/**
	 * Only the highest prod_inv id per branch and instance hash survives, so a reinstalled
	 * instance is reported once. An instance is kept when its interval overlaps the period
	 * (end_time >= start and start_time <= end) and end_time is strictly after start_time. The
	 * unconfirmed column inverts is_confirmed, so 1 means not confirmed. The trailing where 1=1
	 * lets appended filter text start with and.
	 */
	private static final String SQL_GET_ALL_INSTANCES = new StringBuilder()
			.append(" with \t" +
					"reporting_period ( \t\t" +
					"	start_date, \t\t" +
					"	end_date \t" +
					") \t" +
					"as \t" +
					"(        select ").append( cast("%QUERY_PLACEHOLDER_1%", timestamp()) ).append( " as start_date, ")
					.append( cast("%QUERY_PLACEHOLDER_2%", timestamp()) ).append( " as end_date ").append(fromSysDummy()).append(
					"	) \n, \t" +
					"one_id_per_reinstalled_initally_filtered ( \t\t" +
					"	id \t" +
					") \t" +
					"as \t" +
					"( \t" +
					"select \t\t" +
					"	max(pi.id) \t" +
					"from adm.prod_inv pi    join adm.computer_membership sim on pi.computer_id = sim.computer_id \t" +
					"join adm.branch b on pi.branch_id = b.id \t" +
					"join reporting_period on (pi.end_time >= reporting_period.start_date and pi.start_time <= reporting_period.end_date) \t" +
					"	where pi.end_time > pi.start_time and sim.computer_group_id  = ")
					.append( REPORT_GROUP_CONDITION_PLACEHOLDER ).append( "\t" +
					"	group by pi.branch_id, pi.instance_hash \n" +
					")  \n, \t" +
					"instances( \t\t" +
					"	id, \t\t" +
					"	bundle_id, \t\t" +
					"	path_id, \t\t" +
					"	is_confirmed, \t\t" +
					"	component_id, \t\t" +
					"	release_id, \t\t" +
					"	product_id, \t\t" +
					"	metric_id, \t\t" +
					"	computer_id, \t\t" +
					"	start_time, \t\t" +
					"	end_time,   \t\t " +
					"	is_charged  \t" +
					") \t" +
					"as \t" +
					"( \t" +
					"select \t\t" +
					"	one.id, \t\t" +
					"	p.bundle_id, \t\t" +
					"	p.path_id, \t\t" +
					"	p.status, \t\t" +
					"	b.component_id, \t\t" +
					"	b.release_id, \t\t" +
					"	b.product_id, \t\t" +
					"	b.metric_id, \t\t" +
					"	p.computer_id, \t\t" +
					"	p.start_time, \t\t" +
					"	p.end_time,  \t\t" +
					"	b.is_charged \t" +
					"from one_id_per_reinstalled_initally_filtered one \t" +
					"	join adm.prod_inv p on one.id = p.id \t" +
					"join adm.branch b on p.branch_id = b.id \n )  \n, \t" +
					"st( \t\t" +
					"	id, \t\t" +
					"	product_id, \t\t" +
					"	bundle_id, \t\t" +
					"	metric_id, \t\t" +
					"	first_seen, \t\t" +
					"	last_seen, \t\t" +
					"	is_confirmed, \t\t" +
					"	publisher_name, \t\t" +
					"	name, \t\t" +
					"	bundle_name, \t\t" +
					"	component_name, \t\t" +
					"	hostname, \t\t" +
					"	os_name, \t\t" +
					"	ip, \t\t" +
					"	release, \t\t" +
					"	deleted, \t\t" +
					"	tag, \t\t" +
					"	procc, \t\t" +
					"	procc_brand_string, \t\t" +
					"	path, \t\t" +
					"	exc_reason, \t\t" +
					"	exc_comment, \t\t" +
					"	part_numbers, \t\t" +
					"	start_time, \t\t" +
					"	end_time, \t\t" +
					"	is_charged \t" +
					") \t" +
					"as ( \t" +
					"select \t\t" +
					"	i.id, \t\t" +
					"	stt.id, \t\t" +
					"	bundle_id, \t\t" +
					"	i.metric_id, \t\t" +
					"	chw.creation_time, \t\t" +
					"	chw.last_seen, \t\t" +
					"	i.is_confirmed, \t\t" +
					"	pub.name, \t\t" +
					"	stt.name as name, \t\t" +
					"	bundles.name as bundle_name, \t\t" +
					"	scp.name ").append( concat() ).append( " ' ' ").append( concat() ).append( " scp.release as component_name, \t\t" +
					"	chw.hostname, \t\t" +
					"	chw.os_full_name, \t\t" +
					"	chw.ip, \t\t" +
					"	str.release, \t\t" +
					"	chw.deleted, \t\t" +
					"	n.tag, \t\t" +
					"	scrc.processor_name,   \t\t" +
					"	chi.processor_brand_string,\t\t" +
					"	fp.path as path, \t\t" +
					"	et.reason AS exclusion_reason, \t\t" +
					"	et.comment as exclusion_comment, \t\t" +
					"	pnl.part_numbers, \t\t" +
					"	i.start_time, \t\t" +
					"	i.end_time, \t\t" +
					"	i.is_charged \t" +
					"from instances i \t" +
					"join ibm.bundles_v bundles on bundles.id = i.bundle_id \t" +
					"join sam.software_titles_scd stt on stt.id = i.product_id and stt.valid_to = ").append( DBUtility.printMaxTimestamp() ).append( "\t" +
					"join sam.publishers_scd pub on pub.id = stt.publisher_id and pub.valid_to = ").append( DBUtility.printMaxTimestamp() ).append( "\t" +
					"join sam.software_components_scd scp on scp.id = i.component_id and scp.valid_to = ").append( DBUtility.printMaxTimestamp() ).append( "\t" +
					"join sam.software_title_releases_scd str on str.id = i.release_id and str.valid_to = ").append( DBUtility.printMaxTimestamp() ).append( "\t" +
					"join ibm.computer_hw chw on chw.computer_id = i.computer_id \t" +
					"left join ibm.node n on n.id = chw.node_id \t" +
					"left join ibm.server_coretype_rel_current scrc on n.id = scrc.node_id   \t" +
					" left join adm.current_hardware_inventory chi on n.id = chi.server_id and chi.agent_id = i.computer_id \t" +
					"left join adm.paths fp on i.path_id = fp.id \t" +
					"left join adm.excluded_targets et on et.target_type = ").append( ExcludedTargetType.COMPUTER.getId() ).append( " and et.release_id = i.release_id and et.target_id = i.computer_id \t" +
					"left join sam.part_numbers_matched pnl on pnl.product_id = i.product_id and pnl.metric_id = i.metric_id and pnl.computer_group_id = ").append( REPORT_GROUP_CONDITION_PLACEHOLDER ).append( "" +
					"\t)   " +
					"select \t" +
					"id,    " +
					"product_id,    " +
					"bundle_id,    " +
					"metric_id, "
					+ "publisher_name").append( ", \t" +
					"part_numbers as imported_part_numbers, \t" +
					"st.name, \t" +
					"bundle_name, \t" +
					"tag as server_name, \t" +
					"procc as processor, \t" +
					"hostname as computer, \t" +
					"deleted as computer_deleted, \t" +
					"os_name as os, \t" +
					"ip as api_address, \t" +
					"release as product_release, \t" +
					"component_name as component, \t" +
					"path, \t" +
					"case when is_confirmed = 1 then 0 else 1 end as uncorfimmed_product_instance, \t" +
					"first_seen, \t" +
					"last_seen, \t" +
					"exc_reason as exclusion_reason, \t" +
					"exc_comment as exclusion_comment,  \n    " +
					"	procc_brand_string as processor_brand_screen, \t" +
					"start_time,  \t" +
					"end_time,  \t" +
					"is_charged  from st  where 1=1 ").toString();

	/**
	 * Returns all product instances of the computer group that were present
	 * within the given period, optionally filtered and sorted.
	 */
	public List<AllProductBean> getAllInstancesReport(Date startDate, Date endDate, long computerGroupId, ReportFilter fc) throws SlmException {
		// The exit trace at the end is reached only when no exception is thrown.
		LT.enter(CLASS_NAME, "getAllInstancesReport");
		Connection connection  = null;
		PreparedStatement stmt = null;
		ResultSet rs           = null;
		// Stays empty when no instance matches, so callers get an empty list rather than null.
		List<AllProductBean> result = new ArrayList<AllProductBean>();
		try {
			connection = getConnection();
			// The bounds are spliced into the text as quoted literals. If formatDay yields day D
			// for both dates, the period runs from 'D 00:00:00.000' to 'D 23:59:59.000', covering
			// that whole day. A group id of 42 becomes the literal 42 in both group conditions.
			String sql = SQL_GET_ALL_INSTANCES.replace("%QUERY_PLACEHOLDER_1%", "'" + DBUtility.formatDay(startDate) + " 00:00:00.000'").replace("%QUERY_PLACEHOLDER_2%", "'" + DBUtility.formatDay(endDate) + " 23:59:59.000'").replace(REPORT_GROUP_CONDITION_PLACEHOLDER, String.valueOf(computerGroupId));
			// With a filter, conditions are appended after where 1=1 with a leading and, followed
			// by the ORDER BY clause from the sorted-column helper.
			if (fc != null) {
				sql = sql
						+ FilterHelper.getFilteringStmt("and", fc)
						+ SortedColumnHelper.getSortOrderStmt("ORDER BY", fc)
						;
				LT.debug( "About to execute sql query:\n" + sql);
				// The statement is scrollable and read-only for the filtered, sorted query.
				stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,      
		                    ResultSet.CONCUR_READ_ONLY); 
				connection.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT); 
			} else {
				// Without a filter no ORDER BY is added, so row order is whatever the database
				// returns.
				LT.debug( "About to execute sql query:\n" + sql);
				stmt = connection.prepareStatement(sql);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column index restarts at 1 for each row and advances once per bean argument, 26
				// in all, matching the 26 columns of the final select.
				int i = 1;
				// Where a value is read as (get(i++) == null ? "" : get(i-1)), i has already moved
				// on, so i-1 rereads the same column; for example column 5, the publisher name,
				// becomes "" when null. Column 12, computer deleted, maps to true when non-zero.
				// Column 18, the inverted confirmation flag, maps to true unless it is 0. Column
				// 21, the exclusion reason, becomes -1 when the exclusion left join found no row.
				AllProductBean bean = new AllProductBean(
						getOptLong(rs, i++),
						getOptLong(rs, i++),
						getOptLong(rs, i++),
						getOptShort(rs, i++),
						(getOptCString(rs, i++)==null ?"":getOptCString(rs, i-1)),
						(getOptCString(rs, i++)==null ?"":getOptCString(rs, i-1)),
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptShort(rs, i++)!=0,
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptCString(rs, i++),
						getOptShort(rs, i++)==0?false:true,
						getGmtTimestamp(rs, i++),
						getGmtTimestamp(rs, i++),
						getOptShort(rs, i++)==null?(short)-1:getOptShort(rs, i-1),
						(getOptCString(rs, i++)==null ?"":getOptCString(rs, i-1)),
						(getOptCString(rs, i++)==null ?"":getOptCString(rs, i-1)),
						getGmtTimestamp(rs, i++),
						getGmtTimestamp(rs, i++),
						getBoolean(rs, i++)
						);
				result.add(bean);
			}
		} catch (SQLException e) {
			// Any JDBC failure is rethrown as SlmException.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			// The statement and result set are closed on every path, but the connection is not
			// closed here.
			close(stmt);
			close(rs);
		}
		LT.exit(CLASS_NAME, "getAllInstancesReport");
		return result;
	}
}
