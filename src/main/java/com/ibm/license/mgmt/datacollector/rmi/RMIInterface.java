package com.ibm.license.mgmt.datacollector.rmi;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * What the clients of the control socket ask the running collector. Each answer is
 * {@link #SUCCESS}, {@link #FAILURE}, or the text of what went wrong.
 */
public interface RMIInterface {

	String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Both sides pass texts only: JSON_RMI calls only methods whose parameters are all String and
	 * sends results as text.
	 */
	String SUCCESS = "success"; //$NON-NLS-1$

	String FAILURE = "failure"; //$NON-NLS-1$

	/**
	 * Reads the configuration files again, applying first the configuration of the JSON file when a path
	 * is given, and restarts the data collection with them.
	 */
	String reloadConfiguration(String jsonFilePath);

	/** Stops the data collection and the collector. */
	String stopService();

	/** Tells whether the collector is running. */
	String checkStatus();
}
