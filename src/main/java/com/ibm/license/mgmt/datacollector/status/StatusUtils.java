/*
 * Turns connection errors into Status values and prints a status report for each configured VM
 * manager to the console. convertExceptionToStatus picks a status from the exception's error code.
 * For credential failures it weighs the failure count stored in the VMStatus against the
 * configured limit on subsequent login failures. printStatus goes through every VM configuration
 * and loads its saved status, or builds a PENDING one when none is stored. It then prints labelled
 * lines whose status text and comment come from label keys chosen by switching on the status.
 */
package com.ibm.license.mgmt.datacollector.status;

import com.ibm.ilmt.core.datacollector.dto.model.Status;
import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.license.mgmt.datacollector.configuration.Configuration;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationManager;
import com.ibm.license.mgmt.datacollector.configuration.VMConfiguration;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.status.fromUI.VMManagerElement;
import com.ibm.license.mgmt.datacollector.status.impl.XmlPersistenceStatusManager;
import com.ibm.license.mgmt.datacollector.status.model.DateAdapter;
import com.ibm.license.mgmt.datacollector.status.model.VMStatus;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

public class StatusUtils implements VMManagerElement
{
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = StatusUtils.class.getName();

	public static Status convertExceptionToStatus(VmManagerException e, VMStatus vmStatus) throws DataCollectorException
	{
		// Any error code not matched below keeps this UNKNOWN_PROBLEM default.
		Status status = Status.UNKNOWN_PROBLEM;
		if (e.getErrorCode().equals("CODVM0003E")) 
		{
			int attempt = vmStatus.getFailuresNumber();
			// Suspension applies only when the configured maximum is positive; a maximum of zero
			// or less keeps returning INVALID_CREDENTIALS_ATTEMPTING. With a maximum of 3, a
			// stored failure count of 2 gives 2 + 1 >= 3 and suspends the manager, while a count
			// of 1 gives 2 and keeps it attempting.
			if (ConfigurationManager.getConfiguration().getMainConfiguration().getMaxSubsequentLoginFailures() > 0
					&& (attempt + 1 >= ConfigurationManager.getConfiguration().getMainConfiguration()
							.getMaxSubsequentLoginFailures()))
			{
				status = Status.INVALID_CREDENTIALS_SUSPENDED;

				LT.info(CLASS_NAME, "convertToStatusCode", String.format("Number of failures exceeded for manager: %s", vmStatus.getFileName()));
			}
			else
			{
				status = Status.INVALID_CREDENTIALS_ATTEMPTING;
			}
		}
		else if (e.getErrorCode().equals("CODVM0002E")) 
		{
			status = Status.CONNECTION_FAILED;
		}
		else if (e.getErrorCode().equals("CODVM0006E")) 
		{
			status = Status.HARD_TIMEOUT_SUSPENDED;
		}

		// Logs the status that was chosen, including the UNKNOWN_PROBLEM default for unmatched
		// codes.
		LT.info(CLASS_NAME, "convertErrorCodeToStatus", String.format("Resolved status: %s", status.value()));
		return status;
	}

	public static void printStatus(Configuration configuration)
	{
		for (VMConfiguration conf : configuration.getVmConfiguraions())
		{
			VMStatus status = null;

			status = XmlPersistenceStatusManager.getVMStatus(conf.getFileName());

			// A manager with no saved status is shown as PENDING, so every configured manager
			// still gets a full block of lines. The VMStatus built here is only printed and is not
			// saved.
			if (status == null)
			{
				status = new VMStatus();
				status.setFileName(conf.getFileName());
				status.setStatus(Status.PENDING);
			}
			printStatus(status, conf);
		}
		System.out.println();
	}

	/**
	 * Prints a blank separator line and then one labelled line per field. The URL and login come
	 * from the configuration, while the dates, status and comment come from the saved status.
	 */
	private static void printStatus(VMStatus status, VMConfiguration conf)
	{
		System.out.println();

		CLILogger.printLabelString("vmman.status.vmmanager", new Object[] { status.getFileName() });
		CLILogger.printLabelString("vmman.status.status", new Object[] { getStatusText(status.getStatus()) });
		CLILogger.printLabelString("vmman.status.URL", new Object[] { conf.getUrl() });
		CLILogger.printLabelString("vmman.status.login", new Object[] { conf.getLogin() });
		CLILogger.printLabelString("vmman.status.lastSuccessfullScan",
				new Object[] { DateAdapter.dataToString(status.getLastSuccessfullScan()) });
		CLILogger.printLabelString("vmman.status.lastScanAttempt",
				new Object[] { DateAdapter.dataToString(status.getLastScanAttempt()) });
		CLILogger.printLabelString("vmman.status.lastTransferDate",
				new Object[] { DateAdapter.dataToString(status.getLastDataTransfer()) });
		CLILogger.printLabelString("vmman.status.comment", new Object[] { getStatusComment(status) });
	}

	private static String getStatusComment(VMStatus status)
	{
		String textKey = "";
		// Each handled status maps to a ".HintText" label key. Statuses not listed give an empty
		// comment, and DUPLICATED_ID is formatted by a separate message instead of a label.
		switch (status.getStatus())
		{
		case CONNECTION_FAILED:
			textKey = "PanelMain.StatusConnectionFailed.HintText";
			break;
		case INVALID_CREDENTIALS_ATTEMPTING:
			textKey = "PanelMain.StatusInvalidCredentialsAttempting.HintText";
			break;
		case INVALID_CREDENTIALS_SUSPENDED:
			textKey = "PanelMain.StatusInvalidCredentialsSuspended.HintText";
			break;
		case OK:
			textKey = "PanelMain.StatusOK.HintText";
			break;
		case PARTIALLY_OK:
			textKey = "PanelMain.StatusPartiallyOK.HintText";
			break;
		case OK_DUPLICATED_UUIDS_DISCARDED:
			textKey = "PanelMain.StatusOKDuplicatedUUID.HintText";
			break;
		case PENDING:
			textKey = "PanelMain.StatusPending.HintText";
			break;
		case DUPLICATED_ADDRESS:
			textKey = "PanelMain.StatusDuplicatedIP.HintText";
			break;
		case HARD_TIMEOUT_SUSPENDED:
			textKey = "PanelMain.StatusHardTimeoutError.HintText";
			break;
		case UNKNOWN_PROBLEM:
			textKey = "PanelMain.StatusUnknownProblem.HintText";
			break;
		case DUPLICATED_ID:
			return getDuplicatedIDStatusComment(status);
		default:
			return "";

		}

		Object[] msgParams = null;

		// Without params the label is looked up with null arguments. For
		// INVALID_CREDENTIALS_SUSPENDED the failure count is passed before the params, so that
		// label's placeholders take the count first.
		if (status.getParams() != null)
		{
			if (status.getStatus().equals(Status.INVALID_CREDENTIALS_SUSPENDED))
			{
				msgParams = new Object[] { status.getFailuresNumber(), status.getParams() };
			}
			else
			{
				msgParams = new Object[] { status.getParams() };
			}
		}

		return CLILogger.getLabelString(textKey, msgParams);
	}

	/**
	 * Builds the comment for DUPLICATED_ID from message CODSV0018I, with the status params as its
	 * only argument.
	 */
	private static String getDuplicatedIDStatusComment(VMStatus status)
	{
		return CLILogger.getMessage("CODSV0018I", new Object[] { status.getParams() })
				.getText();
	}

	/**
	 * Uses the same status-to-key mapping as getStatusComment but with ".Text" keys, so a new
	 * Status value needs a case in both switches. A null status makes the switch throw
	 * NullPointerException.
	 */
	private static String getStatusText(Status status)
	{
		String textKey = "";

		switch (status)
		{
		case CONNECTION_FAILED:
			textKey = "PanelMain.StatusConnectionFailed.Text";
			break;
		case INVALID_CREDENTIALS_ATTEMPTING:
			textKey = "PanelMain.StatusInvalidCredentialsAttempting.Text";
			break;
		case INVALID_CREDENTIALS_SUSPENDED:
			textKey = "PanelMain.StatusInvalidCredentialsSuspended.Text";
			break;
		case OK:
			textKey = "PanelMain.StatusOK.Text";
			break;
		case PARTIALLY_OK:
			textKey = "PanelMain.StatusPartiallyOK.Text";
			break;
		case OK_DUPLICATED_UUIDS_DISCARDED:
			textKey = "PanelMain.StatusOKDuplicatedUUID.Text";
			break;
		case PENDING:
			textKey = "PanelMain.StatusPending.Text";
			break;
		case DUPLICATED_ADDRESS:
			textKey = "PanelMain.StatusDuplicatedIP.Text";
			break;
		case HARD_TIMEOUT_SUSPENDED:
			textKey = "PanelMain.StatusHardTimeoutError.Text";
			break;
		case UNKNOWN_PROBLEM:
			textKey = "PanelMain.StatusUnknownProblem.Text";
			break;
		case DUPLICATED_ID:
			// DUPLICATED_ID takes its text from message CODSV0017I, which has no arguments, rather
			// than from a label key.
			return CLILogger.getMessage("CODSV0017I", null).getText();
		default:
			return "";
		}
		return CLILogger.getLabelString(textKey);
	}
}
