/*
 * Resolves file and folder locations under the application home, which comes from the
 * SYSTEM_PROPERTY_HOME_PATH system property with every double quote removed. When that property is
 * unset or empty, each getter falls back to a path relative to the working directory. The getters
 * differ in how they treat the home-based candidate: some use it only if it exists as a readable
 * folder or file, some make it absolute unconditionally, some simply concatenate it, and the logs
 * and upload getters create their folder. Composite paths such as the main, filter and version
 * property files build on the folder getters and inherit their fallback.
 */
package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.license.mgmt.util.TextTools;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;

/**
 * Helper class with configuration paths, filenames.
 */
public class ConfigurationHelper {

    /**
     * Class name used in the LT tracing calls.
     */
    private static final String CLASS_NAME = ConfigurationHelper.class.getName();

    /** System property key that should specify the home folder for application */
    public static final String SYSTEM_PROPERTY_HOME_PATH = "com.ibm.license.mgmt.datacollector.home.path";

    private static final String DEBUG_DATA_ZIP = "debugData.zip";

    private static final String DEBUG_CONFIG = "debug";

    /** name of the property folder inside home directory */
    private static final String PROPERTIES_FOLDER_NAME = "properties";
    /** name of the configuration folder inside home directory */
    private static final String CONFIG_FOLDER_NAME = "config";
    /** name of the resources folder inside home directory */
    private static final String RESOURCES_FOLDER_NAME = "resources";
    /** name of the debug data temporary copy folder inside home directory */
    private static final String DEBUG_DATA_TEMP_FOLDER = "debugData";
    /** name of the cache folder */
    private static final String CACHE_FOLDER_NAME = "cache";
    /** name of the log folder inside home directory */
    public static final String LOGS_FOLDER_NAME = "logs";
    /** name of the upload folder */
    public static final String UPLOAD_FOLDER_NAME = "upload";
    /** name of the status file inside home directory */
    public static final String STATUS_FILENAME = "status.xml";

    /** name of the log4j configuration file */
    private static final String LOG4J_CONFIG_FILENAME = "log4j2.xml";

    /** name of the keystore folder */
    public static final String KEY_STORE_FOLDER = "keydb";
    /** name of the keystore PKCS#12 format file */
    public static final String KEY_STORE_FILE = "keys.p12";
    /** name for VMMANCLIStoreFile */
    public static final String VMMAN_PRIVATE_CLI_STORE_FILE = "vmman_store.p12";
    /** name of the old keystore JCEKS format file */
    public static final String OLD_KEY_STORE_FILE = "keys.jceks";

    /** name of the lib folder */
    private static final String LIB_FOLDER_NAME = "lib";

    /**
     * Defaults are prefixed with "." and the separator so they resolve against the working
     * directory, for example "./config" on Unix.
     */
    private static final String PROPERTIES_PATH = "." + File.separator + PROPERTIES_FOLDER_NAME;
    private static final String CONFIG_PATH = "." + File.separator + CONFIG_FOLDER_NAME;
    private static final String RESOURCES_PATH = "." + File.separator + RESOURCES_FOLDER_NAME;
    private static final String LIB_PATH = "." + File.separator + LIB_FOLDER_NAME;
    /**
     * Ends with a separator, so the default keytool path is "./java/jre/bin/"; the home-based
     * result comes from File.getAbsolutePath, which drops that trailing separator.
     */
    private static final String KEYTOOL_FOLDER_NAME = "java" + File.separator + "jre" + File.separator + "bin" + File.separator;
    private static final String KEYTOOL_PATH = "." + File.separator + KEYTOOL_FOLDER_NAME;

    public static final String VERSION_PROPERTY_FILE = "version.txt";
    public static final String MAIN_PROPERTY_FILE = "vmmmainconf.properties";
    private static final String FILTER_PROPERTY_FILE = "vmmfilterconf.properties";

    /** Prefix for filename used to store particular VM configuration */
    static final String VM_CONF_FILE_PREFIX = "vmmconf_";

    /** suffix format for filename used to store particular VM configuration */
    static final String VM_CONF_FILE_SUFFIX = ".properties";

    /** template configuration name. */
    static final String VM_TEMPLATE_CONF_NAME = "vmmconf_template.properties";

    /**
     * Same resolution as getFolderPath for the config folder, but without LT tracing;
     * getLog4JPropertiesConfigFile uses this variant.
     */
    public static String getConfigurationFolderPathNotLogged() {
        String result = CONFIG_PATH;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            // Removes every double quote, so a home given as "\"C:\\dc\"" becomes C:\dc before the
            // folder name is appended.
            value = value.replaceAll("\"", "");
            value += File.separator + ConfigurationHelper.CONFIG_FOLDER_NAME;

            File confDir = new File(value);
            if (confDir.exists() && confDir.isDirectory() && confDir.canRead()) {
                result = confDir.getAbsolutePath();
            }
        }
        return result;
    }

    public static String getPrivateVMMANCLIStoreFilePath() {
        // Returns the relative "keydb/vmman_store.p12" without a home; with one, the home-based
        // path is made absolute whether or not the file exists.
        String result = KEY_STORE_FOLDER + File.separator + VMMAN_PRIVATE_CLI_STORE_FILE;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            value += File.separator + result;

            File file = new File(value);
            result = file.getAbsolutePath();
        }
        return result;
    }

    public static String getKeyStoreFilePath() {
        String result = KEY_STORE_FOLDER + File.separator + KEY_STORE_FILE;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            value += File.separator + result;

            File file = new File(value);
            result = file.getAbsolutePath();
        }
        return result;
    }

    public static String getOldKeyStoreFilePath() {
        // Unlike the other keystore getters, the home-based path is used only if the file exists
        // and is readable; otherwise the relative "keydb/keys.jceks" is returned.
        String result = KEY_STORE_FOLDER + File.separator + OLD_KEY_STORE_FILE;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            value += File.separator + result;

            File file = new File(value);
            if (file.exists() && file.canRead()) {
                result = file.getAbsolutePath();
            }
        }
        return result;
    }

    public static String getDebugDataFilePath() {
        // No existence check and no absolutising: home "/opt/dc" gives "/opt/dc/debugData.zip", no
        // home gives "debugData.zip".
        String result = DEBUG_DATA_ZIP;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            result = value + File.separator + result;
        }
        return result;
    }

    public static String getStatusFilePath() {
        // Yields "cache/status.xml" relative to the working directory, or the home followed by
        // that suffix.
        String result = CACHE_FOLDER_NAME + File.separator + STATUS_FILENAME;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            result = value + File.separator + result;
        }
        return result;
    }

    public static String getDebugDataTempFolderPath() {
        // Plain concatenation like getDebugDataFilePath; the folder is neither checked nor
        // created.
        String result = DEBUG_DATA_TEMP_FOLDER;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            result = value + File.separator + result;
        }
        return result;
    }

    public static String getDebugConfigPath() {
        String result = DEBUG_CONFIG;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            result = value + File.separator + result;
        }
        return result;
    }

    public static String getCachePath() {
        // Plain concatenation; the cache folder is neither checked nor created here.
        String result = CACHE_FOLDER_NAME;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            result = value + File.separator + result;
        }
        return result;
    }

    public static String getConfigurationFolderPath() {
        return getFolderPath(CONFIG_PATH, CONFIG_FOLDER_NAME);
    }

    public static String getPropertiesFolderPath() {
        return getFolderPath(PROPERTIES_PATH, PROPERTIES_FOLDER_NAME);
    }

    public static String getResourcesFolderPath() {
        return getFolderPath(RESOURCES_PATH, RESOURCES_FOLDER_NAME);
    }

    public static String getKeyToolFolderPath() {
        return getFolderPath(KEYTOOL_PATH, KEYTOOL_FOLDER_NAME);
    }

    /**
     * Returns defaultName unless the home is set and home plus folderName is an existing, readable
     * directory, in which case its absolute path is returned; each outcome is traced at debug
     * level.
     */
    private static String getFolderPath(String defaultName, String folderName) {
        LT.entry(CLASS_NAME, "getFolderPath()");
        String result = defaultName;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);

        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            value += File.separator + folderName;

            File confDir = new File(value);
            // All three checks must pass; a plain file with the folder's name, or an unreadable
            // folder, falls back to the default.
            if (confDir.exists() && confDir.isDirectory() && confDir.canRead()) {
                LT.debug(CLASS_NAME, "getFolderPath()",
                         "Found system property with configuration located in folder: "
                                 + confDir.getAbsolutePath());
                result = confDir.getAbsolutePath();
            } else {
                LT.debug(CLASS_NAME, "getFolderPath()",
                         "Can not read configuration folder: "
                                 + confDir.getAbsolutePath()
                                 + ". Using default folder.");
            }
        } else {
            LT.debug(CLASS_NAME, "getFolderPath()",
                     "System property with configuration location is empty. Using default folder.");
        }

        LT.exit(CLASS_NAME, "getFolderPath()");
        return result;
    }

    public static String getLibPath() {
        // Same rules as getFolderPath for the lib folder, without tracing.
        String result = LIB_PATH;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            value += File.separator + LIB_FOLDER_NAME;

            File confDir = new File(value);
            if (confDir.exists() && confDir.isDirectory() && confDir.canRead()) {
                result = confDir.getAbsolutePath();
            }
        }
        return result;
    }

    public static String getVersionFilePath() {
        // Inherits the properties folder fallback, so a missing home properties folder yields
        // "./properties/version.txt".
        return getPropertiesFolderPath() + File.separator + VERSION_PROPERTY_FILE;
    }

    public static String getMainConfigurationPropertyFilePath() {
        LT.entry(CLASS_NAME, "getMainConfigurationPropertyFilePath()");

        LT.exit(CLASS_NAME, "getMainConfigurationPropertyFilePath()");
        // Entry and exit are traced before the path is built; getConfigurationFolderPath traces
        // its own lookup.
        return getConfigurationFolderPath() + File.separator
                + MAIN_PROPERTY_FILE;
    }

    public static String getFilterConfigurationPropertyFilePath() {
        LT.entry(CLASS_NAME, "getFilterConfigurationPropertyFilePath()");

        LT.exit(CLASS_NAME, "getFilterConfigurationPropertyFilePath()");
        return getConfigurationFolderPath() + File.separator
                + FILTER_PROPERTY_FILE;
    }

    /**
     * @return absolute path of the application home directory
     */
    public static String getHomePath() {
        // Defaults to "." only when the property is unset; an empty value is kept and resolves to
        // the working directory through getAbsolutePath.
        String homePath = System.getProperty(SYSTEM_PROPERTY_HOME_PATH,
                                             ".");
        homePath = homePath.replaceAll("\"", "");
        File hp = new File(homePath);
        homePath = hp.getAbsolutePath();

        // at the end of the absolute path there should be no
        // dot nor slash
        if (homePath.length() > 1 && homePath.endsWith(".")
                && !homePath.endsWith("..")) {
            homePath = homePath.substring(0, homePath.length() - 1);
        }
        if (homePath.length() > 1 && homePath.endsWith(File.separator)) {
            homePath = homePath.substring(0, homePath.length() - 1);
        }

        return homePath;
    }

    public static String getLogsDirPath() {
        String result = LOGS_FOLDER_NAME;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            result = value + File.separator + result;
        }

        // If the path exists but is not a directory it is deleted, then the directory tree is
        // created; the results of delete and mkdirs are not checked.
        File dir = new File(result);
        if (!dir.exists() || !dir.isDirectory()) {
            if (dir.exists()) {
                // this is not a directory
                dir.delete();
            }
            // create new directory
            dir.mkdirs();
        }

        // Always ends with a separator, for example "logs/" or "/opt/dc/logs/", so callers append
        // file names directly.
        return result + File.separator;
    }

    public static String getUploadDirPath() {
        String result = UPLOAD_FOLDER_NAME;
        String value = System.getProperty(SYSTEM_PROPERTY_HOME_PATH);
        if (!TextTools.isEmpty(value)) {
            value = value.replaceAll("\"", "");
            result = value + File.separator + result;
        }

        // Same create-if-missing handling as getLogsDirPath, returning a path with a trailing
        // separator.
        File dir = new File(result);
        if (!dir.exists() || !dir.isDirectory()) {
            if (dir.exists()) {
                // this is not a directory
                dir.delete();
            }
            // create new directory
            dir.mkdirs();
        }

        return result + File.separator;
    }

    public static String getLog4JPropertiesConfigFile() {
        // Returns null when log4j2.xml is absent from the resolved config folder, so callers must
        // handle a missing file.
        String fileName = ConfigurationHelper.getConfigurationFolderPathNotLogged()
                + File.separator + LOG4J_CONFIG_FILENAME;
        File file = new File(fileName);
        if (file.exists()) {
            return fileName;
        } else {
            return null;
        }
    }
}
