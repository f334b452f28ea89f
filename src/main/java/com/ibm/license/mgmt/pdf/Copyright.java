/*
 * Holds a four-line legal notice as one static string, with each line of the notice ending in a
 * newline.
 */
package com.ibm.license.mgmt.pdf;

public class Copyright {

	public static transient String COPYRIGHT = 
	"Licensed Materials - Property of ExampleCo\n" +
	"(C)Copyright ExampleCo Corp. 2012, 2013.  All Rights Reserved.\n" +
	"US Government Users Restricted Rights - Use, duplication or disclouser\n" +
	"restricted by GSA ADP Schedule Contract with ExampleCo Corp.\n";
	
}
