package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Holds the configuration the running collector works with, for the tasks that read it.
 */
public class ConfigurationManager {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The field is volatile so that a configuration set by one thread is seen by the tasks running
	 * on other threads.
	 */
	private static volatile Configuration configuration;

	private ConfigurationManager() {
	}

	/**
	 * Passing null makes getConfiguration throw CODSV0025E again.
	 */
	public static void initializeConfiguration(Configuration newConfiguration) {
		configuration = newConfiguration;
	}

	/**
	 * @throws DataCollectorException
	 *             CODSV0025E when no configuration has been set yet
	 */
	public static Configuration getConfiguration() throws DataCollectorException {
		// The field is read once into a local, so the null check and the return use the same
		// object even if another thread replaces it meanwhile.
		Configuration current = configuration;
		if (current == null) {
			throw new DataCollectorException("CODSV0025E"); //$NON-NLS-1$
		}
		return current;
	}
}
