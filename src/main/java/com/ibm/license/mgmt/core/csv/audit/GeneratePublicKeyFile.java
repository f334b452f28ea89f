/*
 * Copies the public key from the resources/security folder under the working directory into the
 * target folder as pub_key.pem, and returns that file. An existing target file is kept rather than
 * overwritten.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GeneratePublicKeyFile {

	private static final String CLASSNAME = GeneratePublicKeyFile.class.getName();

	private static final String FILES_PUBLIC_KEY_FILE_NAME = "public_key.pem";
	private static final String FILES_PUBLIC_KEY_FILE_NAME_FOR_AUDIT_SNAPSHOT = "pub_key.pem";
	private static final String PUBLIC_KEY_LOCATION = System.getProperty("user.dir") + File.separator + "resources"
			+ File.separator + "security";

	public static File getFile(final String targetPath) throws SlmException {

		LT.entry(CLASSNAME, "getFile");

		try {

			Path source = Paths.get(PUBLIC_KEY_LOCATION + File.separator + FILES_PUBLIC_KEY_FILE_NAME);
			Path target = Paths.get(targetPath + File.separator + FILES_PUBLIC_KEY_FILE_NAME_FOR_AUDIT_SNAPSHOT);

			if (!Files.exists(target)) {
				Files.copy(source, target);
			}

			File publicKeyFile = target.toFile();

			LT.exit(CLASSNAME, "getFile");

			return publicKeyFile;

		} catch (Exception e) {
			LT.error(CLASSNAME, e);
			throw new SlmException("CODIF1501E", e);
		}

	}

}
