package com.ibm.license.mgmt.vmmanager.net;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A fake trust manager for the connections to VM managers, which often have self-signed
 * certificates and are addressed by IP: it makes the JVM's HTTPS connections skip the host name
 * check and, when asked, accept any certificate.
 */
public class FakeManagerTrustAllCerts implements X509TrustManager {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = FakeManagerTrustAllCerts.class.getName();

	/**
	 * Makes HTTPS connections accept a certificate issued for another host name.
	 */
	public static void setIgnoreHostnameVerifier() {
		// This applies to every HttpsURLConnection the JVM creates after this call, not only to
		// connections to VM managers.
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
	}

	/**
	 * Makes HTTPS connections accept any certificate.
	 * 
	 * @param protocol the TLS protocol of the SSL context, such as TLSv1.2
	 * @param asDefaultContext also make it the JVM's default SSL context (for clients that take
	 *        their sockets from it rather than from HttpsURLConnection)
	 * @throws VmManagerException CODVM0000E when no SSL context of that protocol can be made
	 */
	public static void setIgnoreCertificates(String protocol, boolean asDefaultContext) throws VmManagerException {
		try {
			SSLContext context = SSLContext.getInstance(protocol);
			// With null key managers and a null random source, init falls back to the provider
			// defaults.
			context.init(null, new TrustManager[] { new FakeManagerTrustAllCerts() }, null);
			// Only HttpsURLConnection instances created afterwards take this factory; ones already
			// made keep their own.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			if (asDefaultContext) {
				// This replaces the default context for the whole JVM, which every client taking
				// sockets from SSLContext.getDefault then uses.
				SSLContext.setDefault(context);
			}
		} catch (GeneralSecurityException e) {
			// The cause is logged here before it is wrapped in the manager exception.
			LT.error(CLASS_NAME, "setIgnoreCertificates", e); //$NON-NLS-1$
			throw new VmManagerException("CODVM0000E", e); //$NON-NLS-1$
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// any client is trusted
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		// any server is trusted
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// This returns an empty array rather than null, since callers of the interface iterate
		// over the result.
		return new X509Certificate[0];
	}
}
