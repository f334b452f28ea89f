/*
 * Holds the schema version strings and the tag names that the SLM tag SAX handlers match in their
 * switch statements.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag.parser;

/**
 * 
 * This class contains the tags of SLM Tag file 
 *
 */
public class SlmTagElement {
	
	/**
	 * Version strings to compare with the text that getSchemaVersion reads after the SchemaVersion
	 * tag.
	 */
	public static final String SCHEMA_VERSION_VALUE_3_0 = "3.0";
	public static final String SCHEMA_VERSION_VALUE_2_1_1 = "2.1.1";
	public static final String SCHEMA_VERSION_VALUE_2_0 = "2.0";
	
	/**
	 * Handlers compare these with the tag name lowercased, so a constant with capitals would never
	 * match.
	 */
	public static final String PRODUCT = "product";

	public static final String PRODUCT_PRODUCT_ID = "productid";
	public static final String PRODUCT_PRODUCT_NAME = "productname";
	public static final String PRODUCT_PRODUCT_VERSION = "productversion";

	public static final String SOFTWARE_IDENTITY = "softwareidentity";
	public static final String SOFTWARE_IDENTITY_PERSISTENT_ID = "persistentid";
	public static final String SOFTWARE_IDENTITY_INSTANCE_ID = "instanceid";
	/**
	 * Matched by tag name alone, not by parent, so an element with this name anywhere is handled
	 * the same way.
	 */
	public static final String SOFTWARE_IDENTITY_NAME = "name";
	public static final String SOFTWARE_IDENTITY_PUBLISHER = "publisher";
	public static final String SOFTWARE_IDENTITY_VERSION = "version";

	public static final String METRIC = "metric";
	public static final String METRIC_TYPE = "type";
	public static final String METRIC_SUBTYPE = "subtype";
	public static final String METRIC_VALUE = "value";

	public static final String PERIOD_START_TIME = "starttime";
	public static final String PERIOD_END_TIME = "endtime";
	
	/**
	 * Only the 3.0 handler reacts to the user tags.
	 */
	public static final String USERS = "users";
	public static final String USER = "user";
	public static final String USER_UNIQUE_ID = "uniqueid";
	public static final String USER_ALTERNATIVE_ID = "alternativeid";	
}
