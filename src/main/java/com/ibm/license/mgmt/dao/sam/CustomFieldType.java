/*
 * Lists the kinds of custom field. Each kind pairs the name stored in the type column of
 * sam.metric_custom_fields with the SQL column type used when its column is added. The choice
 * between varchar and nvarchar is made once, when the enum is initialized.
 */
package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.dao.DbAccess;

public enum CustomFieldType {

	STRING("string", DbAccess.isDB2() ? " varchar(1024) " : " nvarchar(1024) "),
	FLOAT("float", "bigint"),
	INTEGER("integer", "bigint"),
	BOOLEAN("boolean", "smallint"),
	DATE("date", "date"),
	LINK("link", DbAccess.isDB2() ? " varchar(1024) " : " nvarchar(1024) ");

	private final String type;
	private final String databaseType;

	private CustomFieldType(String type, String databaseType){
		this.type = type;
		this.databaseType = databaseType;
	}

	public String getType(){
		return this.type;
	}

	public String getDatabaseType(){
		return this.databaseType;
	}

	/**
	 * The match is a case-sensitive equals. A null or unknown value throws
	 * IllegalArgumentException.
	 */
	public static CustomFieldType getInstanceByValue(String type) {
		for (CustomFieldType typeEnum : CustomFieldType.values()) {
			if (typeEnum.getType().equals(type))
				return typeEnum;
		}
		throw new IllegalArgumentException(
				"There is no enum instance of CustomFieldType wrapping given name: "
				+ type);
	}
}
