package com.ibm.license.mgmt.vmmanager;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * A connection to one VM manager: connect, read what the manager tells about itself and the
 * virtualization hierarchy it manages, disconnect.
 */
public interface Connector {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @param url the address of the manager's API
	 * @param timeoutValue the connection timeout in milliseconds
	 * @throws VmManagerException CODVM0002E when the manager can't be reached, CODVM0003E when it refuses the credentials
	 */
	void connect(String url, String login, String password, int timeoutValue) throws VmManagerException;

	void disconnect() throws VmManagerException;

	/**
	 * Read before the hierarchy, because retrieveHierarchy takes its result.
	 */
	ManagerInfo retrieveInfo() throws VmManagerException;

	/**
	 * @param info what {@link #retrieveInfo()} returned
	 * @return the clusters, hosts and running guests of the manager
	 */
	Root retrieveHierarchy(ManagerInfo info) throws VmManagerException;
}
