/*
 * Builds an audit snapshot for one computer group and date range as a set of CSV files, plus their
 * column names, checksums and data-condition details. generate first merges products under the
 * given bundles into the per-metric bundle map. It then decides which reports apply, builds shared
 * temporary tables named with one timestamp suffix, and runs each chosen CSV generator in turn.
 * After that it drops the tables and, if every generator succeeded, reads aggregation status and
 * the PVU table version for the metrics used. The getters expose the collections that generate
 * fills.
 */
package com.ibm.ilmt.core;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.actions.csv.audit.CreateAuditTempTable;
import com.ibm.ilmt.core.actions.csv.audit.CreateHwmTempTable;
import com.ibm.ilmt.core.actions.csv.audit.DropTempTable;
import com.ibm.ilmt.core.actions.csv.audit.GetDataConditionAction;
import com.ibm.ilmt.core.actions.csv.audit.GetProductsUnderBundlesAction;
import com.ibm.ilmt.core.csv.audit.CloudPaksCSVGenerator;
import com.ibm.ilmt.core.csv.audit.FlexpointsCSVGenerator;
import com.ibm.ilmt.core.csv.audit.InstallCsvGenerator;
import com.ibm.ilmt.core.csv.audit.PartNumbersCsvGenerator;
import com.ibm.ilmt.core.csv.audit.ProductsDailyCSVGenerator;
import com.ibm.ilmt.core.csv.audit.PvuFullCapacityCsvGenerator;
import com.ibm.ilmt.core.csv.audit.PvuSubCapacityCsvGenerator;
import com.ibm.ilmt.core.csv.audit.RvuFullCapacityCsvGenerator;
import com.ibm.ilmt.core.csv.audit.RvuSubCapacityCsvGenerator;
import com.ibm.ilmt.core.csv.audit.VPCSubCapacityCsvGenerator;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.ilmt.core.util.aggregation.MetricType;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ILMTCoreAuditSnapshot {

    private Long computerGroupId;
    private Date startDate;
    private Date endDate;
    private Locale locale;
    private String encoding;
    private boolean isWindows;
    private TimeZone timeZone;
    private Long sessionId;
    private Set<Long> productIds = new HashSet<Long>();
    private Set<MetricType> metricTypes = new HashSet<MetricType>();

    /**
     * Result collections start empty and are filled only by generate. The getters return these
     * same instances, not copies.
     */
    private List<File> csvFiles = new ArrayList<File>();
    private Map<String, Object[]> csvsColumnNames = new HashMap<String, Object[]>();
    private Map<String, byte[]> allFilesChecksums = new HashMap<String, byte[]>();
    private Map<Short, Date> aggregationStatus = new HashMap<Short, Date>();
    private Date pvuTableVersion = null;
    
    /**
     * Maps metric id to bundle id to the product ids under that bundle. It holds the caller's map,
     * which generate extends in place and then releases.
     */
    private Map<Integer, Map<Long, Set<Long>>> productsUnderBundlesPerMetricMap = null;
    
    private Set<Short> bundleTypes;
    private Set<Long> bundleProductIds;
    

    /**
     * Stores every argument by reference. allProductsIds replaces the initial empty set and feeds
     * only the part-number report.
     */
    public ILMTCoreAuditSnapshot(Long computerGroupId, Date startDate, Date endDate, Locale locale, String encoding,
            boolean isWindows, TimeZone timeZone, Long sessionId, Map<Integer, Map<Long, Set<Long>>> productsUnderBundlesPerMetricMap, Set<Short> bundleTypes,
            Set<Long> bundleProductIds, Set<Long> allProductsIds) {

        this.computerGroupId = computerGroupId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.locale = locale;
        this.encoding = encoding;
        this.isWindows = isWindows;
        this.timeZone = timeZone;
        this.sessionId = sessionId;
        this.productsUnderBundlesPerMetricMap = productsUnderBundlesPerMetricMap;
        this.bundleTypes = bundleTypes;
        this.productIds=allProductsIds;
        this.bundleProductIds=bundleProductIds;
    }

    public void generate() throws IBMSlmException {
    	// include products from applied bundles in audit snapshot
        if (this.bundleProductIds != null && this.bundleProductIds.size() > 0) {
            // Reads with uncommitted isolation, so rows other transactions have not yet committed
            // may be included.
            GetProductsUnderBundlesAction action = new GetProductsUnderBundlesAction(computerGroupId, bundleProductIds, startDate, endDate);
            action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
    
            Map<Integer, Map<Long, Set<Long>>> additionalProductsUnderBundlesPerMetric = action.getMetricProductMap();
            // Merges per metric and per bundle, adding ids rather than replacing sets. For
            // example, if the map already has bundle 5 with {1,2} and the action returns bundle 5
            // with {2,3}, bundle 5 ends up with {1,2,3}.
            for (Integer metricId : additionalProductsUnderBundlesPerMetric.keySet()) {
                Map<Long, Set<Long>> productsUnderBundles = this.productsUnderBundlesPerMetricMap.get(metricId);
                if (productsUnderBundles == null) {
                    productsUnderBundles =  new HashMap<Long, Set<Long>>();
                    this.productsUnderBundlesPerMetricMap.put(metricId, productsUnderBundles);
                }
                Map<Long, Set<Long>> tmp =  additionalProductsUnderBundlesPerMetric.get(metricId);
                for (Long bundleId : tmp.keySet()) {
                    Set<Long> products = productsUnderBundles.get(bundleId);
                    if (products == null) {
                        products = new HashSet<Long>();
                        productsUnderBundles.put(bundleId, products);
                    }
                    products.addAll(tmp.get(bundleId));
                }
            }
        }

        // list of generation conditions
        boolean isOutputGenerated = ILMTCoreSettings.getInstance().isAggregationOutputTableCreatedForComputerGroup(computerGroupId);
    	// Every flag requires the aggregation output table to exist for the group. If it does not,
    	// only the part-number report is produced. Metric flags are true when the bundle map has a
    	// key for that metric.
    	boolean generateForPVUWarmStandby = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.PVU_WARM_STANDBY.getIntId());
        boolean generateForVPCWarmStandby = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.VPC_WARM_STANDBY.getIntId());
        boolean generateForPVUFull = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.PVU_FULL_CAP.getIntId());
        boolean generateForPVUSub = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.PVU_SUB_CAP.getIntId());
        boolean generateForRVUFull = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.RVU_FULL_CAP.getIntId());
        boolean generateForRVUSub = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.RVU_SUB_CAP.getIntId());
        boolean generateForVPCSub = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.VIRTUAL_PROCESSOR_CORE.getIntId());
        boolean generateForFlexpoint = isOutputGenerated && containsBundleType(ProductBundleType.FLEXPOINT);
        boolean generateForCloudPaks = isOutputGenerated && containsBundleType(ProductBundleType.CLOUDPAK);
        boolean generateForInstall = isOutputGenerated && this.productsUnderBundlesPerMetricMap.containsKey(MetricType.INSTALL.getIntId());
        // The setting defaults to true when it is not configured.
        boolean generateProductsDaily = isOutputGenerated && ILMTCoreSettings.getInstance().getProperty("includeProductsDailyInAuditSnapshot", true);

        String auditTempTableName = null;
        String hwmTempTableName = null;
        // One millisecond timestamp names both temporary tables, so they belong to the same run.
        String tableNameSuffix = String.valueOf(System.currentTimeMillis());

        // temp table creation
        CreateAuditTempTable createAuditTableAction = new CreateAuditTempTable(productsUnderBundlesPerMetricMap, tableNameSuffix);
        createAuditTableAction.execute();
        auditTempTableName = createAuditTableAction.getTableName();
        // Dropping the reference after the audit table is built means a second call to generate
        // would fail when it reaches the map. Each instance therefore serves one generate call.
        productsUnderBundlesPerMetricMap=null;
        // The HWM table is built only for the five capacity metrics, the same condition used when
        // it is dropped. For the other reports hwmTempTableName stays null.
        if(generateForPVUFull || generateForPVUSub || generateForRVUFull || generateForRVUSub || generateForVPCSub) {
            Long startTime = System.currentTimeMillis();
            CreateHwmTempTable createHwmTableAction = new CreateHwmTempTable(computerGroupId, startDate, endDate, tableNameSuffix);
            createHwmTableAction.execute();
            hwmTempTableName = createHwmTableAction.getTableName();
            Long endTime = System.currentTimeMillis();
            // Uses whole-number division, so 2500 ms is logged as 2 seconds.
            LT.info("ILMT Core:: Audit Snapshot: The CreateHwmTempTable execution took " + (endTime-startTime)/1000  + " seconds.");
        }
        
        // Generators run in insertion order, which also sets the order of the CSV files.
        List<AbstractAuditReportCsvGenerator<?>> generatorList = new LinkedList<AbstractAuditReportCsvGenerator<?>>();

        // list of generators
        if ( generateProductsDaily ) {
        	generatorList.add(new ProductsDailyCSVGenerator(locale, encoding, isWindows, computerGroupId, startDate, endDate, timeZone, sessionId, auditTempTableName));
        }
        if ( generateForPVUFull ) {
        	generatorList.add(new PvuFullCapacityCsvGenerator(locale, encoding, isWindows, hwmTempTableName, computerGroupId, startDate, endDate, timeZone, sessionId, auditTempTableName));
        	metricTypes.add(MetricType.PVU_FULL_CAP);
        }
        if ( generateForPVUSub ) {
        	generatorList.add(new PvuSubCapacityCsvGenerator(locale, encoding, isWindows, hwmTempTableName, computerGroupId, startDate, endDate, timeZone, sessionId, auditTempTableName));
        	metricTypes.add(MetricType.PVU_SUB_CAP);
        }
        if ( generateForRVUFull ) {
        	generatorList.add(new RvuFullCapacityCsvGenerator(locale, encoding, isWindows, hwmTempTableName, computerGroupId, startDate, endDate, timeZone, sessionId, auditTempTableName));
        	metricTypes.add(MetricType.RVU_FULL_CAP);
        }
        if ( generateForRVUSub ) {
        	generatorList.add(new RvuSubCapacityCsvGenerator(locale, encoding, isWindows, hwmTempTableName, computerGroupId, startDate, endDate, timeZone, sessionId, auditTempTableName));
        	metricTypes.add(MetricType.RVU_SUB_CAP);
        }
        if ( generateForVPCSub ) {
        	generatorList.add(new VPCSubCapacityCsvGenerator(locale, encoding, isWindows, hwmTempTableName, computerGroupId, startDate, endDate, timeZone, sessionId, auditTempTableName));
        	metricTypes.add(MetricType.VIRTUAL_PROCESSOR_CORE);
        }
        if ( generateForFlexpoint ) {
        	// Both the Flexpoint and Cloud Pak reports record the FLEXPOINT metric type. The set
        	// holds it only once when both apply.
        	generatorList.add(new FlexpointsCSVGenerator(locale, encoding, isWindows, computerGroupId, startDate, endDate, this.bundleProductIds, timeZone, sessionId));
        	metricTypes.add(MetricType.FLEXPOINT);
        }
        if ( generateForCloudPaks ) {
        	generatorList.add(new CloudPaksCSVGenerator(locale, encoding, isWindows, computerGroupId, startDate, endDate, this.bundleProductIds, timeZone, sessionId));
        	metricTypes.add(MetricType.FLEXPOINT);
        }
        if ( generateForInstall ) {
        	// One Install generator class serves the install and both warm-standby metrics, told
        	// apart by the metric argument. None of them uses the HWM table, so null is passed.
        	generatorList.add(new InstallCsvGenerator(locale, encoding, isWindows, null, computerGroupId, startDate, endDate, timeZone, sessionId, MetricType.INSTALL, auditTempTableName));
        	metricTypes.add(MetricType.INSTALL);
        }
        if ( generateForVPCWarmStandby ) {
        	generatorList.add(new InstallCsvGenerator(locale, encoding, isWindows, null, computerGroupId, startDate, endDate, timeZone, sessionId, MetricType.VPC_WARM_STANDBY, auditTempTableName));
        	metricTypes.add(MetricType.VPC_WARM_STANDBY);
        }
        if ( generateForPVUWarmStandby ) {
        	generatorList.add(new InstallCsvGenerator(locale, encoding, isWindows, null, computerGroupId, startDate, endDate, timeZone, sessionId, MetricType.PVU_WARM_STANDBY, auditTempTableName));
        	metricTypes.add(MetricType.PVU_WARM_STANDBY);
        }
        
        // The Part Number csv generator is always added
	    PartNumbersCsvGenerator pnGen =  new PartNumbersCsvGenerator(locale, encoding, isWindows, computerGroupId, startDate, endDate, productIds, timeZone, sessionId);
	    // Added whatever the output-table state is, so any snapshot contains at least this report.
	    generatorList.add(pnGen);
 
        // execute generators
        final List<IBMSlmException> generatorFailures = new ArrayList<IBMSlmException>();
        // Runs sequentially. An IBMSlmException from one generator is logged and collected, and
        // the rest still run, so csvFiles may hold only the successful reports.
        generatorList.stream().forEach(generator -> { 
            try {
            	Long startTime = System.currentTimeMillis();
            	
                csvFiles.add(generator.generateCsvFile());
                csvsColumnNames.put(generator.getFilename(),generator.getColumnNamesWithColumnNumber());
                // Both maps are keyed by file name, so a later generator with the same name
                // replaces the earlier entry.
                allFilesChecksums.put(generator.getFilename(), generator.getFileChecksum());
                
                Long endTime = System.currentTimeMillis();
                
				LT.info("ILMT Core:: Audit Snapshot: The " + generator.getClass().getSimpleName() + " execution took " + (endTime-startTime)/1000 + " seconds.");
			} catch (IBMSlmException e) {
				LT.error("ILMTCoreAuditSnapshot", "It was not possible to generate ILMT audit snapshot file using " + generator.getGeneratorName(), e);
				generatorFailures.add(e);
			} 
        });
        
        // Drop temp table
        DropTempTable dropTableAction = new DropTempTable(auditTempTableName);
        // The audit table is always dropped once the generators finish, before any collected
        // failure is thrown.
        dropTableAction.execute();
        
        if(generateForPVUFull || generateForPVUSub || generateForRVUFull || generateForRVUSub || generateForVPCSub) {
            dropTableAction = new DropTempTable(hwmTempTableName);
            dropTableAction.execute();
        }

        if (!generatorFailures.isEmpty()) {
            // Only the first collected failure is thrown. In that case the data-condition step is
            // skipped and aggregationStatus and pvuTableVersion keep their initial empty map and
            // null.
            throw generatorFailures.get(0);
        }

        // read aggregation status and PVU table version for the used metrics
        GetDataConditionAction ilmtCoreDataConditionAction = new GetDataConditionAction();
        // Queries only the metric types whose reports were chosen above, so unused metrics get no
        // status.
        ilmtCoreDataConditionAction.setMetricTypes(metricTypes);
        ilmtCoreDataConditionAction.setComputerGroupId(computerGroupId);
        ilmtCoreDataConditionAction.execute();
        aggregationStatus = ilmtCoreDataConditionAction.getAggregationStatus();
        pvuTableVersion = ilmtCoreDataConditionAction.getPvuTableVersion();

    }

	private boolean containsBundleType(ProductBundleType bundleType) {
		// True when any stored bundle type id equals the given type's id. It is reached only after
		// isOutputGenerated is true, because of the short-circuit and.
		return bundleTypes.stream().filter(typeId -> typeId.shortValue()==bundleType.getId()).count()>0;
	}

    public List<File> getCsvFiles() {
        return csvFiles;
    }
    
    public Map<String, Object[]> getCsvsColumnNames() {
        return csvsColumnNames;
    }
    
    public Map<String, byte[]> getAllFilesChecksums() {
        return allFilesChecksums;
    }
    
    public Date getPvuTableVersion() {
        return pvuTableVersion;
    }

    public Map<Short, Date> getAggregationStatus() {
        return aggregationStatus;
    }
}
