/*
 * Base for audit-report CSV generators: it keeps the computer group and date range a subclass
 * queries by, plus a millisecond formatter built once in the requested time zone, and turns
 * numeric metric ids into display names, taking localized text first.
 */
package com.ibm.license.mgmt.core.csv.audit;

import com.ibm.license.mgmt.core.csv.AbstractCsvGenerator;
import com.ibm.license.mgmt.core.csv.CsvGeneratorHelper;
import com.ibm.license.mgmt.core.csv.CsvNames;
import com.ibm.license.mgmt.dao.sam.MetricDAO;
import com.ibm.license.mgmt.pdf.Copyright;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Abstract class of all audit report CSV file generators.
 */
public abstract class AbstractAuditReportCsvGenerator<E> extends
		AbstractCsvGenerator<E> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	protected long computerGroupId;

	protected Date startDate;

	protected Date endDate;

	protected DateFormat dateTimeOutputFormatWithMs;

	protected AbstractAuditReportCsvGenerator(Locale locale,
			String fileEncoding,
			String generatorName,
			String fileName,
			long computerGroupId,
			Date startDate,
			Date endDate, boolean isWindows, TimeZone timeZone, Long sessionId) {
		super(locale, fileEncoding, generatorName, fileName, isWindows, sessionId);
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		// Built from the time zone passed to the constructor, not from a default one.
		this.dateTimeOutputFormatWithMs = CsvGeneratorHelper.
			getTableDateTimeFormatWithMs(locale, timeZone);
	}
	
	/**
	 * For metric "5" the key is "DataCondition.MetricName.5"; a result still holding the key
	 * prefix counts as a miss, and then the metric must parse as a long or NumberFormatException
	 * is thrown.
	 */
	protected String getFinalMetricName(String metric){
		String metricName =  getLocalizedString(CsvNames.DATA_CONDITION_METRIC_NAME  + metric);
		// no localized text found: fall back to the default metric name
		if(metricName.contains(CsvNames.DATA_CONDITION_METRIC_NAME)){
			metricName = (String) MetricDAO.defaultMetricsNames.get(Long.parseLong(metric));
		} 
		
		return metricName;
	}
}
