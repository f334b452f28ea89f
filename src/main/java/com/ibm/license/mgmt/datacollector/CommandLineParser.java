package com.ibm.license.mgmt.datacollector;

import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.Console;
import java.util.Locale;

/**
 * Reads the command line of the data collector and exports it as system properties, which the rest of
 * the program reads: the command as <code>&lt;property&gt;=true</code>, its values under their own
 * properties.
 * 
 * <pre>
 * vmman -run | -runservice | -runwithoutservice | -runonce | -forcedatacollection [&lt;id&gt;]
 *       | -stop | -reloadconfig [&lt;json file&gt;] | -status | -testconnection | -testconnectionbyid &lt;id&gt;
 *       | -testrunningstatus | -install [&lt;user&gt;] | -remove | -upgrade | -convertkeystore
 *       | -addcertificate &lt;alias&gt; &lt;certificate file&gt; | -changekeystorepassword [&lt;new password&gt;]
 *       | -regenerateencryptionkey | -passwd &lt;configuration file&gt; [&lt;password&gt;] | -debugdata | -help
 *       [-config &lt;configuration file&gt;]
 * </pre>
 * 
 * Names are case insensitive and may start with one or two dashes. A password left out is asked for on
 * the console. No command means help.
 */
public class CommandLineParser {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = CommandLineParser.class.getName();

	private static final String PROPERTY_PREFIX = "com.ibm.license.mgmt.datacollector.cmdline."; //$NON-NLS-1$

	/** Property of the new key store password (-changekeystorepassword). */
	private static final String NEW_KEYSTORE_PASSWORD_PROPERTY = PROPERTY_PREFIX + "changepassword.newpassword"; //$NON-NLS-1$

	/** Properties of the alias and the file of -addcertificate. */
	private static final String CERTIFICATE_ALIAS_PROPERTY = PROPERTY_PREFIX + "addcertificate.alias"; //$NON-NLS-1$
	private static final String CERTIFICATE_FILE_PROPERTY = PROPERTY_PREFIX + "addcertificate.file"; //$NON-NLS-1$

	/** The shortest key store password PKCS#12 key stores accept. */
	private static final int MIN_KEYSTORE_PASSWORD_LENGTH = 6;

	/** Windows service start command, the same as -run. */
	private static final String RUN_SERVICE = "runservice"; //$NON-NLS-1$

	/**
	 * The commands, and the values some of them take (CONFIG, ID, NEW_CONFIG, USER), each with the system
	 * property it is exported as.
	 */
	public enum CommandType {
		RUN("run", true), //$NON-NLS-1$
		RUN_WITHOUT_SERVICE("runwithoutservice", true), //$NON-NLS-1$
		RUN_ONCE("runonce", true), //$NON-NLS-1$
		FORCEUPLOAD("forcedatacollection", true), //$NON-NLS-1$
		STOP("stop", true), //$NON-NLS-1$
		RELOAD_CONFIG("reloadconfig", true), //$NON-NLS-1$
		STATUS("status", true), //$NON-NLS-1$
		TEST_CONNECTION("testconnection", true), //$NON-NLS-1$
		TEST_CONNECTION_BY_ID("testconnectionbyid", true), //$NON-NLS-1$
		TEST_RUNNIG_STATUS("testrunningstatus", true), //$NON-NLS-1$
		INSTALL("install", true), //$NON-NLS-1$
		REMOVE("remove", true), //$NON-NLS-1$
		UPGRADE("upgrade", true), //$NON-NLS-1$
		CONVERT_KEYSTORE("convertkeystore", true), //$NON-NLS-1$
		ADD_CERTIFICATE("addcertificate", true), //$NON-NLS-1$
		CHANGE_KEYSTORE_PASSWORD("changekeystorepassword", true), //$NON-NLS-1$
		REGENERATE_ENCRYPTION_KEY("regenerateencryptionkey", true), //$NON-NLS-1$
		/** Sets the password of a configuration; its property holds the password. */
		PASSWORD("passwd", true), //$NON-NLS-1$
		DEBUG_DATA("debugdata", true), //$NON-NLS-1$
		HELP("help", true), //$NON-NLS-1$
		/** The one VM manager configuration file a command works on. */
		CONFIG("config", false), //$NON-NLS-1$
		/** The VM manager id of -testconnectionbyid and -forcedatacollection. */
		ID("id", false), //$NON-NLS-1$
		/** The JSON configuration file of -reloadconfig. */
		NEW_CONFIG("newconfig", false), //$NON-NLS-1$
		/** The user the service runs as (-install). */
		USER("user", false); //$NON-NLS-1$

		private final String name;

		private final boolean command;

		private CommandType(String name, boolean command) {
			this.name = name;
			this.command = command;
		}

		/** @return the command as it is typed, for example -run */
		public String getCommand() {
			return "-" + name; //$NON-NLS-1$
		}

		/** @return the system property the command or value is exported as */
		public String getPropertyName() {
			return PROPERTY_PREFIX + name;
		}
	}

	private CommandLineParser() {
	}

	/**
	 * Parses the arguments and sets the system properties of the command and its values (those of an
	 * earlier parse are cleared first).
	 * 
	 * @throws DataCollectorException
	 *             CODSV0064E for an unknown command, CODSV0068E for a second command, CODSV0060E for an
	 *             argument no command takes, CODSV0061E for a missing value, CODSV0069E for an id that is
	 *             no number; CODSV0065E (arguments of -addcertificate), CODSV0076E (no password) and
	 *             CODSV0077E (key store password too short), after which no help is printed
	 */
	public static void parseAndExportCommandLineOptions(String[] args) throws DataCollectorException {
		// Cleared so a second parse in the same JVM keeps nothing from the first.
		for (CommandType type : CommandType.values()) {
			System.clearProperty(type.getPropertyName());
		}
		System.clearProperty(NEW_KEYSTORE_PASSWORD_PROPERTY);
		System.clearProperty(CERTIFICATE_ALIAS_PROPERTY);
		System.clearProperty(CERTIFICATE_FILE_PROPERTY);

		CommandType command = null;
		String password = null;
		int i = 0;
		while (i < args.length) {
			String token = args[i++];
			// Strips one or two leading dashes and lower-cases the rest: "--Run" gives "run".
			String name = token.replaceFirst("^--?", "").toLowerCase(Locale.US); //$NON-NLS-1$ //$NON-NLS-2$
			if (!token.startsWith("-")) { //$NON-NLS-1$
				throw new DataCollectorException("CODSV0060E", token); //$NON-NLS-1$
			}
			// -config may appear anywhere and with any command, and does not count as the command.
			// Its value is taken even if it starts with a dash, and a later -config overwrites an
			// earlier one.
			if (name.equals(CommandType.CONFIG.name)) {
				if (i >= args.length) {
					throw new DataCollectorException("CODSV0061E", token); //$NON-NLS-1$
				}
				System.setProperty(CommandType.CONFIG.getPropertyName(), args[i++]);
				continue;
			}
			// -runservice is reported as -run. find looks only at command entries, so -id, -user
			// and -newconfig are unknown commands.
			CommandType type = name.equals(RUN_SERVICE) ? CommandType.RUN : find(name);
			if (type == null) {
				throw new DataCollectorException("CODSV0064E", token); //$NON-NLS-1$
			}
			// Also thrown when the same command is given twice.
			if (command != null) {
				throw new DataCollectorException("CODSV0068E", command.getCommand(), type.getCommand()); //$NON-NLS-1$
			}
			command = type;
			switch (type) {
			case RELOAD_CONFIG:
				// An optional value is taken only when the next argument does not start with a
				// dash, so such a value can't begin with "-".
				if (hasValue(args, i)) {
					System.setProperty(CommandType.NEW_CONFIG.getPropertyName(), args[i++]);
				}
				break;
			case FORCEUPLOAD:
				if (hasValue(args, i)) {
					// The id is normalized through Long: " 007" is stored as "7".
					System.setProperty(CommandType.ID.getPropertyName(), id(args[i++]));
				}
				break;
			case TEST_CONNECTION_BY_ID:
				// A required value is taken even if it starts with a dash, unlike the optional
				// ones.
				if (i >= args.length) {
					throw new DataCollectorException("CODSV0061E", token); //$NON-NLS-1$
				}
				System.setProperty(CommandType.ID.getPropertyName(), id(args[i++]));
				break;
			case INSTALL:
				if (hasValue(args, i)) {
					System.setProperty(CommandType.USER.getPropertyName(), args[i++]);
				}
				break;
			case ADD_CERTIFICATE:
				// Needs two more arguments: the alias, then the file.
				if (i + 1 >= args.length) {
					throw new DataCollectorException("CODSV0065E"); //$NON-NLS-1$
				}
				System.setProperty(CERTIFICATE_ALIAS_PROPERTY, args[i++]);
				System.setProperty(CERTIFICATE_FILE_PROPERTY, args[i++]);
				break;
			case CHANGE_KEYSTORE_PASSWORD:
				String newPassword = hasValue(args, i) ? args[i++] : readPassword("vmman.cmd.prompt.keystorepassword"); //$NON-NLS-1$
				// Checked for a password from the command line as well as one typed on the
				// console.
				if (newPassword.length() < MIN_KEYSTORE_PASSWORD_LENGTH) {
					throw new DataCollectorException("CODSV0077E", MIN_KEYSTORE_PASSWORD_LENGTH); //$NON-NLS-1$
				}
				System.setProperty(NEW_KEYSTORE_PASSWORD_PROPERTY, newPassword);
				break;
			case PASSWORD:
				if (i >= args.length) {
					throw new DataCollectorException("CODSV0061E", token); //$NON-NLS-1$
				}
				// Shares the -config property, so whichever of -passwd and -config comes last
				// wins.
				System.setProperty(CommandType.CONFIG.getPropertyName(), args[i++]);
				password = hasValue(args, i) ? args[i++] : readPassword("vmman.cmd.prompt.password"); //$NON-NLS-1$
				break;
			default:
				break;
			}
		}
		if (command == null) {
			command = CommandType.HELP;
		}
		// the password command carries the password itself
		System.setProperty(command.getPropertyName(), command == CommandType.PASSWORD ? password : Boolean.TRUE.toString());
		LT.info(CLASS_NAME, "parseAndExportCommandLineOptions(String[])", "Command: " + command.getCommand()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static CommandType find(String name) {
		for (CommandType type : CommandType.values()) {
			if (type.command && type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}

	private static boolean hasValue(String[] args, int index) {
		return index < args.length && !args[index].startsWith("-"); //$NON-NLS-1$
	}

	private static String id(String value) throws DataCollectorException {
		try {
			// Values outside the long range also fail here, as well as text that is not a number.
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			throw new DataCollectorException("CODSV0069E", value); //$NON-NLS-1$
		}
	}

	/**
	 * @throws DataCollectorException
	 *             CODSV0076E when there is no console to ask on, or nothing is entered
	 */
	private static String readPassword(String promptKey) throws DataCollectorException {
		Console console = System.console();
		if (console == null) {
			throw new DataCollectorException("CODSV0076E"); //$NON-NLS-1$
		}
		String prompt = CLILogger.getLabelString(promptKey);
		// The prompt is passed as an argument to "%s", so a % in the label is not read as a
		// format. A missing label falls back to "Password: ".
		char[] entered = console.readPassword("%s", prompt == null ? "Password: " : prompt); //$NON-NLS-1$ //$NON-NLS-2$
		// Null comes back at end of input; both that and an empty entry count as no password.
		if (entered == null || entered.length == 0) {
			throw new DataCollectorException("CODSV0076E"); //$NON-NLS-1$
		}
		return new String(entered);
	}
}
