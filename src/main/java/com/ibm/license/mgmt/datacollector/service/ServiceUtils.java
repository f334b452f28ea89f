package com.ibm.license.mgmt.datacollector.service;

import com.ibm.license.mgmt.datacollector.CommandLineParser;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.datacollector.util.CommandLineRunner;
import com.ibm.license.mgmt.datacollector.util.CommandLineRunner.ProcessResult;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class used to handle launching vmman as a Windows and Linux daemon
 * 
 */
public class ServiceUtils {

    private static final String CLASS_NAME = ServiceUtils.class.getName();

    private static final String HOME_PATH = "%home_path%"; //$NON-NLS-1$

    private static final String DISPLAY_NAME = "%display_name%"; //$NON-NLS-1$

    private static final String SERVICE_NAME = "%service_name%"; //$NON-NLS-1$

    private static final String ABSOLUTE_RUN_FILE_PATH = "%absolute_run_file_path%"; //$NON-NLS-1$

    private static final String RUNASUSER_FUNCTION = "%runasuser_function%"; //$NON-NLS-1$

    private static final String USER_NAME = "%user_name%"; //$NON-NLS-1$

    /**
     * System property used to override the name of the vmman service
     */
    private static final String SERVICE_NAME_PROPERTY = "com.ibm.license.mgmt.datacollector.service.name"; //$NON-NLS-1$

    /**
     * System property used to override display name of the vmman service
     */
    private static final String SERVICE_DISPLAY_NAME_PROPERTY = "com.ibm.license.mgmt.datacollector.service.displayname"; //$NON-NLS-1$

    /**
     * Default name of the vmman service
     */
    private static final String DEFAULT_SERVICE_NAME = "vmmansvc"; //$NON-NLS-1$

    /**
     * Default display name of the vmman service
     */
    private static final String DEFAULT_SERVICE_DISPLAY_NAME = "IBM VM Manager Data Collector"; //$NON-NLS-1$

    /**
     * System property used to override the name of the vmman script which is
     * running as a service
     */

    private static final String RUN_SCRIPT_NAME_PROPERTY = "com.ibm.license.mgmt.datacollector.service.runscript"; //$NON-NLS-1$

    private static final String WINDOWS_DEFAULT_RUN_SCRIPT_NAME = "vmman.bat"; //$NON-NLS-1$

    private static final String LINUX_DEFAULT_RUN_SCRIPT_NAME = "vmman.sh"; //$NON-NLS-1$

    /**
     * Default vmman script which is running as a service.
     */
    private static final String VMMAN_SCRIPT_NAME = System.getProperty(RUN_SCRIPT_NAME_PROPERTY,
            LINUX_DEFAULT_RUN_SCRIPT_NAME);

    /**
     * Command for Windows Commons Daemon utility to create and remove the
     * service
     */
    private static final String WINDOWS_COMMONS_DEAMON_COMMAND = "prunsrv.exe"; //$NON-NLS-1$

    /**
     * Folder with Windows Commons Daemon logs
     */
    private static final String WINDOWS_COMMONS_LOGGING_FOLDER = "install"; //$NON-NLS-1$

    /**
     * Linux service script file path.
     */
    private static final String LINUX_SERVICE_FILE_PATH = "/etc/init.d/" + SERVICE_NAME; //$NON-NLS-1$

    /**
     * Path to the chkconfig command.
     */
    private static final String LINUX_CMD_CHKCONFIG = "/sbin/chkconfig"; //$NON-NLS-1$

    /**
     * Command for running system command as other user.
     */
    private static final String LINUX_CMD_RUNUSER = "runuser"; //$NON-NLS-1$
    
    
    private static final String LINUX_CMD_RUNUSER_VMMAN = "runuser %user_name% -c '%absolute_run_file_path%'"; //$NON-NLS-1$

    /**
     * Command to check Linux user name and group name.
     */
    private static final String LINUX_CMD_ID = "id"; //$NON-NLS-1$

    /**
     * Command to for getting user number id.
     */
    private static final String LINUX_CMD_ID_USER_NUMBER_ID = "id -u"; //$NON-NLS-1$

    /**
     * Command to check if user exists
     */
    private static final String LINUX_CMD_ID_USER_EXISTS = "id %user_name%"; //$NON-NLS-1$

    /**
     * Command which changes owner of selected directory recursively.
     */
    private static final String LINUX_CMD_CHOWN = "chown -R %user_name% %home_path%"; //$NON-NLS-1$

    /**
     * Command which is adding service to services list in RHEL Linux
     */
    private static final String LINUX_ADD_SERVICE_CHKCONFIG = LINUX_CMD_CHKCONFIG + " --add " + SERVICE_NAME; //$NON-NLS-1$

    /**
     * Command which is removing service from services list in RHEL Linux
     */
    private static final String LINUX_DELETE_SERVICE_CHKCONFIG = LINUX_CMD_CHKCONFIG + " --del " + SERVICE_NAME; //$NON-NLS-1$

    /**
     * Command which is adding service to services list in Ubuntu
     */
    private static final String LINUX_ADD_SERVICE_UPDATE_RC = "/usr/sbin/update-rc.d " + SERVICE_NAME + " defaults"; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Command which is removing service to services list in Ubuntu
     */
    private static final String LINUX_DELETE_SERVICE_UPDATE_RC = "/usr/sbin/update-rc.d -f " + SERVICE_NAME //$NON-NLS-1$
            + "  remove"; //$NON-NLS-1$

    /**
     * Command which is removing service script from /etc/init.d directory
     */
    private static final String LINUX_REMOVE_SERVICE_FILE = "rm -f " + LINUX_SERVICE_FILE_PATH; //$NON-NLS-1$

    /**
     * Function to run commands with runuser command as a specified user.
     */
    private static final String LINUX_SERVICE_FILE_RUNASUSER_FUNCTION_USER = "runAsUser()\n" //$NON-NLS-1$
            + "{\n" //$NON-NLS-1$
            + "  if [ `id -u` -eq 0 ]; then\n" //$NON-NLS-1$
            + "    runuser " + USER_NAME + " -c echo > /dev/null\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "    if [ $? -eq 0 ]; then\n" //$NON-NLS-1$
            + "      runuser " + USER_NAME + " -c \"'$VMMANSVC_TOOL_PATH/" + VMMAN_SCRIPT_NAME + "' $1\"\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "    else\n" //$NON-NLS-1$
            + "      # either runuser command cannot be run or a user does not exist\n" //$NON-NLS-1$
            + "      exit 2\n" //$NON-NLS-1$
            + "    fi\n" //$NON-NLS-1$
            + "  else\n" //$NON-NLS-1$
            + "    \"$VMMANSVC_TOOL_PATH/" + VMMAN_SCRIPT_NAME + "\" $1\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "  fi\n" //$NON-NLS-1$
            + "}\n"; //$NON-NLS-1$
    
    /**
     * Function to run Script.
     */
    private static final String LINUX_SERVICE_FILE_RUNASUSER_FUNCTION_ROOT = "runAsUser()\n" //$NON-NLS-1$
            + "{\n" //$NON-NLS-1$
            + "    \"$VMMANSVC_TOOL_PATH/" + VMMAN_SCRIPT_NAME + "\" $1\n" //$NON-NLS-1$ //$NON-NLS-2$   
            + "}\n"; //$NON-NLS-1$

    /**
     * /etc/init.d service script
     */
    private static final String LINUX_SERVICE_FILE_CONTENTS = "#!/bin/sh\n" //$NON-NLS-1$
            + "\n" + "###############################################################################\n" //$NON-NLS-1$//$NON-NLS-2$
            + "# Licensed Materials - Property of IBM                                        #\n" //$NON-NLS-1$
            + "#          IBM License Metric Tool                                            #\n" //$NON-NLS-1$
            + "# 5725-F57 IBM BigFix Inventory                                               #\n" //$NON-NLS-1$
            + "#                                                                             #\n" //$NON-NLS-1$
            + "# (C) Copyright IBM Corp. 2012.  All Rights Reserved.                         #\n" //$NON-NLS-1$
            + "#                                                                             #\n" //$NON-NLS-1$
            + "# US Government Users Restricted Rights - Use, duplication or                 #\n" //$NON-NLS-1$
            + "# disclosure restricted by GSA ADP Schedule Contract with IBM Corp.           #\n" //$NON-NLS-1$
            + "###############################################################################\n" //$NON-NLS-1$
            + "# " + SERVICE_NAME //$NON-NLS-1$
            + "            This script starts or stops the " + DISPLAY_NAME + "\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "#\n" //$NON-NLS-1$
            + "# chkconfig: 235 99 01\n" //$NON-NLS-1$
            + "# description: starts the " + DISPLAY_NAME + " service\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "\n" + "\n" + "### BEGIN INIT INFO\n" //$NON-NLS-1$//$NON-NLS-2$
            + "# Provides:          vmman\n" //$NON-NLS-1$
            + "# Required-Start:    $syslog $network $named +pcmcia\n" //$NON-NLS-1$
            + "# Required-Stop:     $syslog $network +pcmcia\n" //$NON-NLS-1$
            + "# Default-Start:     2 3 5\n" //$NON-NLS-1$
            + "# Default-Stop:      0 1\n" //$NON-NLS-1$
            + "# Short-Description:\n" //$NON-NLS-1$
            + "# Description:\n" + "### END INIT INFO\n" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "# DO NOT modify this line - it's used by the ILMT disconnected scanner to get the VM Manager Tool service path\n" //$NON-NLS-1$
            + "VMMANSVC_TOOL_PATH=\"" + HOME_PATH + "\"\n" //$NON-NLS-1$//$NON-NLS-2$
            + "\n" + RUNASUSER_FUNCTION + "\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "### Enter to VM Manager Tool main directory\n" //$NON-NLS-1$
            + "cd \"$VMMANSVC_TOOL_PATH\"\n" //$NON-NLS-1$
            + "\n" + "PATH=/usr:/usr/bin:/sbin:/usr/sbin:/bin:.; export PATH\n" + "\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "[ -f \"$VMMANSVC_TOOL_PATH/" + VMMAN_SCRIPT_NAME + "\" ] || exit 1\n" //$NON-NLS-1$ //$NON-NLS-2$
            + "\n" //$NON-NLS-1$
            + "case \"$*\" in\n" //$NON-NLS-1$
            + "'start')\n" //$NON-NLS-1$
            + "         # "+DISPLAY_NAME+" Start Command\n" //$NON-NLS-1$
            + "         runAsUser -run\n" //$NON-NLS-1$
            + "         if [ $? -ne 0 ] ; then\n" //$NON-NLS-1$
            + "                 exit 1\n" //$NON-NLS-1$
            + "         fi\n" //$NON-NLS-1$
            + "         ;;\n" //$NON-NLS-1$
            + "\n" //$NON-NLS-1$
            + "'reload')\n" //$NON-NLS-1$
            + "         # "+DISPLAY_NAME+" Reload Command\n" //$NON-NLS-1$
            + "         runAsUser -reloadconfig\n" //$NON-NLS-1$
            + "         if [ $? -ne 0 ] ; then\n" //$NON-NLS-1$
            + "                 exit 1\n" //$NON-NLS-1$
            + "         fi\n" //$NON-NLS-1$
            + "         ;;\n" //$NON-NLS-1$
            + "\n" //$NON-NLS-1$
            + "'stop')\n" //$NON-NLS-1$
            + "         # "+DISPLAY_NAME+" Stop Command\n" //$NON-NLS-1$
            + "         runAsUser -stop\n" //$NON-NLS-1$
            + "\n" //$NON-NLS-1$
            + "         # If "+DISPLAY_NAME+" was not running exit now\n" //$NON-NLS-1$
            + "         if [ $? -eq 6 ] ; then\n" //$NON-NLS-1$
            + "                 exit 1\n" //$NON-NLS-1$
            + "         fi\n" //$NON-NLS-1$
            + "\n" //$NON-NLS-1$
            + "         # Wait until process(es) termination\n" //$NON-NLS-1$
            + "         i=\".\"\n" //$NON-NLS-1$
            + "         while [ $i != \"......\" ]\n" //$NON-NLS-1$
            + "         do\n" //$NON-NLS-1$
            + "                 ps -ef | egrep 'com.ibm.license.mgmt.datacollector.Runner -run$|com.ibm.license.mgmt.datacollector.Runner$' >/dev/null 2>&1\n" //$NON-NLS-1$
            + "                 if [ $? -eq 0 ] ; then\n" //$NON-NLS-1$
            + "                         sleep 2\n" //$NON-NLS-1$
            + "                         i=${i}\".\"\n" //$NON-NLS-1$
            + "                 else\n" //$NON-NLS-1$
            + "                         break\n" //$NON-NLS-1$
            + "                 fi\n" //$NON-NLS-1$
            + "         done\n" //$NON-NLS-1$
            + "\n" //$NON-NLS-1$
            + "         # If 10 seconds have elapsed kill process(es) brutally\n" //$NON-NLS-1$
            + "         if [ $i = \"......\" ] ; then\n" //$NON-NLS-1$
            + "                 kill -9 `ps -eo pid,ppid,cmd | grep \"com.ibm.license.mgmt.datacollector.Runner -run\" | tr -s ' ' | cut -d ' ' -f1,2 | grep \" 1$\" | cut -d ' ' -f1`>/dev/null 2>&1\n" //$NON-NLS-1$
            + "         fi\n" //$NON-NLS-1$
            + "         ;;\n" //$NON-NLS-1$
            + "*)\n" //$NON-NLS-1$
            + "         echo \"Usage: $0 { start | stop | reload }\"\n" //$NON-NLS-1$
            + "         exit 1\n" //$NON-NLS-1$
            + "         ;;\n" + "\n" + "esac\n" + "exit 0\n"; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Method used to create vmman service. On Windows it creates a service
     * which starts automatically, on Linux it creates an /etc/init.d service
     * script.
     * 
     * @throws DataCollectorException
     *             exception which could be thrown during service creation
     */
    public static void createService() throws DataCollectorException {
        if (CommandLineRunner.isWindowsOS()) {
            createWindowsService();
        } else {
            createLinuxService();
        }
    }

    /**
     * Method used to check if vmman service is installed in system.
     * 
     * @return <code>true</code> if vmman service is installed
     * 
     * @throws DataCollectorException
     *             exception with root cause which could be thrown while
     *             returning the install status
     */
    public static boolean isServiceInstalled() throws DataCollectorException {
        if (CommandLineRunner.isWindowsOS()) {
            return isWindowsServiceInstalled();
        } else {
            return isLinuxServiceInstalled();
        }
    }

    /**
     * Method used to remove service
     * 
     * @throws DataCollectorException
     *             in case of error during service removal or missing
     *             permissions
     */
    public static void removeService() throws DataCollectorException {
        if (CommandLineRunner.isWindowsOS()) {
            removeWindowsService();
        } else {
            removeLinuxService();
        }
    }

    /**
     * Tries to read a service name property.
     * This method is responsible to reading a service name from a property.
     * 
     * @return the service name
     */
    public static String getServiceName() {
        // property passed via -Dcom.ibm.license.mgmt.datacollector.service.name
        // option
        return System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);
    }

    /**
     * This method checks if vmman service is installed in Linux.
     * 
     * @return <code>true</code> if vmman service file exists in Linux.
     */
    private static boolean isLinuxServiceInstalled() {
        String serviceName = System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);
        File scriptFile = new File(LINUX_SERVICE_FILE_PATH.replace(SERVICE_NAME, serviceName));
        return scriptFile.exists();
    }

    /**
     * This method checks if vmman service is installed in windows.
     * 
     * @return <code>true</code> if vmman service is installed.
     * 
     * @throws DataCollectorException
     *             exception with root cause which could be thrown while
     *             returning the install status
     */
    private static boolean isWindowsServiceInstalled() throws DataCollectorException {
        final String METHOD_SIGNATURE = "isWindowsServiceInstalled()"; //$NON-NLS-1$

        String serviceName = System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);
        StringBuilder command = new StringBuilder();

        command.append("sc query \""); //$NON-NLS-1$
        command.append(serviceName);
        command.append("\""); //$NON-NLS-1$ 

        LT.info(CLASS_NAME, METHOD_SIGNATURE, "Trying to check service existence using command: " + command.toString() //$NON-NLS-1$
                + "."); //$NON-NLS-1$
        ProcessResult pr = CommandLineRunner.runProcess(command.toString(), false, true);
        if (pr.getReturnCode() == 1060) {
            return false;
        } else if (pr.getReturnCode() == 0) {
            String output = pr.getOutput();
            if ((output != null) && (output.contains("1060:"))) { //$NON-NLS-1$
                return false;
            }
        } else if (pr.getReturnCode() != 0) {
            throw new DataCollectorException("CODSV0012E", command.toString(), pr.getReturnCode(), //$NON-NLS-1$
                    pr.getBothOutputs());
        }
        LT.info(CLASS_NAME, METHOD_SIGNATURE, "Found that service: " + serviceName + " is installed."); //$NON-NLS-1$ //$NON-NLS-2$
        return true;
    }

    /**
     * This method creates vmman service in Windows
     * 
     * @throws DataCollectorException
     *             exception is shown if the service with certain service name
     *             already exists
     */
    private static void createWindowsService() throws DataCollectorException {
        String displayName = System.getProperty(SERVICE_DISPLAY_NAME_PROPERTY, DEFAULT_SERVICE_DISPLAY_NAME);
        String serviceName = System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);

        createWindowsService(serviceName, displayName);
    }

    /**
     * This method removes vmman service in Windows.
     * 
     * @throws DataCollectorException
     *             exception is shown if there is no service with certain service
     *             name
     */
    private static void removeWindowsService() throws DataCollectorException {
        String serviceName = System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);

        removeWindowsService(serviceName);
    }

    /**
     * This method creates vmman service in Linux
     * 
     * @throws DataCollectorException
     *             exception is shown if the service with certain service name
     *             already exists
     */
    private static void createLinuxService() throws DataCollectorException {
        String displayName = System.getProperty(SERVICE_DISPLAY_NAME_PROPERTY, DEFAULT_SERVICE_DISPLAY_NAME);
        String serviceName = System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);

        createLinuxService(serviceName, displayName);
    }

    /**
     * This method removes vmman service in Linux.
     * 
     * @throws DataCollectorException
     *             exception is if there is no service with certain service name
     */
    private static void removeLinuxService() throws DataCollectorException {
        String serviceName = System.getProperty(SERVICE_NAME_PROPERTY, DEFAULT_SERVICE_NAME);

        removeLinuxService(serviceName);
    }

    /**
     * This method creates vmman service in Windows environment.
     * 
     * @param serviceName
     *            Name of the service
     * @param serviceDisplayName
     *            Service display name
     * @throws DataCollectorException
     *             Exception that could be thrown if service could not be
     *             created
     */
    private static void createWindowsService(String serviceName, String serviceDisplayName)
            throws DataCollectorException {
        final String METHOD_SIGNATURE = "createWindowsService(String,String)"; //$NON-NLS-1$

        String runPath = ConfigurationHelper.getHomePath() + File.separator
                + System.getProperty(RUN_SCRIPT_NAME_PROPERTY, WINDOWS_DEFAULT_RUN_SCRIPT_NAME);

        String serviceDescription = CLILogger.getLabelString("vmman.service.description"); //$NON-NLS-1$
        if (serviceDescription == null) {
            serviceDescription = DEFAULT_SERVICE_DISPLAY_NAME;
        }

        StringBuilder command = new StringBuilder();

        command.append("\""); //$NON-NLS-1$
        command.append(ConfigurationHelper.getLibPath());
        command.append(File.separator);
        command.append(WINDOWS_COMMONS_DEAMON_COMMAND);
        command.append("\" //IS//"); //$NON-NLS-1$
        command.append(serviceName);
        command.append(" --DisplayName=\""); //$NON-NLS-1$
        command.append(serviceDisplayName);
        command.append("\" --Description=\""); //$NON-NLS-1$
        command.append(serviceDescription);
        command.append("\" --StartMode=exe --StartImage=\""); //$NON-NLS-1$
        command.append(runPath);
        command.append("\" ++StartParams=-runservice --StopMode=exe --StopImage=\""); //$NON-NLS-1$
        command.append(runPath);
        command.append("\" ++StopParams=-stop --StartPath=\""); //$NON-NLS-1$
        command.append(ConfigurationHelper.getHomePath());
        command.append("\" --StopPath=\""); //$NON-NLS-1$
        command.append(ConfigurationHelper.getHomePath());
        command.append("\" --LogPath=\""); //$NON-NLS-1$
        command.append(ConfigurationHelper.getLogsDirPath());
        command.append(File.separator);
        command.append(WINDOWS_COMMONS_LOGGING_FOLDER);
        command.append("\" "); //$NON-NLS-1$
        command.append(" --LogPrefix=vmmansrvc.log --Startup=auto "); //$NON-NLS-1$

        LT.info(CLASS_NAME, METHOD_SIGNATURE,
                "Trying to create service using command: " + command.toString() + "."); //$NON-NLS-1$ //$NON-NLS-2$

        ProcessResult pr = CommandLineRunner.runProcess(command.toString(), true, true);

        if (pr.getReturnCode() != 0) {
            if (pr.getReturnCode() == 7) {
                throw new DataCollectorException("CODSV0015E", serviceName); //$NON-NLS-1$
            } else {
                throw new DataCollectorException("CODSV0012E", command.toString(), pr.getReturnCode(), //$NON-NLS-1$
                        pr.getBothOutputs());
            }
        }
    }

    /**
     * This method removes vmman Windows service from services list.
     * 
     * @param serviceName
     *            Name of the service that should be deleted.
     * @throws DataCollectorException
     *             Exception that could be thrown if service could not be deleted
     */
    private static void removeWindowsService(String serviceName) throws DataCollectorException {
        final String METHOD_SIGNATURE = "removeWindowsService(String)"; //$NON-NLS-1$

        StringBuilder command = new StringBuilder();

        command.append("\""); //$NON-NLS-1$
        command.append(ConfigurationHelper.getLibPath());
        command.append(File.separator);
        command.append(WINDOWS_COMMONS_DEAMON_COMMAND);
        command.append("\" //DS//"); //$NON-NLS-1$
        command.append(serviceName);

        LT.info(CLASS_NAME, METHOD_SIGNATURE,
                "Trying to remove service using command: " + command.toString() + "."); //$NON-NLS-1$ //$NON-NLS-2$

        ProcessResult pr = CommandLineRunner.runProcess(command.toString(), false, true);

        if (pr.getReturnCode() != 0) {
            if (pr.getReturnCode() == 8) {
                throw new DataCollectorException("CODSV0014E", serviceName); //$NON-NLS-1$
            } else {
                throw new DataCollectorException("CODSV0012E", command.toString(), pr.getReturnCode(), //$NON-NLS-1$
                        pr.getBothOutputs());
            }
        }
    }

    /**
     * This method creates vmman service in Linux environment.
     * 
     * @param serviceName
     *            Name of the vmman service.
     * @param serviceDisplayName
     *            Display name of the service.
     * @throws DataCollectorException
     *             Exception that could be thrown if service could not be
     *             created. Additional information with return code will be
     *             added.
     */
    private static void createLinuxService(String serviceName, String serviceDisplayName) throws DataCollectorException {
        final String METHOD_SIGNATURE = "createLinuxService(String,String)"; //$NON-NLS-1$

        File scriptFile = new File(LINUX_SERVICE_FILE_PATH.replace(SERVICE_NAME, serviceName));
        PrintWriter out = null;
        try {
            if (isRootUser() == false) {
                throw new DataCollectorException("CODSV0083E", serviceName); //$NON-NLS-1$
            }

            String homePath = ConfigurationHelper.getHomePath();
            String absFilePath = homePath + File.separator + VMMAN_SCRIPT_NAME;
            String userName = System.getProperty(CommandLineParser.CommandType.USER.getPropertyName());
            String runAsUserFunction;
            if (!(userName == null || userName.equals(""))) { //$NON-NLS-1$
                // user name is defined

                LT.info(CLASS_NAME, METHOD_SIGNATURE, "Service file: " + scriptFile.getAbsolutePath() //$NON-NLS-1$
                        + " - Configuring the service to always run as '" + userName + "' user."); //$NON-NLS-1$ //$NON-NLS-2$

                LT.info(CLASS_NAME, METHOD_SIGNATURE, "Checking if a required '" + LINUX_CMD_RUNUSER + "' command exists."); //$NON-NLS-1$ //$NON-NLS-2$

                if (!systemCommandExists(LINUX_CMD_RUNUSER)) {
                    throw new DataCollectorException("CODSV0079E"); //$NON-NLS-1$
                }

                ProcessResult result = CommandLineRunner.runProcess(LINUX_CMD_ID_USER_EXISTS.replace(USER_NAME,
                        userName), false, true);
                if (result.getReturnCode() != 0) {
                    throw new DataCollectorException("CODSV0080E", userName);
                }

                LT.info(CLASS_NAME, METHOD_SIGNATURE,
                        "Changing owner of the vmman " + homePath + " directory recursively to " + userName + " user."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                String command = LINUX_CMD_CHOWN.replace(USER_NAME, userName).replace(HOME_PATH, homePath);
                result = CommandLineRunner.runProcess(command, false, true);
                if (result.getReturnCode() != 0) {
                    throw new DataCollectorException("CODSV0012E", command.toString(), result.getReturnCode(), result.getBothOutputs()); //$NON-NLS-1$
                }
                
                // checking if vmman script works properly
                command = LINUX_CMD_RUNUSER_VMMAN.replace(USER_NAME, userName).replace(ABSOLUTE_RUN_FILE_PATH, absFilePath);
                result = CommandLineRunner.runProcess(command, false, true);
                if(result.getReturnCode() != 0){
                    throw new DataCollectorException("CODSV0081E", absFilePath, userName, homePath); //$NON-NLS-1$
                }

                runAsUserFunction = LINUX_SERVICE_FILE_RUNASUSER_FUNCTION_USER.replace(USER_NAME, userName);

            } else {

                LT.info(CLASS_NAME, METHOD_SIGNATURE, "Service file: " + scriptFile.getAbsolutePath() //$NON-NLS-1$
                        + " - Configuring the service to run as a default user (always root after reboot)."); //$NON-NLS-1$

                runAsUserFunction = LINUX_SERVICE_FILE_RUNASUSER_FUNCTION_ROOT;

            }

            if (!scriptFile.exists()) {
                LT.info(CLASS_NAME, METHOD_SIGNATURE,
                        "Service file: " + scriptFile.getAbsolutePath() + " doesn't exist. Creating new one."); // $NON-NLS-1$
                scriptFile.createNewFile();
            } else {
                LT.info(CLASS_NAME, METHOD_SIGNATURE, "Service file: " + scriptFile.getAbsolutePath() //$NON-NLS-1$
                        + " already exist. Removing old and creating new one."); //$NON-NLS-1$
                scriptFile.delete();
                scriptFile.createNewFile();
            }

            LT.info(CLASS_NAME, METHOD_SIGNATURE, "Service file: " + scriptFile.getAbsolutePath() //$NON-NLS-1$
                    + " - Trying to set readable and executable permissions."); //$NON-NLS-1$

            Set<PosixFilePermission> newPerms = Stream
                    .of(PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_READ,
                            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_READ,
                            PosixFilePermission.OTHERS_EXECUTE).collect(Collectors.toSet());
            Files.setPosixFilePermissions(scriptFile.toPath(), newPerms);

            LT.info(CLASS_NAME, METHOD_SIGNATURE, "Service file: " + scriptFile.getAbsolutePath() //$NON-NLS-1$
                    + " - Permissions set to: " + PosixFilePermissions.toString(newPerms)); //$NON-NLS-1$

            out = new PrintWriter(new File(scriptFile.getAbsolutePath()));

            LT.info(CLASS_NAME, METHOD_SIGNATURE, "Service file: " + scriptFile.getAbsolutePath() //$NON-NLS-1$
                    + " - Trying to write script contents."); //$NON-NLS-1$

            String contents = LINUX_SERVICE_FILE_CONTENTS.replace(DISPLAY_NAME, serviceDisplayName)
                    .replace(HOME_PATH, homePath).replace(SERVICE_NAME, serviceName)
                    .replace(RUNASUSER_FUNCTION, runAsUserFunction);
            out.print(contents);
            out.flush();

            String command = systemCommandExists(LINUX_CMD_CHKCONFIG) ? LINUX_ADD_SERVICE_CHKCONFIG
                    : LINUX_ADD_SERVICE_UPDATE_RC;

            LT.info(CLASS_NAME, METHOD_SIGNATURE, "Service file: " + scriptFile.getAbsolutePath() //$NON-NLS-1$
                    + " created. Trying to add service using chkconfig or update-rc.d2 command."); //$NON-NLS-1$

            ProcessResult result = CommandLineRunner.runProcess(command.replace(SERVICE_NAME, serviceName), false, true);
            if (result.getReturnCode() != 0) {
                throw new DataCollectorException("CODSV0012E", //$NON-NLS-1$
                        command.replace(SERVICE_NAME, serviceName), result.getReturnCode(), result.getBothOutputs());
            }
        } catch (IOException e) {
            LT.error(CLASS_NAME, METHOD_SIGNATURE, e);
            throw new DataCollectorException("CODSV0011E", e.getMessage()); //$NON-NLS-1$
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Checks if a specified command exists. Method checks a <i>--help</i> from
     * the command. The command is considered existing if its return code is 0
     * or 1.
     * 
     * @param command
     *            a command to execute
     * 
     * @return <code>true</code> if a command exists
     */
    private static boolean systemCommandExists(String command) {
        boolean result = false;

        try {
            ProcessResult commandResult = CommandLineRunner.runProcess(command + " --help", false, false, false, //$NON-NLS-1$
                    false);

            if (commandResult.getReturnCode() == 0 || commandResult.getReturnCode() == 1) {
                result = true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * Method checks if current user is the root. For root the id command returns
     * 0.
     * 
     * @return <code>true</code> if current user is root
     */
    private static boolean isRootUser() {
        boolean result = false;
        ProcessResult commandResult;

        try {
            commandResult = CommandLineRunner.runProcess(LINUX_CMD_ID_USER_NUMBER_ID, false, true);

            if (commandResult.getReturnCode() == 0 && commandResult.getOutput().trim().equals("0")) { //$NON-NLS-1$
                result = true;
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * This method removes vmman service and service script from Linux.
     * 
     * @param serviceName
     *            Name of the vmman service that should be deleted.
     * @throws DataCollectorException
     *             Exception that could be thrown if service could not be
     *             deleted. Additional information with return code will be
     *             added.
     */
    private static void removeLinuxService(String serviceName) throws DataCollectorException {
        final String METHOD_SIGNATURE = "removeLinuxService(String)"; //$NON-NLS-1$

        if (isRootUser() == false) {
            throw new DataCollectorException("CODSV0082E", serviceName); //$NON-NLS-1$
        }

        LT.info(CLASS_NAME, METHOD_SIGNATURE, "Trying to remove service using chkconfig or update-rc.d2 command."); //$NON-NLS-1$

        String command = systemCommandExists(LINUX_CMD_CHKCONFIG) ? LINUX_DELETE_SERVICE_CHKCONFIG
                : LINUX_DELETE_SERVICE_UPDATE_RC;

        ProcessResult result = CommandLineRunner.runProcess(command.replace(SERVICE_NAME, serviceName), false, true);
        if (result.getReturnCode() != 0) {
            throw new DataCollectorException("CODSV0012E", //$NON-NLS-1$
                    command.replace(SERVICE_NAME, serviceName), result.getReturnCode(), result.getBothOutputs());
        }

        LT.info(CLASS_NAME, METHOD_SIGNATURE, "Trying to remove service script using rm -f command."); //$NON-NLS-1$

        result = CommandLineRunner.runProcess(LINUX_REMOVE_SERVICE_FILE.replace(SERVICE_NAME, serviceName), false, true);
        if (result.getReturnCode() != 0) {
            throw new DataCollectorException("CODSV0012E", //$NON-NLS-1$
                    LINUX_REMOVE_SERVICE_FILE.replace(SERVICE_NAME, serviceName), result.getReturnCode(),
                    result.getBothOutputs());
        }
    }

}
