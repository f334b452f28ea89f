/*
 * Writes vpc_sub_capacity.csv by supplying only the data load. The constructor passes the
 * generator name, the HWM table name and the audit temporary table name to
 * AbstractRvuSubCapacityCsvGenerator. loadTableData fetches RvuSubCapacityCsvBean rows through
 * GetRvuSubCapacityDetailsAction, limited to MetricType.VIRTUAL_PROCESSOR_CORE and run with read
 * uncommitted isolation. The column names and row printing are not defined here and are inherited.
 */
package com.ibm.ilmt.core.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.actions.csv.audit.GetRvuSubCapacityDetailsAction;
import com.ibm.ilmt.core.beans.csv.RvuSubCapacityCsvBean;
import com.ibm.ilmt.core.util.aggregation.MetricType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * CSV report generator for the Virtual Processor Core subcapacity report (vpc_sub_capacity.csv).
 */
public class VPCSubCapacityCsvGenerator extends AbstractRvuSubCapacityCsvGenerator {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String GENERATOR_NAME = "vpc_sub_capacity";

	private static final String CLASS_NAME = VPCSubCapacityCsvGenerator.class.getName();

	public VPCSubCapacityCsvGenerator(Locale locale, String encoding, boolean isWindows, String hwmTableName,
			long computerGroupId, Date startDate, Date endDate, TimeZone timeZone, Long sessionId, String auditTempTableName) {
		super(locale, encoding, isWindows, hwmTableName, computerGroupId, startDate, endDate, timeZone, sessionId,
				GENERATOR_NAME, auditTempTableName);
	}

	@Override
	protected List<RvuSubCapacityCsvBean> loadTableData() throws IBMSlmException {
		LT.entry(CLASS_NAME, "loadTableData");

		// Passing MetricType.VIRTUAL_PROCESSOR_CORE instead of RVU_SUB_CAP is what makes these
		// rows differ from those of rvu_sub_capacity.csv; the action and the bean type are the
		// same.
		GetRvuSubCapacityDetailsAction action = new GetRvuSubCapacityDetailsAction(hwmTableName, computerGroupId,
				startDate, endDate, auditTempTableName, MetricType.VIRTUAL_PROCESSOR_CORE);
		action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

		LT.exit(CLASS_NAME, "loadTableData");
		return action.getBeans();
	}
}
