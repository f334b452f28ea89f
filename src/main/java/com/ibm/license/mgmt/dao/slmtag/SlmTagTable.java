/*
 * Identifies the table behind each SlmTagSqlColumn, so that getQuery can join only the tables a
 * query uses.
 */
package com.ibm.license.mgmt.dao.slmtag;

public enum SlmTagTable
{
    COMPUTER_DIMENSION,
    DATASOURCE_GROUP,
    COMPUTER_GROUP,
    SLM_USAGE_FACTS,
    SLM_USAGE_NAMES,
    SLM_USAGE_TYPES,
    SLM_USAGE_LINKS,
    SLM_USAGE_ROLLUPS,
    SLM_USAGE_VALUES
}
