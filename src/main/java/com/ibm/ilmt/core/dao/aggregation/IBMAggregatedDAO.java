package com.ibm.ilmt.core.dao.aggregation;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.util.DBDefaultPoolerManager;
import com.ibm.license.mgmt.dao.util.DBType;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the DAOs of the IBM aggregation output. Each of them owns one table per aggregation
 * enabled computer group and a view over that table (its interface view), which the reports read:
 * the All Computers group (0) keeps its rows in an adm.aggr_* table, any other group N in an
 * aggr.*_gr_N table; the interface views are aggr.*_v_gr_N for every group, 0 included.
 * <p>
 * The subclasses give the names and the statements that create the table, its index and its view,
 * written with the placeholders %TABLE_NAME%, %VIEW_INTERFACE_NAME%, %INDEX_NAME% and %IDENTITY%.
 */
public abstract class IBMAggregatedDAO extends DAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = IBMAggregatedDAO.class.getName();

	/**
	 * The placeholders are replaced with String.replace, so every occurrence in a statement gets
	 * the same value.
	 */
	private static final String TABLE_NAME_PLACEHOLDER = "%TABLE_NAME%";

	private static final String VIEW_NAME_PLACEHOLDER = "%VIEW_INTERFACE_NAME%";

	private static final String INDEX_NAME_PLACEHOLDER = "%INDEX_NAME%";

	private static final String IDENTITY_PLACEHOLDER = "%IDENTITY%";

	/** the index names of a create index statement: the placeholder and the suffix written after it */
	private static final Pattern INDEX_NAME = Pattern.compile(Pattern.quote(INDEX_NAME_PLACEHOLDER) + "(\\w*)");

	/** the DAOs of the IBM aggregation output, in the order their tables are checked */
	static final List<Class<? extends IBMAggregatedDAO>> OUTPUT_DAOS = Arrays.asList(
			IBMAggregatedMetricPvuDAO.class,
			IBMAggregatedMetricRvuDAO.class,
			IBMAggregatedMetricOtherDAO.class,
			IBMAggregatedHWMTimeDAO.class,
			IBMAggregatedNodeDetailsPvuSubDAO.class,
			IBMAggregatedNodeDetailsPvuFullDAO.class,
			IBMAggregatedNodeDetailsRvuSubDAO.class,
			IBMAggregatedNodeDetailsRvuFullDAO.class);

	/** set by {@link #describe}: the All Computers group's table, the per group objects' prefix, the statements */
	private String allComputersTableName, groupObjectPrefix, createTableSql, createIndexSql, createViewSql;

	/**
	 * Gives the names and statements of the output of a subclass that does not override their getters
	 * (null: a statement whose getter the subclass or its parent overrides).
	 * 
	 * @param groupPrefix
	 *            the prefix of the per group tables (_gr_&lt;id&gt;) and interface views (_v_gr_&lt;id&gt;)
	 */
	protected final void describe(String allComputersTable, String groupPrefix, String createTable, String createIndex,
			String createView) {
		// A subclass calls this before its getters are used. Until then they return null, and
		// getTableName builds names like "null_gr_5".
		allComputersTableName = allComputersTable;
		groupObjectPrefix = groupPrefix;
		createTableSql = createTable;
		createIndexSql = createIndex;
		createViewSql = createView;
	}

	/**
	 * @return the statement creating the index(es) of the table (%INDEX_NAME%, %TABLE_NAME%)
	 */
	public String getCreateIndexSql() {
		return createIndexSql;
	}

	/**
	 * @return the statement creating the table (%TABLE_NAME%, %IDENTITY%: the rest of the id column definition)
	 */
	protected String getCreateTableSql() {
		return createTableSql;
	}

	/**
	 * @return the statement creating the interface view (%VIEW_INTERFACE_NAME%, %TABLE_NAME%)
	 */
	protected String getCreateViewSql() {
		return createViewSql;
	}

	/**
	 * @return the schema qualified name of the table holding the rows of the group
	 */
	public String getTableName(IBMAggregationGroup group) {
		// For example, with prefix aggr.metric, group 0 gives the All Computers table and group 5
		// gives aggr.metric_gr_5.
		return getGroupTableName(group.getComputerGroupId(), allComputersTableName, groupObjectPrefix);
	}

	/**
	 * @return the schema qualified name of the interface view of the group
	 */
	public String getViewName(IBMAggregationGroup group) {
		// Unlike tables, views are named from the prefix for group 0 as well, e.g.
		// aggr.metric_v_gr_0.
		return groupObjectPrefix + getViewSuffix(group.getComputerGroupId());
	}

	/**
	 * @return allComputersTable for the All Computers group, groupPrefix_gr_&lt;id&gt; for the others
	 */
	protected static String getGroupTableName(Long computerGroupId, String allComputersTable, String groupPrefix) {
		if (IBMAggregationGroup.ALL_COMPUTERS_GROUP_ID == computerGroupId) {
			return allComputersTable;
		}
		return groupPrefix + getTableSuffix(computerGroupId);
	}

	/**
	 * @return the suffix of the per group objects: _gr_&lt;id&gt;
	 */
	protected static String getTableSuffix(Long computerGroupId) {
		return "_gr_" + computerGroupId;
	}

	/**
	 * @return the suffix of the per group table of an aggregation type: _&lt;type&gt;_gr_&lt;id&gt;, e.g. _other_gr_5
	 */
	protected static String getTableSuffix(Long computerGroupId, AggregationType type) {
		return typePart(type) + getTableSuffix(computerGroupId);
	}

	/**
	 * @return the suffix of the per group interface view: _v_gr_&lt;id&gt;
	 */
	protected static String getViewSuffix(Long computerGroupId) {
		return "_v" + getTableSuffix(computerGroupId);
	}

	/**
	 * @return the suffix of the per group interface view of an aggregation type: _&lt;type&gt;_v_gr_&lt;id&gt;
	 */
	protected static String getViewSuffix(Long computerGroupId, AggregationType type) {
		return typePart(type) + getViewSuffix(computerGroupId);
	}

	private static String typePart(AggregationType type) {
		// Locale.US keeps the lower-casing independent of the default locale (e.g. the Turkish
		// dotless i), so OTHER becomes "_other".
		return "_" + type.name().toLowerCase(Locale.US);
	}

	/**
	 * Checks the IBM aggregation output of every aggregation enabled computer group whose output has
	 * been created: creates the tables that are missing, and recreates the indexes and the interface
	 * views of all tables, then the group's full view and server (node details) view. Runs in the
	 * current transaction, or in one of its own when none is started.
	 * 
	 * @param databaseType
	 *            "mssql" when the database is an MSSQL one although the connection looks like DB2
	 *            (the statements are then written for MSSQL)
	 * @throws IBMSlmException
	 *             when a statement fails
	 */
	public static void checkTablesAndRecreateIndexesAndViews(String databaseType) throws IBMSlmException {
		final String METHOD = "checkTablesAndRecreateIndexesAndViews";
		LT.enter(CLASS_NAME, METHOD);

		ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = txMgr.getTransaction();
		try {
			// This begins, commits and ends only a transaction it started itself. Inside a
			// caller's transaction, the caller decides on commit or rollback.
			if (tr == null) {
				txMgr.begin();
			}

			// These are static fields, so the MSSQL type holds for the whole process from here on,
			// not only for this call. Nothing here sets it back.
			if (isDB2() && "mssql".equalsIgnoreCase(databaseType)) {
				DBDefaultPoolerManager.globalDbType = DBType.MSSQL;
				DbAccess.databaseType = DBType.MSSQL;
			}

			Connection con = getConnection();
			// Groups whose output has not been created yet are skipped, so no table is created for
			// them here.
			for (AggregationGroup enabledGroup : DAOFactory.getOrCreate(ComputerGroupDAO.class).getAggregationEnabledGroups()) {
				IBMAggregationGroup group = new IBMAggregationGroup(enabledGroup.getComputerGroupId(), enabledGroup.isOutputCreated());
				if (!group.isOutputCreated()) {
					continue;
				}
				// The tables and interface views of every DAO are made before the group's full and
				// node details views are refreshed.
				for (Class<? extends IBMAggregatedDAO> daoClass : OUTPUT_DAOS) {
					IBMAggregatedDAO dao = DAOFactory.getOrCreate(daoClass);
					dao.checkTableAndRecreateIndexesAndView(group, con);
				}
				IBMAggregatedMetricDAO.refreshFullView(group.getComputerGroupId(), con);
				IBMAggregatedMetricDAO.refreshAPINodeDetailsView(group.getComputerGroupId(), con);
				LT.debug(CLASS_NAME, METHOD, "Checked the aggregation output of computer group " + group.getComputerGroupId());
			}

			if (tr == null) {
				txMgr.commit();
			}
		} catch (SlmException e) {
			LT.error(CLASS_NAME, METHOD, e);
			// SlmException keeps its code and text parameters, while TransactionException keeps
			// only its code.
			throw new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		} catch (TransactionException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode());
		} catch (SQLException e) {
			LT.error(CLASS_NAME, METHOD, e);
			throw SqlUtility.sqlToIBMSlmException(e);
		} finally {
			// The transaction this method began is ended in every case, and after a failure it
			// ends without the commit above.
			if (tr == null) {
				txMgr.end();
			}
		}
		LT.exit(CLASS_NAME, METHOD);
	}

	/**
	 * Creates the table of the group when it does not exist, then drops and creates its indexes and
	 * its interface view.
	 */
	void checkTableAndRecreateIndexesAndView(IBMAggregationGroup group, Connection con) throws SQLException {
		String tableName = getTableName(group);
		// An existing table is kept with its rows, and its columns are not compared with the
		// create statement.
		if (!DBUtility.checkTableExistence(tableName, con)) {
			DBUtility.createTable(getCreateTableSql().replace(TABLE_NAME_PLACEHOLDER, tableName)
					.replace(IDENTITY_PLACEHOLDER, identityColumnRest()), con);
		}

		// The table name must be schema qualified: with no dot, substring(0, -1) throws
		// StringIndexOutOfBoundsException. aggr.metric_gr_5 splits into aggr and metric_gr_5.
		int dot = tableName.indexOf('.');
		String schema = tableName.substring(0, dot);
		String localName = tableName.substring(dot + 1);
		String indexSql = getCreateIndexSql();
		Matcher m = INDEX_NAME.matcher(indexSql);
		// There is one match per index in the statement, so a suffix of _idx1 drops
		// metric_gr_5_idx1 when it exists. DB2 qualifies the index with the schema, while MSSQL
		// names its table instead.
		while (m.find()) {
			String indexName = localName + m.group(1);
			if (DBUtility.checkIndexExistence(indexName, con)) {
				DBUtility.executeUpdate(isDB2() ? "drop index " + schema + "." + indexName
						: "drop index " + indexName + " on " + tableName, con);
			}
		}
		// Every index in the statement gets the same base name, followed by its own suffix written
		// after the placeholder.
		DBUtility.executeUpdate(indexSql.replace(INDEX_NAME_PLACEHOLDER, indexNamePrefix(schema).trim() + localName)
				.replace(TABLE_NAME_PLACEHOLDER, tableName), con);

		String viewName = getViewName(group);
		// The view is dropped and created on every check, even for an existing table, so it always
		// follows the current getCreateViewSql.
		DBUtility.dropView(viewName, con, true);
		DBUtility.executeUpdate(getCreateViewSql().replace(VIEW_NAME_PLACEHOLDER, viewName)
				.replace(TABLE_NAME_PLACEHOLDER, tableName), con);
	}

	/**
	 * @return what follows "id bigint" in a table definition: a generated, not null id, and the comma
	 */
	private static String identityColumnRest() {
		// The text ends in a comma, so the create statement must define more columns after id. For
		// example, "id bigint%IDENTITY%value int" becomes "id bigint identity(1,1) not null, value
		// int" on MSSQL.
		return isDB2() ? " not null generated by default as identity, " : " identity(1,1) not null, ";
	}
}
