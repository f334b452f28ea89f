package com.ibm.license.mgmt.datacollector.tasks;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.ConnectionParameters;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Proposes corrected connection parameters after a failed connection to a VM manager, from what the
 * failure says: the other scheme when the server talks the other protocol, the default port when the
 * port refuses, the VM manager type's API path when the path is not found, the other forms of a domain
 * login when the credentials are refused, a scheme when the address has none. Plain HTTP is proposed only
 * when it is allowed. A parameter set (address and login) is never proposed twice.
 */
public class ConfigurationMistakesResolver {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = ConfigurationMistakesResolver.class.getName();

	private static final String HTTP = "http"; //$NON-NLS-1$
	private static final String HTTPS = "https"; //$NON-NLS-1$
	private static final String RHEV_DEFAULT_DOMAIN = "internal"; //$NON-NLS-1$

	private final VMManagerConstants.VMManagerType managerType;

	private final boolean httpConnectionAllowed;

	/**
	 * Keys of the address and login pairs tried or proposed so far. A pair is recorded when it is
	 * proposed, so it is never proposed again by this resolver.
	 */
	private final Set<String> attempted = new HashSet<String>();

	public ConfigurationMistakesResolver(VMManagerConstants.VMManagerType managerType, boolean httpConnectionAllowed) {
		this.managerType = managerType;
		this.httpConnectionAllowed = httpConnectionAllowed;
	}

	/**
	 * Records parameters that have been tried already, so that they are not proposed.
	 */
	public void addConnectionParametersToAttemptedSet(ConnectionParameters parameters) {
		// Call this with the first parameters, so that no proposal sends them back unchanged.
		attempted.add(key(parameters.getUrl(), parameters.getLogin()));
	}

	/**
	 * Proposes the next parameters to try after a connection with the given parameters ended with the
	 * given status. The address and login of the given parameters are changed to the proposal.
	 * 
	 * @return the changed parameters, empty when there is nothing left to try for this status
	 */
	public Optional<ConnectionParameters> getNextConfiguration(VMManagerConstants.ConnectionStatus status,
			ConnectionParameters parameters) {
		String url = parameters.getUrl();
		String login = parameters.getLogin();
		List<String> urls = new ArrayList<String>();
		List<String> logins = new ArrayList<String>();
		// Within each case, candidates are tried in the order listed. After a refused connection,
		// the default port comes before the other scheme.
		switch (status) {
		case HTTP_REDIRECT:
		case SSLTLS_ERROR:
		case UNEXPECTED_END:
			addIfPresent(urls, withOtherScheme(url));
			break;
		case CONNECTION_REFUSED:
		case CONNECTION_TIMEOUT:
			addIfPresent(urls, withDefaultPort(url));
			addIfPresent(urls, withOtherScheme(url));
			break;
		case HTTP_NOT_FOUND:
		case HTTP_BAD_REQUEST:
			for (String path : apiPaths()) {
				addIfPresent(urls, withPath(url, path));
			}
			break;
		case INVALID_CREDENTIALS:
		case AUTHENTICATION_ERROR:
			logins.addAll(loginVariants(login));
			break;
		case UNKNOWN:
		case CONNECTION_FAILED:
			// Only an address with no scheme is completed, first with https and then with each API
			// path. Hyper-V addresses are left as they are.
			if (managerType != VMManagerConstants.VMManagerType.MICROSOFT_HYPER_V && url != null && !url.contains("://")) { //$NON-NLS-1$
				String withScheme = HTTPS + "://" + url.trim(); //$NON-NLS-1$
				urls.add(withScheme);
				for (String path : apiPaths()) {
					addIfPresent(urls, withPath(withScheme, path));
				}
			}
			break;
		default:
			break;
		}
		// Address changes come before login changes, and each keeps the current login. A
		// plain-HTTP candidate that is not allowed is skipped without being recorded.
		for (String candidate : urls) {
			if (isAllowed(candidate) && attempted.add(key(candidate, login))) {
				return propose(parameters, candidate, login, status);
			}
		}
		for (String candidate : logins) {
			// Login variants keep the current address.
			if (attempted.add(key(url, candidate))) {
				return propose(parameters, url, candidate, status);
			}
		}
		return Optional.empty();
	}

	private Optional<ConnectionParameters> propose(ConnectionParameters parameters, String url, String login,
			VMManagerConstants.ConnectionStatus status) {
		LT.info(CLASS_NAME, "getNextConfiguration", "After " + status + " trying " + url + " with login " + login); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Changes the caller's object. The Optional holds that same object.
		parameters.setUrl(url);
		parameters.setLogin(login);
		return Optional.of(parameters);
	}

	private boolean isAllowed(String url) {
		return httpConnectionAllowed || !url.toLowerCase(Locale.US).startsWith(HTTP + "://"); //$NON-NLS-1$
	}

	/** The paths the API of the VM manager type answers at. */
	private List<String> apiPaths() {
		List<String> paths = new ArrayList<String>();
		switch (managerType) {
		case VMWARE_VSPHERE:
			paths.add("/sdk"); //$NON-NLS-1$
			break;
		case KVM_RHEV_M:
			paths.add("/ovirt-engine/api"); //$NON-NLS-1$
			paths.add("/api"); //$NON-NLS-1$
			break;
		case XEN_MANAGER:
			// The host root. When the address has no path, or only "/", withPath gives no
			// candidate.
			paths.add(""); //$NON-NLS-1$
			break;
		default:
			break;
		}
		return paths;
	}

	/** The other forms of a domain login the VM manager type may expect. */
	private List<String> loginVariants(String login) {
		List<String> variants = new ArrayList<String>();
		if (login == null || login.isEmpty()) {
			return variants;
		}
		String user = login;
		String domain = null;
		// A backslash takes precedence over @. "CORP\bob" gives domain CORP and user bob. "a@b@c"
		// splits at the last @, giving user "a@b". A separator at position 0 splits nothing.
		int backslash = login.indexOf('\\');
		int at = login.lastIndexOf('@');
		if (backslash > 0) {
			domain = login.substring(0, backslash);
			user = login.substring(backslash + 1);
		} else if (at > 0) {
			user = login.substring(0, at);
			domain = login.substring(at + 1);
		}
		switch (managerType) {
		case KVM_RHEV_M:
			// RHEV and oVirt want user@domain
			variants.add(user + "@" + (domain == null ? RHEV_DEFAULT_DOMAIN : domain)); //$NON-NLS-1$
			break;
		case XEN_MANAGER:
			variants.add(user);
			break;
		default:
			if (domain != null) {
				// Swaps the form: "CORP\bob" gives "bob@CORP", and "bob@CORP" gives "CORP\bob". A
				// login without a domain gives no variant.
				variants.add(backslash > 0 ? user + "@" + domain : domain + "\\" + user); //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;
		}
		// Drops a variant equal to the login as given, for example "bob@corp" for RHEV or "bob"
		// for Xen.
		variants.remove(login);
		return variants;
	}

	private static void addIfPresent(List<String> urls, String url) {
		if (url != null && !urls.contains(url)) {
			urls.add(url);
		}
	}

	private static String withOtherScheme(String url) {
		URI uri = parse(url);
		if (uri == null) {
			return null;
		}
		String scheme = HTTPS.equalsIgnoreCase(uri.getScheme()) ? HTTP : HTTPS;
		int port = uri.getPort();
		// a default port goes with its scheme
		if ((port == 443 && HTTP.equals(scheme)) || (port == 80 && HTTPS.equals(scheme))) {
			port = -1;
		}
		return build(uri, scheme, port, uri.getRawPath());
	}

	private static String withDefaultPort(String url) {
		URI uri = parse(url);
		return uri == null || uri.getPort() == -1 ? null : build(uri, uri.getScheme(), -1, uri.getRawPath());
	}

	private static String withPath(String url, String path) {
		URI uri = parse(url);
		if (uri == null) {
			return null;
		}
		String current = uri.getRawPath() == null ? "" : uri.getRawPath(); //$NON-NLS-1$
		// Trailing slashes are ignored, so /sdk/ counts as /sdk. The path is replaced, not
		// appended to.
		if (current.replaceAll("/+$", "").equals(path)) { //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return build(uri, uri.getScheme(), uri.getPort(), path);
	}

	/** @return the URL when it is an http or https URL with a host, else <code>null</code> */
	private static URI parse(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = new URI(url.trim());
			// Addresses without a host or with another scheme, such as a bare "vc01", give no
			// scheme, port or path candidates.
			if (uri.getHost() == null || !(HTTP.equalsIgnoreCase(uri.getScheme()) || HTTPS.equalsIgnoreCase(uri.getScheme()))) {
				return null;
			}
			return uri;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	private static String build(URI uri, String scheme, int port, String path) {
		// The port is cut from the raw authority and written again when it is not -1. User info is
		// kept, and the fragment is dropped. "[::1]" keeps its brackets.
		StringBuilder result = new StringBuilder(scheme.toLowerCase(Locale.US)).append("://").append(uri.getRawAuthority().replaceFirst(":\\d+$", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (port != -1) {
			result.append(':').append(port);
		}
		result.append(path == null ? "" : path); //$NON-NLS-1$
		if (uri.getRawQuery() != null) {
			result.append('?').append(uri.getRawQuery());
		}
		return result.toString();
	}

	private static String key(String url, String login) {
		// The whole address, path included, is trimmed and compared ignoring case. The login is
		// compared exactly.
		return (url == null ? "" : url.trim().toLowerCase(Locale.US)) + "|" + login; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
