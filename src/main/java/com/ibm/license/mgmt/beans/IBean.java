package com.ibm.license.mgmt.beans;

/**
 * Marker interface for beans.
 */

public interface IBean {

}
