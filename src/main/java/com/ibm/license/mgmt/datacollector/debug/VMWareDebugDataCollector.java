/*
 * Collects debug data from a SOAP web service by sending template requests read from the debug
 * configuration folder and saving each raw XML reply to an output folder. collectData drives the
 * sequence: it fetches the service content (up to three attempts), parses three object references
 * from it, then sends login, retrieveProperties and logout requests. The instance fields hold
 * state shared across calls: a session cookie taken from a reply is attached to every later
 * request, and the parsed references fill placeholders in the later templates. parseResponse must
 * therefore run before any generate* method. Before the first request, process-wide HTTPS defaults
 * for HttpsURLConnection are installed.
 */
package com.ibm.license.mgmt.datacollector.debug;

import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationManager;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.net.FakeManagerTrustAllCerts;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.stream.StreamSource;

public class VMWareDebugDataCollector {
	/**
	 * Created lazily by composeSOAP and reset to null at the start of each collectData run.
	 */
	private MessageFactory msgFactory = null;
	/**
	 * Holds a "name=value" pair from a reply's Set-Cookie header; once set, it is sent on every
	 * later request so the session carries over between calls.
	 */
	private String cookie = null;
	// there are 3 things that we need from the response;
	private String Folder = null;
	/**
	 * Set by parseResponse and used only to fill template placeholders.
	 */
	private String PropertyCollector = null;
	private String SessionManager = null;

	/**
	 * Creates a SOAPEnvelop, by running on an InputStream that contains a
	 * SOAPEnvelop.
	 * 
	 */
	private SOAPMessage composeSOAP(InputStream stream) throws SOAPException, IOException {
		if (msgFactory == null)
			msgFactory = MessageFactory.newInstance();
		// if msgFactory could not be initialized, the deployment is wrong
		SOAPMessage message = null;
		StreamSource source = null;
		source = new StreamSource(stream);
		message = msgFactory.createMessage();

		// Null on the first request of a run, so that request goes out without a Cookie header.
		if (cookie != null) {
			message.getMimeHeaders().setHeader("Cookie", cookie);
		}
		// parse the content of the file
		message.getSOAPPart().setContent(source);

		return message;
	}

	// send the SOAP Request and return the response (SOAP message)
	private String sendRequest(InputStream stream, String url) throws SOAPException, IOException, NoSuchAlgorithmException {
		SOAPConnectionFactory scf = null;
		SOAPConnection con = null;
		SOAPMessage soapMessage = null;
		SOAPMessage reply = null;
		URL endPointURL = null;
		SOAPConnection conn = null;
		StreamSource in = null;

		String xmlResponse = null;
		scf = SOAPConnectionFactory.newInstance();
		// A malformed url throws MalformedURLException, which is an IOException and propagates to
		// the caller.
		endPointURL = new URL(url);

		soapMessage = composeSOAP(stream);
		con = scf.createConnection();

		// con is declared as SOAPConnection, so this test passes for any non-null connection; both
		// branches make the same call.
		if (con instanceof SOAPConnection) {
			conn = con;
			reply = conn.call(soapMessage, endPointURL);

		} else
			reply = con.call(soapMessage, endPointURL);

		// First time get the cookie & set it for all consecutive calls;
		String[] setCookie = reply.getMimeHeaders().getHeader("Set-Cookie");
		// Only the first Set-Cookie value is kept, cut at the first ';' so attributes are dropped,
		// e.g. "sid=abc; Path=/" becomes "sid=abc". Any later reply that sets a cookie replaces
		// the stored one.
		if (setCookie != null && setCookie.length > 0) {
			cookie = setCookie[0];
			if (cookie.indexOf(";") != -1) {
				cookie = cookie.substring(0, cookie.indexOf(";"));
			}
		}

		in = (StreamSource) reply.getSOAPPart().getContent();
		xmlResponse = convertStreamToString(in.getInputStream());

		return xmlResponse;
	}

	/**
	 * Reads UTF-8 text line by line and rebuilds it with '\n' after every line, including the
	 * last, so CRLF endings become LF. A null stream yields "". The stream is closed even if
	 * reading fails.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int counter = Integer.MAX_VALUE;
				while (counter > 0 && (line = reader.readLine()) != null) {
					counter--;
					sb.append(line).append("\n");
				}

			} finally {
				is.close();
			}
			return sb.toString();
		} else
			return "";
	}

	public void collectData(String url, String user, String password, String outputFolder) throws Exception {

		// Resets all shared state so a reused instance never sends a previous run's cookie or
		// references.
		msgFactory = null;
		cookie = null;
		// there are 3 things that we need from the response;
		Folder = null;
		PropertyCollector = null;
		SessionManager = null;
		String debugConfig = ConfigurationHelper.getDebugConfigPath();

		String response = null;
		int nr = 0;
		boolean success = false;
		// Installs the HTTPS defaults before any request is made.
		fakeSocket();
		File f = new File(outputFolder);
		if (!f.exists()) {
			f.mkdirs();
		}
		// Only a SOAPException is retried; each failure overwrites error.log with the latest stack
		// trace and waits one second. For example, fail, fail, succeed ends with nr 3 and success
		// true; three failures end the method without writing any reply.
		while (!success && nr < 3) {

			try {
				nr++;
				// A new stream is opened on each attempt because a failed attempt may already have
				// consumed the previous one.
				response = sendRequest(new BufferedInputStream(new FileInputStream(debugConfig + File.separator + "retrieveServiceContent.xml")), url);
				success = true;
			} catch (SOAPException e) {
				StringWriter sw = null;
				PrintWriter pw = null;
				try {
					sw = new StringWriter();
					pw = new PrintWriter(sw);
					LT.error("collectData", e);
					e.printStackTrace(pw);
					String stackTrace = sw.toString();

					writeResponseToFile(stackTrace, outputFolder + File.separator + "error.log");
					// An interrupt during this wait leaves the method through its throws clause.
					Thread.sleep(1000);
				} finally {
					if (sw != null)
						sw.close();
					if (pw != null)
						pw.close();
				}
			}
		}

		if (!success)
			return;

		// Must run before the generate* calls below, which read the fields set here; the raw reply
		// is saved only after parsing succeeds.
		parseResponse(response);
		writeResponseToFile(response, outputFolder + File.separator + "retrieveServiceContent.xml");

		// Exceptions from this step and the later ones are not caught, so a failure stops the
		// sequence and leaves earlier reply files in place.
		response = sendRequest(generateLoginInputStream(debugConfig + File.separator + "login.xml", user, password), url);
		writeResponseToFile(response, outputFolder + File.separator + "login.xml");
	
		response = sendRequest(generateRetrievePropertiesInputStream(debugConfig + File.separator + "retrieveProperties.xml"), url);
		writeResponseToFile(response, outputFolder + File.separator + "retrieveProperties.xml");
		
		response = sendRequest(generateLogoutInputStream(debugConfig + File.separator + "logout.xml"), url);
		writeResponseToFile(response, outputFolder + File.separator + "logout.xml");
	

	}

	/**
	 * replaceFirst treats the inserted value as a replacement pattern, so '$' or '\' in it would
	 * be interpreted; only the first placeholder is replaced. The bytes use the platform default
	 * charset.
	 */
	private InputStream generateLogoutInputStream(String fileName) throws IOException {
		String result = readStringFromFile(fileName);
		result = result.replaceFirst("#SESSIONMANAGER#", SessionManager);

		return new ByteArrayInputStream(result.getBytes());

	}

	/**
	 * Both placeholders are filled from references parsed from the service content; a null field
	 * makes replaceFirst throw.
	 */
	private InputStream generateRetrievePropertiesInputStream(String fileName) throws IOException {
		String result = readStringFromFile(fileName);
		result = result.replaceFirst("#PROPERTYCOLLECTOR#", PropertyCollector);
		result = result.replaceFirst("#FOLDER#", Folder);

		return new ByteArrayInputStream(result.getBytes());

	}

	/**
	 * Each credential is first escaped for replaceFirst (backslash doubled, '$' prefixed by '\'),
	 * then '&' and '<' become XML entities. Trace for "a&b$": the '$' step gives "a&b\$", the '&'
	 * step gives "a&amp;b\$", and replaceFirst then inserts "a&amp;b$".
	 */
	private InputStream generateLoginInputStream(String fileName, String user, String password) throws IOException {
		String result = readStringFromFile(fileName);
		result = result.replaceFirst("#SESSIONMANAGER#", SessionManager);
		result = result.replaceFirst("#USERNAME#", user.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$").replaceAll("\\&", "\\&amp;").replaceAll("<", "&lt;"));
		result = result.replaceFirst("#PASSWORD#", password.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$").replaceAll("\\&", "\\&amp;").replaceAll("<", "&lt;"));
		return new ByteArrayInputStream(result.getBytes());

	}

	/**
	 * Each value is the trimmed text between an exact opening tag, including its type attribute,
	 * and its closing tag; e.g. "<rootFolder type=\"Folder\"> x1 </rootFolder>" yields "x1". Each
	 * search scans the whole reply, so element order does not matter. A missing closing tag makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private void parseResponse(String response) {
		String temp2 = "<sessionManager type=\"SessionManager\">";
		String temp1 = response.substring(response.indexOf(temp2) + temp2.length());
		temp1 = temp1.substring(0, temp1.indexOf("</sessionManager>"));
		SessionManager = temp1.trim();

		temp2 = "<rootFolder type=\"Folder\">";
		temp1 = response.substring(response.indexOf(temp2) + temp2.length());
		temp1 = temp1.substring(0, temp1.indexOf("</rootFolder>"));
		Folder = temp1.trim();

		temp2 = "<propertyCollector type=\"PropertyCollector\">";
		temp1 = response.substring(response.indexOf(temp2) + temp2.length());
		temp1 = temp1.substring(0, temp1.indexOf("</propertyCollector>"));
		PropertyCollector = temp1.trim();

	}

	/**
	 * Replaces any existing file of that name and writes with the platform default charset.
	 */
	private void writeResponseToFile(String response, String fileName) throws IOException {

		//Create file 
		FileWriter out = new FileWriter(fileName);
		out.write(response);
		out.flush();
		out.close();

	}

	/**
	 * Reads with the platform default charset and appends '\n' after every line, so the template's
	 * line endings are normalized and it always ends with a newline.
	 */
	private String readStringFromFile(String fileName) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		StringBuffer buffer = new StringBuffer();
		String line = null;
		int counter = Integer.MAX_VALUE;
		while (counter > 0 && (line = in.readLine()) != null) {
			counter--;
			buffer.append(line);
			buffer.append("\n");
		}
		in.close();
		return buffer.toString();
	}

	/**
	 * Always returns ""; its effect is the process-wide defaults it installs. Only IOException
	 * (which includes MalformedURLException) is caught and logged; other exceptions propagate.
	 */
	private static String fakeSocket() throws Exception {
		// Create a trust manager that validates certificate chains against the default trust store
		String resp = "";

		try {
			HostnameVerifier hv = new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					return true;
				}
			};

			trustHttpsCertificates();

			HttpsURLConnection.setDefaultHostnameVerifier(hv);
		} catch (MalformedURLException mue) {
			LT.error("fakeSocket", mue);
		} catch (IOException ioe) {
			LT.error("fakeSocket", ioe);
		}
		return resp;
	}

	/**
	 * When the main configuration enables trusting all certificates, setup is delegated and
	 * nothing else is installed; otherwise a TLSv1.2 context using TrustStoreTrustManager becomes
	 * the default socket factory for HttpsURLConnection.
	 */
	private static void trustHttpsCertificates() throws Exception {
		if (ConfigurationManager.getConfiguration().getMainConfiguration().isTrustAllCertificates()) {
			FakeManagerTrustAllCerts.setIgnoreCertificates("TLSv1.2", false);
			return;
		}

		// Create a trust manager that validates certificate chains against the default trust store:
		TrustManager[] trustManagers = new TrustManager[1];
		TrustManager tm = new TrustStoreTrustManager();
		trustManagers[0] = tm;
		SSLContext sc = SSLContext.getInstance("TLSv1.2");
		// Null key managers mean no client certificate is offered; a null SecureRandom selects the
		// default source.
		sc.init(null, trustManagers, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

	}

	private static class TrustStoreTrustManager implements javax.net.ssl.TrustManager, javax.net.ssl.X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isServerTrusted(X509Certificate[] certs) {
			return true;
		}

		public boolean isClientTrusted(X509Certificate[] certs) {
			return true;
		}

		/**
		 * Builds a default TrustManagerFactory on each call; initializing it with a null KeyStore
		 * loads the JDK default trust store. The first X509TrustManager found decides, throwing
		 * CertificateException if it rejects the chain.
		 */
		public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager t : tmf.getTrustManagers()) {
					if (t instanceof X509TrustManager) {
						((X509TrustManager) t).checkServerTrusted(certs, authType);
						return;
					}
				}
			} catch (NoSuchAlgorithmException e) {
				throw new CertificateException(e);
			} catch (KeyStoreException e) {
				throw new CertificateException(e);
			}
			// Reached only when the default factory offers no X509TrustManager.
			throw new CertificateException("No default X509 trust manager available");
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
			return;
		}
	}
}
