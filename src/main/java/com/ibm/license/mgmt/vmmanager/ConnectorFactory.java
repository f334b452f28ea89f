package com.ibm.license.mgmt.vmmanager;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.RhevmConnectorCommon;
import com.ibm.license.mgmt.vmmanager.vmware.VMwareConnector;
import com.ibm.license.mgmt.vmmanager.xen.XenConnector;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Creates the connector for the type of a VM manager.
 */
public class ConnectorFactory {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = ConnectorFactory.class.getName();

	private ConnectorFactory() {
	}

	/**
	 * @param trustAllCertificates accept any certificate of the manager
	 * @param debugDataCollect when true (and a debug data folder is given), what the connector
	 *        retrieves is also written into the debug data folder
	 * @param collectingHostnames collect the host names of hosts and guests (VMware)
	 * @param collectingHostSerials collect the serial numbers of hosts (VMware, Xen)
	 * @throws VmManagerException CODVM0000E for a type no connector serves here (Microsoft Hyper-V)
	 */
	public static Connector createConnector(ConnectionParameters parameters, boolean trustAllCertificates, boolean debugDataCollect,
			String debugDataFolder, boolean collectingHostnames, boolean collectingHostSerials) throws VmManagerException {
		LT.debug(CLASS_NAME, "createConnector", "Creating a connector for " + parameters); //$NON-NLS-1$ //$NON-NLS-2$
		Connector connector;
		// A null manager type fails here with a NullPointerException.
		switch (parameters.getManagerType()) {
		case VMWARE_VSPHERE:
			connector = new VMwareConnector(trustAllCertificates, collectingHostnames, collectingHostSerials);
			break;
		case KVM_RHEV_M:
			// Only this connector is given the URL at construction; the others get it on connect.
			connector = new RhevmConnectorCommon(parameters.getUrl(), trustAllCertificates);
			break;
		case XEN_MANAGER:
			connector = new XenConnector(trustAllCertificates, collectingHostSerials);
			break;
		default:
			// Every other type, Microsoft Hyper-V among them, is refused.
			throw new VmManagerException("CODVM0000E", //$NON-NLS-1$
					new Object[] { "No connector for VM managers of type " + parameters.getManagerType() }); //$NON-NLS-1$
		}
		// Without a folder nothing is written, even when debug data collection is on.
		if (debugDataCollect && debugDataFolder != null) {
			connector = new DebugDataConnector(connector, parameters, new File(debugDataFolder));
		}
		return connector;
	}

	/**
	 * Hands on to a connector and writes the connection parameters (without the password), the
	 * manager info, the hierarchy and the failures into a file of the debug data folder.
	 */
	private static class DebugDataConnector implements Connector {

		private final Connector connector;

		private final File file;

		DebugDataConnector(Connector connector, ConnectionParameters parameters, File folder) {
			this.connector = connector;
			this.file = new File(folder, "vmmanager_" + parameters.getUrl().replaceAll("[^A-Za-z0-9.-]+", "_") + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// Written on creation, so the parameters are recorded even when connect is never
			// called.
			write("Connection parameters: " + parameters); //$NON-NLS-1$
		}

		@Override
		public void connect(String url, String login, String password, int timeoutValue) throws VmManagerException {
			// The password is passed on but never written.
			write("Connecting to " + url + " as " + login); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				connector.connect(url, login, password, timeoutValue);
			} catch (VmManagerException e) {
				throw written(e);
			}
		}

		@Override
		public void disconnect() throws VmManagerException {
			// Neither disconnecting nor its failures are recorded.
			connector.disconnect();
		}

		@Override
		public ManagerInfo retrieveInfo() throws VmManagerException {
			try {
				ManagerInfo info = connector.retrieveInfo();
				write("Manager info: " + info); //$NON-NLS-1$
				return info;
			} catch (VmManagerException e) {
				throw written(e);
			}
		}

		@Override
		public Root retrieveHierarchy(ManagerInfo info) throws VmManagerException {
			try {
				Root root = connector.retrieveHierarchy(info);
				write("Hierarchy: " + root); //$NON-NLS-1$
				return root;
			} catch (VmManagerException e) {
				throw written(e);
			}
		}

		/**
		 * Returns the exception unchanged, so callers can write "throw written(e)".
		 */
		private VmManagerException written(VmManagerException e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			write("Failure: " + trace); //$NON-NLS-1$
			return e;
		}

		private void write(String text) {
			try {
				// A failed mkdirs shows up as the IOException of Files.write.
				file.getParentFile().mkdirs();
				// Appends, so earlier connections to the same URL stay in the file.
				Files.write(file.toPath(), (text + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			} catch (IOException e) {
				// Only logged: failing to write debug data never fails the connection.
				LT.warning(CLASS_NAME, "write", "Cannot write the debug data file " + file + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	}
}
