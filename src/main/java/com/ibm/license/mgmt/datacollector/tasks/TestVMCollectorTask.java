/*
 * Connects to a VM manager, retrieves its information and disconnects, reporting the outcome
 * through CLI messages and the two public static fields. Duplicate and duplicate-ID configurations
 * are handled without any connection attempt. When parameter fixing is enabled, a failed attempt
 * leads to a retry with parameters from provideNewParametersToFixConfigurationMistakes, up to the
 * configured number of extra attempts. Parameters that succeed after a change are written back to
 * the configuration and saved. The static fields are shared by all instances, and each attempt
 * overwrites them.
 */
package com.ibm.license.mgmt.datacollector.tasks;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationManager;
import com.ibm.license.mgmt.datacollector.configuration.VMConfiguration;
import com.ibm.license.mgmt.datacollector.status.model.VMStatus;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.license.mgmt.vmmanager.ConnectionParameters;
import com.ibm.license.mgmt.vmmanager.Connector;
import com.ibm.license.mgmt.vmmanager.ConnectorFactory;

import java.util.Date;
import java.util.Optional;

public class TestVMCollectorTask extends VMCollectorTask
{
	private static final String CLASS_NAME = TestVMCollectorTask.class.getName();

	/**
	 * Set on every connection attempt and shared across instances, so it holds the outcome of the
	 * most recent attempt.
	 */
	public static boolean connectionSuccess = true;
	/**
	 * Holds the ordinal of connStatus after the last failed attempt and is not reset when an
	 * attempt succeeds.
	 */
	public static int ErrorCode=0;

	/**
	 * Creates new class instance.
	 * 
	 * @see VMCollectorTask#VMCollectorTask(VMConfiguration,String,int)
	 */
	public TestVMCollectorTask(VMConfiguration configuration, String scanOutputDir, int intervalInMinutes)
	{
		super(configuration, scanOutputDir, intervalInMinutes);
	}

	@Override
	public void processTask() throws Exception
	{
		// The status is fetched first because the duplicate handlers and updateConnectionStatus
		// both work on it.
		VMStatus status = setStatus();
	
		Date scanDate = new Date();
		
        // Duplicate configurations return here before any connection is attempted.
        if (configuration.isDuplicate())
        {
        	handleDuplicateConfiguration(status, scanDate);
        	return;
        }
		      
		if(configuration.isDuplicatedID())
		{
			handleDuplicateIDConfiguration(status);
			return;
		}
		      
       		     
		//connectionParameters will be updated in case of target connection failure
		ConnectionParameters connectionParameters = createConfigurationProperties();

		Exception firstConnectionException = null;
		int connectionNumber = 0;

		boolean connectionSuccessful = false;
		boolean unprocessableData = false;
		boolean fixParametersEnabled = ConfigurationManager.getConfiguration().getMainConfiguration()
				.isFixParametersEnabled();

		configurationResolver = new ConfigurationMistakesResolver(configuration.getManagerType(),
				ConfigurationManager.getConfiguration().getMainConfiguration().isHttpConnectionAllowed());

		int fixParametersAttempts = ConfigurationManager.getConfiguration().getMainConfiguration()
				.getFixParametersAttempts();
		// Runs at most fixParametersAttempts + 1 times; with 2 fix attempts, connectionNumber
		// takes the values 0, 1 and 2.
		for (; connectionNumber <= fixParametersAttempts; connectionNumber++)
		{
			try
			{
				Connector connector = ConnectorFactory.createConnector(connectionParameters,
						ConfigurationManager.getConfiguration().getMainConfiguration().isTrustAllCertificates(), false,
						null, false, false);
				
					connector.connect(connectionParameters.getUrl(), connectionParameters.getLogin(), getPassword(),
							getTimeout());
					// The flag is set as soon as connect returns, so a later failure in
					// retrieveInfo or disconnect counts as unprocessable data rather than a failed
					// connection.
					connectionSuccessful = true;
					connectionSuccess = true;
					// Saves the parameters only when they differ from the originals, which is the
					// case only after the first attempt.
					if (connectionNumber > 0)
					{
						writeParametersToConfiguration(connectionParameters);
						saveUpdatedVMConfig();
					}
					
					connector.retrieveInfo();
		
					connector.disconnect();
					
					CLILogger.printAndLogMessage("CODUI0046I",
							new Object[] { configuration.getFileName() }, "processTask");
			}
			catch (Exception e)
			{	
				updateConnectionStatus(e, status);
				
				// CODVM0002E clears the flag even if connect had succeeded in this iteration, so
				// the failure is treated as a connection failure and the loop may retry.
				if (e instanceof VmManagerException
						&& "CODVM0002E".equals(((VmManagerException) e).getErrorCode()))
				{
					connectionSuccessful = false;
				}
				
				ErrorCode=connStatus.ordinal();
				connectionSuccess=false;

				LT.info(CLASS_NAME, "processTask()", String.format(
						"(%s): Exception while testing connection to VM Manager URL: %s", configuration.getFileName(),
						configuration.getUrl()));

				LT.error(CLASS_NAME, "processTask()", e);

				// The first attempt registers the original parameters with the resolver and keeps
				// its exception for the final report.
				if (connectionNumber == 0)
				{
					configurationResolver.addConnectionParametersToAttemptedSet(connectionParameters);
					firstConnectionException = e;
				}
				// An exception after a successful connect replaces the stored exception, so the
				// final message reports the data failure instead.
				if (connectionSuccessful)
				{
					unprocessableData = true;
					LT.debug(CLASS_NAME, "processTask()",
							"successful test connection found but basic data retrieval failed");
					firstConnectionException = e;
				}

				if (connectionNumber <= fixParametersAttempts)
				{
					CLILogger.logMessage(e instanceof VmManagerException ? ((VmManagerException) e).getErrorCode()
							: "CODVM0000E", new Object[] { configuration.getFileName() }, "processTask()");
				}
			}
			
			// Stops after one attempt when fixing is disabled, or as soon as a connection
			// succeeds.
			if (!fixParametersEnabled || connectionSuccessful)
			{
				break;
			}
			
			// An empty result means the resolver has no more candidates, which ends the loop.
			Optional<ConnectionParameters> newParamsOptional = provideNewParametersToFixConfigurationMistakes(connectionParameters);
			if (newParamsOptional.isPresent()) 
			{
				connectionParameters = newParamsOptional.get();
			} 
			else 
			{
				break;
			}
		}

		// The final message uses the error code of the stored exception, or CODVM0000E when that
		// exception is not a VmManagerException.
		if (!connectionSuccessful || unprocessableData)
		{
			CLILogger.printAndLogMessage(
					firstConnectionException instanceof VmManagerException ? ((VmManagerException) firstConnectionException).getErrorCode()
							: "CODVM0000E", new Object[] { configuration.getFileName() },
					"processTask()");
		}

	}
	
	

}
