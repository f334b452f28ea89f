/*
 * Connects to a v4 RHEV-M REST API through a Jersey client. It first POSTs the credentials to an
 * SSO token endpoint derived from the API URL, then GETs the API root with the bearer token. It
 * keeps the response cookies and the parsed Api bean. getResourceFromURI builds every request from
 * the shared fields: token, cookies, baseURI and restClient. connects must therefore run before
 * retrieveInfo, retrieveHierarchy or any use of getResourceFromURI. HTTP and transport failures
 * become VmManagerException codes, and a "Wrong Protocol" parameter tells RhevmConnectorCommon not
 * to fall back.
 */
package com.ibm.license.mgmt.vmmanager.kvm.rhevm;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Api;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.model.RhevmInfoV4;
import com.ibm.license.mgmt.vmmanager.net.FakeManagerTrustAllCerts;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.UriBuilder;

public class RhevmConnectorV4 extends RhevmConnectorCommon {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String CLASS_NAME = RhevmConnector.class.getName();

    /**
     * Used for both the Accept and Content-Type headers of every request that getResourceFromURI
     * builds.
     */
    private static final String mediaType = MediaType.APPLICATION_XML;

    /**
     * Sent as the Accept-Language of every request.
     */
    private static final Locale locale = new Locale.Builder()
        .setLanguage("en").setRegion("US").build();

    /**
     * Set from the url passed to connects; getResourceFromURI targets it when called with null.
     */
    private URI baseURI;

    /**
     * Taken from the successful API entry response and replayed on every later request; null until
     * then.
     */
    private List<NewCookie> cookies;

    /**
     * Client for RHEV-M REST API GET calls.
     */
    private Client restClient = null;

    /**
     * Entry point for RHEV-M API.
     */
    private Api apiEntryPoint = null;

    /**
     * URL to API entry point.
     */
    private String apiEntryPointUrl = null;

    public Client getRestClient() {
        return restClient;
    }

    public String getApiEntryPointUrl() {
        return apiEntryPointUrl;
    }

    /**
     * The boolean value to check if RHEV-M certificates are ignored.
     */
    boolean ignoreCertificates = true;

    /**
     * Token for OAuth2.
     */
    private String token = null;

    public RhevmConnectorV4(boolean ignoreCertificates) {
        this.ignoreCertificates = ignoreCertificates;
    }

    /**
     * Connects to the RHEV-M v4 API using an OAuth2 token.
     */
    @Override
    public void connects(String url, String login, String password,
        int timeoutValue) throws VmManagerException {

        LT.entry(CLASS_NAME, "connect");

        try {
            // A syntactically bad url throws URISyntaxException, which only the Throwable catch
            // handles. It yields CODVM0000E with the previous baseURI, null on a first call, as
            // parameter.
            baseURI = new URI(url);
            apiEntryPointUrl = baseURI.toString();
            // The static trust setup runs before both the token request and the Jersey client are
            // used.
            FakeManagerTrustAllCerts.setIgnoreHostnameVerifier();
            if (ignoreCertificates) {
                FakeManagerTrustAllCerts.setIgnoreCertificates("TLSv1.2", false);
            }

            ClientConfig cc = new DefaultClientConfig();

            // Each call replaces any earlier client. The timeout is in milliseconds and covers
            // only connecting. Redirects are followed for the API request, unlike the token
            // request.
            restClient = Client.create(cc);
            restClient.setConnectTimeout(timeoutValue);
            restClient.setFollowRedirects(true);

            // The token must exist before the entry request because getResourceFromURI reads the
            // token field when building headers. A VmManagerException from the token request
            // passes through the catch below unchanged.
            token = requestOauth2Token(url, login, password);
            LT.info(CLASS_NAME, "connect", "Trying to connect to RHEV-M at "
                + url);

            WebResource.Builder resourseBuilder = getResourceFromURI(null);

            ClientResponse response = resourseBuilder
                .get(ClientResponse.class);

            // Non-200 handling: 401 becomes CODVM0003E, any 3xx becomes CODVM0002E, and any other
            // status logs the status and body before CODVM0002E. All of these carry baseURI as
            // parameter.
            if (response.getStatus() != 200) {

                if (response.getStatus() == 401) {
                    LT.info(
                        CLASS_NAME,
                        "login",
                        String
                            .format("It seems that invalid cridentials were provided for VM Manager %s.",
                                baseURI));

                    throw new VmManagerException("CODVM0003E",
                        new Object[] { baseURI });
                } else if (response.getStatus() / 100 == 3) {
                    LT.info(
                        CLASS_NAME,
                        "login",
                        String
                            .format(
                                "The following response code was returned while connecting to VM Manager %s: responseCode = %s. Redirection not supported.",
                                baseURI, response.getStatus()));

                    throw new VmManagerException("CODVM0002E",
                        new Object[] { baseURI });
                }

                LT.info(
                    CLASS_NAME,
                    "login",
                    String
                        .format(
                            "The following response code was returned while connecting to VM Manager %s: HTTP responseCode = %s",
                            baseURI, response.getStatus()));

                LT.info(
                    CLASS_NAME,
                    "login",
                    String.format(
                        "The following response was returned by server: %s",
                        response.getEntity(String.class)));

                throw new VmManagerException("CODVM0002E",
                    new Object[] { baseURI });

            }
            // Cookies are saved before the body is read, so later requests built by
            // getResourceFromURI send them.
            cookies = response.getCookies();
            apiEntryPoint = response.getEntity(Api.class);

        } catch (ClientHandlerException | ConnectException | SSLException  | UnknownHostException | NoRouteToHostException e) {
            // Transport failures such as refused connections, unknown hosts or TLS errors are
            // reported as CODVM0002E, with the cause kept.
            LT.error("Some communication error occured", e);
            throw new VmManagerException("CODVM0002E", e);
        } catch (VmManagerException e){
        	// Codes and parameters set above or in requestOauth2Token, including "Wrong Protocol",
        	// must reach RhevmConnectorCommon.connect unchanged.
        	throw e;
        } catch (Throwable e) {
            // Anything else, Errors included, becomes CODVM0000E; the cause is logged but not
            // attached.
            LT.error("Some unexpected error occured.");
            LT.error(CLASS_NAME, "connect", e);
            throw new VmManagerException("CODVM0000E",
                new Object[] { baseURI });
        }

        LT.info(CLASS_NAME, "connect", "Connection to RHEV-M successful.");
        LT.exit(CLASS_NAME, "connect");
    }

    /**
     * Requests an OAuth2 access token from the engine's SSO endpoint.
     */
    @SuppressWarnings({ "resource" })
    @Override
    String requestOauth2Token(String rhevmUrl, String login, String password)
        throws IOException, VmManagerException {
        String tokenUrl = rhevmUrl.substring(0, rhevmUrl.length() - 4);
        StringBuilder sb = new StringBuilder("grant_type=password");

        // Password-grant form body. Login and password are URL-encoded, so a login of "a b" is
        // sent as "a+b", and an & inside a password cannot split the form.
        sb.append("&scope=ovirt-app-api").append("&username=")
            .append(URLEncoder.encode(login, "UTF-8")).append("&password=")
            .append(URLEncoder.encode(password, "UTF-8"));
        // Content-Length counts UTF-8 bytes, not characters, so a two-byte character in a password
        // adds two.
        byte[] postData = sb.toString().getBytes(StandardCharsets.UTF_8);
        int postDataLength = postData.length;
        tokenUrl = tokenUrl + "/sso/oauth/token";
        URL url = new URL(tokenUrl);
        HttpURLConnection endPointRequestConnection = (HttpURLConnection) url
            .openConnection();

        endPointRequestConnection.setRequestMethod("POST");
        endPointRequestConnection.setDoOutput(true);
        endPointRequestConnection.setRequestProperty("Accept",
            MediaType.APPLICATION_JSON);
        endPointRequestConnection.setRequestProperty("Content-Type",
            MediaType.APPLICATION_FORM_URLENCODED);
        endPointRequestConnection.setRequestProperty("Content-Length",
            Integer.toString(postDataLength));
        // Redirects are not followed, so a 3xx response can be inspected below.
        endPointRequestConnection.setInstanceFollowRedirects(false);

        // Closing the stream completes the body; getResponseCode then reads the status.
        try (DataOutputStream dos = new DataOutputStream(
            endPointRequestConnection.getOutputStream());) {
            dos.write(postData);
        }

        int response = endPointRequestConnection.getResponseCode();
        String responseMessage = endPointRequestConnection.getResponseMessage();

        if (response != 200) {

            LT.info(CLASS_NAME, "connect", "Error getting RHEV-M token. "
                + responseMessage);
            if (response / 100 == 3) {
                String location = endPointRequestConnection.getHeaderField("Location");
                LT.info(CLASS_NAME,  String.format("Connection to VM Manager returned Redirection to new location: '%s'. Response code (%s). Redirection is not supported.",
                                location, response));

                // A redirect to a different scheme, for example from an http token URL to an https
                // Location, yields "Wrong Protocol", which stops the version fallback. A malformed
                // Location is ignored and the generic error below applies.
                if (location != null && !location.isEmpty()) {
                    try {
                        if (!(new URL(location)).getProtocol().equals(url.getProtocol())) {
                            
                            throw new VmManagerException("CODVM0002E", new Object[] { "Wrong Protocol" });
                                
                        }
                    } catch (MalformedURLException malformedUrlException) {

                    }
                }

            }
            // getErrorStream can return null when there is no body to read, in which case body
            // logging and the access_denied check are skipped.
            InputStream is = endPointRequestConnection.getErrorStream();
            if (is != null) {
                StringBuffer content = new StringBuffer();
                String line = null;
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                while ((line = in.readLine()) != null) {
                    content.append(line);
                }

                if (content.length() > 0) {
                    LT.info(
                        CLASS_NAME,
                        "requestOauth2Token",
                        String
                            .format(
                                "The following response was returned by server: %s",
                                content));

                    // A denied login maps to CODVM0003E without parameters.
                    if (content.indexOf("access_denied") > -1) {
                        throw new VmManagerException("CODVM0003E");
                    }
                }

            }

            // Otherwise the status and message, for example "404 Not Found", become the parameter
            // of CODVM0002E.
            throw new VmManagerException("CODVM0002E", new Object[] { response
                + " " + responseMessage });
        }
        String accessToken = null;

        // On 200, the access_token field of the JSON body is returned. A read failure is only
        // logged, and a read failure or missing field leaves the result null.
        try (InputStream tokenRequestStream = endPointRequestConnection
            .getInputStream();) {
            JSONObject tokenRequestResult = JSONObject
                .parse(tokenRequestStream);
            accessToken = (String) tokenRequestResult.get("access_token");

        } catch (IOException ioException) {
            LT.error(CLASS_NAME, "requestOauth2Token", ioException);
            LT.info(CLASS_NAME, "requestOauth2Token",
                "Error getting RHEV-M token, response code is ok, "
                    + "but problems to read json from server response");
        }
        return accessToken;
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

        RhevmInfoV4 rhevmInfo = new RhevmInfoV4();

        try {
            // apiEntryPoint is null until connects succeeds, so an early call ends as CODVM0002E
            // through the generic catch.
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

        // Rejects use before connects has built the client, with the code CODVM0000E.
        if (restClient == null) {
            String s = "Rest client was not properly initialized (call connect() first).";
            VmManagerException vme = new VmManagerException("CODVM0000E",
                new Object[] { s });
            LT.info(CLASS_NAME, "retrieveHierarchy", s);
            LT.error(CLASS_NAME, "retrieveHierarchy", vme);
            throw vme;
        }

        Root root = new Root();
        HierarchyBuilderV4 hierarchyBuilder = new HierarchyBuilderV4(root);

        // The collector receives this connector, whose public getters and getResourceFromURI
        // expose the connection state. The cluster step that builds the hierarchy runs after VM
        // and host data are gathered.
        DataCollectorV4 dataCollector = new DataCollectorV4(this,
            hierarchyBuilder);
        dataCollector.retrieveVMsData();
        dataCollector.retrieveHostsData();
        dataCollector.retrieveClustersDataAndBuildHierarchy();

        LT.info(CLASS_NAME, "retrieveHierarchy",
            "Virtualization hierarchy successfully retrieved from RHEV-M at "
                + apiEntryPointUrl);

        LT.exit(CLASS_NAME, "retrieveHierarchy");

        return root;
    }

    /**
     * Targets baseURI when given null, otherwise the given absolute URI string. It adds the bearer
     * token, the Version 4 header, XML media types, any saved cookies and en-US. Each call returns
     * a fresh builder, and restClient must already have been created by connects.
     */
    public WebResource.Builder getResourceFromURI(String asd) throws URISyntaxException {
        URI uri = null;

        if (asd == null) {
            uri = getBuilder().build();
        } else {
            uri = new URI(asd);
        }

        WebResource.Builder resourseBuilder = restClient.resource(uri).getRequestBuilder();
        if (token != null) {
            resourseBuilder.header("Authorization", "Bearer " + token);
        } else {
            resourseBuilder.header("Authorization", "Bearer " + token);
        }
        resourseBuilder.header("Version", "4");
        resourseBuilder.accept(mediaType).type(mediaType);
        if (cookies != null) {
            for (NewCookie cookie : cookies) {
                resourseBuilder.cookie(cookie);
            }
        }
        resourseBuilder.acceptLanguage(new Locale[] { locale });

        return resourseBuilder;
    }

    /**
     * Each call starts a new builder from baseURI, so no path state is shared between requests.
     */
    private UriBuilder getBuilder() {
        return UriBuilder.fromUri(this.baseURI);
    }
}
