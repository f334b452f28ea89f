package com.ibm.license.mgmt.dao.util;

/**
 * Supported db types by ILMT
 */
public enum DBType {

	/**
	 * The Enum DB2.
	 */
	DB2, 
 /**
  * The Enum MSSQL.
  */
 MSSQL};
