package com.ibm.license.mgmt.datacollector.util;

import com.ibm.license.mgmt.datacollector.Runner;
import com.ibm.license.mgmt.datacollector.common.CollectorCodes;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Runner utility and output class.
 */
public class CommandLineRunner {

	/**
	 * Class name.
	 */
	private static final String CLASS_NAME = CommandLineRunner.class.getName();

	/**
	 * Checks whether the current OS is Windows. Exits the program if the OS is neither Windows nor Linux.
	 *
	 * @return true for Windows, false for Linux
	 */
	public static boolean isWindowsOS() {
		// A missing os.name property gives null here, which falls through to the exit branch
		// below.
		String osName = System.getProperty("os.name") == null ? null : System.getProperty("os.name").toLowerCase(Locale.US);
		if (osName != null && osName.contains("windows")) {
			return true;
		} else if (osName != null && osName.contains("linux")) {
			return false;
		} else {
			// Neither Windows nor Linux: the run cannot go on, so the error is logged and the JVM
			// stops.
			CLILogger.printAndLogMessage("CODSV0010E", new Object[] { osName }, "installOrRemoveService()");
			Runner.setErrorOccured();
			// The exit code is the enum constant's ordinal, so reordering ExitCode changes the
			// value callers see.
			System.exit(CollectorCodes.ExitCode.EXECUTION_ERROR.ordinal());
			// Never reached at runtime after System.exit; it only satisfies the compiler's return
			// requirement.
			return false;
	    }
	
	}
	
	/** Just calls runProcess with output and original command logging enabled.
	 * @param command
	 * @return
	 * @throws DataCollectorException
	 */
	public static ProcessResult runProcess(String command, boolean runCommandFromTmpFile, boolean logFailure) throws DataCollectorException {	
		// Output logging and logging of the full command text are both switched on here.
		return runProcess(command, runCommandFromTmpFile, logFailure, true, true);
	}
	
	
	/**
	 * Runs command and logs result outputs.
	 *
	 * @param command
	 *            the command
	 * @return process result in case of success
	 * @throws DataCollectorException
	 *             the data collector exception if there was an error encountered
	 *             when running the command
	 */
	public static ProcessResult runProcess(String[] command, boolean runCommandFromTmpFile, boolean logFailure, boolean logOutputs, boolean logOriginalCommand) throws DataCollectorException {
		// The array is executed as given, without a shell, and runCommandFromTmpFile is not used
		// in this overload.
		final String METHOD_SIGNATURE = "runProcess(String)"; //$NON-NLS-1$
		try {
			Process process = Runtime.getRuntime().exec(command);

			process.waitFor();
		
			// Loading commands result from the inputstream
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = null;
			// read the standard output of the process
			StringBuilder sbOut = new StringBuilder();
			// Limiting to the maximum number of line for possibly buggy method
			// calls
			int counter = Integer.MAX_VALUE;
			// The counter starts at Integer.MAX_VALUE, so in practice the whole stream is read.
			while (counter > 0 && (line = reader.readLine()) != null) {
				counter--;
				sbOut.append(line);
				sbOut.append("\n"); //$NON-NLS-1$
			}

			// Standard output is read to the end before standard error is opened.
			reader.close();

			reader = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));
			StringBuilder sbErr = new StringBuilder();
			// Limiting to the maximum number of line for possibly buggy method
			// calls
			counter = Integer.MAX_VALUE;
			while (counter > 0 && (line = reader.readLine()) != null) {
				counter--;
				sbErr.append(line);
				sbErr.append("\n"); //$NON-NLS-1$
			}
			
			reader.close();
			
			if (logOutputs)
				LT.info(CLASS_NAME,
					METHOD_SIGNATURE,
					"Command: '" + (logOriginalCommand?String.join(" ", command):"<edited>") + "' executed. Return code: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ process.exitValue() + ", command output: '" + sbOut.toString().trim() //$NON-NLS-1$
					+ "', command error output: '" + sbErr.toString().trim() //$NON-NLS-1$
					+ "'"); //$NON-NLS-1$
			// Both outputs are trimmed, so the trailing newline added per line is dropped; empty
			// output gives "".
			return new ProcessResult(sbOut.toString().trim(), sbErr.toString()
					.trim(), process.exitValue());
		} catch (IOException e) {
			if (logFailure)	
				LT.error(CLASS_NAME, METHOD_SIGNATURE, e);
			// IO and interrupt failures are both rethrown under the same message code, with the
			// cause's message only.
			throw new DataCollectorException("CODSV0011E",
					e.getMessage());
		} catch (InterruptedException e) {
			if (logFailure)	
				LT.error(CLASS_NAME,METHOD_SIGNATURE,e);
			throw new DataCollectorException("CODSV0011E",
					e.getMessage());
		}
	}
	
	/**
	 * Runs command and logs result outputs.
	 *
	 * @param command
	 *            the command
	 * @return process result in case of success
	 * @throws DataCollectorException
	 *             the data collector exception if there was an error encountered
	 *             when running the command
	 */
	public static ProcessResult runProcess(String command, boolean runCommandFromTmpFile, boolean logFailure, boolean logOutputs, boolean logOriginalCommand) throws DataCollectorException {
		final String METHOD_SIGNATURE = "runProcess(String)"; //$NON-NLS-1$
		try {
			Process process = null;
			// On Windows the command text is written to a batch file and run from there; elsewhere
			// it goes to exec directly.
			if (runCommandFromTmpFile && isWindowsOS()) {
				// Every call uses the same fixed file name in the home path, so any leftover file
				// is removed before writing.
				String fileName = ConfigurationHelper.getHomePath() + File.separator + "tmpCommandRun.bat";
				File f = new File(fileName);
				if (f.exists())
					f.delete();
				f.createNewFile();
				PrintWriter out = null;
				try {
					out = new PrintWriter(f);
					out.print(command);
					out.flush();
				} finally {
					if (out != null)
						out.close();
				}

				// Quoted so a home path containing spaces is passed as a single program path.
				process = Runtime.getRuntime().exec("\"" + fileName + "\"");
			} else
				process = Runtime.getRuntime().exec(command);

			// The exit value read below is valid only once waitFor has returned.
			process.waitFor();
		
			// Loading commands result from the inputstream
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = null;
			// read the standard output of the process
			StringBuilder sbOut = new StringBuilder();
			// Limiting to the maximum number of line for possibly buggy method
			// calls
			int counter = Integer.MAX_VALUE;
			while (counter > 0 && (line = reader.readLine()) != null) {
				counter--;
				sbOut.append(line);
				sbOut.append("\n"); //$NON-NLS-1$
			}

			reader.close();

			reader = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));
			StringBuilder sbErr = new StringBuilder();
			// Limiting to the maximum number of line for possibly buggy method
			// calls
			counter = Integer.MAX_VALUE;
			while (counter > 0 && (line = reader.readLine()) != null) {
				counter--;
				sbErr.append(line);
				sbErr.append("\n"); //$NON-NLS-1$
			}
			
			reader.close();
			
			if (logOutputs)
				LT.info(CLASS_NAME,
					METHOD_SIGNATURE,
					"Command: '" + (logOriginalCommand?command:"<edited>") + "' executed. Return code: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ process.exitValue() + ", command output: '" + sbOut.toString().trim() //$NON-NLS-1$
					+ "', command error output: '" + sbErr.toString().trim() //$NON-NLS-1$
					+ "'"); //$NON-NLS-1$
			return new ProcessResult(sbOut.toString().trim(), sbErr.toString()
					.trim(), process.exitValue());
		} catch (IOException e) {
			if (logFailure)	
				LT.error(CLASS_NAME, METHOD_SIGNATURE, e);
			throw new DataCollectorException("CODSV0011E",
					e.getMessage());
		} catch (InterruptedException e) {
			if (logFailure)	
				LT.error(CLASS_NAME,METHOD_SIGNATURE,e);
			throw new DataCollectorException("CODSV0011E",
					e.getMessage());
		} finally {
			// Runs on success and on failure, so the batch file never outlives the call; it checks
			// the same two conditions as the write step.
			if (runCommandFromTmpFile && isWindowsOS()) {
				String fileName = ConfigurationHelper.getHomePath() + File.separator + "tmpCommandRun.bat";
				File f = new File(fileName);
				if (f.exists())
					f.delete();
			}
		}
	}
	/**
	 * Process execution result both outputs and result code.
	 * 
	 */
	public static class ProcessResult {

		/**
		 * Output result.
		 */
		private final String output;

		/**
		 * Error output result.
		 */
		private final String outputErr;

		/**
		 * Return code after process execution.
		 */
		private final int returnCode;

		/**
		 * Package-private constructor.
		 * 
		 * @param output
		 *            the process output
		 * @param outputErr
		 *            the process error output
		 * @param returnCode
		 *            the process return code
		 */
		ProcessResult(final String output, final String outputErr,
				final int returnCode) {
			// Values are stored exactly as passed; runProcess has already trimmed both outputs.
			this.output = output;
			this.outputErr = outputErr;
			this.returnCode = returnCode;
		}

		/**
		 * Returns process output.
		 * 
		 * @return the output
		 */
		public String getOutput() {
			return output;
		}

		/**
		 * Returns process error output.
		 * 
		 * @return the error output
		 */
		public String getErrorOutput() {
			return outputErr;
		}

		/**
		 * Returns both process outputs together in a human readable string.
		 * @return
		 */
		public String getBothOutputs() {
			// Example: output "a" and error "" give "Output: 'a', Error output: ''".
			return "Output: '" + this.getOutput() + "', Error output: '" + this.getErrorOutput() + "'";
		}
		
		/**
		 * Returns process return code.
		 * 
		 * @return the return code
		 */
		public int getReturnCode() {
			return returnCode;
		}

		/**
		 * Gets the string representation of the process result.
		 * 
		 * @return the string representation
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Code: "); //$NON-NLS-1$
			sb.append(returnCode);
			sb.append(", output: '"); //$NON-NLS-1$
			sb.append(output);
			sb.append("', error output: '"); //$NON-NLS-1$
			sb.append(outputErr);
			sb.append("'"); //$NON-NLS-1$
			return sb.toString();
		}
	}
	
}
