/*
 * Lists the columns an SLM tag export can select or filter on, each with its SQL expression, its
 * database type and the table group that must be joined for the expression to resolve. The
 * expression prefixes follow the aliases in SlmTagExportHistoryDAO: c for the computer dimension
 * join, l, t, n and r for the usage joins, and f and v for the facts and values that every query
 * starts from.
 */
package com.ibm.license.mgmt.dao.slmtag;

import com.ibm.license.mgmt.util.database.DBColumnType;

public enum SlmTagSqlColumn
{
    COMPUTER_ID("c.id", DBColumnType.BIGINT, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_NAME("c.name", DBColumnType.STRING, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_DATASOURCE_ID("c.datasource_id", DBColumnType.BIGINT, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_DATASOURCE_NAME("c.datasource_name", DBColumnType.STRING, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_LAST_SEEN("c.last_seen", DBColumnType.TIMESTAMP, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_OS_NAME("c.os", DBColumnType.STRING, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_DNS_NAME("c.dns_name", DBColumnType.STRING, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_IP_ADDRESS("c.ip_address", DBColumnType.STRING, SlmTagTable.COMPUTER_DIMENSION),
    COMPUTER_REMOTE_ID("c.remote_id", DBColumnType.BIGINT, SlmTagTable.COMPUTER_DIMENSION),
    /**
     * These two resolve only inside the group sub-selects, where the cg and cdg aliases are
     * defined; getQuery finds group filters by these names and moves them there.
     */
    COMPUTER_COMPUTER_GROUPS("cg.computer_group_id", DBColumnType.BIGINT, SlmTagTable.COMPUTER_GROUP),
    COMPUTER_DATASOURCE_GROUPS("cdg.id", DBColumnType.BIGINT, SlmTagTable.DATASOURCE_GROUP),
    SLM_TAG_INSTANCE("l.link_value", DBColumnType.STRING, SlmTagTable.SLM_USAGE_LINKS),
    SLM_TAG_METRIC_TYPE("t.type", DBColumnType.STRING, SlmTagTable.SLM_USAGE_TYPES),
    SLM_TAG_METRIC_SUB_TYPE("t.sub_type", DBColumnType.STRING, SlmTagTable.SLM_USAGE_TYPES),
    /**
     * Facts and values columns need no conditional join, because those tables form the base of
     * every export query.
     */
    SLM_TAG_METRIC_FIRST_SEEN("f.first_seen", DBColumnType.TIMESTAMP, SlmTagTable.SLM_USAGE_FACTS),
    SLM_TAG_METRIC_LAST_SEEN("f.last_seen", DBColumnType.TIMESTAMP, SlmTagTable.SLM_USAGE_FACTS),
    SLM_TAG_METRIC_MAX_VALUE("r.max_value", DBColumnType.BIGINT, SlmTagTable.SLM_USAGE_ROLLUPS),
    SLM_TAG_USAGE_NAME("n.name", DBColumnType.STRING, SlmTagTable.SLM_USAGE_NAMES),
    SLM_TAG_PATH("f.tags_path", DBColumnType.STRING, SlmTagTable.SLM_USAGE_FACTS),
    SLM_TAG_VALUE_VALUE("v.value", DBColumnType.BIGINT, SlmTagTable.SLM_USAGE_VALUES),
    SLM_TAG_VALUE_START_DATE("v.start_time", DBColumnType.TIMESTAMP, SlmTagTable.SLM_USAGE_VALUES),
    SLM_TAG_VALUE_END_DATE("v.end_time", DBColumnType.TIMESTAMP, SlmTagTable.SLM_USAGE_VALUES);

    private final String sqlName;
    private final DBColumnType type;
    private final SlmTagTable table;

    private SlmTagSqlColumn(final String sqlName, final DBColumnType type, final SlmTagTable table)
    {
        this.sqlName = sqlName;
        this.type = type;
        this.table = table;
    }

    public String getSqlName()
    {
        return sqlName;
    }

    public DBColumnType getType()
    {
        return type;
    }

    public SlmTagTable getTable()
    {
        return table;
    }
}
