package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.ilmt.common.util.FileSystemUtils;
import com.ibm.license.mgmt.suaservice.impl.SUASecurityServiceImpl;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Class for create signature file
 *
 */
public class CreateChecksumSignatureFile {

	private static final String CLASSNAME = CreateChecksumSignatureFile.class
			.getName();

	/**
	 * Create signature file
	 *  
	 * @throws SlmException
	 */
	public static File createSignature(String checksumsFileName,
			String signatureFileName) throws SlmException {
		LT.entry(CLASSNAME, "createSignature");
		try {
			// Private key
			PrivateKey privateKey = (PrivateKey) SUASecurityServiceImpl
					.getInstance().getAuditSnapshotSigningKey();

			// Create a Signature object and initialize it
			Signature dsa = Signature.getInstance("SHA256withRSA");

			dsa.initSign(privateKey);

			// Update the data (using checksums of files)
			File fileChecksums = new File(checksumsFileName);
			// The signature covers these exact bytes, so any later change to the checksums file,
			// even whitespace, invalidates it.
			byte[] dataByteToSign = FileSystemUtils.readFile(fileChecksums);
			dsa.update(dataByteToSign);

			byte[] signature = dsa.sign();

			// write signature to output file
			File fileSignature = new File(signatureFileName);
			// Overwrites any existing file and writes the raw signature bytes, with no encoding.
			try (FileOutputStream fos = new FileOutputStream(fileSignature)) {
				fos.write(signature);
			}
			LT.exit(CLASSNAME, "createSignature");
			return fileSignature;
		} catch (Exception e) {
			LT.error(CLASSNAME, e);
			// Every failure, including a key that is not a PrivateKey, surfaces as this one error
			// code.
			throw new SlmException("CODIF1501E", e);
		}
	}

}
