/*
 * Builds the audit-trail CSV, with four cells per audit record in the computer group and time
 * window: modification type, user, action time and a localized details sentence. loadTableData
 * queries the records sorted on action_time, and loadAndPrintTableData renders them in that order.
 * For details, the static type sets and literal type checks split action types into branches of
 * one if-chain. The first matching branch wins, and any unlisted type falls through to the plain
 * five-parameter message. The message key starts as "AuditTrails.Details.<type>", and suffixes
 * such as ".1", ".12" or ".2" pick a variant of the message.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.license.mgmt.beans.csv.AuditTrailsBean;
import com.ibm.license.mgmt.core.actions.csv.audit.GetAuditTrailsAction;
import com.ibm.license.mgmt.core.csv.AbstractCsvGenerator;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.filters.AuditTrailsFilters;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The class generates the audit_trails.csv
 *
 */
public class AuditTrailsCsvGenerator extends AbstractAuditReportCsvGenerator<AuditTrailsBean>{
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private static final String CLASSNAME = AuditTrailsCsvGenerator.class.getName();
	private static final String GENERATOR_NAME = "audit_trails"; //$NON-NLS-1$
	private static final String [] COLUMN_NAMES = new String []{
	"ColumnName.ModificationType", //$NON-NLS-1$
	"ColumnName.ModifiedBy",  //$NON-NLS-1$
	"ColumnName.ModificationDate", //$NON-NLS-1$
	"ColumnName.Details" //$NON-NLS-1$
	};
	
	/**
	 * Action types rendered by the first branch. The metric and charged sets below are subsets of
	 * this one, so they only take effect inside that branch.
	 */
	private static final Set<Integer> detailsWithNullPath;
	
	static {
		detailsWithNullPath = new HashSet <Integer>();
		detailsWithNullPath.add(1);
		detailsWithNullPath.add(4);
		detailsWithNullPath.add(5);
		detailsWithNullPath.add(6);
		detailsWithNullPath.add(32);
		detailsWithNullPath.add(43);
		detailsWithNullPath.add(44);
		detailsWithNullPath.add(45);
		detailsWithNullPath.add(47);
		detailsWithNullPath.add(48);
	}
	
	// Actions whose product parameters may have a metric appended
	private static final Set <Integer> auditTrailsWithPossibleMetricValue;
	
	static {
		auditTrailsWithPossibleMetricValue = new HashSet <Integer>();
		auditTrailsWithPossibleMetricValue.add(1);
		auditTrailsWithPossibleMetricValue.add(4);
		auditTrailsWithPossibleMetricValue.add(5);
		auditTrailsWithPossibleMetricValue.add(6);
		auditTrailsWithPossibleMetricValue.add(43);
		auditTrailsWithPossibleMetricValue.add(47);
		auditTrailsWithPossibleMetricValue.add(48);
	}
	
	// Actions that may carry info about a charged relation (param8)
	private static final Set <Integer> auditTrailsWithPossibleChargedValue;
	
	static {
		auditTrailsWithPossibleChargedValue = new HashSet <Integer>();
		auditTrailsWithPossibleChargedValue.add(1);
		auditTrailsWithPossibleChargedValue.add(4);
		auditTrailsWithPossibleChargedValue.add(5);
		auditTrailsWithPossibleChargedValue.add(6);
		auditTrailsWithPossibleChargedValue.add(43);
	}
	
	// Case of custom translation of VM manager type
	private static final Set <Integer> detailsWithVmManagerType;
	
	static {
		detailsWithVmManagerType = new HashSet <Integer>();
		detailsWithVmManagerType.add(7);
		detailsWithVmManagerType.add(10);
	}
	
	// Case of custom translation of Custom Metric aggregation type
	private static final Set <Integer> detailsWithCustomMetricType;
	
	static {
		detailsWithCustomMetricType = new HashSet <Integer>();
		detailsWithCustomMetricType.add(52);
		detailsWithCustomMetricType.add(53);
	}
	
	// Entitlement actions; group name is replaced for the all computers group
	private static final Set <Integer> auditTrailsForEntitlements;
	
	static {
		auditTrailsForEntitlements = new HashSet <Integer>();
		auditTrailsForEntitlements.add(57);
		auditTrailsForEntitlements.add(58);
	}
	
	/**
	 * Instantiates a new <code>AuditTrailsCsvGenerator</code>.
	 */
	public AuditTrailsCsvGenerator(Locale locale, String encoding, boolean isWindows, long computerGroupId, Date startDate, Date endDate, TimeZone timeZone, Long sessionId) {
		super(locale, encoding, GENERATOR_NAME,GENERATOR_NAME+".csv", computerGroupId, startDate, endDate, isWindows, timeZone, sessionId);	 //$NON-NLS-1$
	}

    @Override
	protected String[] getColumnNames() {
		// Localizes each key in COLUMN_NAMES order, which matches the order of the cells filled
		// per row.
		return Arrays.stream(COLUMN_NAMES).map(AbstractCsvGenerator::getLocalizedString).toArray(String[]::new);
	}

    @Override
	public AuditTrailsBean[] loadTableData() throws SlmException {
		LT.entry(CLASSNAME, "loadTableData"); //$NON-NLS-1$
		
		AuditTrailsFilters asf = new AuditTrailsFilters();
		asf.setTimeWindow(startDate, endDate);
		LinkedHashMap<String, Boolean> sortedColumns = new LinkedHashMap<String, Boolean>();
		// The map's keys and flags are handed to the filter as the sort specification; action_time
		// is the only sort column.
		sortedColumns.put("action_time", Boolean.FALSE);
		asf.setSortedColumns(sortedColumns);
		GetAuditTrailsAction action = new GetAuditTrailsAction();
		action.setFilters(asf);
		action.setComputerGroupId(computerGroupId);
		action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
		
		AuditTrailsBean [] beans = action.getAuditTrailsBeans();

		LT.exit(CLASSNAME, "loadTableData"); //$NON-NLS-1$
		return beans;			
	}

	@Override
	protected void loadAndPrintTableData() throws SlmException, IOException {
		LT.entry(CLASSNAME, "loadAndPrintTableData"); //$NON-NLS-1$
			
			for(AuditTrailsBean bean: loadTableData()){
				String [] items = new String [COLUMN_NAMES.length];
				
				int counter = 0;
				items[counter++] = getLocalizedString("AuditTrails.ModificationType." + bean.getActionType()); //$NON-NLS-1$
				// Deleted users get " - " and a localized marker after their name.
				items[counter++] = bean.getUsername() + (bean.isUserDeleted()?(" - " + getLocalizedString("AuditTrails.userDeleted")):""); //$NON-NLS-1$ //$NON-NLS-2$
				items[counter++] = dateTimeOutputFormatWithMs.format(bean.getActionTime());

				Integer actionType = bean.getActionType();
				String propertyName = "AuditTrails.Details." + bean.getActionType(); //$NON-NLS-1$
				// For types 1, 4 and 43, the key suffix follows param3 and param4: param3 set with
				// param4 null gives ".12", param3 set with param4 present gives ".1", and both
				// null gives ".2". Other types in this set get ".1" when param3 is set, and the
				// bare key otherwise.
				if (detailsWithNullPath.contains(actionType)) {
					if (null != bean.getParam3() && actionType != 32) {
						propertyName += ".1"; //$NON-NLS-1$
						if(actionType == 1 || actionType == 4 || actionType == 43) {
							if((null == bean.getParam4())) propertyName += "2"; //$NON-NLS-1$	
						}
					} else if(actionType == 32){
						if(null == bean.getParam4()){
							bean.setParam4(getLocalizedString("updated", null));
						}
						bean.setParam4(getLocalizedString("AuditTrails.ScanConfig."+bean.getParam4(), null));
						if(null != bean.getParam5()){
							bean.setParam1(getLocalizedString("AuditTrails.ScanConfig.AllComputers",null) + " " + bean.getParam5());
						}
						if (null == bean.getParam2()) {
							propertyName += ".1"; //$NON-NLS-1$
						} else if (bean.getParam2().equals("1")){
							propertyName = "AuditTrails.ScanConfig.daily"; 
						}
					} else if((actionType == 1 || actionType == 4 || actionType == 43) && (null == bean.getParam4())){
						propertyName = propertyName + ".2"; //$NON-NLS-1$						
					}
					
					
					String[] params = null;
					
					// translation with possible productMetric appended to bean.getParam4 and bean.getParam5
					if (auditTrailsWithPossibleMetricValue.contains(actionType)) {
						params = getParamsWithProperProductMetricFromBean(bean);
					} else {
						params = getParamsFromBean(bean);
					}
					
					String message = getLocalizedString(propertyName,params);
					
					// adding info about charged relation
					if (auditTrailsWithPossibleChargedValue.contains(actionType)) {
						// A param8 of 1 or 2 appends a space and the charged or not-charged text.
						// A null or any other value appends nothing.
						if (bean.getParam8() != null && bean.getParam8() == (short)1) {
							message += ' ' + getLocalizedString("AuditTrails.Details.ChargedRelation");
						} else if (bean.getParam8() != null && bean.getParam8() == (short)2) {
							message += ' ' + getLocalizedString("AuditTrails.Details.NotChargedRelation");
						}
					}
					
					items[counter++] = message;
				} else if (detailsWithVmManagerType.contains(actionType)) {
					// Types 7 and 10 pass param1 and the localized VM type for param2 as the only
					// two message arguments.
					String vmType = getLocalizedString(
									"AuditTrails.VmType." + bean.getParam2());

					items[counter++] = getLocalizedString(propertyName,
							new String[] { bean.getParam1(), vmType });

				} else if (detailsWithCustomMetricType.contains(actionType)) {					
					// Types 52 and 53 start with param1, the metric name for param2, param6,
					// param7 and param5. Param4 is appended when non-empty, and a non-empty param3
					// adds ".1" to the key and is appended last. When param4 is empty, param3
					// therefore lands at index 5 instead of 6.
					List <String> parameters = new ArrayList<String>(
							Arrays.asList(
									new String[] { bean.getParam1(), 
											getFinalMetricName(bean.getParam2()), 
											bean.getParam6(), 
											bean.getParam7(),
											bean.getParam5() }));

					if ((bean.getParam4() != null) && (bean.getParam4().length() > 0)) {
						parameters.add(bean.getParam4());
					}
					
					if ((bean.getParam3() != null) && (bean.getParam3().length() > 0)) {
						propertyName += ".1"; //$NON-NLS-1$
						parameters.add(bean.getParam3());
					}
										
					items[counter++] = getLocalizedString(propertyName, 
						parameters.stream()
						.toArray(String[]::new));
					
				} else if (auditTrailsForEntitlements.contains(actionType)) {
					// The group label follows the report's computerGroupId, not the record: the
					// all-computers report shows the localized label, and any other group shows
					// param3.
					String computerGroupName = computerGroupId == AggregationGroup.ALL_COMPUTERS_GROUP_ID
							? getLocalizedString("DataCondition.AllComputers")
									: bean.getParam3();

					List<String> parameters = new ArrayList<String>(Arrays.asList(
							new String[] { 
									bean.getParam1(), 
									getFinalMetricName(bean.getParam2()),
									computerGroupName}));
											
					items[counter++] = getLocalizedString(propertyName, parameters.stream()
						.toArray(String[]::new));
					
				} else if ((actionType == 2) && (null != bean.getParam3()) && (bean.getParam3().length() > 0)) {
					propertyName += ".1"; //$NON-NLS-1$					
					items[counter++] = getLocalizedString(propertyName,getParamsFromBean(bean));
				} else if ((actionType == 33) || (actionType == 46)) {
					// Types 33 and 46 append param1's value to the key and shift params 2 to 5
					// into argument positions 0 to 3.
					items[counter++] = getLocalizedString(propertyName + "." + bean.getParam1(), new String[]{bean.getParam2(),bean.getParam3(),bean.getParam4(),bean.getParam5()});
				} else if (actionType == 34 ){
					String value = null;
					// capitalize the first letter of param2
					if (bean.getParam2() != null && bean.getParam2().length() > 1 ){
						value= bean.getParam2().substring(0, 1).toUpperCase()+ bean.getParam2().substring(1);
					}
					items[counter++] = getLocalizedString(propertyName, new String[]{bean.getParam1(),value,bean.getParam3(),bean.getParam4(),bean.getParam5()});
				} else {
					items[counter++] = getLocalizedString(propertyName,getParamsFromBean(bean));
				}
							
				printRow(items);
			}
		
		LT.exit(CLASSNAME, "loadAndPrintTableData"); //$NON-NLS-1$
	}

	
	/**
	 * Returns five arguments: params 1 to 3 are copied. Slot 3 is param4, and slot 4 is param5,
	 * each wrapped with the metric name from param6 or param7 through the ProductWithMetric
	 * message when that metric param is non-null.
	 */
	private String[] getParamsWithProperProductMetricFromBean(AuditTrailsBean bean) {
		String[] result = new String[5];
			
		result[0] = bean.getParam1();
		result[1] = bean.getParam2();
		result[2] = bean.getParam3();
			
		if (bean.getParam6() != null) {
			result[3] = getLocalizedString(
					"AuditTrails.Details.ProductWithMetric",   //$NON-NLS-1$
					new String[] {	bean.getParam4(), 
									getFinalMetricName(bean.getParam6()) 
								});
		} else {
			result[3] = bean.getParam4();
		}
			
		if (bean.getParam7() != null) {
			result[4] = getLocalizedString(
					"AuditTrails.Details.ProductWithMetric",   //$NON-NLS-1$
					new String[] {	bean.getParam5(), 
									getFinalMetricName(bean.getParam7()) 
								});
		} else {
			result[4] = bean.getParam5();
		}
			
		return result;
	}
	
	/**
	 * Positional arguments from params 1 to 5 only; params 6 to 8 are never passed by this helper.
	 */
	private static String[] getParamsFromBean(AuditTrailsBean bean) {		
		return new String[] {bean.getParam1(), bean.getParam2(),bean.getParam3(),bean.getParam4(), bean.getParam5()};
	}

}
