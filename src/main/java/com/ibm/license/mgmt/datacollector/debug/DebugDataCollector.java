/*
 * Builds a support archive by staging everything in a temporary folder and then zipping it.
 * generateDebugData fixes the order: clear the staging folder, copy the masked configuration,
 * logs, status and version, run one debug collection per VM manager, zip, and delete the staging
 * folder. collect keeps each manager's failures in its own error.log, so one broken manager does
 * not stop the archive. Only I/O failures of the staging itself abort with CODSV0024E.
 */
package com.ibm.license.mgmt.datacollector.debug;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.datacollector.configuration.Configuration;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationProperties;
import com.ibm.license.mgmt.datacollector.configuration.VMConfiguration;
import com.ibm.license.mgmt.datacollector.exception.AbstractVMMANException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.tasks.VMCollectorTask;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Gathers what support needs into debugData.zip in the home directory: the configuration files (passwords
 * masked), the logs, the status file and the version, and for each VM manager a fresh collection in debug
 * mode (the capacity report goes to upload/ in the archive, the connector's own dumps to the manager's
 * folder, the status file is not changed), plus the raw SOAP answers of VMware managers. A VM manager
 * that cannot be read gets an error.log in its folder; the archive is made anyway.
 */
public class DebugDataCollector {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = DebugDataCollector.class.getName();

	/**
	 * The whole value of a masked line is replaced, so neither its text nor its length shows in
	 * the archive.
	 */
	private static final String MASK = "********"; //$NON-NLS-1$

	private static final String ERROR_LOG = "error.log"; //$NON-NLS-1$

	private final Configuration configuration;

	public DebugDataCollector(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * @throws DataCollectorException
	 *             CODSV0024E when the debug data cannot be written
	 */
	public void generateDebugData() throws AbstractVMMANException {
		Path folder = new File(ConfigurationHelper.getDebugDataTempFolderPath()).getAbsoluteFile().toPath();
		Path archive = new File(ConfigurationHelper.getDebugDataFilePath()).getAbsoluteFile().toPath();
		try {
			// Clearing first drops the leftovers of an earlier run that failed before its cleanup.
			// It also lets the copies below create their files, since Files.copy there does not
			// replace existing ones.
			deleteRecursively(folder);
			Files.createDirectories(folder);
			copyConfiguration(Path.of(ConfigurationHelper.getConfigurationFolderPath()), folder.resolve("config")); //$NON-NLS-1$
			copyIfExists(Path.of(ConfigurationHelper.getLogsDirPath()), folder.resolve(ConfigurationHelper.LOGS_FOLDER_NAME));
			// Absent status or version files are skipped. Present ones are placed under cache/ and
			// properties/ in the staging folder.
			copyIfExists(Path.of(ConfigurationHelper.getStatusFilePath()), folder.resolve("cache").resolve(ConfigurationHelper.STATUS_FILENAME)); //$NON-NLS-1$
			copyIfExists(Path.of(ConfigurationHelper.getVersionFilePath()), folder.resolve("properties").resolve(ConfigurationHelper.VERSION_PROPERTY_FILE)); //$NON-NLS-1$

			String uploadFolder = folder.resolve(ConfigurationHelper.UPLOAD_FOLDER_NAME).toString();
			// Called once with the number of VM manager configurations, before collect creates any
			// VMCollectorTask.
			VMCollectorTask.setupStaticFields(configuration.getVmConfiguraions().size());
			for (VMConfiguration vmConfiguration : configuration.getVmConfiguraions()) {
				// Each manager gets its own folder named after its configuration file, while all
				// capacity reports share the one staging upload folder.
				collect(vmConfiguration, folder.resolve("vmmanagers").resolve(vmConfiguration.getFileName()), uploadFolder); //$NON-NLS-1$
			}

			// The staging folder is deleted only after a successful zip. When an IOException
			// leaves the try, the folder stays until the next run clears it at the start.
			zip(folder, archive);
			deleteRecursively(folder);
		} catch (IOException e) {
			LT.error(CLASS_NAME, "generateDebugData()", e); //$NON-NLS-1$
			throw new DataCollectorException("CODSV0024E", e, archive.toString()); //$NON-NLS-1$
		}
		// Reached only when no IOException occurred; managers that failed still count here, their
		// errors being in their error.log files.
		CLILogger.logMessage("CODSV0003I", new Object[] { archive.toString() }, "generateDebugData()"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void collect(VMConfiguration vmConfiguration, Path managerFolder, String uploadFolder) throws IOException {
		Files.createDirectories(managerFolder);
		// The task writes its capacity report into the staging upload folder, not into the
		// configured output directory.
		VMCollectorTask task = new VMCollectorTask(vmConfiguration, uploadFolder,
				configuration.getMainConfiguration().getPoolingTimeInterval());
		task.setDebugDataCollect(true);
		task.setDebugDataFolder(managerFolder.toString());
		// A failure here is logged and recorded, and the VMware collection below still runs for
		// the same manager.
		try {
			task.processTask();
		} catch (Exception e) {
			LT.error(CLASS_NAME, "collect(VMConfiguration)", e); //$NON-NLS-1$
			appendError(managerFolder, e);
		}
		if (vmConfiguration.getManagerType() == VMManagerConstants.VMManagerType.VMWARE_VSPHERE) {
			// getPassword is inside the try, so a password that cannot be decrypted ends up in
			// error.log instead of stopping the archive.
			try {
				new VMWareDebugDataCollector().collectData(vmConfiguration.getUrl(), vmConfiguration.getLogin(),
						vmConfiguration.getPassword(), managerFolder.resolve("soap").toString()); //$NON-NLS-1$
			} catch (Exception e) {
				LT.error(CLASS_NAME, "collect(VMConfiguration)", e); //$NON-NLS-1$
				appendError(managerFolder, e);
			}
		}
	}

	/**
	 * CREATE with APPEND makes error.log on the first failure and adds later ones after it, so
	 * both failures of one manager are kept. An IOException here propagates and aborts the whole
	 * archive.
	 */
	private static void appendError(Path folder, Exception e) throws IOException {
		StringWriter text = new StringWriter();
		e.printStackTrace(new PrintWriter(text));
		Files.write(folder.resolve(ERROR_LOG), text.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	/** Copies the configuration files with the values of the password properties masked. */
	private static void copyConfiguration(Path source, Path target) throws IOException {
		if (!Files.isDirectory(source)) {
			return;
		}
		List<String> secrets = List.of(ConfigurationProperties.VMM_PASSWORD.getPropertyName(),
				ConfigurationProperties.KEYSTORE_PASSWORD.getPropertyName());
		Files.createDirectories(target);
		try (Stream<Path> files = Files.list(source)) {
			// Only files directly in the configuration folder are copied; subfolders are skipped.
			for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				List<String> lines = new ArrayList<String>();
				// ISO-8859-1 maps every byte to one char and back, so lines that are not masked
				// are written out byte for byte.
				for (String line : Files.readAllLines(file, StandardCharsets.ISO_8859_1)) {
					String masked = line;
					for (String secret : secrets) {
						// Matches a line that, after trimming, starts with the exact property name
						// followed by optional whitespace and = or :, with \Q and \E keeping the
						// name literal. A longer name that merely begins with the secret is left
						// alone. A masked line loses its indentation and separator, e.g. "  name :
						// x" becomes "name=********".
						if (line.trim().matches("\\Q" + secret + "\\E\\s*[=:].*")) { //$NON-NLS-1$ //$NON-NLS-2$
							masked = secret + "=" + MASK; //$NON-NLS-1$
						}
					}
					lines.add(masked);
				}
				Files.write(target.resolve(file.getFileName()), lines, StandardCharsets.ISO_8859_1);
			}
		}
	}

	private static void copyIfExists(Path source, Path target) throws IOException {
		if (!Files.exists(source)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : paths.collect(Collectors.toList())) {
				// Files.walk yields source itself first, with an empty relative path, so target
				// itself is created, or for a single-file source the file is copied to target.
				Path destination = target.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(destination);
				} else {
					Files.createDirectories(destination.getParent());
					// Files.copy fails if the destination exists, which the freshly cleared
					// staging folder rules out.
					Files.copy(path, destination);
				}
			}
		}
	}

	private static void zip(Path folder, Path archive) throws IOException {
		// newOutputStream truncates an existing file, so an archive left by an earlier run is
		// overwritten.
		try (OutputStream out = Files.newOutputStream(archive); ZipOutputStream zip = new ZipOutputStream(out);
				Stream<Path> paths = Files.walk(folder)) {
			// Only regular files are stored, so empty folders do not appear in the archive;
			// sorting gives the entries a stable order.
			for (Path path : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				// Entry names are relative to the staging folder and use '/', as zip entry names
				// require, also where the separator is '\'.
				zip.putNextEntry(new ZipEntry(folder.relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
		}
	}

	private static void deleteRecursively(Path folder) throws IOException {
		if (!Files.exists(folder)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(folder)) {
			// Reverse order puts every path after everything below it, so files and subfolders are
			// deleted before their folder, which Files.delete requires to be empty.
			for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(path);
			}
		}
	}
}
