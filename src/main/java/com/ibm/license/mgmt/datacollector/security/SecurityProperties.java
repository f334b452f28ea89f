package com.ibm.license.mgmt.datacollector.security;

import com.ibm.license.mgmt.datacollector.common.CollectorCodes;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationProperties;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;

public class SecurityProperties {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	/**
	 * Used to easily identify class name in logs
	 */
	private static final String CLASS_NAME = SecurityProperties.class.getName();	
	public static final String DATA_COLLECTION_KEY_LABEL = "dataCollectorKey";
	public static final String CUSTOM_KEY_LABEL = "customKey";

	/**
	 * Cached encoded keystore password read from the configuration file
	 */
	private static String random = null;

	/**
	 * Return the keystore password, decoded from the configuration or the default one
	 */
	public static String getRandom() {
		// The raw value is cached on first call and never reread, so later edits to the
		// configuration file are ignored. Decoding runs on every call.
		if(random == null){
			random = readCustom();
		}
		// An empty value means the entry or the file is missing, and EncryptionUtils.getRandom
		// supplies the password.
		if(random.equals("")) {
			return EncryptionUtils.getRandom();
		}
		return EncryptionUtils.decodeAccessCode(random);
	}

	/**
	 * Return the keystore password
	 */
	public static String getKeyRandom() {
		return getRandom();
	}

	/**
	 * Reads the keystore password entry from the main configuration file, or "" if the file is missing
	 */
	private static String readCustom() {
		String filePath = ConfigurationHelper.getMainConfigurationPropertyFilePath();
		File randomfile = new File(filePath);

		if(randomfile.exists() && randomfile.isFile()) {
			return readRandomFromFile(randomfile,ConfigurationProperties.KEYSTORE_PASSWORD.getPropertyName());
		}
		return "";
	}

	/**
	 * Returns the trimmed text after the first line that starts exactly with "propName=". For
	 * propName "p", the line "p= abc " gives "abc". A leading space or a space before '=' does not
	 * match, and "" means no line was found. A read failure exits the JVM with the
	 * CONFIGURATION_SETTING_FAILED ordinal.
	 */
	public static String readRandomFromFile(File randomFile, String propName) {
		String methodName = "readRandomFromFile()";
		try {
			String propertyEntry = propName + "=";
			Optional<String> randomline = Files.readAllLines(randomFile.toPath(), StandardCharsets.UTF_8).stream()
					.filter(x -> x.startsWith(propertyEntry))
					.findFirst();
			String retVal = randomline.orElse("");
			return retVal.equals("")?"":retVal.substring(propertyEntry.length()).trim();

		} catch (IOException exception) {
			LT.error(CLASS_NAME, "readRandomFromFile()", exception);
			CLILogger.printAndLogMessage("CODSV0075E", methodName);
			System.exit(CollectorCodes.ExitCode.CONFIGURATION_SETTING_FAILED.ordinal());
		}
		return ""; //this is needed here. The compiler believes this is required but the VM will never reach it(system.exit will kill the vm before that). without it the program will not compile. 
	}
}
