package com.ibm.license.mgmt.vmmanager;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants.VMManagerCommunicationInterface;
import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants.VMManagerType;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * The parameters of one connection attempt to a VM manager. The password is not kept: the
 * connector is given it on connect.
 */
public class ConnectionParameters {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private String url;

	private String login;

	/**
	 * The type, the shared-credentials flag and the timeout are fixed; url, login and protocol may
	 * be changed after construction.
	 */
	private final VMManagerType managerType;

	private final boolean clusterInfoWithSharedCredentials;

	private final int timeout;

	private VMManagerCommunicationInterface protocol;

	/**
	 * @param timeout the connection timeout in milliseconds
	 */
	public ConnectionParameters(String url, String login, String password, VMManagerType managerType,
			boolean clusterInfoWithSharedCredentials, int timeout) {
		this.url = url;
		this.login = login;
		this.managerType = managerType;
		this.clusterInfoWithSharedCredentials = clusterInfoWithSharedCredentials;
		this.timeout = timeout;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public VMManagerType getManagerType() {
		return managerType;
	}

	/**
	 * @return the interface through which a Microsoft Hyper-V manager is queried, null when not set
	 */
	public VMManagerCommunicationInterface getProtocol() {
		return protocol;
	}

	public void setProtocol(VMManagerCommunicationInterface protocol) {
		this.protocol = protocol;
	}

	@Override
	public String toString() {
		// Holds no password, so it can be logged and written into the debug data file. The
		// protocol appears only when set.
		return "url: " + url + ", login: " + login + ", type: " + managerType //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ (protocol == null ? "" : ", protocol: " + protocol) //$NON-NLS-1$ //$NON-NLS-2$
				+ ", shared cluster credentials: " + clusterInfoWithSharedCredentials + ", timeout: " + timeout + " ms"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
