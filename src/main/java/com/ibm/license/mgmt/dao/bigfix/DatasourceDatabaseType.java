/*
 * Lists datasource database kinds; DatasourceDatabaseDAO maps the stored database_type text to
 * them with valueOf.
 */
package com.ibm.license.mgmt.dao.bigfix;

public enum DatasourceDatabaseType {
	/**
	 * Constants stay lowercase so valueOf matches the stored text exactly.
	 */
	mssql,
	db2,
	/**
	 * The BigFix datasource ID query skips datasources of this type.
	 */
	filesystem,
	datacollector;
}
