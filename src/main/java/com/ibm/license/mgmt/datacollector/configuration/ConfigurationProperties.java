package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The properties of the configuration files: the main configuration (vmmmainconf.properties) and the
 * VM manager configurations (vmmconf_*.properties), with the value a missing main property takes.
 * Files are written as <code>name=value</code> lines.
 */
public enum ConfigurationProperties {

	// main configuration
	POLLING_TIME_INTERVAL("vmm_polling_time_interval", "30"), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * These names are the keys written in the files, so renaming one stops existing files from
	 * matching. A property that is missing or blank takes the default shown here.
	 */
	THREAD_POOL_SIZE("vmm_thread_pool_size", "10"), //$NON-NLS-1$ //$NON-NLS-2$
	SCAN_OUTPUT_DIR("vmm_scan_output_dir", ""), //$NON-NLS-1$ //$NON-NLS-2$
	CONNECTION_TIMEOUT("vmm_connection_timeout", "60"), //$NON-NLS-1$ //$NON-NLS-2$
	TRANSFER_PERIOD("vmm_transfer_period", "720"), //$NON-NLS-1$ //$NON-NLS-2$
	MAX_SUBSEQUENT_LOGIN_FAILURES("vmm_max_subsequent_login_failures", "3"), //$NON-NLS-1$ //$NON-NLS-2$
	FIX_PARAMETERS_ENABLED("vmm_fix_parameters_enabled", "true"), //$NON-NLS-1$ //$NON-NLS-2$
	FIX_PARAMETERS_ATTEMPTS("vmm_fix_parameters_attempts", "5"), //$NON-NLS-1$ //$NON-NLS-2$
	HTTP_CONNECTION_ALLOWED("vmm_http_connection_allowed", "false"), //$NON-NLS-1$ //$NON-NLS-2$
	TRUST_ALL_CERTIFICATES("vmm_trust_all_certificates", "false"), //$NON-NLS-1$ //$NON-NLS-2$
	COLLECT_HOSTNAMES("vmm_collect_hostnames", "false"), //$NON-NLS-1$ //$NON-NLS-2$
	COLLECT_HOST_SERIALS("vmm_collect_host_serial_numbers", "true"), //$NON-NLS-1$ //$NON-NLS-2$
	PREPROCESSING_ENABLED("vmm_preprocessing_enabled", "true"), //$NON-NLS-1$ //$NON-NLS-2$
	UUID_FILTERING_ENABLED("vmm_uuid_filtering_enabled", "false"), //$NON-NLS-1$ //$NON-NLS-2$
	TRANSFER_CREDENTIALS("vmm_transfer_credentials", "false"), //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * alterCommentFor_vm_managers_uniqueness also appends this default, url, to a file that lacks
	 * the property.
	 */
	VM_MANAGERS_UNIQUENESS("vm_managers_uniqueness", "url"), //$NON-NLS-1$ //$NON-NLS-2$
	RMI_PORT("vmm_rmi_port", "9420"), //$NON-NLS-1$ //$NON-NLS-2$
	RMI_PROTOCOL("vmm_rmi_protocol", "TLSv1.2"), //$NON-NLS-1$ //$NON-NLS-2$
	KEYSTORE_PASSWORD("keystore_password", ""), //$NON-NLS-1$ //$NON-NLS-2$

	// VM manager configuration
	VMM_ID("vmm_id", null), //$NON-NLS-1$
	/**
	 * A null default marks a property as required. When vmm_id, vmm_url or vmm_type is missing or
	 * blank, reading the file fails with CODSV0022E.
	 */
	VMM_URL("vmm_url", null), //$NON-NLS-1$
	/**
	 * An empty default means a blank value is read as the empty string rather than rejected.
	 */
	VMM_LOGIN("vmm_login", ""), //$NON-NLS-1$ //$NON-NLS-2$
	VMM_PASSWORD("vmm_password", ""), //$NON-NLS-1$ //$NON-NLS-2$
	VMM_TYPE("vmm_type", null), //$NON-NLS-1$
	VMM_CLUSTER_SHARED_CREDENTIALS("vmm_cluster_shared_credentials", "false"), //$NON-NLS-1$ //$NON-NLS-2$
	VMM_COMMUNICATION_INTERFACE("vmm_communication_interface", ""), //$NON-NLS-1$ //$NON-NLS-2$
	VMM_COMMUNICATION_LOCKED("vmm_communication_locked", "false"); //$NON-NLS-1$ //$NON-NLS-2$

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final String propertyName;

	private final String defaultValue;

	private ConfigurationProperties(String propertyName, String defaultValue) {
		this.propertyName = propertyName;
		this.defaultValue = defaultValue;
	}

	/**
	 * This is the key as it appears in the files and as it is looked up in them.
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/** The value a missing property takes; <code>null</code> for a required one. */
	String getDefaultValue() {
		return defaultValue;
	}
}
