/*
 * Connects to a v3 RHEV-M REST API through an Apache Wink client using basic authentication, then
 * reads product information and the virtualization hierarchy. connects must run first. It builds
 * the client and stores the entry-point URL and the parsed API bean in fields. retrieveInfo reads
 * that bean, and retrieveHierarchy hands this connector to a DataCollector. Failures are logged
 * and thrown as VmManagerException with an error code, which RhevmConnectorCommon inspects to
 * decide on a version fallback.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.API;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.model.RhevmInfo;
import com.ibm.license.mgmt.vmmanager.net.FakeManagerTrustAllCerts;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.wink.client.ClientAuthenticationException;
import org.apache.wink.client.ClientConfig;
import org.apache.wink.client.ClientResponse;
import org.apache.wink.client.ClientRuntimeException;
import org.apache.wink.client.ClientWebException;
import org.apache.wink.client.Resource;
import org.apache.wink.client.RestClient;
import org.apache.wink.client.handlers.ClientHandler;

public class RhevmConnector extends RhevmConnectorCommon {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME =
        RhevmConnector.class.getName();

    /**
     * Apache Wink REST client.
     */
    private RestClient winkRestClient = null;

    /**
     * Null until connects reaches the point of building the client. Once set, it stays set even if
     * the request that follows fails. The null check in retrieveHierarchy therefore only catches a
     * connects that was never run or that failed before this point.
     */
    public RestClient getWinkRestClient() {
        return winkRestClient;
    }

    /**
     * Entry point for RHEV-M API.
     */
    private API apiEntryPoint = null;

    /**
     * URL to API entry point.
     */
    private String apiEntryPointUrl = null;

    /**
     * Set from the parsed URL before any request is made, so after a failed connect it holds the
     * last attempted address. retrieveHierarchy uses it only in log messages.
     */
    public String getApiEntryPointUrl() {
        return apiEntryPointUrl;
    }

    /**
     * Overwritten by the constructor. When true, createClientConfig also installs the
     * certificate-ignoring setup on top of the hostname bypass, which is always applied.
     */
    private boolean ignoreCertificates = true;

    public RhevmConnector(boolean ignoreCertificates) {
        this.ignoreCertificates = ignoreCertificates;
    }

    /**
     * Connects to the RHEV-M v3 API using basic authentication.
     */
    @Override
    public void connects(String url, String login, String password,
        int timeoutValue) throws VmManagerException {

        LT.entry(CLASS_NAME, "connect");

        try {
            // Builds the Wink config with the connect timeout. The static FakeManagerTrustAllCerts
            // calls inside createClientConfig run here, before any request is sent.
            ClientConfig clientConfig = createClientConfig(timeoutValue);
            BasicAuthSecurityNoOpHandler secHandler =
                new BasicAuthSecurityNoOpHandler();

            // Parsing only validates the string: a bad value raises MalformedURLException,
            // reported as CODIF8197E. The Wink resource below is still created from the original
            // url string, not from urlAddress.
            URL urlAddress = new URL(url);
            apiEntryPointUrl = urlAddress.toString();

            secHandler.setUserName(login);
            secHandler.setPassword(password);

            // The basic-auth handler is the only handler in the chain, so every request from this
            // client carries the login and password set above.
            clientConfig.handlers(new ClientHandler[] { secHandler });

            winkRestClient = new RestClient(clientConfig);

            Resource resource = winkRestClient.resource(url);

            LT.info(CLASS_NAME, "connect", "Trying to connect to RHEV-M at "
                + url);

            // Silence the client's stderr output during the request
            PrintStream err = System.err;
            // System.err is JVM-wide, so while the request runs, stderr output from other threads
            // is dropped as well. The finally block restores the saved stream whether get succeeds
            // or throws.
            System.setErr(new PrintStream(new OutputStream() {
                
            	@Override
                public void write(int b) {
                }
            }));
            ClientResponse response;
            try {
                response =
                    resource.accept(new String[] { "application/xml" }).get();
            } finally {
                System.setErr(err);
            }

            // Only 200 counts as success. For example, 302 gives 302 / 100 == 3 and is logged as
            // an unsupported redirect, while 401 or 500 fall to the else branch, which also logs
            // the response body.
            int statusCode = response.getStatusCode();

            if (statusCode != 200) {
                if (statusCode / 100 == 3) {
                    LT.info(
                        CLASS_NAME,
                        "connect",
                        String
                            .format(
                                "The following response code was returned while connecting to VM Manager %s: responseCode = %s. Redirection not supported.",
                                url, statusCode));
                } else {
                    LT.info(
                        CLASS_NAME,
                        "connect",
                        String
                            .format(
                                "The following response code was returned while connecting to VM Manager %s: HTTP responseCode = %s",
                                url, statusCode));

                    LT.info(
                        CLASS_NAME,
                        "connect",
                        String.format(
                            "The following response was returned by server: %s",
                            response.getEntity(String.class)));
                }
                // A body that mentions the HTTPS scheme yields the parameter "Wrong Protocol",
                // which RhevmConnectorCommon.connect checks to skip its version fallback. Any
                // other status is reported as, for example, "HTTP 404".
                if ((response.getEntity(String.class) != null)
                    && (response.getEntity(String.class)).contains("Instead use the HTTPS scheme")) {
                    throw new VmManagerException("CODVM0002E", new Object[] { "Wrong Protocol" });
                } else {
                    throw new VmManagerException("CODVM0002E", new Object[] { "HTTP " + statusCode });
                }

            }

            // The XML body is unmarshalled into the API bean that retrieveInfo reads later. A body
            // that does not map to it ends in the ClassCastException branch.
            apiEntryPoint = response.getEntity(API.class);

        } catch (ClassCastException e) {
            LT.info(CLASS_NAME, "connect",
                "Wrong XML content, cannot cast to an java object");
            LT.error(CLASS_NAME, "connect", e);
            throw new VmManagerException("CODVM0002E", e);
        } catch (ClientWebException e) {
            // Wink error responses are logged with their status and body, then reported with the
            // url as the only parameter.
            LT.info(
                CLASS_NAME,
                "connect",
                String
                    .format(
                        "The following response code was returned while connecting to VM Manager %s: HTTP responseCode = %s",
                        url, e.getResponse().getStatusCode()));

            LT.info(
                CLASS_NAME,
                "connect",
                String
                    .format(
                        "The following response was returned by server: %s",
                        e.getResponse().getEntity(String.class)));

            throw new VmManagerException("CODVM0002E", new Object[] { url });
        } catch (ClientAuthenticationException e) {
            LT.error(CLASS_NAME, "connect", e);
            throw new VmManagerException("CODVM0003E", e);
        } catch (ClientRuntimeException e) {
            LT.error(CLASS_NAME, "connect", e);
            throw new VmManagerException("CODVM0002E", e);
        } catch (MalformedURLException e) {
            LT.info(CLASS_NAME, "connect", "Malformed url: " + url);
            LT.error(CLASS_NAME, "connect", e);
            throw new VmManagerException("CODIF8197E", e);
        } catch (VmManagerException e) {
            // The VmManagerException thrown above for a non-200 status is rethrown unchanged so
            // its code and "Wrong Protocol" parameter reach the caller. Without this branch, the
            // Exception catch below would wrap it in a new exception.
            LT.error(CLASS_NAME, "connect", e);
            throw e;
        } catch (Exception e) {
            LT.error(CLASS_NAME, "connect", e);
            throw new VmManagerException("CODVM0002E", e);
        }

        LT.info(CLASS_NAME, "connect", "Connection to RHEV-M successful.");
        LT.exit(CLASS_NAME, "connect");
    }

    /**
     * Hostname verification is bypassed both through FakeManagerTrustAllCerts and in the Wink
     * config, whatever the flag says. Only the certificate handling, set up for TLSv1.2, depends
     * on ignoreCertificates.
     */
    private ClientConfig createClientConfig(int timeoutValue) throws MalformedURLException, VmManagerException {
        FakeManagerTrustAllCerts.setIgnoreHostnameVerifier();
        
        if (ignoreCertificates) {
            FakeManagerTrustAllCerts.setIgnoreCertificates("TLSv1.2", false);
        }
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.setBypassHostnameVerification(true);
        // timeoutValue limits only establishing the connection, not reading the response.
        clientConfig.connectTimeout(timeoutValue);
        
        return clientConfig;
    }

    /**
     * @see com.ibm.license.mgmt.vmmanager.Connector#disconnect()
     */
    @Override
    public void disconnect() throws VmManagerException {

    }

    /**
     * @see com.ibm.license.mgmt.vmmanager.Connector#retrieveInfo()
     */
    @Override
    public ManagerInfo retrieveInfo() throws VmManagerException {

        LT.entry(CLASS_NAME, "retrieveInfo");

        RhevmInfo rhevmInfo = new RhevmInfo();

        try {
            // apiEntryPoint is null until connects succeeds, so calling this first raises a
            // NullPointerException, which the generic catch reports as CODVM0002E. A
            // VmManagerException from checkProductInfo passes through unchanged.
            rhevmInfo.checkProductInfo(apiEntryPoint.getProductInfo());
        } catch (VmManagerException e) {
            throw e;
        } catch (Exception e) {
            LT.error(CLASS_NAME, "connect", e);
            LT.info(CLASS_NAME, "connect",
                "Error getting RHEV-M product info.");
            throw new VmManagerException("CODVM0002E", e);
        }

        LT.exit(CLASS_NAME, "retrieveInfo");
        return rhevmInfo;
    }

    /**
     * @see com.ibm.license.mgmt.vmmanager.Connector#retrieveHierarchy(ManagerInfo
     *      info)
     */
    @Override
    public Root retrieveHierarchy(ManagerInfo info) throws VmManagerException {

        LT.entry(CLASS_NAME, "retrieveHierarchy");

        LT.info(CLASS_NAME, "retrieveHierarchy",
            "Starting a virtualization hierarchy data retrieval from RHEV-M at "
                + apiEntryPointUrl);

        // Rejects use before connects has built the client; the exception is logged and thrown
        // with the code CODVM0000E.
        if (winkRestClient == null) {
            String s = "Rest client was not properly initialized (call connect() first).";
            VmManagerException vme = new VmManagerException("CODVM0000E",
                new Object[] { s });
            LT.info(CLASS_NAME, "retrieveHierarchy", s);
            LT.error(CLASS_NAME, "retrieveHierarchy", vme);
            throw vme;
        }

        Root root = new Root();
        HierarchyBuilder hierarchyBuilder = new HierarchyBuilder(root);

        // The collector receives this connector and the builder that wraps root. The cluster step,
        // which builds the hierarchy, runs only after VM and host data have been gathered.
        DataCollector dataCollector = new DataCollector(this, hierarchyBuilder);
        dataCollector.retrieveVMsData();
        dataCollector.retrieveHostsData();
        dataCollector.retrieveClustersDataAndBuildHierarchy();

        LT.info(CLASS_NAME, "retrieveHierarchy",
            "Virtualization hierarchy successfully retrieved from RHEV-M at "
                + apiEntryPointUrl);

        LT.exit(CLASS_NAME, "retrieveHierarchy");

        // root has been filled in through hierarchyBuilder during the three collector calls.
        return root;
    }

}
