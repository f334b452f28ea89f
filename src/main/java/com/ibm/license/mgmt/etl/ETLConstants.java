/*
 * Declares a shared string constant naming the JNDI name parameter key.
 */
package com.ibm.license.mgmt.etl;

public interface ETLConstants {
    
    /**
     * jndiName
     */
    public static final java.lang.String JNDI_NAME = "jndiName";
}
