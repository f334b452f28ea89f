/*
 * Builds SQL filter fragments from a list of filters and prepares read-only statements that use
 * them. The two public getFilteringStmt overloads both feed the private one, which walks the
 * filters in order, puts each filter's connector before every clause except the first, and renders
 * each clause by its operator. String-match operators become LIKE patterns, escaped by
 * getLikeEscapedString and cast per useVarChar and the database type. Null tests and in/not in
 * lists are written inline, and date filters supply their own SQL. createPreparedStatement appends
 * this fragment and the container's sort clause to a base query.
 */
package com.ibm.license.mgmt.dao.util;

import com.ibm.license.mgmt.dao.util.transform.DBTransformUtility;
import com.ibm.license.mgmt.util.aggregation.MetricType;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.ArrayFilter;
import com.ibm.license.mgmt.util.filters.DateTimeNoSecondsFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.FiltersContainer;
import com.ibm.license.mgmt.util.filters.SortedColumnHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/**
 * Helper for creating SQL filtering statement
 */
public class FilterHelper
        extends DBTransformUtility
{
    /**
     * A single backslash, used as the LIKE escape character. getLikeEscapedString and the escape
     * clause both read it, so the two always agree.
     */
    private static final String ESCAPE_LIKE = "\\";

    /**
     * Every member is static, so no instance is ever created.
     */
    private FilterHelper()
    {
    }

    /**
     * Use this method if combining filters with literals (non-parameter filters)
     *
     * @param append    "AND" or "WHERE"
     * @param afc       The Filters Container
     * @return The statement or an empty string
     * @throws SlmException
     */
    public static String getFilteringStmt(String append, FiltersContainer afc)
            throws SlmException
    {
        // A null container gives a single space, so callers can concatenate the result without a
        // null check.
        if (afc == null)
        {
            return " ";
        }

        // The literal form puts the clause group in parentheses after the given keyword and writes
        // the first filter without a connector.
        return getFilteringStmt(append, afc.getFiltersList(), true, true);
    }

    /**
     * Use this method if combining filters with parameters
     *
     * @param afc       The Filters Container
     * @param isFirst   whether the first filter is not preceded by a connector
     * @return The statement or an empty string
     * @throws SlmException
     */
    public static String getFilteringStmt(FiltersContainer afc,
                                          boolean isFirst)
            throws SlmException
    {
        if (afc == null)
        {
            return " ";
        }

        // The parameter form adds no keyword and no parentheses. When isFirst is false, the first
        // filter keeps its own connector, so the fragment can extend a condition that already
        // exists.
        return getFilteringStmt("",
                afc.getFiltersList(), false, isFirst);
    }

    /**
     * Transform a list of Filters to one where clause.
     *
     * @return The statement or an empty string
     * @throws SlmException
     */
    private static String getFilteringStmt(String append,
                                           List<AbstractFilter> filters,
                                           boolean addParenthesis,
                                           boolean isOneBefore)
            throws SlmException
    {
        // An empty list also gives a single space, so the output is never an empty group such as
        // "WHERE ()".
        if (filters == null || filters.size() == 0)
        {
            return " ";
        }

        StringBuffer sb = new StringBuffer();
        if (addParenthesis)
        {
            // For example, append "WHERE" opens the group as " WHERE (".
            sb.append(" " + append + " (");
        }
        // firstClause suppresses the connector only on the first pass. After that each clause is
        // preceded by its connector, upper-cased with Locale.US so that "and" becomes " AND "
        // whatever the default locale is.
        boolean firstClause = isOneBefore;
        for (AbstractFilter item : filters)
        {
            if (firstClause)
            {
                firstClause = false;
            }
            else
            {
                sb.append(" " +
                        item.getConnector().toUpperCase(Locale.US) + " ");
            }
            String columnName = item.getColumnName();
            String operator = item.getOperator();

            // This is a substring test on the column name. For "is null", the clause becomes a
            // test for the CALCULATED_NO_DATA marker and the loop skips to the next filter. Any
            // other operator is wrapped as "((am.quantity != marker) and ...", and the step after
            // the operator branches closes that wrapper.
            if (columnName.contains("am.quantity"))
            {
                if (operator.equals("is null"))
                {
                    sb.append(" (am.quantity = " +
                              MetricType.CALCULATED_NO_DATA + ") ");
                    continue;
                }
                else
                {
                    sb.append(" ((am.quantity != "
                        + MetricType.CALCULATED_NO_DATA + ") and ");
                }
            }
            // Operators here are compared with ==, so a branch is taken only when the filter holds
            // the same String instance as these literals. String literals are interned, so
            // operator constants built from literals meet this rule.
            if (operator == "strContains" ||
                    operator == "strEndsWith" ||
                    operator == "strStartsWith" ||
                    operator == "strEquals" ||
                    operator == "strNotContains" ||
                    operator == "strNotEquals" ||
                    operator == "srtNotStartsWith" ||
                    operator == "strNotEndWith" ||
                    operator == "strExactMatch")
            {
                String col = null;
                String value = null;
                if (operator == "strContains" ||
                        operator == "strNotContains")
                {
                    // Builds a contains pattern. For the value a_b, the escaped text is a\_b, and
                    // the value becomes Nprefix() + "'%a\_b%'".
                    value = Nprefix() +
                            "'%" +
                            getLikeEscapedString(item.getEscapedValue()) +
                            "%'";
                }
                else if (operator == "strStartsWith" ||
                        operator == "srtNotStartsWith")
                {
                    // Builds a prefix pattern: the wildcard goes only after the escaped value.
                    value = Nprefix() +
                            "'" +
                            getLikeEscapedString(item.getEscapedValue()) +
                            "%'";
                }
                else if (operator == "strEndsWith" ||
                        operator == "strNotEndWith")
                {
                    // Builds a suffix pattern: the wildcard goes only before the escaped value.
                    value = Nprefix() +
                            "'%" +
                            getLikeEscapedString(item.getEscapedValue()) +
                            "'";
                }
                else if (operator == "strEquals" ||
                        operator == "strNotEquals" ||
                        operator == "strExactMatch")
                {
                    // The equality operators still use LIKE but add no wildcards. Because of the
                    // escaping, the value 50% matches only the literal text 50%.
                    value = Nprefix() +
                            "'" +
                            getLikeEscapedString(item.getEscapedValue()) +
                            "'";
                }
                // strExactMatch is tested first, so the cast to Filter is reached only for the
                // other string operators. Those items must be Filter instances, or the cast throws
                // ClassCastException.
                if (operator == "strExactMatch" || ((Filter)item).isCaseSensitive())
                {
                    // Columns accepted by useVarChar are cast to varchar on DB2, or nvarchar(2048)
                    // elsewhere. All other columns are cast to char or nchar(2048). rtrim drops
                    // trailing pad blanks so that equality and suffix patterns can match.
                    if (useVarChar(columnName))
                    {
                        col = "rtrim(" +
                                cast(columnName, isDB2() ?
                                        "varchar" : "nvarchar(2048)") +
                                ")";
                    }
                    else
                    {
                        col = "rtrim(" +
                                cast(columnName, isDB2() ?
                                        "char" : "nchar(2048)") +
                                ") ";
                    }
                }
                else
                {
                    // For a case-insensitive match, both the trimmed column and the pattern are
                    // upper-cased, so "abc" matches "ABC".
                    if (useVarChar(columnName))
                    {
                        col = "upper(rtrim(" +
                                cast(columnName, isDB2() ?
                                        "varchar" : "nvarchar(2048)") +
                                ")) ";
                    }
                    else
                    {
                        col = "upper(rtrim(" +
                                cast(columnName, isDB2() ?
                                        "char" : "nchar(2048)") +
                                ")) ";
                    }
                    // Wraps the pattern, giving for example upper(<prefix>'%abc%').
                    value = "upper(" +
                            value +
                            ')';
                }
                sb.append(' ').append(col);
                //Negation
                if (operator == "strNotContains" ||
                        operator == "srtNotStartsWith" ||
                        operator == "strNotEndWith" ||
                        operator == "strNotEquals")
                {
                    sb.append(" not ").append(' ');
                }
                // Produces, for example, " like <prefix>'%a\_b%' escape '\' ". The escape clause
                // makes the backslashes added by getLikeEscapedString take effect.
                sb.append(" like ").append(value).
                        append(" escape '").append(ESCAPE_LIKE).append("' ");
            }
            else if (operator == "is null" ||
                    operator == "is not null")
            {
                // Null tests take no value, so the clause is just the column name and the
                // operator.
                sb.append(' ').append(columnName).append(' ').
                        append(operator);
            }
            else if (operator == "in" ||
                    operator == "not in")
            {
                // These operators require an ArrayFilter. With nullIncluded set, the clause
                // becomes "(col in<values> or col is null)". The null branch is joined with "or"
                // for "not in" as well.
                boolean nullIncluded = ((ArrayFilter) item).isNullIncluded();
                sb.append(nullIncluded ? " (" : " ").append(columnName).append(' ').
                        append(operator).append(item.getSQLQuotedValue());

                if( nullIncluded ) {
                    sb.append(" or ").append(columnName).append(" is null)");
                }
            }
            else if (item instanceof DateTimeNoSecondsFilter)
            {
                DateTimeNoSecondsFilter dtnsf = (DateTimeNoSecondsFilter)item;
                sb.append(" (");
                sb.append(dtnsf.getSQLForOperatorAndValue());
                sb.append(") ");
            }
            else if (item instanceof RelativeDateFilter)
            {
                RelativeDateFilter rdf = (RelativeDateFilter)item;
                sb.append(" (");
                sb.append(rdf.getSQLForOperatorAndValue());
                sb.append(") ");
            }
            else
            {
                // In the general case the quoted value is appended directly after the operator,
                // with no space added between them.
                sb.append(' ').append(columnName).append(' ').append(operator).
                        append(item.getSQLQuotedValue());
            }
            // Closes the am.quantity wrapper. The "is null" case never reaches this point because
            // it continues early and opened no wrapper.
            if (columnName.contains("am.quantity"))
            {
                sb.append(") ");
            }
        }
        // Closes the group opened before the loop, so the parentheses stay balanced.
        if (addParenthesis)
        {
            sb.append(")");
        }
        // The trailing space lets the caller append the next clause, such as ORDER BY, directly.
        sb.append(" ");
        return sb.toString();
    }

    /**
     * Creates a scroll-insensitive, read-only statement. The holdability setting is made on the
     * connection after the statement is prepared, and it stays in place for later work on that
     * connection.
     */
    public static PreparedStatement createPreparedStatement(Connection con,
                                    String sql)
            throws SQLException
    {
        //create scroll-insensitive, read-only stmt
        PreparedStatement stmt = con.prepareStatement(sql,
                ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        //Set the holdability on the connection, so that
        //ResultSet objects are closed when the current transaction is committed.
        con.setHoldability(ResultSet.CLOSE_CURSORS_AT_COMMIT);
        return stmt;
    }

    /**
     * Use this method if combining filters with parameters
     *
     * @return The statement
     * @throws SQLException
     * @throws SlmException
     */
    public static PreparedStatement createPreparedStatement(Connection con,
            String baseSql, String append, FiltersContainer fc)
            throws SQLException, SlmException
    {
        PreparedStatement stmt = null;

        // Without a container, the base SQL is prepared as it is, with the driver's default
        // result-set type and no filter or sort clause.
        if (fc == null)
        {
            stmt = con.prepareStatement(baseSql);
        }
        else
        {
            // The literal variant wraps the filters after the given keyword. The ORDER BY clause
            // that follows is taken from the same container.
            String sql = baseSql + FilterHelper.getFilteringStmt(append, fc) +
                    SortedColumnHelper.getSortOrderStmt("ORDER BY", fc);
            stmt = FilterHelper.createPreparedStatement(con, sql);
        }
        return stmt;
    }

    /**
     * Escape special characters (\, % and _) for usage in like statement.
     * @param s String to escape
     * @return  Escaped string
     */
    private static String getLikeEscapedString(String s)
    {
        String escapedString = null;

        // Backslashes are doubled first; otherwise the escapes added for % and _ would be doubled
        // as well. For example, 5%_\ becomes 5\%\_\\.
        escapedString = s.replace(ESCAPE_LIKE, ESCAPE_LIKE + ESCAPE_LIKE);
        escapedString = escapedString.replace("%", ESCAPE_LIKE + "%");
        escapedString = escapedString.replace("_", ESCAPE_LIKE + "_");

        return escapedString;
    }

    /**
     * These column names are the ones for which useVarChar chooses a varchar or nvarchar cast
     * instead of char or nchar.
     */
    private static final String UnrecognizedInstanceFilters_EXECUTION_PATH =
                                            "sware.install_path";
    private static final String ProductFilters_FULL_PRODUCT_NAME =
                                                "product_name_full";
    private static final String SharedFileSystemFilters_EXPORTED_DIRECTORY =
                                                "shared.exported_directory";
    private static final String AgentScanningSharedFileSystemFilters_EXPORTED_DIRECTORY =
                                                "exported_directory";
    private static final String AgentScanningSharedFileSystemFilters_MOUNT_POINT =
                                                "mount_point";
    private static final String GroupedProductInstanceFilters_EXECUTION_PATH =
                                                "scope";
    private static final String ProductInstanceFilters_EXECUTION_PATH =
                                            "prod_inv.scope";
    private static final String ProductInstancesOnServerFilters_EXECUTION_PATH =
                                            "scope";
    private static final String SoftwareInventoryProductCountFilters_PRODUCT_NAME_VERSION =
                                                "swproduct.version";
    private static final String ProductInstanceFilters_COMPONENT_NAME_VERSION =
                                            "component.component_name_full";
    private static final String ProductInstanceFilters_SOFTWARE_TITLE_NAME =
                                            "st.name";
    private static final String ProductInstanceFilters_PUBLISHER_NAME =
                                            "pub.name";

    /**
     * @return <code>true</code> if columnName equals for one (ignore case) to
     * following fields:
     * <br><code>UnrecognizedInstanceFilters_EXECUTION_PATH</code>
     * <br><code>ProductFilters_FULL_PRODUCT_NAME</code>
     * <br><code>SharedFileSystemFilters_EXPORTED_DIRECTORY</code>
     * <br><code>AgentScanningSharedFileSystemFilters_EXPORTED_DIRECTORY</code>
     * <br><code>AgentScanningSharedFileSystemFilters_MOUNT_POINT</code>
     * <br><code>GroupedProductInstanceFilters_EXECUTION_PATH</code>
     * <br><code>ProductInstanceFilters_EXECUTION_PATH</code>
     * <br><code>ProductInstancesOnServerFilters_EXECUTION_PATH</code>
     * <br><code>SoftwareInventoryProductCountFilters_PRODUCT_NAME_VERSION</code>
     * <br><code>ProductInstanceFilters_COMPONENT_NAME_VERSION</code>
     * <br><code>ProductInstanceFilters_SOFTWARE_TITLE_NAME</code>
     * <br><code>ProductInstanceFilters_PUBLISHER_NAME</code>
     * <br><code>pn.part_numbers</code>
     */
    private static boolean useVarChar(String columnName)
    {
        // Each check is an exact match that ignores case, not a substring test. "SCOPE" matches,
        // but "x.scope" does not.
        return (columnName.equalsIgnoreCase(
                    UnrecognizedInstanceFilters_EXECUTION_PATH) ||
                columnName.equalsIgnoreCase(ProductFilters_FULL_PRODUCT_NAME) ||
                columnName.equalsIgnoreCase(
                    SharedFileSystemFilters_EXPORTED_DIRECTORY) ||
                columnName.equalsIgnoreCase(
                    AgentScanningSharedFileSystemFilters_EXPORTED_DIRECTORY) ||
                columnName.equalsIgnoreCase(
                    AgentScanningSharedFileSystemFilters_MOUNT_POINT) ||
                columnName.equalsIgnoreCase(
                        GroupedProductInstanceFilters_EXECUTION_PATH) ||
                columnName.equalsIgnoreCase(
                        ProductInstanceFilters_EXECUTION_PATH) ||
		        columnName.equalsIgnoreCase(
			            ProductInstancesOnServerFilters_EXECUTION_PATH) ||
			    columnName.equalsIgnoreCase(
                        SoftwareInventoryProductCountFilters_PRODUCT_NAME_VERSION) ||
                columnName.equalsIgnoreCase(
                        ProductInstanceFilters_COMPONENT_NAME_VERSION) ||
                columnName.equalsIgnoreCase(
                        ProductInstanceFilters_SOFTWARE_TITLE_NAME) ||
                columnName.equalsIgnoreCase(
                        ProductInstanceFilters_PUBLISHER_NAME) ||
                columnName.equalsIgnoreCase("pn.part_numbers"));
    }
}
