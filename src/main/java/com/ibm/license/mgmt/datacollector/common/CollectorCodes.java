package com.ibm.license.mgmt.datacollector.common;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Codes of the data collector program: its exit codes and the help texts it prints.
 */
public class CollectorCodes {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Exit codes of the program: the ordinal is the code the process exits with, so OK (0) comes first
	 * and the order must not change. The Linux service script reads EXECUTION_ERROR (6) as "was not
	 * running" after a stop.
	 */
	public enum ExitCode {
		/**
		 * The ordinal is the code the process exits with, e.g. ADDING_CERT_FAILED exits with 14. A
		 * new code therefore goes after the last constant so that every existing number stays the
		 * same.
		 */
		OK,
		INCORRECT_COMMAND_LINE_PARAMETERS,
		LOGGER_INITIALIZATION_FAILED,
		CONFIGURATION_SETTING_FAILED,
		SECURITY_INITIALIZATION_FAILED,
		LOCKING_FILE_FAILED,
		EXECUTION_ERROR,
		SERVICE_NOT_INSTALLED,
		SERVICE_START_ERROR,
		NO_VM_MANAGERS_DEFINED,
		KEYSTORE_CONVERT_FAILED,
		REGERATING_ENCYPTION_KEY_FAILED,
		CHANGING_KEYSTORE_PASSWORD_FAILED,
		ALIAS_ALREADY_USED_IN_KEYSTORE,
		ADDING_CERT_FAILED
	}

	/**
	 * Keys of the help texts in the commands message bundle, one per command, in the order the help
	 * prints them.
	 */
	public static final String[] VMMAN_HELP_DETAILS = {
			"vmman.cmd.help.run", //$NON-NLS-1$
			"vmman.cmd.help.runwithoutservice", //$NON-NLS-1$
			"vmman.cmd.help.runonce", //$NON-NLS-1$
			"vmman.cmd.help.forcedatacollection", //$NON-NLS-1$
			"vmman.cmd.help.stop", //$NON-NLS-1$
			"vmman.cmd.help.reloadconfig", //$NON-NLS-1$
			"vmman.cmd.help.status", //$NON-NLS-1$
			"vmman.cmd.help.testconnection", //$NON-NLS-1$
			"vmman.cmd.help.testconnectionbyid", //$NON-NLS-1$
			"vmman.cmd.help.testrunningstatus", //$NON-NLS-1$
			"vmman.cmd.help.install", //$NON-NLS-1$
			"vmman.cmd.help.remove", //$NON-NLS-1$
			"vmman.cmd.help.upgrade", //$NON-NLS-1$
			"vmman.cmd.help.convertkeystore", //$NON-NLS-1$
			"vmman.cmd.help.addcertificate", //$NON-NLS-1$
			"vmman.cmd.help.changekeystorepassword", //$NON-NLS-1$
			"vmman.cmd.help.regenerateencryptionkey", //$NON-NLS-1$
			"vmman.cmd.help.passwd", //$NON-NLS-1$
			"vmman.cmd.help.debugdata", //$NON-NLS-1$
			"vmman.cmd.help.config", //$NON-NLS-1$
			"vmman.cmd.help.help" //$NON-NLS-1$
	};

	/**
	 * This class holds only constants and is never instantiated.
	 */
	private CollectorCodes() {
	}
}
