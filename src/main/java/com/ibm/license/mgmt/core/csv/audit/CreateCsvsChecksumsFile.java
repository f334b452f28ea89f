/*
 * Writes a checksum listing: for each map entry, one line holding the hex form of the checksum
 * bytes, two spaces and the file name, after creating any missing parent directories. Lines follow
 * the map's key iteration order. Any failure is logged and rethrown as an SlmException with code
 * CODIF1501E.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * Create checksums file
 *
 */
public class CreateCsvsChecksumsFile {

	private static final String CLASSNAME = CreateCsvsChecksumsFile.class
			.getName();

	/**
	 * Write one "hex checksum, two spaces, file name" line per entry and return the file
	 *
	 */
	public static File createChecksumFile(String filePathName, Map<String, byte[]> filenamesChecksums)
		throws SlmException {
		LT.entry(CLASSNAME, "createChecksumFile");
		File checkSumFile = new File(filePathName);
		File parentDir = checkSumFile.getParentFile();
		// A bare file name has no parent, so directories are created only when a directory part
		// exists.
		if (parentDir != null) {
			parentDir.mkdirs();
		}
		// With no charset given, names are written in the platform's default encoding, and an
		// existing file is overwritten.
		try (BufferedWriter fileWriter=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(checkSumFile)));){
			for(String fileName:filenamesChecksums.keySet()) {
				fileWriter.append(EncryptionUtils.hexStringFromBytes(filenamesChecksums.get(fileName)));
				fileWriter.append("  ");
				// Each line ends with "\n" whatever the platform.
				fileWriter.append(fileName+"\n");
			}
			fileWriter.close();
			LT.exit(CLASSNAME, "createChecksumFile");
			return checkSumFile;
		} catch (Exception e) {
			LT.error(CLASSNAME, e);
			throw new SlmException("CODIF1501E", e);
		}
	}

}
