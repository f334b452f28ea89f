/*
 * Answers the control socket's calls, which JSON_RMI finds by reflection among the String-only
 * methods of RMIInterface, by passing each to the ServerController; stop and status results become
 * SUCCESS or FAILURE.
 */
package com.ibm.license.mgmt.datacollector.rmi;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * The running collector's side of {@link RMIInterface}: hands each request to the server controller.
 */
public class RMIImplementation implements RMIInterface {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = RMIImplementation.class.getName();

	private final ServerController serverController;

	public RMIImplementation(ServerController serverController) {
		this.serverController = serverController;
	}

	@Override
	public String reloadConfiguration(String jsonFilePath) {
		// A null or empty path is only logged as a plain reload; it is passed on unchanged.
		LT.info(CLASS_NAME, "reloadConfiguration", "Reload configuration requested" //$NON-NLS-1$ //$NON-NLS-2$
				+ (jsonFilePath == null || jsonFilePath.isEmpty() ? "." : " with " + jsonFilePath)); //$NON-NLS-1$ //$NON-NLS-2$
		return serverController.reloadConfiguration(jsonFilePath);
	}

	@Override
	public String stopService() {
		LT.info(CLASS_NAME, "stopService", "Stop requested."); //$NON-NLS-1$ //$NON-NLS-2$
		// A second stop request answers FAILURE, since stop() returns false once stopping.
		return serverController.stop() ? SUCCESS : FAILURE;
	}

	@Override
	public String checkStatus() {
		// Answers FAILURE as soon as stop has begun, even while started tasks still end.
		return serverController.isActing() ? SUCCESS : FAILURE;
	}
}
