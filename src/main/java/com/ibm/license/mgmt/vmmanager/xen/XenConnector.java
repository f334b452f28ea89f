/*
 * Talks to a Xen server through the XenAPI XML-RPC client: connect builds a Connection and logs
 * in, then retrieveInfo and retrieveHierarchy read host records through that same connection, and
 * disconnect logs out of it. The hierarchy holds one model Host per Xen host record, filled from
 * its CPU and BIOS maps, and one Guest per running VM that is not a control domain. A VM whose
 * vCPU count is zero or cannot be read is left out, and the Root is marked as processed partially.
 * Failures reach the caller as VmManagerException with a message code.
 */
package com.ibm.license.mgmt.vmmanager.xen;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.Guest;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.Connector;
import com.ibm.license.mgmt.vmmanager.net.FakeManagerTrustAllCerts;
import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Session;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMMetrics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Connector for XEN Manager
 * 
 */
public class XenConnector implements Connector {
	private static String CLASS_NAME = XenConnector.class.getName();
	
	/**
	 * Shared by every call after connect; it stays null until connect gets past the URL parsing.
	 */
	Connection connection;
	final boolean ignoreCertificates;
	final boolean collectingHostSerialNumbers; 
	/**
	 * Only the serial flag is taken here; it alone decides what setHostName writes.
	 */
	public XenConnector(boolean ignoreCertificates, boolean collectHostSerialNumbers) {
		this.ignoreCertificates = ignoreCertificates;
		this.collectingHostSerialNumbers = collectHostSerialNumbers;
	}

	/**
	 * This function is called to connect to VMM.
	 * 
	 * @param url
	 *            -  http://hostname
	 * @param login
	 * @param password
	 * @param timeoutValue
	 *            - timeout used for connection attempt
	 */
	@Override
	public void connect(String url, String login, String password, int timeoutValue)
			throws VmManagerException {
		// Declared outside the try so the login error handling can match messages against its
		// host.
		URL urlConnection = null;
		
		try { 
			FakeManagerTrustAllCerts.setIgnoreHostnameVerifier();
			if(ignoreCertificates) {
				//Force JRE to accept SSL certificates 
				FakeManagerTrustAllCerts.setIgnoreCertificates("TLSv1.2", false);  // $NON-NLS-1$
			}
			urlConnection = new URL(url);
			connection = new Connection(urlConnection, timeoutValue, 10);
		} catch (MalformedURLException e1) {
			LT.error(CLASS_NAME, "connect", e1);	
			throw new VmManagerException("CODIF8197E", e1);
		} catch (Exception e2) {
			LT.error(CLASS_NAME, "connect", e2);	
			throw new VmManagerException("CODVM0002E");
			
		}
		
		try { 
			// Only XenAPIException and XmlRpcException are mapped below; unchecked exceptions pass
			// out unchanged.
			Session.loginWithPassword(connection, login, password);
		} catch (Types.XenAPIException | XmlRpcException e) {
			// the message tells an unreachable host and a rejected login apart
			LT.error(CLASS_NAME, "connect", e);
			// Matching is on message text, so any error whose wording matches neither phrase falls
			// to the last branch, which keeps the exception as its cause.
			if (e.getMessage() != null && e.getMessage().contains("Failed to read servers response: " + urlConnection.getHost())) { 
				throw new VmManagerException("CODVM0002E", new Object[] {"UnknownHostException"});  //$NON-NLS-1$//$NON-NLS-2$ 
			} else if (e.getMessage() != null && e.getMessage().contains("HTTP response code: 401")) { 
				throw new VmManagerException("CODVM0002E", new Object[] {new String("Bad Request")});  //$NON-NLS-1$//$NON-NLS-2$
			} else {
				throw new VmManagerException("CODVM0002E", e); 
			}
		}
	}

	@Override
	public void disconnect() throws VmManagerException {
		try {
			// Logout failures are logged and rethrown as CODVM0002E with the cause.
			com.xensource.xenapi.Session.logout(connection);
		} catch (Types.XenAPIException | XmlRpcException e) {
			LT.error(CLASS_NAME, "disconnect", e);
			throw new VmManagerException("CODVM0002E", e);
		}
	}
	
	@Override
	public ManagerInfo retrieveInfo() throws VmManagerException {
		try {
			final ManagerInfo info = new ManagerInfo();
			
			// Each host overwrites every field, so the result describes the last record in the
			// map's iteration order; with no hosts an empty ManagerInfo is returned. A missing
			// softwareVersion key gives a null version.
			final Collection <Host.Record> hosts = Host.getAllRecords(connection).values();
			for (Host.Record host:hosts) { 
				info.setApiVersion(host.APIVersionMajor + "." + host.APIVersionMinor);
				info.setManagerName(host.nameLabel);
				info.setDescription(host.nameDescription);
				info.setVersion((String)host.softwareVersion.get("product_version"));
				info.setShortVersion((String)host.softwareVersion.get("product_version_text_short"));
			}
			return info;
		} catch (Exception exception) { 
			LT.error("retrieveInfo", exception);
			throw new VmManagerException("CODVM0000E", exception);
		}

	}

	@Override
	public Root retrieveHierarchy(ManagerInfo info) throws VmManagerException {
		// info is not used; the hierarchy is read fresh from the server.
		final Root root = createHierarchy();
		return root;
	}

	private  Root createHierarchy() throws VmManagerException {

		try {
			final Root root = new Root();
			// Every host record is mapped; an exception from any one of them, such as an
			// unparsable socket count, aborts the whole hierarchy with CODVM0000E.
			Collection<Host.Record> hosts = Host.getAllRecords(connection).values();
			for (Host.Record hostRecord:hosts) {
				root.add(mapHostToHost(hostRecord, root));
			}
			return root;
		} catch (Exception exception) {
			LT.error("createHierarchy", exception); 
			throw new VmManagerException("CODVM0000E", exception); 
		}
	}

	com.ibm.ilmt.core.util.vmmanager.model.Host mapHostToHost(Host.Record hostRecord, Root root) throws Types.BadServerResponse, Types.XenAPIException, XmlRpcException {
		com.ibm.ilmt.core.util.vmmanager.model.Host host = new com.ibm.ilmt.core.util.vmmanager.model.Host();
		
		// The dump goes through print, which logs at info level, but it runs only when debug
		// logging is on.
		if(LT.isDebugLoggingMode()) {
			LT.debug("XEN Host data:");  
			print("uuid", hostRecord.uuid);  
			print("hostname", hostRecord.hostname);  
			print("biosString", hostRecord.biosStrings);  
			print("chipsetInfo", hostRecord.chipsetInfo);  
			print("otherConfig", hostRecord.otherConfig);  
			print("softwareVersion", hostRecord.softwareVersion);  
			print("cpuInfo", hostRecord.cpuInfo);  
		}
		
		host.setExtId(hostRecord.uuid);
		
		setHostName(host, hostRecord);
		
		setTotalCores(host, hostRecord);
		// Integer.parseInt throws NumberFormatException if socket_count is absent or not a number,
		// which fails the whole hierarchy.
		host.setCpuNumber(Integer.parseInt(hostRecord.cpuInfo.get("socket_count")));
		
		host.setCpuDescription(hostRecord.cpuInfo.get("modelname"));  
		host.setType(VirtualizationType.XEN_MANAGER);
		host.setVendor(hostRecord.biosStrings.get("system-manufacturer"));
		host.setModel(hostRecord.biosStrings.get("system-product-name"));

		// Each resident VM costs one server call for its record here, and createVM makes one more
		// for its metrics.
		for (VM vm : hostRecord.residentVMs) {
			VM.Record vmRecord = vm.getRecord(connection);
			// VMs in any power state other than RUNNING, and control domains, are skipped;
			// createVM can still return null, and that guest is not added.
			if(vmRecord.powerState.equals(Types.VmPowerState.RUNNING) && (vmRecord.isControlDomain == false)) {
				Guest createdVM = createVM(vmRecord, root);
				if(createdVM != null) {
					host.add(createdVM);
				}
			}
		}
		return host;
	}
	


	private void print(String name, String value) { 
			LT.info(name + ": " + value); 
	}
	
	private void print(String name, Map<String, String> map) { 
			LT.info(name);
			LT.info("*********************");
			map.forEach((key, value) -> LT.info(key + ": " + value)); 
	}
	

	private void setHostName(com.ibm.ilmt.core.util.vmmanager.model.Host host, Host.Record hostRecord) {
		// With the flag, the serial number field gets system-serial-number and the host name gets
		// the record's hostname; without it, only the host name field is set, from
		// system-serial-number.
		if(collectingHostSerialNumbers) {
			host.setSerialNumber(hostRecord.biosStrings.get("system-serial-number")); 
			host.setHostName(hostRecord.hostname);
		} else {
			host.setHostName(hostRecord.biosStrings.get("system-serial-number"));
		}
	}

	private void setTotalCores(com.ibm.ilmt.core.util.vmmanager.model.Host host, Host.Record hostRecord) {
			host.setTotalCores(getTotalCores(hostRecord));
	}
	
	/**
	 * <p>The CPU flags tell whether the host is running hyper-threading or 
	 * not. If we have hyper-threading then number of cores is host.host_cpus.size()/2</p> 
	 * 
	 * @param hostRecord
	 * @return number of physical cores of the host
	 */
	private int getTotalCores(Host.Record hostRecord) {
	// With 16 entries in hostCPUs and flags such as "fpu ht sse", hyper-threading is assumed and 8
	// is returned; an odd count rounds down, so 7 gives 3. Null flags throw NullPointerException
	// in isHyperThreadingUsed.
	final String flags = hostRecord.cpuInfo.get("flags"); 
	// isHyperThreadingUsed counts ht only as a whole space-separated token, so flags holding htt
	// but not ht give the full CPU count.
	if (isHyperThreadingUsed(flags)) {
		return (hostRecord.hostCPUs.size()/2);
	}
	else {
		return hostRecord.hostCPUs.size();
		}
	}

	/**
	 * <p>Checks the <code>host.cpuInfo.flags</code> for the "ht" flag.</p>
	 * 
	 * @param flags
	 * @return true when the "ht" flag is present
	 */
	private  boolean isHyperThreadingUsed(String flags) {

		// check to see if "ht " appears ,starts with or ends with "ht"
		return flags.contains(" ht ") || flags.startsWith("ht ") || flags.endsWith(" ht");
	}

	
	private Guest createVM(VM.Record vmRecord, Root root) throws Types.BadServerResponse, Types.XenAPIException, XmlRpcException {
		final Guest guest = new Guest();
		guest.setExtId(vmRecord.uuid);
		// The metrics record is a separate server call; its vCPU count is what decides whether the
		// guest is kept.
		final VMMetrics.Record metric = vmRecord.metrics.getRecord(connection);
		
		if(LT.isDebugLoggingMode()) {
			LT.debug("XEN VM guest general data:");  
			LT.debug(vmRecord.toString());
			LT.debug("XEN VM guest metric data:");
			LT.debug(metric.toString());
	    }

		int coresCount = 0;
		try {
			// A value outside int range makes toIntExact throw ArithmeticException; that, or any
			// other exception while reading it, leaves coresCount at 0.
			coresCount = Math.toIntExact(metric.VCPUsNumber);
		} catch (Exception e) {
			// cores count stays 0 when it cannot be read
		}
		
		// when CPU is not set, then XEN Tools are probably not installed on the XEN VM
		if(coresCount == 0) {
			LT.warning("It was not possible to retrieve the number of cores assigned to XEN VM with UUID: " + vmRecord.uuid + 
					". Most likely the XenServer Tools are not installed on this particular VM. Skipping VM and continue.");
			// The VM is dropped instead of being reported with zero CPUs, and the flag tells
			// callers the Root is incomplete; mapHostToHost skips the null.
			root.setProcessedPartially(true);
			return null;
		}
		
		// This repeats the conversion that already succeeded above, so it cannot throw here and
		// always equals coresCount.
		guest.setCPUNum(Math.toIntExact(metric.VCPUsNumber));
		return guest;
	}
}
