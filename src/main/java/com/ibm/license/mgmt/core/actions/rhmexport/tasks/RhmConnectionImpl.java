package com.ibm.license.mgmt.core.actions.rhmexport.tasks;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionInfoAndStatistics;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * {@link RhmConnection} over HTTP(S) to the metering API URL of the settings (rhm_metering_api_url),
 * through the proxy of the settings when one is named, with the connection and read timeouts of the settings.
 * Every request carries the pull secret of the computer group as its bearer token. A batch is posted to the
 * URL itself, its status is read from the URL followed by <code>/&lt;batchId&gt;</code>.
 */
public class RhmConnectionImpl implements RhmConnection {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = RhmConnectionImpl.class.getName();

	private final RhmConnectionInfoAndStatistics info;

	public RhmConnectionImpl(RhmConnectionInfoAndStatistics info) {
		this.info = info;
	}

	@Override
	public HttpURLConnection sendRhmPOSTRequest(JSONObject json) throws IOException {
		// An unset URL throws MalformedURLException, an IOException. Callers treat it like a
		// request that could not be sent.
		HttpURLConnection con = open(meteringURL());
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		con.setDoOutput(true);
		// not in streaming mode: in that mode a 401 answer leaves no error stream to read the reason from
		try (OutputStream os = con.getOutputStream()) {
			// The bytes are UTF-8, matching the charset named in the Content-Type header.
			os.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		return con;
	}

	@Override
	public HttpURLConnection sendRhmGETRequest(String batchId) throws IOException {
		String base = meteringURL();
		// The batch id is URL-encoded, so characters such as '/' or '?' stay inside the last path
		// segment. A '/' is added only when the base URL does not end with one already.
		String url = (base.endsWith("/") ? base : base + "/") + URLEncoder.encode(batchId, StandardCharsets.UTF_8);
		HttpURLConnection con = open(url);
		con.setRequestMethod("GET");
		return con;
	}

	private String meteringURL() throws MalformedURLException {
		String url = info.getRhmMeteringURL();
		// A URL of only spaces counts as not set; spaces around a set URL are dropped.
		if (url == null || url.trim().isEmpty()) {
			throw new MalformedURLException("The Red Hat Marketplace metering API URL (rhm_metering_api_url) is not set");
		}
		return url.trim();
	}

	/**
	 * Opens the connection with the proxy, timeouts and headers common to all requests.
	 */
	private HttpURLConnection open(String url) throws IOException {
		URLConnection urlCon;
		String proxyAddress = info.getProxyAddress();
		if (proxyAddress != null && !proxyAddress.trim().isEmpty()) {
			// With a proxy named, a port of 0 or less is an error; the request does not go out
			// without the proxy.
			if (info.getProxyPort() <= 0) {
				throw new IOException("The port of the proxy " + proxyAddress + " (rhm_proxy_port) is not set");
			}
			LT.debug(CLASSNAME, "open", "Connecting to " + url + " through the proxy " + proxyAddress + ":" + info.getProxyPort());
			// An HTTP proxy is used for https URLs too; the connection is then tunnelled through
			// the proxy.
			urlCon = new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress.trim(), info.getProxyPort())));
		} else {
			urlCon = new URL(url).openConnection();
		}
		// A URL with another scheme opens a connection that is not HTTP. It is refused before any
		// request is made.
		if (!(urlCon instanceof HttpURLConnection)) {
			throw new MalformedURLException("Not an HTTP URL: " + url);
		}
		HttpURLConnection con = (HttpURLConnection) urlCon;
		String proxyUser = info.getProxyUser();
		// An authenticator is set only when a proxy user is given; a null password becomes an
		// empty one.
		if (proxyAddress != null && proxyUser != null && !proxyUser.isEmpty()) {
			final PasswordAuthentication credentials = new PasswordAuthentication(proxyUser,
					info.getProxyPassword() == null ? new char[0] : info.getProxyPassword().toCharArray());
			// The authenticator is set on this connection only. Other connections of the JVM never
			// get these credentials.
			con.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					// the credentials are for the proxy only, never for the metering API
					return getRequestorType() == RequestorType.PROXY ? credentials : null;
				}
			});
		}
		// Both timeouts are in milliseconds; 0 means waiting without limit.
		con.setConnectTimeout(info.getConnectionTimeout());
		con.setReadTimeout(info.getReadTimeout());
		// Status answers change from call to call, so no cached answer may be reused.
		con.setUseCaches(false);
		con.setRequestProperty("Accept", "application/json");
		// Every request carries the pull secret, status checks included.
		con.setRequestProperty("Authorization", "Bearer " + info.getPullSecret());
		return con;
	}
}
