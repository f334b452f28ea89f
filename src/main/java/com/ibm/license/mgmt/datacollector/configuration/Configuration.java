/*
 * Builds an in-memory snapshot of the collector's settings from DataCollectorProperties: the main
 * settings, a list of per-VM settings and, when UUID filtering is enabled, a set of filter
 * strings. Every constructor loads the main settings first, because loadVmConfigurations hands
 * this.mainConfiguration to the uniqueness validator. reload repeats the same load and can then
 * overlay values read from a JSON file onto the freshly loaded main settings and VM list.
 * upgradeConfiguration rewrites property files on disk, using folder paths from
 * ConfigurationHelper and file names taken from each VM setting.
 */
package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.ilmt.core.datacollector.dto.config.VMManagerToolConfigBean;
import com.ibm.ilmt.core.datacollector.dto.config.VMmanagerToolConfigJSONConverter;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.datacollector.exception.AbstractVMMANException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorSecurityException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * This is the main class with Instrumentation configuration. It holds
 * configuration of the application itself as well as list of Systems that
 * should be monitored.
 * 
 * @see MainConfiguration
 * @see VMConfiguration
 * 
 */
public class Configuration {
    /**
     * Class name passed to the LT entry, exit and debug tracing calls.
     */
    private static final String CLASS_NAME = Configuration.class.getName();

    /** Configuration of the main part of application */
    private MainConfiguration mainConfiguration;
    /** List of VM configurations this application will retrieve data from */
    private List<VMConfiguration> vmConfigurations;

    /**
     * Stays null unless UUID filtering is enabled or a set is handed to the two-argument
     * constructor, so callers of getFilters must handle null.
     */
    private Set<String> filters;

    /**
     * Constructor that initialize Instrumentation Configuration for this
     * application
     * 
     * @throws IOException
     * @throws AbstractVMMANException
     */
    public Configuration() throws IOException, AbstractVMMANException {
        LT.entry(CLASS_NAME, "Configuration()");

        // Must run before loadVmConfigurations, which reads this.mainConfiguration for the URL and
        // ID uniqueness checks; swapping the two lines would pass null to the validator.
        this.mainConfiguration = DataCollectorProperties.getMainProperties();
        // A null file makes loadVmConfigurations run both uniqueness checks on the returned list.
        this.vmConfigurations = this.loadVmConfigurations(null, null);

        if (this.mainConfiguration.isUuidFilteringEnabled()) {
            filters = DataCollectorProperties.getFilters();
        }

        LT.exit(CLASS_NAME, "Configuration()");
    }

    public Configuration(File vmConfig) throws IOException,
            AbstractVMMANException {
        LT.entry(CLASS_NAME, "Configuration(File)");

        this.mainConfiguration = DataCollectorProperties.getMainProperties();
        // With an explicit file the uniqueness checks are skipped.
        this.vmConfigurations = this.loadVmConfigurations(vmConfig, null);

        if (this.mainConfiguration.isUuidFilteringEnabled()) {
            filters = DataCollectorProperties.getFilters();
        }

        LT.exit(CLASS_NAME, "Configuration(File)");
    }

    public Configuration(boolean vmConfigs) throws IOException,
            AbstractVMMANException {
        LT.entry(CLASS_NAME, "Configuration(boolean,boolean)");

        this.mainConfiguration = DataCollectorProperties.getMainProperties();
        // When false, vmConfigurations stays null; getVmConfiguraions then returns null, and
        // upgradeConfiguration, which iterates the list, needs it loaded.
        if (vmConfigs) {
            this.vmConfigurations = this.loadVmConfigurations(null, null);
        }

        if (this.mainConfiguration.isUuidFilteringEnabled()) {
            filters = DataCollectorProperties.getFilters();
        }

        LT.exit(CLASS_NAME, "Configuration(boolean,boolean)");
    }

    public Configuration(boolean vmConfigs, Set<String> filters) throws IOException,
            AbstractVMMANException {
        LT.entry(CLASS_NAME, "Configuration(boolean,boolean)");

        this.mainConfiguration = DataCollectorProperties.getMainProperties();
        if (vmConfigs) {
            this.vmConfigurations = this.loadVmConfigurations(null, null);
        }
        // The given set is stored as is, whether or not UUID filtering is enabled in the main
        // settings.
        this.filters = filters;

        LT.exit(CLASS_NAME, "Configuration(boolean,boolean)");
    }

    public Configuration(File vmConfig, String password) throws IOException,
            AbstractVMMANException {
        LT.entry(CLASS_NAME, "Configuration(File,String)");

        this.mainConfiguration = DataCollectorProperties.getMainProperties();
        // The password goes to getVMProperties together with the file; as the file is non-null, no
        // uniqueness checks run.
        this.vmConfigurations = this.loadVmConfigurations(vmConfig, password);

        if (this.mainConfiguration.isUuidFilteringEnabled()) {
            filters = DataCollectorProperties.getFilters();
        }

        LT.exit(CLASS_NAME, "Configuration(File,String)");
    }

    public void reload(String jsonFilePath) throws IOException, AbstractVMMANException {
        LT.entry(CLASS_NAME, "reload()");

        // Main settings and VM list are replaced, but filters is only reassigned when filtering is
        // enabled, so a set loaded earlier survives a reload after filtering has been switched
        // off.
        this.mainConfiguration = DataCollectorProperties.getMainProperties();
        this.vmConfigurations = this.loadVmConfigurations(null, null);

        if (this.mainConfiguration.isUuidFilteringEnabled()) {
            filters = DataCollectorProperties.getFilters();
        }

        // A null or empty path skips the JSON overlay, so reload("") only reloads from the
        // property files.
        if (jsonFilePath != null && !jsonFilePath.equals("")) {
            refreshConfigurationFromJsonFile(jsonFilePath);
        }

        LT.exit(CLASS_NAME, "reload()");
    }

    private void refreshConfigurationFromJsonFile(String jsonFilePath) throws AbstractVMMANException, IOException {
        // A missing file raises CODSV0009E with the path; any failure while opening or parsing
        // raises CODSV0017E without the underlying exception.
        File file = new File(jsonFilePath);
        if (file.exists()) {
            FileInputStream stream = null;
            VMManagerToolConfigBean bean = null;
            try {
                stream = new FileInputStream(file);
                VMmanagerToolConfigJSONConverter conv = new VMmanagerToolConfigJSONConverter();
                bean = conv.jsonObjectToVMManagerToolConfigBean(JSONObject.parse(
                        stream));
            } catch (Exception e) {
                // error, probably related to parsing input json file
                throw new DataCollectorException("CODSV0017E");
            } finally {
                // Closed in finally so the stream is released even when parsing throws; an
                // IOException from close propagates to the caller.
                if (stream != null) {
                    stream.close();
                }
            }
            // The current main settings object is passed in and nothing is assigned back, whereas
            // the VM list below is replaced by the returned list.
            DataCollectorProperties.refreshMainConfiguration(bean,
                                                             this.mainConfiguration);
            this.vmConfigurations = DataCollectorProperties.refreshVMConfiguration(bean,
                                                                                   this.vmConfigurations);
        } else {
            throw new DataCollectorException("CODSV0009E", jsonFilePath);
        }
    }

    /**
     * Getter method that returns MainConfiguration. This object holds
     * configuration of the application itself.
     * 
     * @return configuration of the application
     */
    public MainConfiguration getMainConfiguration() {
        return this.mainConfiguration;
    }

    /**
     * Getter method that returns List of VMConfigurations. This Objects holds
     * configuration of Remote Virtual Machines.
     * 
     * @return List of Virtual Machines Configurations
     */
    public List<VMConfiguration> getVmConfiguraions() {
        return this.vmConfigurations;
    }

    public Set<String> getFilters() {
        return this.filters;
    }

    private List<VMConfiguration> loadVmConfigurations(File configurationFile, String password)
            throws IOException,
            AbstractVMMANException {
        List<VMConfiguration> vmConfigurations = DataCollectorProperties.getVMProperties(configurationFile, password);

        // Uniqueness is only validated for the default load, where configurationFile is null.
        if (configurationFile == null) {
            VmConfigurationsUniquenessValidator.checkUniquenessOfURLs(this.mainConfiguration, vmConfigurations);
            VmConfigurationsUniquenessValidator.checkUniquenessOfIDs(this.mainConfiguration, vmConfigurations);
        }

        return vmConfigurations;
    }

    public void upgradeConfiguration() throws DataCollectorSecurityException, DataCollectorException {
        // First adjusts a comment in the main property file, then, for each VM setting without a
        // communication interface, adds one to that VM's file inside the configuration folder.
        DataCollectorProperties.alterCommentFor_vm_managers_uniqueness(new File(ConfigurationHelper.getMainConfigurationPropertyFilePath()));
        for (VMConfiguration conf : this.vmConfigurations) {
            if (conf.getCommunicationInterface() == null) {
                DataCollectorProperties.addCommunicationInterfaceToConfiguration(new File(ConfigurationHelper.getConfigurationFolderPath() + File.separator + conf.getFileName()));
            }
        }
    }
}
