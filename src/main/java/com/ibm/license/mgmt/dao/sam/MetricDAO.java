package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SessionTmpTable;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.UTIL;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Metric DAO object definition.
 */
public class MetricDAO extends DAO {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	// metrics types defined in sam.charge_unit_definitions for which metrics
	// needs to be populated
	public static final short TYPE_INTERNAL = 0;

	/**
	 * Written into source_type for rows copied from sam.charge_unit_definitions. SQL_POPULATE_IDS
	 * reuses ids only for metrics carrying this value.
	 */
	public static final short TYPE_CHARGE_UNIT = 1;

	// there are metrics for which the names differ from the one provided by the
	// charge unit definitions:
	public static final String PVU_CODE_NAME = "PROCESSOR_VALUE_UNIT";

	public static final String RVU_CODE_NAME = "RESOURCE_VALUE_UNIT";

	/**
	 * Already wrapped in SQL quotes so it can be concatenated straight into a query as a literal.
	 */
	public static final String PVU_CHARGE_UNIT_CODE_NAME = "'PROCESSOR_VALUE_UNIT'";

	public static final String RVU_CHARGE_UNIT_CODE_NAME = "'RESOURCE_VALUE_UNIT'";
	/**
	 * Quoted LIKE pattern with a % wildcard at both ends, meant to be concatenated directly into
	 * SQL.
	 */
	public static final String RVU_CHARGE_UNIT_MAPC_TYPE = "'%type=MAPC;table=VUE139%'";

	// map of metric ids to the display names of the metrics stored in the
	// metrics table
	public static Map<Long, String> defaultMetricsNames = new HashMap<Long, String>();
	// map with code names of the metrics (default metrics and metrics stored in the
	// metrics table)
	public static Map<Long, String> metricCodeNames = new HashMap<Long, String>();
	////////////////////////////////////////////////////////////////////////////
	// queries related to populating metrics tables //
	////////////////////////////////////////////////////////////////////////////
	public static final String TABLE_NAME = " sam.metrics ";

	/*
	 * Temporary table used to synchronize the metrics table with the content
	 * coming from charge unit definitions.
	 */
	private static final String TEMP_TABLE_NAME = sessionTablePrefix() + "temp_metrics";
	// creation of SQL
	private static final String SQL_CREATE_TMP_TABLE = createSessionTable(MetricDAO.TEMP_TABLE_NAME,

			" (    code_name           " + varchar() + "(255)  " + collate() + "    not null, " + "  display_name        "
					+ varchar() + "(255)  " + collate() + "    not null, "
					+ "  source_type         smallint              \t\tnot null, " + "  source_id           bigint                \t\tnot null, "
					+ "  id           smallint ) ", " on commit delete rows  not logged on rollback delete rows  with replace ");

	// query for the metric names cache
	private static final String SQL_FIND_DEFAULT_METRICS_NAMES = " select  " + "	id,  " + "	code_name,  "
			+ "	display_name  " + "from  " + "sam.metrics ";

	/**
	 * A null id marks a code name not yet present among the charge unit metrics in sam.metrics.
	 */
	private static final String SQL_FIND_ALL_TO_CALCULATE_ID = " select code_name from " + MetricDAO.TEMP_TABLE_NAME
			+ " where id is null ";

	/**
	 * Every temp row with the given code_name receives the same id.
	 */
	private static final String SQL_UPDATED_ID = " update " + MetricDAO.TEMP_TABLE_NAME + " set "
			+ "   id = ? " + " where " + "   code_name = ? ";
	// population of charge unit metrics. PVU_CODE_NAME metrics is skipped,
	// because it has different name that the one from charge unit definitions
	public static final String SQL_POPULATE_TMP_TABLE = "insert into " + MetricDAO.TEMP_TABLE_NAME + " (code_name, display_name, source_type, source_id)"
			+ "select name, description, " + TYPE_CHARGE_UNIT + ", id from sam.charge_unit_definitions"
			+ " where name " + collate() + " <> " + MetricDAO.PVU_CHARGE_UNIT_CODE_NAME;

	/**
	 * Only metrics with source_type TYPE_CHARGE_UNIT are looked up. A charge unit name equal to a
	 * metric of another source type still gets a hashed id.
	 */
	public static final String SQL_POPULATE_IDS = " merge into " + MetricDAO.TEMP_TABLE_NAME + " m using ( "
			+ "	select id, code_name from " + TABLE_NAME + " where source_type = " + TYPE_CHARGE_UNIT + " ) "
			+ "as tmp on " + "	m.code_name " + collate() + " = tmp.code_name " + collate() + " when matched " + " then update set "
			+ "	m.id = tmp.id " + semicolonForMSSQL();

	// we have to swipe out duplicates in temporary table before updating the metric
	// table
	private static final String SQL_CLEAR_DUPLICATES = " merge into " + MetricDAO.TEMP_TABLE_NAME + " tpp using ( "
			+ "	select code_name, id from ( " + "		select " + "			code_name " + collate() + " as code_name, "
			+ "			id, " + "			row_number() over (partition by id order by code_name) as nr "
			+ "		from " + MetricDAO.TEMP_TABLE_NAME + " " + "	) as tmp " + "where tmp.nr > 1 " + " ) as temp " + "on temp.id = tpp.id "
			+ "and temp.code_name " + collate() + " = tpp.code_name " + collate() + " " + " when matched then delete " + semicolonForMSSQL();

	// now we have a temp table with unique objects that has to be populated into
	// metric table
	public static final String SQL_UPDATE_METRICS_TABLE_BASED_ON_TMP_TABLE = " merge into " + TABLE_NAME + " m using ( "
			+ "	select id, code_name, display_name, source_type, source_id from " + TEMP_TABLE_NAME + " ) " + "as tmp on "
			+ "	m.code_name " + collate() + " = tmp.code_name " + collate() + " " + " when not matched " + "then "
			+ "	insert (id, code_name, display_name, source_type, source_id) values (tmp.id, tmp.code_name, tmp.display_name, tmp.source_type, tmp.source_id)" + "  when matched and "
			+ "	m.display_name " + collate() + " <> tmp.display_name " + collate() + " " + " then update set "
			+ "	m.display_name = tmp.display_name " + semicolonForMSSQL();

	////////////////////////////////////////////////////////////////////////////
	// queries related to populating metrics tables END //
	////////////////////////////////////////////////////////////////////////////
	/*
	 * Returns the predefined id for known metric types, otherwise generates the
	 * primary key for the metric object from the hash code of the name. As the
	 * result of this method we get the value that can be used as primary key in
	 * a table (2 byte integer)
	 */
	public static short getMetricIdByCodeName(String codeName) throws SlmException {
		// A null codeName throws NullPointerException here.
		if (codeName.equals(MetricType.INTERNAL_OTHER.name())) {
			return MetricType.INTERNAL_OTHER.getId();
		}
		if (codeName.equals(MetricType.PVU_FULL_CAP.name())) {
			return MetricType.PVU_FULL_CAP.getId();
		}
		if (codeName.equals(MetricType.PVU_SUB_CAP.name())) {
			return MetricType.PVU_SUB_CAP.getId();
		}
		if(codeName.equals(MetricType.INTERNAL_PVU.name())) {
			return MetricType.INTERNAL_PVU.getId();
		}
		if(codeName.equals(MetricType.INTERNAL_RVU_MAPC.name())) {
			return MetricType.INTERNAL_RVU_MAPC.getId();
		}
		if (codeName.equals(MetricType.RVU_FULL_CAP.name())) {
			return MetricType.RVU_FULL_CAP.getId();
		}
		if (codeName.equals(MetricType.RVU_SUB_CAP.name())) {
			return MetricType.RVU_SUB_CAP.getId();
		}
		// Names without a fixed MetricType id fall back to a hash of the name. Distinct names can
		// hash to the same value.
		return UTIL.hashCodeImpl(codeName);
	}

	////////////////////////////////////////////////////////////////////////////
	// methods related to populating metrics table //
	////////////////////////////////////////////////////////////////////////////
	/*
	 * Updates the metric table basing on the content of charge unit definitions
	 * table. Then, refreshes the metric names cache.
	 */
	public void updateTable() throws SlmException {
		Connection con = null;
		Statement stmt = null;

		try {
			con = getConnection();

			// drop the temporary table on non-DB2 platforms, it can be still
			// there if a previous session has crashed
			if (!isDB2()) {
				DBUtility.dropTable(TEMP_TABLE_NAME, con, true);
			}

			// prepare the temporary table
			stmt = con.createStatement();
			stmt.executeUpdate(SQL_CREATE_TMP_TABLE);
			DBUtility.close(stmt);

			// populate the non-default metric data
			stmt = con.createStatement();
			stmt.executeUpdate(SQL_POPULATE_TMP_TABLE);
			DBUtility.close(stmt);

			// populate already existing ids from metrics table into temp (existing)
			stmt = con.createStatement();
			stmt.executeUpdate(SQL_POPULATE_IDS);
			DBUtility.close(stmt);

			// generate the ids for the tmp table
			generateIds();

			// clear duplicates
			stmt = con.createStatement();
			// Generated ids are short hashes, so two code names can share one id. Rows are
			// numbered per id in code_name order, and every row after the first is deleted before
			// the metrics table is touched.
			stmt.executeUpdate(SQL_CLEAR_DUPLICATES);
			DBUtility.close(stmt);

			// now we have a temp table with unique objects that has to be populated into
			// metric table
			stmt = con.createStatement();
			stmt.executeUpdate(SQL_UPDATE_METRICS_TABLE_BASED_ON_TMP_TABLE);
			DBUtility.close(stmt);

			// At this place we can remove the temp table
			SessionTmpTable.dropSessionTableByName(con, TEMP_TABLE_NAME);

			// and also update the map of metric names
			refreshDefaultMetricsNamesCache();
		} catch (SQLException e) {
			// Any SQL failure in the steps above surfaces as an SlmException. The temp table drop
			// and cache refresh are then skipped.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
		}
	}

	/*
	 * Refreshes the metrics names cache.
	 */
	public static void refreshDefaultMetricsNamesCache() throws SlmException {
		Connection con = null;
		PreparedStatement findThem = null;
		ResultSet rs = null;

		try {
			con = DAO.getConnection();
			findThem = con.prepareStatement(SQL_FIND_DEFAULT_METRICS_NAMES);
			rs = findThem.executeQuery();

			// The maps are cleared only after the query has run. An exception from executeQuery
			// leaves the previous entries, while one during the loop leaves the maps partly
			// filled.
			defaultMetricsNames.clear();
			metricCodeNames.clear();
			while (rs.next()) {
				Long id = DBUtility.getOptLong(rs, 1);
				String codeName = DBUtility.getOptString(rs, 2);
				String displayName = DBUtility.getOptString(rs, 3);
				defaultMetricsNames.put(id, displayName);
				metricCodeNames.put(id, codeName);

			}
		} catch (SQLException e) {
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(findThem);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// methods related to populating metrics table END //
	////////////////////////////////////////////////////////////////////////////
	/*
	 * Generates the ids for the temporary metric table basing on its names
	 */
	private void generateIds() throws SQLException, SlmException {
		Connection con = null;
		PreparedStatement findAll = null;
		PreparedStatement updateStmt = null;
		ResultSet rs = null;
		try {
			con = DAO.getConnection();

			findAll = con.prepareStatement(SQL_FIND_ALL_TO_CALCULATE_ID);

			updateStmt = con.prepareStatement(SQL_UPDATED_ID);

			rs = findAll.executeQuery();
			while (rs.next()) {
				String code_name = DBUtility.getString(rs, 1);
				// The hash is a short, matching the smallint id column of the temp table.
				DBUtility.setShort(updateStmt, 1, UTIL.hashCodeImpl(code_name));
				DBUtility.setString(updateStmt, 2, code_name);

				updateStmt.addBatch();
			}
			// Sent once after the loop. When every row already had an id, the batch is empty.
			DBUtility.sendBatchUpdate(updateStmt);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(findAll);
			DBUtility.close(updateStmt);
		}
	}

}
