package com.ibm.license.mgmt.vmmanager.vmware;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.util.Map;

import javax.xml.ws.BindingProvider;

/**
 * This class responsible for service connection.
 * containing: 
 * A ServiceContent data object (Managed Object Reference ID, 
 * Type (ServiceInstance), and the root collection managed objects, 
 * the VmmService and VmmPortType Web service wrappers
 * 
 *
 */
public class VMMServiceConnection {
	static final String COPYRIGHT = Copyright.COPYRIGHT; //$NON-NLS-1$
	private final ManagedObjectReference SVC_INST_REF 	= new ManagedObjectReference(); 
	private static final String SVC_INST_NAME 			= "ServiceInstance"; //$NON-NLS-1$
	private VimService vimService;
	private VimPortType vimPort; 
	private ServiceContent serviceContent; 
	private boolean isConnected = false;
	private static final String CLASS_NAME  = VMMServiceConnection.class.getName();

	/**
	 * This function is connection to VMM.
	 * @param urlStr - http://hostname/sdk
	 * @param username 
	 * @param password
	 * @param timeout - timeout in milliseconds
	 * @throws Exception if connection failed
	 */
	public void connect(final String urlStr, final String username, final String password, final int timeout)
            throws Exception {
        // Calling connect again on the same object first logs out the earlier session. disconnect
        // only logs out while isConnected is set.
        if (vimPort != null) {
            disconnect();
        }

        // Set up the manufactured Managed Object Reference for the
        // ServiceInstance
        SVC_INST_REF.setType(SVC_INST_NAME);
        // Type and value are both "ServiceInstance", the fixed reference the vSphere API uses for
        // its root object. No server lookup is needed to build it.
        SVC_INST_REF.setValue(SVC_INST_NAME);

        // Create a VimService object to obtain a VimPort binding provider.
        // The BindingProvider provides access to the protocol fields and context
        // for implementation of the VimPortType interface.
        vimService = new VimService();
        vimPort = vimService.getVimPort();
        // Settings put in this request context apply only to this port, so each connection object
        // carries its own endpoint and timeouts.
        Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();

        // Store the Server URL.
        ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, urlStr);

        // Maintain the HTTP session for the logged-in user.
        ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.valueOf(true));

        // Request and connect timeouts for the web service calls.
        ctxt.put("com.sun.xml.internal.ws.request.timeout", 2 * timeout);
        // Connect uses the given timeout and each request gets twice that. Both values are Integer
        // milliseconds.
        ctxt.put("com.sun.xml.internal.ws.connect.timeout", timeout);

        // Retrieve the ServiceContent in a separate thread; it is stored in serviceContent
        ConnectThread con = new ConnectThread();
        // The first call runs on its own thread so a call that never returns can be abandoned
        // after the wait below.
        Thread t = new Thread(con);
        t.start();
        // wait up to twice the timeout for the thread to finish
        int elapsedTime = -timeout;
        while (con.getStatus() == 0 && timeout >= elapsedTime) {
            elapsedTime += 1000;
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                // do nothing
            }
        }

        // Status 0 still means working, so the thread is stopped and the caller gets CODVM0006E
        // instead of waiting longer.
        if (con.getStatus() == 0) {
            LT.info(CLASS_NAME, "connect", "Connection thread is still hanging after " + (2 * timeout) / 1000 //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + " seconds for VM Manager: " + urlStr + ". Stoping the connection thread and returning the error."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            t.interrupt();
            if (t.isAlive()) {
                t.stop();
                t = null;
                con = null;
            }
            throw new VmManagerException("CODVM0006E"); //$NON-NLS-1$

        } else if (con.getStatus() == 2) {
            LT.info(CLASS_NAME, "connect", "Some error occured during connecting to VM Manager: " + urlStr); //$NON-NLS-1$ //$NON-NLS-2$
            // Passes on the exact exception thrown by retrieveServiceContent.
            throw con.getException();
        }

        // Login only happens when the server reports a session manager. Either way the object is
        // marked connected.
        if (serviceContent.getSessionManager() != null) {
            // Authenticate the user.
            vimPort.login(serviceContent.getSessionManager(), username, password, null);
        }

        // Connected
        isConnected = true;

    }
	
	/**
	 * This function is called to disconnect from VMM.
	 * @throws RuntimeFaultFaultMsg
	 */
	public void disconnect() throws RuntimeFaultFaultMsg {
		// If logout throws, isConnected stays true because the next line is not reached.
		if (isConnected) {
			// Disconnect from the server.
			vimPort.logout(serviceContent.getSessionManager());
		}
		isConnected = false;
	}
	
	/**
	 * Status codes are 0 while running, 1 on success and 2 on failure, with the exception kept in
	 * e.
	 */
	private class ConnectThread implements Runnable {

        int status = 0;
        Exception e = null;

        public Exception getException() {
            return e;
        }

        public int getStatus() {
            // 0 - working, 1 - finished, 2 - throw exception
            return status;
        }

        @Override
        public void run() {
            try {
                // The result is written to the outer object's serviceContent field, which connect
                // reads once status is 1.
                serviceContent = vimPort.retrieveServiceContent(SVC_INST_REF);
            } catch (Exception e) {
                this.e = e;
                status = 2;
                return;
            }
            status = 1;
        }
    }
	
	/**
	 * This is null until a connect has got past the service content step.
	 */
	public ServiceContent getServiceContent() {
		return serviceContent;
	}
	
	public VimPortType getService() {
		return vimPort;
	}

	public boolean isConnected() {
		return isConnected;
	}
}
