/*
 * Works with a pull secret: rates it by running the connection test, and reads the account id
 * embedded in it.
 */
package com.ibm.license.mgmt.core.actions.rhmexport;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionStatus;
import com.ibm.license.mgmt.encryption.EncryptionAlgorithmBase;
import com.ibm.license.mgmt.util.logging.LT;

public class RhmSecretUtils {

	/**
	 * Returns the id of the test status. Any exception, such as the pull-secret check failing on a
	 * null secret, is reported as the OTHER_PROBLEM id.
	 */
	public static int validateSecret(String pullSecret) {
		try {
			GetRhmConnectionAndTestAction action = new GetRhmConnectionAndTestAction();
			action.setPullSecret(pullSecret);
			action.execute();
			return action.getStatus().getId();
		} catch (Exception e) {
			return RhmConnectionStatus.OTHER_PROBLEM.getId();
		}
	}
	
	public static String getAccountIdFromSecret(String pullSecret) {
		
		// Splits the secret at dots, decodes each part with EncryptionAlgorithmBase.basicDecode,
		// and returns rhmAccountId from the first part that parses as JSON holding that key. It
		// returns null when no part does. Parts that fail to decode or parse are logged by index
		// and skipped, and a null secret throws NullPointerException here.
		String[] parts = pullSecret.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			try {
				String decoded = EncryptionAlgorithmBase.basicDecode(part);
				try {
					JSONObject json = JSONObject.parse(decoded.toString());
					if (json.containsKey("rhmAccountId")) {
						return (String)json.get("rhmAccountId");
					}
				} catch (Throwable e) {
					LT.error("Some problems occured during parsing pullSecret: ", e);
					// the part content belongs to the secret and is not logged
					LT.error("Unparsable pullSecret part at index: " + i);
				}
			} catch (Throwable e) {
				LT.error("Some problems occured during decoding pullSecret: ", e);
				LT.error("Unparsable pullSecret part at index: " + i);
			}
		}
		
		return null;
	}
}
