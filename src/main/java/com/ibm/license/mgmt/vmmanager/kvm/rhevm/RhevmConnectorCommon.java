/*
 * Picks a v3 or v4 RHEV-M connector from the URL and delegates connect, disconnect, retrieveInfo
 * and retrieveHierarchy to it. When connect fails, it rewrites the URL and retries once with the
 * other API version, unless the failure reported "Wrong Protocol". The version-specific subclasses
 * override connects and the retrieve methods. Instances made with the no-argument constructor have
 * no delegate.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.vmmanager.Connector;

import java.io.IOException;

public class RhevmConnectorCommon implements Connector {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Delegate that does the real work. It is null for instances made with the no-argument
     * constructor, which includes the subclasses themselves.
     */
    private RhevmConnectorCommon connector;

    /**
     * Ignore Rhevms certificates or not
     */
    private boolean ignoreCertificates;

    /**
     * Set on the first fallback and never reset, so each instance tries the other API version at
     * most once, even across repeated connect calls.
     */
    private boolean fallbackFlag = false;
    
    /*
     * RhevmVersion
     */
    private int version;

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }

    /**
     * @param version
     *            the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public RhevmConnectorCommon() {

    }

    /**
     * Chooses the API version connector based on the URL.
     */
    public RhevmConnectorCommon(String url, boolean ignoreCertificates) {
        this.ignoreCertificates = ignoreCertificates;
        if (url.contains("ovirt-engine")) {
            connector = new RhevmConnectorV4(ignoreCertificates);
            version = 4;
        } else {
            connector = new RhevmConnector(ignoreCertificates);
            version = 3;
        }
    }

    @Override
    public void connect(String url, String login, String password,
        int timeoutValue) throws VmManagerException {

        try {
            connector.connects(url, login, password, timeoutValue);
        } catch (VmManagerException e) {
            boolean wrongProtocol = false;
            Object[] params = e.getParams();
            if (params != null) {
                wrongProtocol = params[0].toString().contains("Wrong Protocol");
            }
            if(e.getErrorCode()=="CODVM0002E" && version == 4 && !fallbackFlag && !wrongProtocol){
                fallbackFlag = true;
                url = url.replaceFirst("/ovirt-engine", "");
                version = 3;
                connector = new RhevmConnector(ignoreCertificates);
                connector.connects(url, login, password, timeoutValue);
            }else if(version == 3 && !fallbackFlag && !wrongProtocol){
                fallbackFlag = true;
                url = url.replaceFirst("/api", "/ovirt-engine/api");
                version = 4;
                connector = new RhevmConnectorV4(ignoreCertificates);
                connector.connects(url, login, password, timeoutValue);
            }else{
                throw e;
            }
        }

    }

    /**
     * Performs the actual connection; implemented by the version-specific
     * connectors.
     */
    public void connects(String url, String login, String password,
        int timeoutValue) throws VmManagerException {
    }

    /**
     * @see com.ibm.license.mgmt.vmmanager.Connector#disconnect()
     */
    @Override
    public void disconnect() throws VmManagerException {
        connector.disconnect();
    }

    /**
     * @see com.ibm.license.mgmt.vmmanager.Connector#retrieveInfo()
     */
    @Override
    public ManagerInfo retrieveInfo() throws VmManagerException {
        return connector.retrieveInfo();
    }

    @Override
    public Root retrieveHierarchy(ManagerInfo info) throws VmManagerException {
        return connector.retrieveHierarchy(info);
    }

    /**
     * Returns null here; RhevmConnectorV4 overrides it with the real token request.
     */
    String requestOauth2Token(String rhevmUrl, String login, String password)
        throws IOException, VmManagerException {
        return null;

    }
}
