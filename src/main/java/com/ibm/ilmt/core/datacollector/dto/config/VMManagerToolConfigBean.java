package com.ibm.ilmt.core.datacollector.dto.config;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configuration the server hands to a VM Manager data collector (the JSON file of its reload
 * configuration command): main configuration settings by property name, and the VM managers to add,
 * change or delete.
 */
public class VMManagerToolConfigBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * The map is mutable and returned as it is; the converter fills it through the getter, and
	 * insertion order is kept.
	 */
	private final Map<String, String> mainSettings = new LinkedHashMap<String, String>();

	private final List<VMManager> vmManagers = new ArrayList<VMManager>();

	/** Main configuration property names with their new values, in the order given. */
	public Map<String, String> getMainSettings() {
		return mainSettings;
	}

	public List<VMManager> getVmManagers() {
		return vmManagers;
	}

	/**
	 * One VM manager of the configuration, with the fields of the server's VM manager JSON.
	 */
	public static class VMManager {

		private long id;
		private String url;
		private String login;
		private String password;
		/**
		 * This is left at 0 for a deleted VM manager, whose type is never read.
		 */
		private short type;
		private boolean shareCredentials;
		private boolean deleted;
		/**
		 * This is a Short rather than a short so that "no protocol" (null) differs from 0.
		 */
		private Short protocol;

		public long getId() {
			return id;
		}

		/**
		 * The setters are package-private, so only code in this package, such as the JSON
		 * converter, fills a VM manager.
		 */
		void setId(long id) {
			this.id = id;
		}

		public String getUrl() {
			return url;
		}

		void setUrl(String url) {
			this.url = url;
		}

		public String getLogin() {
			return login;
		}

		void setLogin(String login) {
			this.login = login;
		}

		/** The password in plain text, <code>null</code> to keep the one the collector has. */
		public String getPassword() {
			return password;
		}

		void setPassword(String password) {
			this.password = password;
		}

		/** The VM manager type number (VMManagerConstants.VMManagerType). */
		public short getType() {
			return type;
		}

		void setType(short type) {
			this.type = type;
		}

		public boolean isShareCredentials() {
			return shareCredentials;
		}

		void setShareCredentials(boolean shareCredentials) {
			this.shareCredentials = shareCredentials;
		}

		/** Whether the collector must stop reading this VM manager and drop its configuration. */
		public boolean isDeleted() {
			return deleted;
		}

		void setDeleted(boolean deleted) {
			this.deleted = deleted;
		}

		/** The communication interface number (Hyper-V), <code>null</code> when none. */
		public Short getProtocol() {
			return protocol;
		}

		void setProtocol(Short protocol) {
			this.protocol = protocol;
		}
	}
}
