/*
 * Tests whether the Red Hat Marketplace metering endpoint can be reached with a pull secret, and
 * builds the connection settings that an export reuses. doAction uses the pull secret set
 * directly, or failing that the one stored for a computer group. It fills an
 * RhmConnectionInfoAndStatistics from system properties, sends an empty JSON POST, and maps the
 * HTTP code or the network exception to an RhmConnectionStatus. The settings, connection and
 * status are kept in fields for the caller to read afterwards. A missing pull secret is thrown as
 * SlmException, while connection failures are reported only through the status.
 */
package com.ibm.license.mgmt.core.actions.rhmexport;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionInfoAndStatistics;
import com.ibm.license.mgmt.core.actions.rhmexport.dto.RhmConnectionStatus;
import com.ibm.license.mgmt.core.actions.rhmexport.tasks.RhmConnection;
import com.ibm.license.mgmt.core.actions.rhmexport.tasks.RhmConnectionImpl;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class GetRhmConnectionAndTestAction extends AbstractAction {
    
    static final String COPYRIGHT = Copyright.COPYRIGHT;
    public static final String CLASSNAME = GetRhmConnectionAndTestAction.class.getName();
    private Long computerGroupId;
    private String pullSecret;

	/**
	 * Created at the start of the test and handed to callers such as RhmExportAction for reuse.
	 */
	RhmConnection connection;
    RhmConnectionInfoAndStatistics connectionInfo;
    RhmConnectionStatus status;
    
    @Override
    protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		// A secret set through setPullSecret takes priority; the group lookup runs only when no
		// secret was set.
		if (pullSecret == null && computerGroupId != null) {
			pullSecret = DAOFactory.getOrCreate(ComputerGroupDAO.class).getRhmPullSecretForGroup(computerGroupId);
		}

		if (pullSecret == null) {
			throw new SlmException("PullSecret is not defined for group " + computerGroupId + " - it should never happen.");
		}
		
		connectionInfo = new RhmConnectionInfoAndStatistics();
		connectionInfo.setPullSecret(pullSecret);
		
		// The configured thread count, capped at 1000.
		connectionInfo.setNumberOfThreads(getNumberOrMergerThreads(1000));
		
		connectionInfo.setProxyAddress(SlmSystem.getInstance().getProperty("rhm_proxy_address"));
		connectionInfo.setProxyPort(SlmSystem.getInstance().getProperty("rhm_proxy_port", 0));
		connectionInfo.setProxyUser(SlmSystem.getInstance().getProperty("rhm_proxy_user"));
		connectionInfo.setProxyPassword(SlmSystem.getInstance().getProperty("rhm_proxy_password"));
		connectionInfo.setRhmMeteringURL(SlmSystem.getInstance().getProperty("rhm_metering_api_url"));
		connectionInfo.setIlmtInstanceIdentifier(SlmSystem.getInstance().getProperty("rhm_lmt_instance_identifier"));
		// The flag is inverted: products with unknown values are left out unless
		// rhm_export_products_with_unknown_values is true, and it defaults to false.
		connectionInfo.setExportOnlyCalculatedProducts(!SlmSystem.getInstance().getProperty("rhm_export_products_with_unknown_values", false));
		// Timeouts are configured in seconds and stored in milliseconds, so the default of 30
		// becomes 30000.
		connectionInfo.setConnectionTimeout(SlmSystem.getInstance().getProperty("rhm_connection_timeout", 30) * 1000);
		connectionInfo.setReadTimeout(SlmSystem.getInstance().getProperty("rhm_read_timeout", 30) * 1000);
		connectionInfo.setVerifyProcessingStatus(SlmSystem.getInstance().getProperty("rhm_verify_processing_status", true));
		connectionInfo.setMaxNumberOfRetries(SlmSystem.getInstance().getProperty("rhm_max_number_of_retries", 0));
		
        try {
        	connection = new RhmConnectionImpl(connectionInfo);
        	// The body is an empty JSON object, so the reply checks the secret and URL without
        	// sending any data.
        	HttpURLConnection con = connection.sendRhmPOSTRequest(new JSONObject());
        	int code = con.getResponseCode();
			printInfo(con);

			if (code == 422) {
				// an empty request rejected as unprocessable means the pull secret itself was accepted
				status = RhmConnectionStatus.SUCCESSFUL;
        	} else if (code == 401) {
        		status = RhmConnectionStatus.INVALID_PULL_SECRET;
        	} else if (code == 200) {
        		// A 200 reply to the empty request is reported as a wrong URL. A 401 means the
        		// secret was rejected, and any other code is OTHER_PROBLEM.
        		status = RhmConnectionStatus.INVALID_URL;
        	} else {
        		status = RhmConnectionStatus.OTHER_PROBLEM;
        	}
        } catch (UnknownHostException ex) {
			status = RhmConnectionStatus.UNKNOWN_HOST;
        } catch (SocketTimeoutException ex) {
			status = RhmConnectionStatus.TIMEOUT;
        } catch (ConnectException ex) {
        	// ConnectException is a SocketException, so Java requires this handler to come before
        	// the SocketException one. The status is chosen from the lowercased message: "timed
        	// out" gives TIMEOUT and "connection refused" gives PERMISSION_DENIED.
        	if (ex.getMessage().toLowerCase().contains("timed out")) {
    			status = RhmConnectionStatus.TIMEOUT;
        	} else if (ex.getMessage().toLowerCase().contains("connection refused")) {
        		status = RhmConnectionStatus.PERMISSION_DENIED;
        	} else {
        		LT.error("Some unexpected problem occured while testing connection to RHM", ex);
        		status = RhmConnectionStatus.OTHER_PROBLEM;
        	}
        } catch (SocketException ex) {
        	LT.error("Some unexpected problem occured while testing connection to RHM", ex);
        	// Only a message containing "permission denied" is told apart; every other socket
        	// error is OTHER_PROBLEM.
        	if (ex.getMessage().toLowerCase().contains("permission denied")) {
    			status = RhmConnectionStatus.PERMISSION_DENIED;
        	} else {
        		status = RhmConnectionStatus.OTHER_PROBLEM;
        	}
        } catch (Exception e) {
        	// Any other failure, including one raised while printInfo reads the body, ends as
        	// OTHER_PROBLEM.
        	LT.error("Some unexpected problem occured while testing connection to RHM", e);
    		status = RhmConnectionStatus.OTHER_PROBLEM;
        }

        LT.info("RHM Test connection status: " + status);
		LT.exit(CLASSNAME, "doAction");
    }
    
    /**
     * Logs the response code and body. For codes of 400 and above the body is read from the error
     * stream, and nothing more is logged when the chosen stream is null.
     */
    private void printInfo(HttpURLConnection con) throws Exception {
    	LT.info("RhmConnection connection test response code: " + con.getResponseCode());
    	
    	InputStream iStream = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
		if (iStream == null) {
			return;
		}
		try(
			BufferedReader br = new BufferedReader(new InputStreamReader(iStream, "utf-8"));
		) {
			StringBuilder response = new StringBuilder();

			String responseLine = null;
			// Lines are trimmed and joined with no separator, so the body is logged as a single
			// line.
			while ((responseLine = br.readLine()) != null) {
				response.append(responseLine.trim());
			}
			LT.info("RhmConnection connection test response message: " + response.toString());
		}
	}

	/**
	 * @param maxThreads
	 * Upper limit for the number of export threads.
	 * 
	 * @return
	 * The number of threads read from SlmSystem, capped at maxThreads.
	 */
	private static int getNumberOrMergerThreads(int maxThreads) {
		// Defaults to 10 threads. A configured 1500 is cut to maxThreads, and no lower bound is
		// applied.
		int result = SlmSystem.getInstance().getProperty("rhm_number_of_export_threads", 10);

		if (result > maxThreads) {
			result = maxThreads;
		}

		return result;
	}
	
	public void setComputerGroupId(Long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}
	
	public void setPullSecret(String pullSecret) {
		this.pullSecret = pullSecret;
	}
	
	/**
	 * Null until doAction has got past the pull-secret check.
	 */
	public RhmConnectionInfoAndStatistics getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * Null until doAction has finished the test.
	 */
	public RhmConnectionStatus getStatus() {
		return status;
	}
	
	public RhmConnection getConnection() {
		return connection;
	}
}
