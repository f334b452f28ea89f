/*
 * Stand-in for IBM's FIPS security provider com.ibm.crypto.fips.provider.IBMJCEFIPS (IBM JDK,
 * not served). A java.security.Provider registered under the same name that hands on to the JDK's
 * own implementations of the algorithms the audit snapshot uses: the SHA-256 message digest of
 * its files and the SHA256withRSA signature of their checksums.
 */
package com.ibm.crypto.fips.provider;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;

public final class IBMJCEFIPS extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String JDK_DIGEST_PROVIDER = "SUN";
	private static final String JDK_SIGNATURE_PROVIDER = "SunRsaSign";

	public IBMJCEFIPS() {
		super("IBMJCEFIPS", "1.0", "Stand-in for the IBM JCE FIPS provider, backed by the JDK providers");
		putService(new JdkService(this, "MessageDigest", "SHA-256", JDK_DIGEST_PROVIDER));
		putService(new JdkService(this, "Signature", "SHA256withRSA", JDK_SIGNATURE_PROVIDER));
	}

	/**
	 * A service whose engine is the JDK's implementation of the same algorithm, taken from the
	 * named JDK provider (never from this one, so a lookup cannot come back here).
	 */
	private static final class JdkService extends Provider.Service {

		private final String jdkProvider;

		JdkService(Provider provider, String type, String algorithm, String jdkProvider) {
			super(provider, type, algorithm, IBMJCEFIPS.class.getName() + "$" + type + "." + algorithm, null, null);
			this.jdkProvider = jdkProvider;
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			try {
				switch (getType()) {
				case "MessageDigest":
					return MessageDigest.getInstance(getAlgorithm(), jdkProvider);
				case "Signature":
					return Signature.getInstance(getAlgorithm(), jdkProvider);
				default:
					throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm() + " is not provided by " + getProvider().getName());
				}
			} catch (NoSuchAlgorithmException e) {
				throw e;
			} catch (GeneralSecurityException e) {
				throw new NoSuchAlgorithmException("Error getting " + getAlgorithm() + " from the JDK provider " + jdkProvider, e);
			}
		}
	}
}
