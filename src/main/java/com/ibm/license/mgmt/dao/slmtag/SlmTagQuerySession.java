/*
 * Carries an open statement, its positioned result set and the selected columns from
 * SlmTagExportHistoryDAO.initializeQuery through repeated getNextBucket calls to closeSession,
 * which closes both.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.dao.slmtag.csv.SlmTagCsvColumn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

public class SlmTagQuerySession
{
    private final PreparedStatement stmt;
    private final ResultSet rs;
    private final Set<SlmTagCsvColumn> queryColumns;

    public SlmTagQuerySession(final PreparedStatement stmt, final ResultSet rs, final Set<SlmTagCsvColumn> queryColumns)
    {
        this.stmt = stmt;
        this.rs = rs;
        this.queryColumns = queryColumns;
    }

    public PreparedStatement getStmt()
    {
        return stmt;
    }

    public ResultSet getRs()
    {
        return rs;
    }

    public Set<SlmTagCsvColumn> getQueryColumns()
    {
        return queryColumns;
    }
}
