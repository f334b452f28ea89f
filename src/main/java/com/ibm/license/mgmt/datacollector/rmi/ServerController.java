package com.ibm.license.mgmt.datacollector.rmi;

import com.ibm.license.mgmt.datacollector.configuration.Configuration;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationManager;
import com.ibm.license.mgmt.datacollector.configuration.MainConfiguration;
import com.ibm.license.mgmt.datacollector.configuration.VMConfiguration;
import com.ibm.license.mgmt.datacollector.configuration.VmConfigurationsUniquenessValidator;
import com.ibm.license.mgmt.datacollector.exception.AbstractVMMANException;
import com.ibm.license.mgmt.datacollector.status.CompletionStatusNotifierThread;
import com.ibm.license.mgmt.datacollector.tasks.VMCollectorTask;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.scheduler.SchedulerService;
import com.ibm.license.mgmt.scheduler.Task;
import com.ibm.license.mgmt.scheduler.impl.SchedulerServiceImpl;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Controls the running collector for the requests of the control socket: stops it, or reloads its
 * configuration and restarts the data collection with a new scheduler.
 */
public class ServerController {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = ServerController.class.getName();

	private final Configuration configuration;

	private SchedulerService scheduler;

	/**
	 * Volatile so that isActing, which takes no lock, sees the change made by stop.
	 */
	private volatile boolean acting = true;

	/**
	 * @param scheduler
	 *            the scheduler running the collector tasks of the configuration
	 */
	public ServerController(Configuration configuration, SchedulerService scheduler) {
		this.configuration = configuration;
		this.scheduler = scheduler;
	}

	/**
	 * @return <code>false</code> once the collector has been told to stop
	 */
	public boolean isActing() {
		return acting;
	}

	/**
	 * Stops the scheduling of collector tasks (runs already started end) and wakes the control socket so
	 * that it stops accepting requests.
	 * 
	 * @return <code>false</code> when the collector was stopping already
	 */
	synchronized boolean stop() {
		// After a stop, acting stays false, so reloadConfiguration refuses too.
		if (!acting) {
			return false;
		}
		acting = false;
		scheduler.shutdown();
		CompletionStatusNotifierThread.stopAll();
		int port = configuration.getMainConfiguration().getPort();
		// Connecting to the own control port and closing at once wakes the control socket's accept
		// so it sees that acting is false. A failure is logged, and the stop still reports true.
		try (Socket wakeUp = new Socket(InetAddress.getLoopbackAddress(), port)) {
			LT.info(CLASS_NAME, "stop()", "Collector stopping, control socket on port " + port + " closes."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} catch (IOException e) {
			LT.error(CLASS_NAME, "stop()", e); //$NON-NLS-1$
		}
		return true;
	}

	/**
	 * Reads the configuration again (applying the JSON configuration file first, when given) and restarts
	 * the data collection with it.
	 * 
	 * @return {@link RMIInterface#SUCCESS}, or the text of the error (the old configuration then stays)
	 */
	synchronized String reloadConfiguration(String jsonFilePath) {
		// No reload once stopped, so a new scheduler cannot replace the shut one.
		if (!acting) {
			return RMIInterface.FAILURE;
		}
		try {
			// A failing reload returns before the scheduler is touched, so the old tasks keep
			// running.
			configuration.reload(jsonFilePath);
		} catch (AbstractVMMANException e) {
			LT.error(CLASS_NAME, "reloadConfiguration(String)", e); //$NON-NLS-1$
			// The text the user would read for that message code, sent back to the client.
			return CLILogger.getMessage(e.getErrorCode(), e.getParameters()).getText();
		} catch (IOException e) {
			LT.error(CLASS_NAME, "reloadConfiguration(String)", e); //$NON-NLS-1$
			return e.toString();
		}
		MainConfiguration mainConfiguration = configuration.getMainConfiguration();
		// Both checks run before any task is made; the loop reads isDuplicate and isDuplicatedID.
		VmConfigurationsUniquenessValidator.checkUniquenessOfURLs(mainConfiguration, configuration.getVmConfiguraions());
		VmConfigurationsUniquenessValidator.checkUniquenessOfIDs(mainConfiguration, configuration.getVmConfiguraions());
		ConfigurationManager.initializeConfiguration(configuration);

		// The old scheduler and notifiers stop only after the new configuration has been read and
		// checked.
		scheduler.shutdown();
		CompletionStatusNotifierThread.stopAll();
		scheduler = new SchedulerServiceImpl(mainConfiguration.getThreadPoolSize(), null);
		// Given the number of VM configurations before any task of them is made.
		VMCollectorTask.setupStaticFields(configuration.getVmConfiguraions().size());
		for (VMConfiguration vmConfiguration : configuration.getVmConfiguraions()) {
			Task task = new VMCollectorTask(vmConfiguration, mainConfiguration.getScanOutputDir(), mainConfiguration.getPoolingTimeInterval());
			// A configuration with a duplicate URL or ID runs once; the others run at the pooling
			// interval.
			if (vmConfiguration.isDuplicate() || vmConfiguration.isDuplicatedID()) {
				scheduler.submitTask(task);
			} else {
				scheduler.submitTaskAtFixedRate(task);
			}
		}
		// A new notifier on the new scheduler, since stopAll ended the old ones.
		new Thread(new CompletionStatusNotifierThread(scheduler, mainConfiguration.getPoolingTimeInterval())).start();
		LT.info(CLASS_NAME, "reloadConfiguration(String)", "Configuration reloaded, " //$NON-NLS-1$ //$NON-NLS-2$
				+ configuration.getVmConfiguraions().size() + " VM configurations scheduled."); //$NON-NLS-1$
		return RMIInterface.SUCCESS;
	}
}
