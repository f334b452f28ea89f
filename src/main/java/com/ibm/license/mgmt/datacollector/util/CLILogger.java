package com.ibm.license.mgmt.datacollector.util;

import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Console output of the data collector: labels and coded messages (CODSVnnnnX) of the message bundle,
 * printed to the standard output and, for messages, written to the log with the level of their
 * severity letter (E error, W warning, otherwise info).
 * <p>
 * The bundle is looked up in the <code>properties</code> folder of the home directory first, then on
 * the class path. Texts are {@link MessageFormat} patterns.
 */
public class CLILogger {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = CLILogger.class.getName();

	/**
	 * Volatile, so a bundle set by one thread is seen by the others.
	 */
	private static volatile ResourceBundle bundle;

	private CLILogger() {
	}

	/**
	 * A coded message with its text resolved from the bundle.
	 */
	public static class Message {

		private final String code;

		private final String text;

		private Message(String code, String text) {
			this.code = code;
			this.text = text;
		}

		/**
		 * @return the code followed by the message text, as printed
		 */
		public String getText() {
			// For example: "CODSV0006I: " followed by the bundle text.
			return code + ": " + text; //$NON-NLS-1$
		}
	}

	/**
	 * Loads the message bundle of the given base name for the default locale.
	 */
	public static void setMessageBundle(String bundleName) {
		ClassLoader loader = CLILogger.class.getClassLoader();
		try {
			File folder = new File(ConfigurationHelper.getPropertiesFolderPath());
			if (folder.isDirectory()) {
				// Adds the properties folder to where the bundle is searched. Without the folder,
				// only the class path is searched.
				loader = new URLClassLoader(new URL[] { folder.toURI().toURL() }, loader);
			}
		} catch (MalformedURLException e) {
			LT.warning(CLASS_NAME, "setMessageBundle(String)", e); //$NON-NLS-1$
		}
		try {
			bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
		} catch (MissingResourceException e) {
			LT.error(CLASS_NAME, "setMessageBundle(String)", "Message bundle " + bundleName //$NON-NLS-1$ //$NON-NLS-2$
					+ " not found, messages are printed by their codes."); //$NON-NLS-1$
			// With no bundle, every lookup fails: labels print as their keys, and messages as
			// their codes with the parameters listed.
			bundle = null;
		}
	}

	/**
	 * @return the text of the label, <code>null</code> when the bundle has no such label
	 */
	public static String getLabelString(String key) {
		return getLabelString(key, null);
	}

	/**
	 * @return the text of the label with the parameters filled in, <code>null</code> when the bundle
	 *         has no such label
	 */
	public static String getLabelString(String key, Object[] params) {
		String pattern = lookUp(key);
		return pattern == null ? null : format(pattern, params);
	}

	public static void printLabelString(String key) {
		printLabelString(key, null);
	}

	/**
	 * Prints the label (its key when the bundle has no such label).
	 */
	public static void printLabelString(String key, Object[] params) {
		String text = getLabelString(key, params);
		System.out.println(text == null ? key : text);
	}

	/**
	 * @return the message of the code; when the bundle has no such message its text lists the parameters
	 */
	public static Message getMessage(String code, Object[] params) {
		String pattern = lookUp(code);
		String text;
		if (pattern != null) {
			text = format(pattern, params);
		} else {
			// For example, code CODSV0008W with parameters {60} gives "CODSV0008W: [60]".
			text = params == null || params.length == 0 ? "" : Arrays.toString(params); //$NON-NLS-1$
		}
		return new Message(code, text);
	}

	public static void printAndLogMessage(String code, String methodName) {
		printAndLogMessage(code, null, methodName);
	}

	/**
	 * Prints the message to the standard output and writes it to the log.
	 */
	public static void printAndLogMessage(String code, Object[] params, String methodName) {
		Message message = getMessage(code, params);
		System.out.println(message.getText());
		log(code, message, methodName);
	}

	/**
	 * Writes the message to the log only.
	 */
	public static void logMessage(String code, Object[] params, String methodName) {
		log(code, getMessage(code, params), methodName);
	}

	private static void log(String code, Message message, String methodName) {
		// The last letter sets the level, so CODSV0027E logs as an error. An empty code logs as
		// info.
		switch (code.isEmpty() ? ' ' : code.charAt(code.length() - 1)) {
		case 'E':
			LT.error(CLASS_NAME, methodName, message.getText());
			break;
		case 'W':
			LT.warning(CLASS_NAME, methodName, message.getText());
			break;
		default:
			LT.info(CLASS_NAME, methodName, message.getText());
		}
	}

	private static String lookUp(String key) {
		// Read once into a local, so a concurrent setMessageBundle cannot change the bundle
		// between the check and the read.
		ResourceBundle current = bundle;
		// containsKey avoids the MissingResourceException that getString throws for an absent key.
		if (current == null || key == null || !current.containsKey(key)) {
			return null;
		}
		return current.getString(key);
	}

	/** Numbers (ids, ports, return codes) are written as they are, without grouping separators. */
	private static String format(String pattern, Object[] params) {
		// A copy, so the caller's array keeps its numbers.
		Object[] values = params == null ? new Object[0] : params.clone();
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Number) {
				// For example, 8443 prints as "8443", not "8,443" in an English locale.
				values[i] = values[i].toString();
			}
		}
		// In the pattern, a single quote starts quoted text, so a literal quote is written ''.
		return new MessageFormat(pattern, Locale.getDefault()).format(values);
	}
}
