package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.pdf.Copyright;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration of the data collector itself (vmmmainconf.properties): how often and how many VM
 * managers are read at once, where the capacity reports go, the connection rules and the control
 * socket. A missing property takes its default (see {@link ConfigurationProperties}).
 */
public class MainConfiguration {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** How VM manager configurations are told apart (vm_managers_uniqueness). */
	enum Uniqueness {
		/** Two configurations with the same address are duplicates. */
		URL,
		/** Two configurations with the same address and the same login are duplicates. */
		URL_AND_LOGIN
	}

	private int poolingTimeInterval;
	private int threadPoolSize;
	private String scanOutputDirSetting;
	private int connectionTimeOut;
	private int transferPeriod;
	private int maxSubsequentLoginFailures;
	private boolean fixParametersEnabled;
	private int fixParametersAttempts;
	private boolean httpConnectionAllowed;
	private boolean trustAllCertificates;
	private boolean collectingHostnamesEnabled;
	private boolean collectingHostSerialsEnabled;
	private boolean preprocessingEnabled;
	private boolean uuidFilteringEnabled;
	private boolean transferCredentials;
	private Uniqueness vmManagersUniqueness;
	private int port;
	private String rmiProtocol;

	MainConfiguration() {
	}

	/**
	 * Sets every value from the properties of the main configuration file; missing ones take their default.
	 * 
	 * @param fileName
	 *            the file the properties come from, named in the error
	 * @throws DataCollectorException
	 *             CODSV0021E when a value is not valid
	 */
	void load(Properties properties, String fileName) throws DataCollectorException {
		// Polling interval, thread pool size and connection timeout must be at least 1. The
		// transfer period, login failures and fix attempts below may be 0. A value under its
		// minimum fails with CODSV0021E like text that is not a number.
		poolingTimeInterval = readInt(properties, ConfigurationProperties.POLLING_TIME_INTERVAL, 1, fileName);
		threadPoolSize = readInt(properties, ConfigurationProperties.THREAD_POOL_SIZE, 1, fileName);
		scanOutputDirSetting = read(properties, ConfigurationProperties.SCAN_OUTPUT_DIR);
		connectionTimeOut = readInt(properties, ConfigurationProperties.CONNECTION_TIMEOUT, 1, fileName);
		transferPeriod = readInt(properties, ConfigurationProperties.TRANSFER_PERIOD, 0, fileName);
		maxSubsequentLoginFailures = readInt(properties, ConfigurationProperties.MAX_SUBSEQUENT_LOGIN_FAILURES, 0, fileName);
		fixParametersEnabled = readBoolean(properties, ConfigurationProperties.FIX_PARAMETERS_ENABLED, fileName);
		fixParametersAttempts = readInt(properties, ConfigurationProperties.FIX_PARAMETERS_ATTEMPTS, 0, fileName);
		httpConnectionAllowed = readBoolean(properties, ConfigurationProperties.HTTP_CONNECTION_ALLOWED, fileName);
		trustAllCertificates = readBoolean(properties, ConfigurationProperties.TRUST_ALL_CERTIFICATES, fileName);
		collectingHostnamesEnabled = readBoolean(properties, ConfigurationProperties.COLLECT_HOSTNAMES, fileName);
		collectingHostSerialsEnabled = readBoolean(properties, ConfigurationProperties.COLLECT_HOST_SERIALS, fileName);
		preprocessingEnabled = readBoolean(properties, ConfigurationProperties.PREPROCESSING_ENABLED, fileName);
		uuidFilteringEnabled = readBoolean(properties, ConfigurationProperties.UUID_FILTERING_ENABLED, fileName);
		transferCredentials = readBoolean(properties, ConfigurationProperties.TRANSFER_CREDENTIALS, fileName);
		// Any case is accepted: "url_and_login" and "URL_AND_LOGIN" both give URL_AND_LOGIN.
		String uniqueness = read(properties, ConfigurationProperties.VM_MANAGERS_UNIQUENESS);
		try {
			// Locale.US keeps the upper-casing the same on every machine. Under a Turkish default
			// locale, "i" would become a dotted capital and no constant would match.
			vmManagersUniqueness = Uniqueness.valueOf(uniqueness.toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			// Reports the trimmed value as read, or the default when the property was blank.
			throw invalid(ConfigurationProperties.VM_MANAGERS_UNIQUENESS, uniqueness, fileName);
		}
		// readInt checks only a lower bound, so the upper port bound is checked here. 0 and 70000
		// are both rejected.
		port = readInt(properties, ConfigurationProperties.RMI_PORT, 1, fileName);
		if (port > 65535) {
			throw invalid(ConfigurationProperties.RMI_PORT, String.valueOf(port), fileName);
		}
		// Taken as given: any non-blank text is accepted without a check.
		rmiProtocol = read(properties, ConfigurationProperties.RMI_PROTOCOL);
	}

	/**
	 * @return the values as they are written to the main configuration file (the key store password,
	 *         kept by the security module, is not among them)
	 */
	Map<String, String> toProperties() {
		// LinkedHashMap keeps the order of the puts, so the properties come out in this fixed
		// order.
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put(ConfigurationProperties.POLLING_TIME_INTERVAL.getPropertyName(), String.valueOf(poolingTimeInterval));
		values.put(ConfigurationProperties.THREAD_POOL_SIZE.getPropertyName(), String.valueOf(threadPoolSize));
		values.put(ConfigurationProperties.SCAN_OUTPUT_DIR.getPropertyName(), scanOutputDirSetting);
		values.put(ConfigurationProperties.CONNECTION_TIMEOUT.getPropertyName(), String.valueOf(connectionTimeOut));
		values.put(ConfigurationProperties.TRANSFER_PERIOD.getPropertyName(), String.valueOf(transferPeriod));
		values.put(ConfigurationProperties.MAX_SUBSEQUENT_LOGIN_FAILURES.getPropertyName(), String.valueOf(maxSubsequentLoginFailures));
		values.put(ConfigurationProperties.FIX_PARAMETERS_ENABLED.getPropertyName(), String.valueOf(fixParametersEnabled));
		values.put(ConfigurationProperties.FIX_PARAMETERS_ATTEMPTS.getPropertyName(), String.valueOf(fixParametersAttempts));
		values.put(ConfigurationProperties.HTTP_CONNECTION_ALLOWED.getPropertyName(), String.valueOf(httpConnectionAllowed));
		values.put(ConfigurationProperties.TRUST_ALL_CERTIFICATES.getPropertyName(), String.valueOf(trustAllCertificates));
		values.put(ConfigurationProperties.COLLECT_HOSTNAMES.getPropertyName(), String.valueOf(collectingHostnamesEnabled));
		values.put(ConfigurationProperties.COLLECT_HOST_SERIALS.getPropertyName(), String.valueOf(collectingHostSerialsEnabled));
		values.put(ConfigurationProperties.PREPROCESSING_ENABLED.getPropertyName(), String.valueOf(preprocessingEnabled));
		values.put(ConfigurationProperties.UUID_FILTERING_ENABLED.getPropertyName(), String.valueOf(uuidFilteringEnabled));
		values.put(ConfigurationProperties.TRANSFER_CREDENTIALS.getPropertyName(), String.valueOf(transferCredentials));
		// Written in lower case, which load() reads back to the same constant.
		values.put(ConfigurationProperties.VM_MANAGERS_UNIQUENESS.getPropertyName(), vmManagersUniqueness.name().toLowerCase(Locale.US));
		values.put(ConfigurationProperties.RMI_PORT.getPropertyName(), String.valueOf(port));
		values.put(ConfigurationProperties.RMI_PROTOCOL.getPropertyName(), rmiProtocol);
		return values;
	}

	private static String read(Properties properties, ConfigurationProperties property) {
		String value = properties.getProperty(property.getPropertyName());
		// A missing or whitespace-only value takes the default. Other values are trimmed, so " 5 "
		// is read as 5.
		return value == null || value.trim().isEmpty() ? property.getDefaultValue() : value.trim();
	}

	private static int readInt(Properties properties, ConfigurationProperties property, int minimum, String fileName)
			throws DataCollectorException {
		String value = read(properties, property);
		try {
			// Text out of int range, such as 99999999999, throws NumberFormatException and is
			// reported as invalid.
			int result = Integer.parseInt(value);
			if (result >= minimum) {
				return result;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		// Reached both for a value below the minimum and for text that is not a number.
		throw invalid(property, value, fileName);
	}

	private static boolean readBoolean(Properties properties, ConfigurationProperties property, String fileName)
			throws DataCollectorException {
		String value = read(properties, property);
		// Only "true" or "false" in any case pass. Boolean.parseBoolean alone would quietly read
		// "yes" or "1" as false.
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) { //$NON-NLS-1$ //$NON-NLS-2$
			return Boolean.parseBoolean(value);
		}
		throw invalid(property, value, fileName);
	}

	private static DataCollectorException invalid(ConfigurationProperties property, String value, String fileName) {
		return new DataCollectorException("CODSV0021E", fileName, property.getPropertyName(), value); //$NON-NLS-1$
	}

	/** Minutes between two data collections from a VM manager. */
	public int getPoolingTimeInterval() {
		return poolingTimeInterval;
	}

	/** How many VM managers are read at the same time. */
	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	/**
	 * @return the folder the capacity reports are written to: the configured one, or the upload folder
	 *         of the home directory when none is configured
	 */
	public String getScanOutputDir() {
		// An empty setting, left so when the default is empty, means the upload folder of the home
		// directory.
		if (scanOutputDirSetting == null || scanOutputDirSetting.isEmpty()) {
			return ConfigurationHelper.getUploadDirPath();
		}
		return scanOutputDirSetting;
	}

	/** Seconds a connection attempt to a VM manager may take. */
	public int getConnectionTimeOut() {
		return connectionTimeOut;
	}

	/**
	 * Minutes within which an unchanged capacity report is not written again; 0 writes every report.
	 */
	public int getTransferPeriod() {
		return transferPeriod;
	}

	/** Failed logins in a row after which a VM manager is no longer contacted; 0 never stops. */
	public int getMaxSubsequentLoginFailures() {
		return maxSubsequentLoginFailures;
	}

	/** Whether a failed connection is retried with corrected parameters. */
	public boolean isFixParametersEnabled() {
		return fixParametersEnabled;
	}

	/** How many corrected parameter sets are tried after a failed connection. */
	public int getFixParametersAttempts() {
		return fixParametersAttempts;
	}

	/** Whether VM managers may be contacted over plain HTTP. */
	public boolean isHttpConnectionAllowed() {
		return httpConnectionAllowed;
	}

	/** Whether any certificate of a VM manager is accepted, not only those in the key store. */
	public boolean isTrustAllCertificates() {
		return trustAllCertificates;
	}

	public boolean isCollectingHostnamesEnabled() {
		return collectingHostnamesEnabled;
	}

	public boolean isCollectingHostSerialsEnabled() {
		return collectingHostSerialsEnabled;
	}

	/** Whether the preprocessing (duplicate UUIDs, ...) is applied to the collected hierarchy. */
	public boolean isPreprocessingEnabled() {
		return preprocessingEnabled;
	}

	/** Whether only the guests listed in vmmfilterconf.properties are reported. */
	public boolean isUuidFilteringEnabled() {
		return uuidFilteringEnabled;
	}

	/** Whether the login and the encrypted password go into the capacity reports. */
	public boolean isTransferCredentials() {
		return transferCredentials;
	}

	Uniqueness getVmManagersUniqueness() {
		return vmManagersUniqueness;
	}

	/**
	 * @return the address of the control socket: it listens on the loopback address only, so its clients
	 *         connect there
	 */
	public InetAddress getHost() {
		// Always the loopback address, whatever the configuration file says.
		return InetAddress.getLoopbackAddress();
	}

	/** Port of the control socket. */
	public int getPort() {
		return port;
	}

	/** Sets the port of the control socket (when the configured one was taken). */
	public void setPort(int port) {
		// No range check here. toProperties() writes this port, not the one that was loaded.
		this.port = port;
	}

	/** TLS protocol of the control socket. */
	public String getRMIProtocol() {
		return rmiProtocol;
	}
}
