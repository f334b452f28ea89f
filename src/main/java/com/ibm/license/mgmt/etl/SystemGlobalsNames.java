/*
 * Declares shared string keys naming the version and secret key base globals.
 */
package com.ibm.license.mgmt.etl;

public interface SystemGlobalsNames {

	public final static String VERSION = "version";
    
    public final static String SECRET_KEY_BASE = "secret_key_base";

	
}
