/*
 * Builds a work table pairing each branch from TempBranchDAO's table with every metric of the
 * product that the branch's release belongs to. It then flags components that end up with more
 * than one row. Calls must follow this order: prepareTable creates and locks the table,
 * moveBranches fills it and then indexes it, updateComplex sets the flags, and dropTable removes
 * it. The table is created not logged initially, with a name prefixed by notLoggedTablePrefix.
 */
package com.ibm.license.mgmt.dao.swinventory;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Work table holding the identified branches joined with the metrics
 * of their products.
 */
public class TempBranchWithMetricDAO extends DAO {
	
	/**
	 * The trailing space lets the name be concatenated straight into SQL text that follows it.
	 */
	public final static String TABLE_NAME = notLoggedTablePrefix("adm") + "temp_branch_metrics ";
	
	private final static String SQL_CREATE_TABLE = createTable(TABLE_NAME, 
			" (  "
			+ "  release_id         bigint     not null,"
			+ "    metric_id          bigint     not null,"
			+ "    component_id       bigint     not null,"
			+ "    is_charged         smallint   not null,"
			+ "    is_complex         smallint   not null default 0,"
			+ "    is_default         smallint   not null,"
			+ "    is_custom          smallint   not null"
			+ "  ) ", 
			"  not logged initially ");
	/**
	 * The index on component_id is created only after the load in moveBranches, and it covers the
	 * column that the complex-branch update groups and joins on.
	 */
	private final static String SQL_CREATE_INDEX_ON_TMP_METRIC_BRANCH_01 = createIndex(
					"create index " + indexNamePrefix("adm") + "temp_branch_metrics_idx01 ON " + TABLE_NAME + "( component_id)",
					"collect statistics");
	
	/**
	 * is_complex is not inserted, so every row starts at its default 0. is_default is 1 only when
	 * both the branch and the product metric are default: a default branch with a non-default
	 * metric gives 0. The inner joins give one row per matching products_metrics row, so branches
	 * of a product without metrics produce no rows.
	 */
	private final static String SQL_MOVE_BRANCHES = new StringBuilder()
		.append("insert into ").append(TABLE_NAME)
		.append(" (release_id, metric_id, component_id, is_charged, is_default, is_custom)")
		.append(" select \trelease_id, "
				+ "\tmetric_id, "
				+ "\tcomponent_id, "
				+ "\tis_charged, "
				+ "\tcase when (b.is_default=1 and pm.is_default=1) then 1 else 0 end as is_default, "
				+ "\tb.is_custom")
		.append(" from ").append(TempBranchDAO.TABLE_NAME).append(" b ")
		// join with release
		.append("   join sam.software_title_releases rel on rel.id = b.release_id    "
				+ "join sam.software_title_versions ver on ver.id = rel.software_title_version_id "
				+ "\tjoin ")
		// join with metrics
		.append(" sam.products_metrics ").append(" pm")
		.append(" on pm.product_id = ver.software_title_id ")
	.toString();
	
	/**
	 * Counts rows per component_id in this same table. Any component with two or more rows (for
	 * example, one branch with two metrics) gets is_complex = 1 on all of its rows, while
	 * single-row components keep 0. Running it again has the same result.
	 */
	private final static String SQL_UPDATE_COMPLEX_BRANCHES = new StringBuilder()
		.append(" merge into ").append(TABLE_NAME).append(" branch ")
			.append(" using (")
			.append("    select ")
    			.append("     count(*) as counter, ")
    			.append("     component_id ")
    			.append("   from ").append(TABLE_NAME)	
    			.append("   group by component_id ")
    			.append("   having count(*) > 1 ")
			.append(" ) as component_counter ")
			.append(" on branch.component_id = component_counter.component_id ")
			.append(" when matched then ")
			.append(" update set branch.is_complex = 1 ")
		.append(semicolonForMSSQL())
		.toString();

	/**
	 * Requires the table from prepareTable. The insert statement is closed before the variable is
	 * reused for the index, and finally closes the second one. If the insert fails, no index is
	 * created.
	 */
	public void moveBranches() throws SlmException {
		Connection con = getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_MOVE_BRANCHES);
			stmt.executeUpdate();
			DBUtility.close(stmt);
			stmt = con.prepareStatement(SQL_CREATE_INDEX_ON_TMP_METRIC_BRANCH_01);
			stmt.execute();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	
	public void dropTable() throws SlmException {
		DBUtility.dropTable(TABLE_NAME, getConnection(), true);
	}

	/**
	 * Creates the table and then locks it, with up to three lock attempts. The connection comes
	 * from the DAO and is not closed here.
	 */
	public void prepareTable() throws SlmException {
		Connection connection = null;
		try {
			connection = getConnection();
			DBUtility.createTable(SQL_CREATE_TABLE, connection);
			DBUtility.lockTableTryMultipleTimes(connection, TABLE_NAME, 3, true);
		} catch (SQLException sqle) {
			throw SqlUtility.sqlToSlmException(sqle);
		}
	}
	
	/**
	 * Reads only rows already loaded, so it must run after moveBranches.
	 */
	public void updateComplex() throws SlmException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = getConnection();
			stmt = con.prepareStatement(SQL_UPDATE_COMPLEX_BRANCHES);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}
	

}
