package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.ilmt.core.datacollector.dto.config.VMManagerToolConfigBean;
import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorSecurityException;
import com.ibm.license.mgmt.datacollector.security.impl.DataCollectorSecurityServiceImpl;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.TextTools;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads and writes the configuration files of the home directory's config folder: the main configuration
 * (vmmmainconf.properties), the VM manager configurations (vmmconf_*.properties, the template excluded),
 * the UUID filter list (vmmfilterconf.properties), and properties/version.txt.
 * <p>
 * Files are read as UTF-8 properties. They are written line by line: a property's line is replaced by
 * <code>name=value</code>, comments and other lines are kept, and missing properties are appended (a new
 * VM manager file starts from the template). Passwords found in plain text are encrypted and written back.
 */
public class DataCollectorProperties {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = DataCollectorProperties.class.getName();

	private static final String VERSION_PROPERTY = "version"; //$NON-NLS-1$

	private static final String BUILD_NUMBER_PROPERTY = "build_number"; //$NON-NLS-1$

	/** The comment above vm_managers_uniqueness, as the current version writes it. */
	private static final List<String> VM_MANAGERS_UNIQUENESS_COMMENT = Arrays.asList(
			"# vm_managers_uniqueness - how configurations that read the same VM manager are found:", //$NON-NLS-1$
			"#   url           - configurations with the same address (host, port and path) are duplicates", //$NON-NLS-1$
			"#   url_and_login - configurations with the same address and the same login are duplicates", //$NON-NLS-1$
			"# Only the first of duplicate configurations (by file name) is read, the others report the duplicate."); //$NON-NLS-1$

	private static final List<String> COMMUNICATION_INTERFACE_COMMENT = Arrays.asList(
			"# vmm_communication_interface - Microsoft Hyper-V only: 1 - WMI, 2 - PowerShell. Empty for other VM managers."); //$NON-NLS-1$

	private DataCollectorProperties() {
	}

	// ------------------------------------------------------------------ main configuration

	/**
	 * @throws DataCollectorException
	 *             when the file cannot be read or a value is not valid
	 */
	public static MainConfiguration getMainProperties() throws DataCollectorException {
		File file = new File(ConfigurationHelper.getMainConfigurationPropertyFilePath());
		MainConfiguration configuration = new MainConfiguration();
		configuration.load(readProperties(file), file.getName());
		return configuration;
	}

	/**
	 * Writes the values of the main configuration into its file (the key store password line is kept).
	 */
	public static void writeMainConfiguration(MainConfiguration configuration) throws DataCollectorException {
		File file = new File(ConfigurationHelper.getMainConfigurationPropertyFilePath());
		updateFile(file, readLines(file), configuration.toProperties());
	}

	/**
	 * Applies the main settings of a configuration sent by the server: they are checked, written into the
	 * main configuration file and set in the given configuration.
	 * 
	 * @throws DataCollectorException
	 *             CODSV0028E for a setting that is no main configuration property (or is the key store
	 *             password), CODSV0021E for a value that is not valid; nothing is changed then
	 */
	public static void refreshMainConfiguration(VMManagerToolConfigBean bean, MainConfiguration configuration)
			throws DataCollectorException {
		Map<String, String> settings = bean.getMainSettings();
		if (settings.isEmpty()) {
			return;
		}
		// The known names are the keys the configuration itself writes. A single unknown name
		// rejects the whole set before any file is read.
		Set<String> mainProperties = new HashSet<String>(configuration.toProperties().keySet());
		for (String name : settings.keySet()) {
			if (!mainProperties.contains(name)) {
				throw new DataCollectorException("CODSV0028E", name); //$NON-NLS-1$
			}
		}
		File file = new File(ConfigurationHelper.getMainConfigurationPropertyFilePath());
		Properties properties = readProperties(file);
		// A sent setting overrides the file's value, e.g. vmm_thread_pool_size=20 from the server
		// wins over 10 in the file.
		properties.putAll(settings);
		// check all values before anything is changed
		new MainConfiguration().load(properties, file.getName());
		// Only the settings that were sent are rewritten; every other line keeps its text. The
		// live configuration is loaded last, so a failed write leaves it as it was.
		updateFile(file, readLines(file), settings);
		configuration.load(properties, file.getName());
		LT.info(CLASS_NAME, "refreshMainConfiguration", "Main configuration settings changed: " + settings.keySet()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Rewrites the comment above vm_managers_uniqueness in the main configuration file to the current one,
	 * adding the property with its default value when the file lacks it.
	 */
	public static void alterCommentFor_vm_managers_uniqueness(File mainConfigurationFile) throws DataCollectorException {
		String name = ConfigurationProperties.VM_MANAGERS_UNIQUENESS.getPropertyName();
		List<String> lines = readLines(mainConfigurationFile);
		int index = findPropertyLine(lines, name);
		if (index < 0) {
			// When the property is missing, it is appended after a blank line, together with the
			// comment and the default value.
			lines.add(""); //$NON-NLS-1$
			lines.addAll(VM_MANAGERS_UNIQUENESS_COMMENT);
			lines.add(name + "=" + ConfigurationProperties.VM_MANAGERS_UNIQUENESS.getDefaultValue()); //$NON-NLS-1$
		} else {
			int start = index;
			// This walks up over the comment lines directly above the property. A blank or
			// non-comment line ends the block, so comments further up are kept.
			while (start > 0 && isComment(lines.get(start - 1))) {
				start--;
			}
			// With no comment above the property, start equals index and nothing is removed.
			lines.subList(start, index).clear();
			lines.addAll(start, VM_MANAGERS_UNIQUENESS_COMMENT);
		}
		writeLines(mainConfigurationFile, lines);
		LT.info(CLASS_NAME, "alterCommentFor_vm_managers_uniqueness", "Upgraded " + mainConfigurationFile.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ------------------------------------------------------------------ VM manager configurations

	/**
	 * Reads the VM manager configurations.
	 * 
	 * @param configurationFile
	 *            the one file to read; <code>null</code> reads every vmmconf_*.properties file of the
	 *            config folder (in file name order), skipping (with a message) those that are not valid
	 * @param password
	 *            when not <code>null</code>, the new password of the configuration: it is encrypted and
	 *            written into the file, and the communication is unlocked
	 * @throws DataCollectorException
	 *             when the given file does not exist or is not valid
	 */
	public static List<VMConfiguration> getVMProperties(File configurationFile, String password)
			throws DataCollectorException, DataCollectorSecurityException {
		List<VMConfiguration> configurations = new ArrayList<VMConfiguration>();
		// A file the caller names must exist, and its errors are thrown rather than skipped.
		if (configurationFile != null) {
			if (!configurationFile.isFile()) {
				throw new DataCollectorException("CODSV0009E", configurationFile.getPath()); //$NON-NLS-1$
			}
			configurations.add(loadVMConfiguration(configurationFile, password));
			return configurations;
		}
		File folder = new File(ConfigurationHelper.getConfigurationFolderPath());
		// The template is excluded because it only seeds new files.
		File[] files = folder.listFiles((dir, name) -> name.startsWith(ConfigurationHelper.VM_CONF_FILE_PREFIX)
				&& name.endsWith(ConfigurationHelper.VM_CONF_FILE_SUFFIX)
				&& !name.equals(ConfigurationHelper.VM_TEMPLATE_CONF_NAME));
		// listFiles returns null when the folder is missing or cannot be listed.
		if (files == null) {
			throw new DataCollectorException("CODSV0009E", folder.getPath()); //$NON-NLS-1$
		}
		// listFiles gives no fixed order, so the files are sorted to return configurations in file
		// name order.
		Arrays.sort(files, Comparator.comparing(File::getName));
		for (File file : files) {
			// An invalid file is reported and skipped, and the rest still load. A
			// DataCollectorSecurityException is not caught and ends the whole read.
			try {
				configurations.add(loadVMConfiguration(file, null));
			} catch (DataCollectorException e) {
				LT.error(CLASS_NAME, "getVMProperties", e); //$NON-NLS-1$
				CLILogger.printAndLogMessage(e.getErrorCode(), e.getParameters(), "getVMProperties"); //$NON-NLS-1$
			}
		}
		return configurations;
	}

	/**
	 * Writes the VM manager configuration into the file (which starts from the template when it does not
	 * exist yet).
	 */
	public static void writeVMConfiguration(File file, VMConfiguration configuration) throws DataCollectorException {
		// The insertion order here is the order in which properties missing from the file get
		// appended.
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put(ConfigurationProperties.VMM_ID.getPropertyName(), String.valueOf(configuration.getId()));
		values.put(ConfigurationProperties.VMM_URL.getPropertyName(), configuration.getUrl());
		values.put(ConfigurationProperties.VMM_LOGIN.getPropertyName(), configuration.getLogin());
		values.put(ConfigurationProperties.VMM_PASSWORD.getPropertyName(), configuration.getEncryptedPassword());
		values.put(ConfigurationProperties.VMM_TYPE.getPropertyName(), String.valueOf(configuration.getManagerType().getNum()));
		values.put(ConfigurationProperties.VMM_CLUSTER_SHARED_CREDENTIALS.getPropertyName(),
				String.valueOf(configuration.isClusterInfoWithSharedCredentials()));
		// No communication interface is written as an empty value, which reads back as none.
		values.put(ConfigurationProperties.VMM_COMMUNICATION_INTERFACE.getPropertyName(),
				configuration.getCommunicationInterface() == null ? "" : String.valueOf(configuration.getCommunicationInterface().getNum())); //$NON-NLS-1$
		values.put(ConfigurationProperties.VMM_COMMUNICATION_LOCKED.getPropertyName(), String.valueOf(configuration.isCommunicationLocked()));
		List<String> lines;
		File template = new File(ConfigurationHelper.getConfigurationFolderPath(), ConfigurationHelper.VM_TEMPLATE_CONF_NAME);
		// An existing file keeps its comments, and the template only seeds a new file. When
		// neither exists, the file gets bare name=value lines.
		if (file.exists()) {
			lines = readLines(file);
		} else if (template.isFile()) {
			lines = readLines(template);
		} else {
			lines = new ArrayList<String>();
		}
		updateFile(file, lines, values);
	}

	/**
	 * Applies the VM managers of a configuration sent by the server: a deleted one loses its file, a known
	 * id is updated, a new id gets a new vmmconf_&lt;id&gt;.properties file. A password given is encrypted
	 * and unlocks the communication.
	 * 
	 * @return the configurations after the changes, in file name order
	 */
	public static List<VMConfiguration> refreshVMConfiguration(VMManagerToolConfigBean bean, List<VMConfiguration> configurations)
			throws DataCollectorException, DataCollectorSecurityException {
		// The method works on a copy, so the caller's list is left unchanged.
		List<VMConfiguration> result = configurations == null ? new ArrayList<VMConfiguration>()
				: new ArrayList<VMConfiguration>(configurations);
		String folder = ConfigurationHelper.getConfigurationFolderPath();
		for (VMManagerToolConfigBean.VMManager manager : bean.getVmManagers()) {
			VMConfiguration configuration = null;
			for (VMConfiguration known : result) {
				if (known.getId() == manager.getId()) {
					configuration = known;
					break;
				}
			}
			// Deleting an id that has no known configuration does nothing.
			if (manager.isDeleted()) {
				if (configuration != null) {
					File file = new File(folder, configuration.getFileName());
					// A file that is already gone counts as deleted. A file that cannot be removed
					// stops the refresh, while managers handled earlier in this call stay written.
					if (file.exists() && !file.delete()) {
						throw new DataCollectorException("CODSV0027E", file.getPath()); //$NON-NLS-1$
					}
					result.remove(configuration);
					LT.info(CLASS_NAME, "refreshVMConfiguration", "Removed " + file.getName()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				continue;
			}
			boolean added = configuration == null;
			if (added) {
				configuration = new VMConfiguration();
				configuration.setId(manager.getId());
				// A new file name is built from the prefix, the id and the suffix, with _1, _2 and
				// so on added when the name is taken.
				configuration.setFileName(newFileName(folder, manager.getId()));
				// A new configuration starts with an empty password until one is sent.
				configuration.setPassword(""); //$NON-NLS-1$
			}
			configuration.setUrl(manager.getUrl());
			configuration.setLogin(manager.getLogin() == null ? "" : manager.getLogin()); //$NON-NLS-1$
			// An IllegalArgumentException from either lookup becomes CODSV0017E.
			try {
				configuration.setManagerType(VMManagerConstants.VMManagerType.findByNum(manager.getType()));
				// A null or 0 protocol means no communication interface.
				configuration.setCommunicationInterface(manager.getProtocol() == null || manager.getProtocol() == 0 ? null
						: VMManagerConstants.VMManagerCommunicationInterface.findByNum(manager.getProtocol()));
			} catch (IllegalArgumentException e) {
				throw new DataCollectorException("CODSV0017E", e); //$NON-NLS-1$
			}
			configuration.setClusterInfoWithSharedCredentials(manager.isShareCredentials());
			// When no password is sent, the stored password and the lock state are kept.
			if (manager.getPassword() != null) {
				configuration.setPassword(DataCollectorSecurityServiceImpl.getInstance().encryptIfNotEncrypted(manager.getPassword()));
				configuration.setCommunicationLocked(false);
			}
			writeVMConfiguration(new File(folder, configuration.getFileName()), configuration);
			// The configuration is added only after its file is written, so a failed write leaves
			// it out of the result.
			if (added) {
				result.add(configuration);
			}
			LT.info(CLASS_NAME, "refreshVMConfiguration", (added ? "Added " : "Updated ") + configuration.getFileName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The result is sorted so that new files take the same place a fresh folder read would
		// give them.
		result.sort(Comparator.comparing(VMConfiguration::getFileName));
		return result;
	}

	/**
	 * Adds vmm_communication_interface (WMI for Hyper-V, empty otherwise) to a VM manager configuration
	 * file that lacks it.
	 */
	public static void addCommunicationInterfaceToConfiguration(File file) throws DataCollectorException {
		String name = ConfigurationProperties.VMM_COMMUNICATION_INTERFACE.getPropertyName();
		List<String> lines = readLines(file);
		Properties properties = readProperties(file);
		int index = findPropertyLine(lines, name);
		// an empty value is what the first write of an older file (encrypting its password) leaves
		if (index >= 0 && !properties.getProperty(name, "").trim().isEmpty()) { //$NON-NLS-1$
			return;
		}
		// Hyper-V gets WMI; any other type, or a missing type, gets an empty value.
		String type = properties.getProperty(ConfigurationProperties.VMM_TYPE.getPropertyName(), "").trim(); //$NON-NLS-1$
		String value = String.valueOf(VMManagerConstants.VMManagerType.MICROSOFT_HYPER_V.getNum()).equals(type)
				? String.valueOf(VMManagerConstants.VMManagerCommunicationInterface.WMI.getNum()) : ""; //$NON-NLS-1$
		// A line that is present but empty is replaced in place. Otherwise the line is appended
		// together with its comment.
		if (index >= 0) {
			lines.set(index, name + "=" + value); //$NON-NLS-1$
		} else {
			lines.add(""); //$NON-NLS-1$
			lines.addAll(COMMUNICATION_INTERFACE_COMMENT);
			lines.add(name + "=" + value); //$NON-NLS-1$
		}
		writeLines(file, lines);
		LT.info(CLASS_NAME, "addCommunicationInterfaceToConfiguration", "Upgraded " + file.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A plain-text password is encrypted and the whole file is rewritten, so reading a
	 * configuration can change its file.
	 */
	private static VMConfiguration loadVMConfiguration(File file, String newPassword)
			throws DataCollectorException, DataCollectorSecurityException {
		Properties properties = readProperties(file);
		VMConfiguration configuration = new VMConfiguration();
		configuration.setFileName(file.getName());
		String id = required(properties, ConfigurationProperties.VMM_ID, file);
		try {
			configuration.setId(Long.parseLong(id));
		} catch (NumberFormatException e) {
			throw new DataCollectorException("CODSV0022E", file.getName(), ConfigurationProperties.VMM_ID.getPropertyName(), id); //$NON-NLS-1$
		}
		configuration.setUrl(required(properties, ConfigurationProperties.VMM_URL, file));
		configuration.setLogin(value(properties, ConfigurationProperties.VMM_LOGIN));
		String type = required(properties, ConfigurationProperties.VMM_TYPE, file);
		try {
			// The NumberFormatException from Short.parseShort is an IllegalArgumentException, so
			// both a non-number and an unknown number give CODSV0022E.
			configuration.setManagerType(VMManagerConstants.VMManagerType.findByNum(Short.parseShort(type)));
		} catch (IllegalArgumentException e) {
			throw new DataCollectorException("CODSV0022E", file.getName(), ConfigurationProperties.VMM_TYPE.getPropertyName(), type); //$NON-NLS-1$
		}
		configuration.setClusterInfoWithSharedCredentials(bool(properties, ConfigurationProperties.VMM_CLUSTER_SHARED_CREDENTIALS, file));
		String communicationInterface = value(properties, ConfigurationProperties.VMM_COMMUNICATION_INTERFACE);
		// An empty value means no communication interface is set.
		if (!communicationInterface.isEmpty()) {
			try {
				configuration.setCommunicationInterface(
						VMManagerConstants.VMManagerCommunicationInterface.findByNum(Short.parseShort(communicationInterface)));
			} catch (IllegalArgumentException e) {
				throw new DataCollectorException("CODSV0022E", file.getName(), //$NON-NLS-1$
						ConfigurationProperties.VMM_COMMUNICATION_INTERFACE.getPropertyName(), communicationInterface);
			}
		}
		configuration.setCommunicationLocked(bool(properties, ConfigurationProperties.VMM_COMMUNICATION_LOCKED, file));

		DataCollectorSecurityServiceImpl security = DataCollectorSecurityServiceImpl.getInstance();
		String stored = properties.getProperty(ConfigurationProperties.VMM_PASSWORD.getPropertyName(), ""); //$NON-NLS-1$
		boolean changed;
		if (newPassword != null) {
			configuration.setPassword(security.encryptIfNotEncrypted(newPassword));
			// A new password unlocks the communication and always causes the file to be rewritten.
			configuration.setCommunicationLocked(false);
			changed = true;
		} else {
			configuration.setPassword(security.encryptIfNotEncrypted(stored));
			// The file is written back only when encryption changed the stored value, that is,
			// when the stored password was plain text.
			changed = !stored.equals(configuration.getEncryptedPassword());
		}
		if (changed) {
			writeVMConfiguration(file, configuration);
			LT.info(CLASS_NAME, "loadVMConfiguration", "Stored the encrypted password in " + file.getName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return configuration;
	}

	private static String newFileName(String folder, long id) {
		String name = ConfigurationHelper.VM_CONF_FILE_PREFIX + id + ConfigurationHelper.VM_CONF_FILE_SUFFIX;
		// For id 7, when the plain name exists, this tries the name with 7_1, then 7_2, until one
		// is free.
		for (int i = 1; new File(folder, name).exists(); i++) {
			name = ConfigurationHelper.VM_CONF_FILE_PREFIX + id + "_" + i + ConfigurationHelper.VM_CONF_FILE_SUFFIX; //$NON-NLS-1$
		}
		return name;
	}

	private static String value(Properties properties, ConfigurationProperties property) {
		String value = properties.getProperty(property.getPropertyName());
		// A missing or blank value gives the property's default, which is null for a required
		// property. Any other value is trimmed.
		return value == null || value.trim().isEmpty() ? property.getDefaultValue() : value.trim();
	}

	private static String required(Properties properties, ConfigurationProperties property, File file) throws DataCollectorException {
		String value = value(properties, property);
		if (value == null) {
			throw new DataCollectorException("CODSV0022E", file.getName(), property.getPropertyName(), ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	private static boolean bool(Properties properties, ConfigurationProperties property, File file) throws DataCollectorException {
		String value = value(properties, property);
		// Only true or false are accepted, in any letter case. For example, "yes" gives
		// CODSV0022E.
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new DataCollectorException("CODSV0022E", file.getName(), property.getPropertyName(), value); //$NON-NLS-1$
		}
		return Boolean.parseBoolean(value);
	}

	// ------------------------------------------------------------------ filters and version

	/**
	 * @return the normalized guest UUIDs of vmmfilterconf.properties (one per line, # starts a comment)
	 */
	public static Set<String> getFilters() throws DataCollectorException {
		File file = new File(ConfigurationHelper.getFilterConfigurationPropertyFilePath());
		if (!file.isFile()) {
			throw new DataCollectorException("CODSV0009E", file.getPath()); //$NON-NLS-1$
		}
		Set<String> filters = new HashSet<String>();
		for (String line : readLines(file)) {
			String uuid = line.trim();
			if (!uuid.isEmpty() && !isComment(uuid)) {
				// Duplicates collapse once they are normalized.
				filters.add(TextTools.normalizeUUID(uuid));
			}
		}
		return filters;
	}

	/**
	 * @return the version and build number of properties/version.txt
	 */
	public static Version getVersion() throws DataCollectorException {
		File file = new File(ConfigurationHelper.getVersionFilePath());
		if (!file.isFile()) {
			throw new DataCollectorException("CODSV0009E", file.getPath()); //$NON-NLS-1$
		}
		Properties properties = readProperties(file);
		// A missing version or build_number gives an empty string.
		return new Version(properties.getProperty(VERSION_PROPERTY, "").trim(), properties.getProperty(BUILD_NUMBER_PROPERTY, "").trim()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ------------------------------------------------------------------ file handling

	private static Properties readProperties(File file) throws DataCollectorException {
		Properties properties = new Properties();
		// The file is read as UTF-8, the same charset writeLines uses.
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new DataCollectorException("CODSV0026E", e, file.getPath()); //$NON-NLS-1$
		}
		return properties;
	}

	private static List<String> readLines(File file) throws DataCollectorException {
		try {
			// The lines are copied into an ArrayList because callers insert, replace and remove
			// lines.
			return new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new DataCollectorException("CODSV0026E", e, file.getPath()); //$NON-NLS-1$
		}
	}

	/**
	 * Replaces the lines of the given properties by <code>name=value</code> and appends those not found,
	 * then writes the lines into the file.
	 */
	private static void updateFile(File file, List<String> lines, Map<String, String> values) throws DataCollectorException {
		// This starts as a copy of all values, and each key found in the lines is removed.
		// Whatever is left gets appended, in the map's insertion order.
		Map<String, String> missing = new LinkedHashMap<String, String>(values);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			int index = findPropertyLine(lines, entry.getKey());
			if (index >= 0) {
				// Only the first line that sets the key is replaced.
				lines.set(index, entry.getKey() + "=" + escape(entry.getValue())); //$NON-NLS-1$
				missing.remove(entry.getKey());
			}
		}
		for (Map.Entry<String, String> entry : missing.entrySet()) {
			lines.add(entry.getKey() + "=" + escape(entry.getValue())); //$NON-NLS-1$
		}
		writeLines(file, lines);
	}

	/** Writes the file through a temporary file, so that a reader never sees half of it. */
	private static void writeLines(File file, List<String> lines) throws DataCollectorException {
		Path target = file.toPath().toAbsolutePath();
		try {
			// The temporary file is created in the target's own folder, so the move stays on one
			// file system and can be atomic.
			Path temporary = Files.createTempFile(target.getParent(), file.getName(), ".tmp"); //$NON-NLS-1$
			try {
				Files.write(temporary, lines, StandardCharsets.UTF_8);
				try {
					// When the file system cannot move atomically, a plain replace is used
					// instead.
					Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) {
					Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				// After a successful move the temporary file no longer exists and this does
				// nothing. After a failure it removes the leftover file.
				Files.deleteIfExists(temporary);
			}
		} catch (IOException e) {
			throw new DataCollectorException("CODSV0027E", e, file.getPath()); //$NON-NLS-1$
		}
	}

	/** @return the index of the line that sets the property, -1 when there is none */
	private static int findPropertyLine(List<String> lines, String name) {
		// The key matches when it is followed by '=', ':', whitespace or the end of the line, the
		// same separators Properties accepts. For vmm_id this matches "  vmm_id = 5" and
		// "vmm_id:5" but not "vmm_id_old=5".
		Pattern pattern = Pattern.compile("^\\s*" + Pattern.quote(name) + "\\s*([=:]|\\s|$).*"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < lines.size(); i++) {
			// Comment lines are skipped, so a commented-out "#vmm_id=5" is never replaced. The
			// first matching line wins.
			if (!isComment(lines.get(i)) && pattern.matcher(lines.get(i)).matches()) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isComment(String line) {
		String trimmed = line.trim();
		return trimmed.startsWith("#") || trimmed.startsWith("!"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Escapes a value so that {@link Properties#load(Reader)} reads it back unchanged. */
	private static String escape(String value) {
		// A null value is written as an empty one, which value() later reads back as the
		// property's default.
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				// Backslashes are doubled, otherwise load would read them as the start of an
				// escape. For example, C:\keys is written as C:\\keys.
				result.append("\\\\"); //$NON-NLS-1$
				break;
			case '\n':
				result.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				result.append("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				result.append("\\t"); //$NON-NLS-1$
				break;
			case ' ':
				// Properties.load drops the leading whitespace of a value, so only a space at
				// index 0 needs escaping. For example, " a b" is written as "\ a b".
				result.append(i == 0 ? "\\ " : " "); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
}
