/*
 * Converts the keystore from JCEKS to PKCS12 once, by running the JDK keytool. When the old-format
 * file exists, any existing PKCS12 keystore is first moved aside to "<path>_old". keytool
 * -importkeystore then writes the new file, using one password for both stores, and the old file
 * is deleted once the new one exists. If the existing PKCS12 file cannot be moved aside or
 * removed, or keytool exits non-zero, it throws DataCollectorException CODVM0100E. Without the old
 * file, it logs and returns.
 */
package com.ibm.license.mgmt.datacollector.security;

import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.util.CommandLineRunner;
import com.ibm.license.mgmt.datacollector.util.OS;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;

public class KeytoolManager {

	public void convertKeystoreIfNeeded() throws DataCollectorException {

		if (new File(ConfigurationHelper.getOldKeyStoreFilePath()).exists()) {

			if (new File(ConfigurationHelper.getKeyStoreFilePath()).exists()) { // Need to rename/remove this keystore.
				File p12Keystore = new File(ConfigurationHelper.getKeyStoreFilePath());
				File p12Keystore_old = new File(ConfigurationHelper.getKeyStoreFilePath() + "_old");
				// Try renaming first and if rename failed, copy the file and then remove it.
				if (!(p12Keystore.renameTo(p12Keystore_old))) {
					try {
						OS.copyFile(p12Keystore, p12Keystore_old);
					} catch (IOException e1) {
						;
					}

					if (!p12Keystore.delete()) {
						LT.error("Cannot rename or remove keys.p12 file before starting to convert keys.jceks file");
						throw new DataCollectorException("CODVM0100E"); // Data Collection will not be run
					}
				}

			}
			// The same password is passed for source and destination, so the converted keystore
			// opens with the value getRandom returns.
			String random = SecurityProperties.getRandom();
			String keyTool = ConfigurationHelper.getKeyToolFolderPath() + File.separator + ((CommandLineRunner.isWindowsOS()) ? "keytool.exe" : "keytool");
			String[] command = { keyTool, "-importkeystore", "-srckeystore", ConfigurationHelper.getOldKeyStoreFilePath(),
					"-destkeystore", ConfigurationHelper.getKeyStoreFilePath(), "-srcstoretype", "JCEKS", "-deststoretype", "PKCS12", "-srcstorepass", random, "-deststorepass", random,
					"-noprompt" };

			// The result holds keytool's exit code and its combined output, which is logged when
			// the exit code is non-zero.
			CommandLineRunner.ProcessResult commandResult = CommandLineRunner.runProcess(command, false, true, true, false);		
			if (commandResult.getReturnCode() != 0) {
				LT.error("Some error occured while running converting keystore format using keytool -> " + commandResult.getBothOutputs());
				throw new DataCollectorException("CODVM0100E"); // Data Collection will not be run
			}

			// the keys.p12 exists, so we can remove the old keys file.
			if ((new File(ConfigurationHelper.getKeyStoreFilePath()).exists())) {
				File myObj = new File(ConfigurationHelper.getOldKeyStoreFilePath());
				myObj.delete();
			}
		} else {
			LT.info("Running the keystore convert action while the keystore file in the old (JCEKS) format is not present in \"" + ConfigurationHelper.getKeyStoreFilePath() + "\"- ignore and exit.");
			return;
		}
	}

}
