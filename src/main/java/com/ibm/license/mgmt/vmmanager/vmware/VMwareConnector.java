/*
 * Adapts a VMware endpoint to the Connector interface. connect opens a VMMServiceConnection, keeps
 * its ServiceContent and VimPortType, and turns each kind of failure into a VmManagerException
 * with a message code. retrieveInfo reads the About data from that content, and retrieveHierarchy
 * hands the port, the content and the two collection flags to a DataCollector, so both need a
 * successful connect first. disconnect logs out through the kept connection.
 */
package com.ibm.license.mgmt.vmmanager.vmware;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.Connector;
import com.ibm.license.mgmt.vmmanager.net.FakeManagerTrustAllCerts;
import com.ibm.license.mgmt.vmmanager.vmware.model.VMwareInfo;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.net.MalformedURLException;

import javax.xml.ws.WebServiceException;

/**
 * 
 * Connector for VMware Manager
 *
 */
public class VMwareConnector implements Connector { 
	
	static final String COPYRIGHT = Copyright.COPYRIGHT; //$NON-NLS-1$
	private static final String CLASS_NAME = VMwareConnector.class.getName();
	/**
	 * Assigned at the start of every connect, before the connection attempt, so it is set even
	 * when that attempt then fails; disconnect works through it.
	 */
	private VMMServiceConnection connection;
	/**
	 * Copied from the connection only after connect succeeds; retrieveInfo and retrieveHierarchy
	 * read these two fields and get null before then.
	 */
	private ServiceContent content;
	private VimPortType services;
	private boolean ignoreCertificates;
	/**
	 * Both collection flags come only from the constructor and are passed unchanged to the
	 * DataCollector in retrieveHierarchy.
	 */
	private boolean collectingHostnames;
	private boolean collectingHostSerials;
	
	public VMwareConnector(boolean ignoreCertificates, boolean collectingHostnames, boolean collectingSerials) {
		this.ignoreCertificates = ignoreCertificates;
		this.collectingHostnames = collectingHostnames;
		this.collectingHostSerials = collectingSerials;
	}
	
	/**
	 * This function is called to connect to VMM.
	 * @param url - http://hostname/sdk
	 * @param login 
	 * @param password
	 * @param timeoutValue - timeout used for connection attempt
	 */
	@Override
	public void connect(String url, String login, String password,
			int timeoutValue) throws VmManagerException { 
	    LT.entry(CLASS_NAME, "connect");

		// The hostname verifier is set on every connect whatever ignoreCertificates holds; only
		// the certificate step below depends on the flag.
		FakeManagerTrustAllCerts.setIgnoreHostnameVerifier();
		
		if(ignoreCertificates) {
			//Force JRE to accept SSL certificates 
			FakeManagerTrustAllCerts.setIgnoreCertificates("TLSv1.2", true);   // $NON-NLS-1$
		}

		try {
			connection = new VMMServiceConnection();
			// VMMServiceConnection.connect waits up to twice the timeout for the ServiceContent
			// and throws VmManagerException CODVM0006E if it has not arrived. Other failures from
			// retrieving the content or logging in come back as their own types and are mapped by
			// the catches below.
			connection.connect(url, login, password, timeoutValue);
			content = connection.getServiceContent();
			services = connection.getService();
		}catch(VmManagerException e) {
			LT.error(CLASS_NAME, "connect", e);
			throw e;
		} catch (MalformedURLException e) {
			LT.error(CLASS_NAME, "connect", e);
			throw new VmManagerException("CODVM0002E"); //$NON-NLS-1$
		} catch (InvalidLoginFaultMsg e) {
			LT.error(CLASS_NAME, "connect", e);
			throw new VmManagerException("CODVM0003E", e); //$NON-NLS-1$
		} catch (RuntimeFaultFaultMsg e) {
			LT.error(CLASS_NAME, "connect", e);
			throw new VmManagerException("CODVM0002E"); //$NON-NLS-1$
        } catch (InvalidLocaleFaultMsg e) {
        	LT.error(CLASS_NAME, "connect", e);
        	throw new VmManagerException("CODVM0002E"); //$NON-NLS-1$
        } catch (WebServiceException e) {
        	LT.error(CLASS_NAME, "connect", e);
        	// A message holding HTTP status code 301 is reported with the argument Wrong Protocol
        	// in place of the cause; any other web service error keeps the exception as its cause.
        	if (e.getMessage() != null && e.getMessage().contains("HTTP status code 301")) { //$NON-NLS-1$
        		throw new VmManagerException("CODVM0002E", new Object[] {"Wrong Protocol"});  //$NON-NLS-1$//$NON-NLS-2$ 
        	} else {
        		throw new VmManagerException("CODVM0002E", e);  //$NON-NLS-1$ 
        	}
		} catch (Exception e) {
			LT.error(CLASS_NAME, "connect", e);
			throw new VmManagerException("CODVM0000E", e);
		}
	    // Reached only when no exception was thrown, so a failed connect logs no exit.
	    LT.exit(CLASS_NAME, "connect");
	}
	
	/**
	 * This function is called to disconnect from VMM.
	 */
	@Override
	public void disconnect() throws VmManagerException { 
	    LT.entry(CLASS_NAME, "disconnect");
		try {
			// Any failure, including a NullPointerException when connect was never called, is
			// logged and not rethrown.
			connection.disconnect();
		} catch(Exception e) {
			LT.error(CLASS_NAME, "disconnect", e);
		} 
	    LT.exit(CLASS_NAME, "disconnect");
	}
	
	/**
	 * Gets information from VM Manager
	 * @return information from VM Manager
	 * @throws VmManagerException 
	 */
	@Override
	public ManagerInfo retrieveInfo() throws VmManagerException {
	    LT.entry(CLASS_NAME, "retrieveInfo");
	    // Needs content from a successful connect; before that, content is null and this line
	    // throws NullPointerException.
	    AboutInfo about = content.getAbout();
		ManagerInfo info = new VMwareInfo(about.getApiType(), about.getVersion(),
				about.getFullName(), about.getApiVersion()); 
	    
		LT.exit(CLASS_NAME, "retrieveInfo");
		return info;
	}
	
    /**
     * Receives data from VM Manager and maps them to common format
     * @throws VmManagerException 
     */
	@Override
	public Root retrieveHierarchy(ManagerInfo info) throws VmManagerException {
	    LT.entry(CLASS_NAME, "retrieveHierarchy");
		DataCollector retriever = new DataCollector();
    	// info is only passed through to the collector; this connector does not read it.
    	Root root = retriever.retrieveData(services, content,
    			collectingHostnames, collectingHostSerials, info); 

    	LT.exit(CLASS_NAME, "retrieveHierarchy");
    	
		return root;
	}
}
