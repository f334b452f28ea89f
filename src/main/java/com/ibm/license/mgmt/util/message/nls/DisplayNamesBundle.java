package com.ibm.license.mgmt.util.message.nls;

import com.ibm.license.mgmt.util.constants.DisplayNames;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Bundle containing display names for constants, objects, etc. (internal use)
 * Default (not locale specific) :
 *	called by DisplayNamesBundle.getInstance(...method when displayNamesBundle.properties is missing
 */
public class DisplayNamesBundle extends ListResourceBundle implements DisplayNames {

    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Lookup name for ResourceBundle.getBundle. It has no package, so getBundle searches for a
     * top-level displayNamesBundle class or displayNamesBundle.properties, never this class in its
     * own package. This class is reached only through the fallback in getInstance.
     */
    private static final String BASE_NAME = "displayNamesBundle"; //$NON-NLS-1$

    // /////////////// Static methods and variables ///////////////

    /**
     * @return String baseName for DisplayNamesBundle   
     */
    public static final String getBaseName() {
        // getInstance also uses this value, so changing BASE_NAME changes which properties file is
        // looked up.
        return BASE_NAME;
    }

    // /////////////// Object methods and variables ///////////////

    /*
     * (non-Javadoc)
     * @see java.util.ListResourceBundle#getContents()
     */
    @Override
    protected Object[][] getContents() {
        // The pairs below are the English default table. ListResourceBundle reads them into a map
        // on the first lookup, so when a key appears twice, the later pair's value is the one
        // returned. Every key and value must be non-null, or that first lookup throws
        // NullPointerException. When a properties file is found under getBaseName(), getInstance
        // returns it instead of this table. A key added only here then stays missing and yields
        // the alternate value.
        return contents;
    }

    /**
     * Default display names, as key / display name pairs
     */
    private Object[][] contents = {
            // action values :
            { "action", "Action" }, //$NON-NLS-1$
            { "explanation", "Explanation" }, //$NON-NLS-1$

            // charts :
            { "barChart", "Bar" }, //$NON-NLS-1$
            { "disksCapacityType", "Disks" }, //$NON-NLS-1$
            { "memoryCapacityType", "Memory" }, //$NON-NLS-1$
            { "processorsConfiguredCapacityType", "Processors Configured" }, //$NON-NLS-1$
            { "processorsOnlineCapacityType", "Processors Online" }, //$NON-NLS-1$
            { "userCapacityType", "User" }, //$NON-NLS-1$
            { "zEventChart", "Event" }, //$NON-NLS-1$
            { "inUse", "In Use" },//$NON-NLS-1$
            { "license", "License" },//$NON-NLS-1$

            { "lineChart", "Line" }, //$NON-NLS-1$

            // time interval
            { "hwm_one_hour", "1 hour" },//$NON-NLS-1$
            { "hwm_three_hour", "3 hours" },//$NON-NLS-1$
            { "hwm_six_hour", "6 hours" },//$NON-NLS-1$
            { "hwm_one_day", "1 day" },//$NON-NLS-1$
            { "oneMonth", "30 days" },//$NON-NLS-1$

            { "aStepChart", "Step" }, //$NON-NLS-1$

            // license model
            { "time", "Time" },//$NON-NLS-1$

            // vtl control point instance statuses
            { "deletedLicenseDescription", "Deleted" }, //$NON-NLS-1$
            { "agent", "Agent" }, //$NON-NLS-1$
            { "vm", "VM" }, //$NON-NLS-1$
            { "lpar", "LPAR" }, //$NON-NLS-1$
            { "sharedPool", "Shared Pool" }, //$NON-NLS-1$
            { "node", "Node" }, //$NON-NLS-1$

            // vtl control point instance statuses
            { "allNodes", "All nodes" }, //$NON-NLS-1$
            { "nodesWithAgents", "Nodes with deployed agents" }, //$NON-NLS-1$
            { "nodesNoAgents", "Nodes without deployed agents" }, //$NON-NLS-1$
             
            { "undefined", "Undefined" }, //$NON-NLS-1$
            
            // VTL mapping statuses
            { "mappingStatusMapped", "Mapped" },
            { "mappingStatusUnmapped", "Unmapped" },
            { "mappingStatusAutomaticMapping", "Automatic Mappings" },
            
            //Months for charts
            { "monthsJanuary", "January" }, 
            { "monthsFebruary", "February" }, 
            { "monthsMarch", "March" }, 
            { "monthsApril", "April" }, 
            { "monthsMay", "May" }, 
            { "monthsJune", "June" }, 
            { "monthsJuly", "July" }, 
            { "monthsAugust", "August" }, 
            { "monthsSeptember", "September" }, 
            { "monthsOctober", "October" }, 
            { "monthsNovember", "November" }, 
            { "monthsDecember", "December" }, 
            //  months in use
            { "oneMonth", "One month" }, 
            { "twoMonths", "Two months" }, 
            { "threeMonths", "Three months" }, 
            
            // generic categories
            { "license", "License" }, //$NON-NLS-1$
            { "hardStop", "Hard Stop" }, //$NON-NLS-1$
            { "highWaterMark", "High Water Mark" }, //$NON-NLS-1$
            { "hwm_au", "HWM/AU" }, //$NON-NLS-1$
            { "lower", "lower" }, //$NON-NLS-1$
            
            // yes / no
            { "yes", "Yes" }, //$NON-NLS-1$
            { "no", "No" }, //$NON-NLS-1$
            
            // product type
            { "productTypeComplex", "productTypeComplex" },  //$NON-NLS-1$
            { "productTypeSimple", "productTypeSimple" },  //$NON-NLS-1$
            
            // user roles
            { "superAdministratorRole", "Super Administrator" }, //$NON-NLS-1$
            { "administratorRole", "Administrator" }, //$NON-NLS-1$
            { "procurementManagerRole", "Procurement Manager" }, //$NON-NLS-1$
            { "softwareResourceManagerRole", "Software Resources Manager" }, //$NON-NLS-1$
            { "licenseAdministratorRole", "License Administrator" }, //$NON-NLS-1$
            { "systemResourceManagerRole", "System Resources Manager" }, //$NON-NLS-1$
            { "procurementLicensingManagerRole", "Procurement Licensing Manager" }, //$NON-NLS-1$
            { "undefinedRole", "Undefined" }, //$NON-NLS-1$
            
            // license types
            { "licenseTypeUsageConcurrentSession", "Usage Concurrent Session" }, //$NON-NLS-1$
            { "licenseTypeUsageConcurrentNodelock", "Usage Concurrent Nodelock" }, //$NON-NLS-1$
            { "licenseTypeIplaSubCapacity", "Usage IPLA Sub-Capacity" }, //$NON-NLS-1$
            { "licenseTypeUsageIplaFullCapacity", "Usage IPLA Full-Capacity" }, //$NON-NLS-1$
            { "licenseTypeInstallInstance", "Install Instance" }, //$NON-NLS-1$
            { "licenseTypeInstallIplaSubCapacity",
                    "Install IPLA Sub-Capacity" }, //$NON-NLS-1$
            { "licenseTypeInstallIplaFullCapacity",
                    "Install IPLA Full-Capacity" }, //$NON-NLS-1$
            
            { "unitTypeUser", "User" }, //$NON-NLS-1$
            { "unitTypeMemory", "Memory" }, //$NON-NLS-1$
            { "unitTypeProcessors", "Processors" }, //$NON-NLS-1$
            { "unitTypeDisks", "Disks" }, //$NON-NLS-1$
            { "unitTypeValueUnits", "Processor Value Units" }, //$NON-NLS-1$
            
            { "session", "Session" }, //$NON-NLS-1$
            { "sessions", "Sessions" }, //$NON-NLS-1$
            { "sessionsUnlicensed", "Unlicensed Sessions" }, //$NON-NLS-1$
            { "sessionsLicensed", "Licensed Sessions" }, //$NON-NLS-1$
            
            { "serverActiveStatus", "Active" }, //$NON-NLS-1$
            { "serverInactiveStatus", "Not active" }, //$NON-NLS-1$
             
            { "allAgents", "All Agents" }, //$NON-NLS-1$
            { "allProcFamily", "All" }, //$NON-NLS-1$   
            { "allAllowedUsers", "All" }, //$NON-NLS-1$
            { "allContractStatus", "All Contract Status" }, //$NON-NLS-1$
            { "allContractTypes", "All Contract Types" }, //$NON-NLS-1$
            { "allDivisions", "All Divisions" }, //$NON-NLS-1$
            { "allLicenseTypes", "All License Types" }, //$NON-NLS-1$
            { "allPlatforms", "All Platforms" }, //$NON-NLS-1$
            { "allProducts", "All Products" }, //$NON-NLS-1$
            { "allPurchaseTypes", "All Purchase Types" }, //$NON-NLS-1$
            { "allTargetTypes", "All Target Types" }, //$NON-NLS-1$
            { "allThresholdUnitTypes", "All Threshold Unit Types" }, //$NON-NLS-1$
            { "allUnitTypes", "All Unit Types" }, //$NON-NLS-1$
            { "allUsers", "All Users" }, //$NON-NLS-1$
            { "allVendors", "All Vendors" }, //$NON-NLS-1$
            { "allServers", "All Servers" }, //$NON-NLS-1$
            
            // enforcement levels
            { "enforcementLevelHigh", "Enforcement High" }, //$NON-NLS-1$
            { "enforcementLevelLow", "Enforcement Low" }, //$NON-NLS-1$
            { "enforcementLevelNever", "Enforcement Never" }, //$NON-NLS-1$
            
            { "registrationIdCorrupted", "Corrupted" }, //$NON-NLS-1$
            
            { "targetTypeOrganization", "Organization" }, //$NON-NLS-1$
            { "targetTypeDivision", "Division" }, //$NON-NLS-1$
            { "targetTypeNode", "Node" }, //$NON-NLS-1$
            { "targetTypeAgent", "Agent" }, //$NON-NLS-1$
            
            { "productComponentLevel", "Product" }, //$NON-NLS-1$
            { "versionComponentLevel", "Version" }, //$NON-NLS-1$
            { "releaseComponentLevel", "Release" }, //$NON-NLS-1$
            
            { "xmlExportFile", "FILE" }, //$NON-NLS-1$
            { "xmlExportZipFile", "FILE [zip]" }, //$NON-NLS-1$
            
            { "hardStopEnabled", "Enabled" }, //$NON-NLS-1$
            { "hardStopDisabled", "Disabled" }, //$NON-NLS-1$
            
             // vma agent statuses
            { "agentStatusActive", "Active" },
            { "agentStatusInactive", "Inactive" },
            { "agentStatusUnknown", "Unknown" },
            
            // theTarget status
            { "enabled", "Enabled"},
            { "disabled", "Disabled"},
            
            // null values
            
            { "unknownCustomer", "Unknown" },
            { "unknownDivision", "Unknown" },
            { "unknownServer", "Unknown" },
            { "unknownVendor", "Unknown" },
            { "unknownVersion", "Unknown" },
            { "unknownAgent", "Unknown" },
            
            // frequency
            
            { "once", "Once" },
            { "days", "Days" },
            { "weeks", "Weeks" },
            { "months", "Months" },
            
            
             // xml export display names:
            { "notAvailable", "Not available"},
            { "notApplicable", "Not applicable"},
            { "notInstalled", "Not installed"}, 
            { "specificLink", "Specific"},  
            { "genericLink", "Generic"},
            { "multipleInstances", "Multiple instances"},
            { "managedComponent", "Managed Component"},
            { "relationshipTypePartof", "Part of"},
            { "agentStatusTopologyPending", "pending"},
            
            // xml import - ibm reports sheets 
            
            { "notCalculated", "Not Calculated"},
            { "relationshipTypeManaged", "Managed Component"},
            
            { "ibmReportTest", "ibmReportTest"},
            { "ibmReportProduction", "ibmReportProduction"},
            
            // IBM SLM fast deployment deployment status
            { "serverDefinedMapping", "Server default rule"},
            { "advancedGuiVisualization", "Advanced"},
            { "baseGuiVisualization", "Base"},
            
            // File Migration (mapping) Wizard, Unmapped Components 
            { "unmappedComponent", "Unmapped Components" }, //$NON-NLS-1$
            { "aligned", "Aligned" },
            { "notAligned", "Not Aligned" },
            { "severityLow", "Low" },//$NON-NLS-1$
            { "severityMedium", "Medium" },//$NON-NLS-1$
            { "severityCritical", "Critical" },//$NON-NLS-1$
            
           };



    /**
     * Private, so the only instances come from the fallback in getInstance. Callers go through
     * getInstance or getStringFromBundle.
     */
    private DisplayNamesBundle() {}

    /**
     * Static getInstance method
     * @return ResourceBundle
     */
    public static final ResourceBundle getInstance(Locale userLocale) {
        // getBundle tries the candidate locales for userLocale, then the default locale, then the
        // base bundle. A null userLocale throws NullPointerException, which is not caught here.
        try {
            return ResourceBundle.getBundle(getBaseName(), userLocale);
        } catch (MissingResourceException mre) {
            // Reached only when no bundle named displayNamesBundle exists at all. The same English
            // table is returned for every locale, and a new instance is built on each such call.
            return new DisplayNamesBundle();
        }
    }

    /**
     * Returns the display name for the key, or null if it is missing
     */
    public static final String getStringFromBundle(Locale userLocale, String key) {
        // A null result means the key is absent from whichever bundle getInstance picked.
        return getStringFromBundle(userLocale, key, null);
    }

    /**
     * Returns the display name for the key, or alternateValue if it is missing
     */
    public static final String getStringFromBundle(Locale userLocale, String key,
            String alternateValue) {
        try {
            // The bundle is resolved again on every call. For many lookups in a row, fetch it once
            // with getInstance and read from that.
            ResourceBundle rb = getInstance(userLocale);
            // An absent key throws MissingResourceException, which becomes alternateValue below. A
            // null key throws NullPointerException, which is passed through.
            return rb.getString(key);
        } catch (MissingResourceException mre) {
            return alternateValue;
        }
    }

   
}
