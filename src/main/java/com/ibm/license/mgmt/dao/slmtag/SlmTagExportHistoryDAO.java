/*
 * Builds and runs the SQL behind a paged export of usage values, where each row is a fact's value
 * whose time span overlaps the filter's start and end dates. getQuery assembles one statement from
 * the filter: it joins only the tables that the filter's columns or conditions mention, and it
 * renders group conditions as sub-selects on computer ids. getCount runs that statement as a
 * count. initializeQuery runs it for the selected columns, moves the cursor to the filter's start
 * row and returns the open statement and result set in a SlmTagQuerySession. Each getNextBucket
 * call then reads up to limit rows from that result set, and closeSession releases both.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.beans.IBean;
import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.slmtag.csv.SlmTagCsvColumn;
import com.ibm.license.mgmt.dao.slmtag.filters.SlmTagExportHistoryFilter;
import com.ibm.license.mgmt.dao.util.FilterHelper;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SlmTagExportHistoryDAO extends DAO
{
    private static final String CLASS_NAME = SlmTagExportHistoryDAO.class.getName();

    /**
     * Sub-select head for datasource-group conditions: it keeps only membership and group rows
     * whose valid_to equals DBUtility's maximum timestamp, and it ends with "where " so that
     * addComputerFilters can append the group column and its in-list.
     */
    private static final String WHERE_DATASOURCE = "select computer_id " + "from dbo.datasource_group_memberships_scd dgms "
                                                   + "inner join dbo.datasource_groups_scd cdg " + "on cdg.id = dgms.datasource_group_id "
                                                   + "and cdg.valid_to = " + DBUtility.printMaxTimestamp() + " " + "and dgms.valid_to = "
                                                   + DBUtility.printMaxTimestamp() + " " + "where ";
    private static final String WHERE_COMPUTER_GROUP = "select computer_id " + "from dbo.computer_group_memberships cg " + "where ";

    private static final String SLM_TAG_USAGE_NAMES_JOIN = "inner join sam.expanded_usage_names n on f.name_id = n.id ";
    private static final String SLM_TAG_USAGE_TYPES_JOIN = "inner join sam.expanded_usage_types t on t.id = f.type_id ";
    private static final String SLM_TAG_USAGE_LINKS_JOIN = "inner join sam.expanded_usage_links l on f.link_id = l.id ";
    private static final String SLM_TAG_USAGE_ROLLUPS_JOIN = "inner join sam.expanded_usage_rollups r on f.id = r.fact_id ";

    /**
     * Overlap test between the filter's range and a value's span. With start 10 and end 20, a span
     * of 5 to 12 passes (10 < 12 and 20 > 5), while 20 to 25 fails because 20 > 20 is false, so
     * spans that only touch an end are excluded.
     */
    private static final String WHERE_CONDITION = "(? < v.end_time and ? > v.start_time)";
    /**
     * Replaces the plain date condition when rollups are joined. It keeps the two date
     * placeholders first, then keeps only rollup rows updated at the latest successful import's
     * created_at, or at current_timestamp when no import succeeded.
     */
    private static final String SLM_TAG_USAGE_ROLLUP_WHERE = "where (? < v.end_time and ? > v.start_time) "
                                                             + "and r.updated_at = ( "
                                                             + "   select "
                                                             + "   coalesce(max(created_at), current_timestamp ) as created_at "
                                                             + "   from dbo.imports " + "   where success = 1 ) ";

    private static final String COMPUTER_DIMENSION_JOIN = "inner join dbo.computer_dimension c on c.id = f.computer_id ";
    private static final String FROM_PART = "sam.expanded_usage_facts f " + "inner join sam.expanded_usage_values v " + "on v.fact_id = f.id ";

    /**
     * Counts matching rows using the same joins and conditions as the export, and returns 0 if the
     * query yields no row.
     */
    public int getCount(final SlmTagExportHistoryFilter fc) throws SlmException
    {
        LT.enter(CLASS_NAME, "getCount");
        if (fc == null)
        {
            throw new NullPointerException("Missing filter: SlmTagExportHistoryFilter!");
        }
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try
        {
            connection = getConnection();
            stmt = FilterHelper.createPreparedStatement(connection, getQuery(true, fc));
            // Both where variants begin with the two date placeholders, so positions 1 and 2 are
            // right whichever variant getQuery chose.
            DBUtility.setDate(stmt, 1, fc.getStartDate());
            DBUtility.setDate(stmt, 2, fc.getEndDate());
            rs = stmt.executeQuery();
            if (rs.next())
            {
                result = DBUtility.getInteger(rs, 1);
            }
        } catch (final SQLException e)
        {
            LT.error(CLASS_NAME, e);
            throw SqlUtility.sqlToSlmException(e);
        } finally
        {
            DBUtility.close(stmt);
            DBUtility.close(rs);
        }
        LT.exit(CLASS_NAME, "getCount");
        return result;
    }

    /**
     * Unlike getCount, this leaves the statement and result set open: they live on in the returned
     * session and are closed only through closeSession.
     */
    public SlmTagQuerySession initializeQuery(final SlmTagExportHistoryFilter fc) throws SlmException
    {
        LT.enter(CLASS_NAME, "initializeQuery");
        if (fc == null)
        {
            throw new NullPointerException("Missing filter: SlmTagExportHistoryFilter!");
        }
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SlmTagQuerySession result = null;
        try
        {
            connection = getConnection();
            stmt = FilterHelper.createPreparedStatement(connection, getQuery(false, fc));
            DBUtility.setDate(stmt, 1, fc.getStartDate());
            DBUtility.setDate(stmt, 2, fc.getEndDate());
            rs = stmt.executeQuery();
            if (fc != null)
            {
                // Moves the cursor onto row getRowStart, so the first next() in getNextBucket
                // reads the row after it; with 0 the cursor sits before the first row.
                rs.absolute(fc.getRowStart());
            }
            result = new SlmTagQuerySession(stmt, rs, fc.getQueryColumns());

        } catch (final SQLException e)
        {
            LT.error(CLASS_NAME, e);
            throw SqlUtility.sqlToSlmException(e);
        }
        LT.exit(CLASS_NAME, "initializeQuery");
        return result;
    }

    /**
     * Reads up to limit rows forward from the current cursor and turns each into an
     * EUMExportHistoryBean built from the given columns; a shorter or empty list means the result
     * set ran out.
     */
    public List<IBean> getNextBucket(final int limit, final ResultSet rs, final Set<SlmTagCsvColumn> columns) throws SlmException
    {
        final List<IBean> result = new ArrayList<IBean>();
        try
        {
            int count = 0;
            // count is tested before next(), so once limit rows are read the cursor is not
            // advanced onto a row the following call would then skip; with a limit of 0 nothing is
            // read.
            while (count++ < limit && rs.next())
            {
                EUMExportHistoryBean eumExportHistoryNodeBean = EUMExportHistoryBean.getInstanceFromResultSet(rs, columns);
                result.add(eumExportHistoryNodeBean);
            }
        } catch (final SQLException e)
        {
            throw SqlUtility.sqlToSlmException(e);
        }
        LT.exit(CLASS_NAME, "getLicenseUsage");
        return result;
    }

    /**
     * Builds either the count or the column select. Each optional join is an inner join, so adding
     * one can also drop facts that have no matching row, which is why joins follow the filter's
     * columns and conditions.
     */
    private String getQuery(final boolean count, final SlmTagExportHistoryFilter filter) throws SlmException
    {
        final StringBuilder sql = new StringBuilder("select ");
        if (count)
        {
            sql.append("count(*) ");
        } else
        {
            sql.append(SlmTagCsvColumn.getSqlNames(filter.getQueryColumns()));
        }
        sql.append(" from ");
        sql.append(FROM_PART);

        String whereStmt = "where " + WHERE_CONDITION;
        // Group conditions compare c.id against their sub-selects, so they need the computer
        // dimension join even when no computer column is selected.
        if (filter.containsTableInColumnOrFilter(SlmTagTable.COMPUTER_DIMENSION)
            || filter.containsTableInColumnOrFilter(SlmTagTable.DATASOURCE_GROUP)
            || filter.containsTableInColumnOrFilter(SlmTagTable.COMPUTER_GROUP))
        {
            sql.append(COMPUTER_DIMENSION_JOIN);
        }

        if (filter.containsTableInColumnOrFilter(SlmTagTable.SLM_USAGE_LINKS))
        {
            sql.append(SLM_TAG_USAGE_LINKS_JOIN);
        }

        if (filter.containsTableInColumnOrFilter(SlmTagTable.SLM_USAGE_NAMES))
        {
            sql.append(SLM_TAG_USAGE_NAMES_JOIN);
        }

        // The rollup join also swaps in the rollup where clause, which limits rollups to the
        // latest import.
        if (filter.containsTableInColumnOrFilter(SlmTagTable.SLM_USAGE_ROLLUPS))
        {
            sql.append(SLM_TAG_USAGE_ROLLUPS_JOIN);
            whereStmt = SLM_TAG_USAGE_ROLLUP_WHERE;
        }

        if (filter.containsTableInColumnOrFilter(SlmTagTable.SLM_USAGE_TYPES))
        {
            sql.append(SLM_TAG_USAGE_TYPES_JOIN);
        }

        if (filter.getFilters() != null)
        {
            sql.append(whereStmt);
            sql.append(" and (");
            boolean isFirst = true;

            // group filters are rendered as sub-selects here and restored on the filter afterwards
            final List<AbstractFilter> removedFilters = new LinkedList<AbstractFilter>();

            // isFirst carries across both group kinds and into FilterHelper, so only the first
            // rendered condition is written without its connector.
            isFirst = addComputerFilters(sql, filter, SlmTagTable.DATASOURCE_GROUP, SlmTagSqlColumn.COMPUTER_DATASOURCE_GROUPS.getSqlName(),
                                         WHERE_DATASOURCE, isFirst, removedFilters);
            isFirst = addComputerFilters(sql, filter, SlmTagTable.COMPUTER_GROUP, SlmTagSqlColumn.COMPUTER_COMPUTER_GROUPS.getSqlName(),
                                         WHERE_COMPUTER_GROUP, isFirst, removedFilters);

            sql.append(FilterHelper.getFilteringStmt(filter, isFirst));
            // The group filters were taken off the filter so that FilterHelper would not render
            // them again. Putting them back leaves the filter whole for the next getQuery call,
            // such as initializeQuery after getCount.
            if (removedFilters.size() > 0)
            {
                for (final AbstractFilter af : removedFilters)
                {
                    filter.addFilter(af);
                }
            }
            sql.append(")");
        } else
        {
            sql.append(whereStmt);
        }

        // Only exported rows need ordering: rows of one fact come together, with the newest end
        // time first.
        if (!count)
        {
            sql.append(" order by v.fact_id, v.end_time desc ");
        }
        return sql.toString();
    }

    /**
     * Closes the statement and result set that initializeQuery left open.
     */
    public void closeSession(final SlmTagQuerySession session)
    {
        DBUtility.close(session.getStmt());
        DBUtility.close(session.getRs());
    }

    /**
     * Writes one sub-select condition per filter on the given group column and returns the updated
     * isFirst. For a computer group filter it yields c.id <operator> (select computer_id from
     * dbo.computer_group_memberships cg where <column> in <quoted value>).
     */
    private boolean addComputerFilters(final StringBuilder sql, final SlmTagExportHistoryFilter filter, final SlmTagTable table,
                                       final String column, final String whereClause, boolean isFirst, final List<AbstractFilter> removedFilters)
    {
        if (filter.containsTableInColumnOrFilter(table))
        {
            final List<AbstractFilter> list = filter.getFiltersByColumnName(column);
            for (final AbstractFilter af : list)
            {
                if (!isFirst)
                {
                    sql.append(" ");
                    sql.append(af.getConnector());
                    sql.append(" ");
                }
                sql.append(" c.id ");
                sql.append(af.getOperator());
                sql.append(" (");
                sql.append(whereClause);
                sql.append(af.getColumnName());
                sql.append(" ");
                sql.append("in");
                sql.append(" ");
                sql.append(af.getSQLQuotedValue());
                sql.append(") ");
                isFirst = false;
            }
            // Takes these filters off the filter object so they appear only once in the SQL;
            // getQuery restores them from removedFilters.
            filter.removeFilterByColumnName(column);
            removedFilters.addAll(list);
        }
        return isFirst;
    }

}
