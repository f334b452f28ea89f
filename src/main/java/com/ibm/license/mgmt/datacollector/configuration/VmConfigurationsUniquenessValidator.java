package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds VM manager configurations that read the same VM manager (the same address, or the same address
 * and login, as vm_managers_uniqueness says) or have the same id. The first configuration in the list
 * is kept; the later ones are marked as duplicates of it, and their tasks only report that.
 */
public class VmConfigurationsUniquenessValidator {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = VmConfigurationsUniquenessValidator.class.getName();

	private VmConfigurationsUniquenessValidator() {
	}

	/**
	 * Marks the configurations whose address (and login, if the main configuration says so) an earlier
	 * configuration of the list already has.
	 */
	public static void checkUniquenessOfURLs(MainConfiguration mainConfiguration, List<VMConfiguration> vmConfigurations) {
		Map<String, VMConfiguration> seen = new HashMap<String, VMConfiguration>();
		for (VMConfiguration configuration : vmConfigurations) {
			// Earlier marks are cleared first, so a configuration that no longer clashes loses its
			// mark on a re-check.
			configuration.clearDuplicate();
			String key = address(configuration.getUrl());
			if (mainConfiguration.getVmManagersUniqueness() == MainConfiguration.Uniqueness.URL_AND_LOGIN) {
				// Logins are compared ignoring case, and a null login counts as an empty one.
				// "Admin" and "admin" at one address are duplicates.
				key += "|" + (configuration.getLogin() == null ? "" : configuration.getLogin().toLowerCase(Locale.US)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// putIfAbsent keeps the first configuration. For A, B and C at one address, B and C
			// both name A, not each other.
			VMConfiguration first = seen.putIfAbsent(key, configuration);
			if (first != null) {
				configuration.markDuplicate(configuration.getUrl(), first.getFileName());
				LT.info(CLASS_NAME, "checkUniquenessOfURLs", configuration.getFileName() + " reads the same VM manager as " //$NON-NLS-1$ //$NON-NLS-2$
						+ first.getFileName() + ": " + configuration.getUrl()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Marks the configurations whose id an earlier configuration of the list already has.
	 */
	public static void checkUniquenessOfIDs(MainConfiguration mainConfiguration, List<VMConfiguration> vmConfigurations) {
		Map<Long, VMConfiguration> seen = new HashMap<Long, VMConfiguration>();
		for (VMConfiguration configuration : vmConfigurations) {
			configuration.clearDuplicatedID();
			// Ids are compared exactly; the list order decides which one is kept.
			VMConfiguration first = seen.putIfAbsent(configuration.getId(), configuration);
			if (first != null) {
				configuration.markDuplicatedID(first.getFileName());
				LT.info(CLASS_NAME, "checkUniquenessOfIDs", configuration.getFileName() + " has the same id (" //$NON-NLS-1$ //$NON-NLS-2$
						+ configuration.getId() + ") as " + first.getFileName()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the address a URL reaches: host in lower case, port (the default one of the scheme when none
	 *         is given) and path without a trailing slash; the trimmed, lower case text when it is no URL
	 */
	private static String address(String url) {
		String text = url == null ? "" : url.trim(); //$NON-NLS-1$
		try {
			// Without a scheme, "//" is put in front so the host and port are parsed as an
			// authority: "Host:8443/sdk" gives "host:8443/sdk".
			URI uri = new URI(text.contains("://") ? text : "//" + text); //$NON-NLS-1$ //$NON-NLS-2$
			if (uri.getHost() == null) {
				// Text with no host part, such as an empty string, is compared as plain text.
				return text.toLowerCase(Locale.US);
			}
			int port = uri.getPort();
			if (port == -1 && "https".equalsIgnoreCase(uri.getScheme())) { //$NON-NLS-1$
				port = 443;
			} else if (port == -1 && "http".equalsIgnoreCase(uri.getScheme())) { //$NON-NLS-1$
				port = 80;
			}
			String path = uri.getPath() == null ? "" : uri.getPath(); //$NON-NLS-1$
			// Every trailing slash is removed, so "/sdk//" and "/sdk" match.
			while (path.endsWith("/")) { //$NON-NLS-1$
				path = path.substring(0, path.length() - 1);
			}
			return uri.getHost().toLowerCase(Locale.US) + (port == -1 ? "" : ":" + port) + path; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (URISyntaxException e) {
			return text.toLowerCase(Locale.US);
		}
	}
}
