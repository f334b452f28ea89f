package com.ibm.ilmt.core.actions.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.license.mgmt.core.csv.AbstractCsvGenerator;
import com.ibm.license.mgmt.core.csv.CsvGeneratorHelper;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the CSV files that the ILMT core adds to the audit snapshot (ILMTCoreAuditSnapshot).
 * A subclass loads its rows as a list and fails with IBMSlmException, the import core's exception;
 * the file itself is written by the audit report generator of the license management side
 * (com.ibm.license.mgmt.core.csv.audit.AbstractAuditReportCsvGenerator), so that it is formatted,
 * placed in the snapshot's session folder and check-summed like the other files of the snapshot.
 *
 * @param <E> the type of the rows
 */
public abstract class AbstractAuditReportCsvGenerator<E> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** virtual processors from this value on are unlimited (the capacity scan's Integer.MAX_VALUE) */
	private static final double UNLIMITED_VALUE = (double) Integer.MAX_VALUE / Metric.TOTAL_CORES.getRATIO();

	/** HWM work table of the snapshot (CreateHwmTempTable), null for the files that do not need it */
	protected String hwmTableName;

	protected long computerGroupId;

	protected Date startDate;

	protected Date endDate;

	/** work table with the products of the snapshot per metric and bundle (CreateAuditTempTable) */
	protected String auditTempTableName;

	protected DateFormat dateTimeOutputFormatWithMs;

	protected DateFormat dateTimeOutputFormat;

	private final CsvWriter writer;

	protected AbstractAuditReportCsvGenerator(Locale locale, String encoding, String generatorName, String fileName,
			String hwmTableName, long computerGroupId, Date startDate, Date endDate, boolean isWindows,
			TimeZone timeZone, Long sessionId, String auditTempTableName) {
		// CsvWriter is an inner class, so its callbacks reach this object's overrides of the
		// abstract methods.
		this.writer = new CsvWriter(locale, encoding, generatorName, fileName, computerGroupId, startDate, endDate,
				isWindows, timeZone, sessionId);
		this.hwmTableName = hwmTableName;
		this.computerGroupId = computerGroupId;
		this.startDate = startDate;
		this.endDate = endDate;
		this.auditTempTableName = auditTempTableName;
		this.dateTimeOutputFormatWithMs = CsvGeneratorHelper.getTableDateTimeFormatWithMs(locale, timeZone);
		this.dateTimeOutputFormat = CsvGeneratorHelper.getTableDateTimeFormat(locale, timeZone);
	}

	/** @return the rows of the file */
	protected abstract List<E> loadTableData() throws IBMSlmException;

	/** @return the localized names of the columns */
	protected abstract String[] getColumnNames();

	/** Loads the rows and prints them with printRow. */
	protected abstract void loadAndPrintTableData() throws IBMSlmException, IOException;

	/**
	 * Writes the file into the session folder of the snapshot.
	 *
	 * @return the written file
	 */
	public File generateCsvFile() throws IBMSlmException {
		try {
			return writer.generateCsvFile();
		} catch (SlmException e) {
			// CsvWriter wraps the subclass's IBMSlmException as the cause; it is unwrapped so
			// callers get the original code and parameters.
			if (e.getCause() instanceof IBMSlmException) {
				throw (IBMSlmException) e.getCause();
			}
			// Other failures keep their code and parameters, with the original as cause.
			IBMSlmException exception = new IBMSlmException(e.getErrorCode(), e.getTextParameters());
			exception.initCause(e);
			throw exception;
		}
	}

	/** @return the names of the columns, the row number column first */
	public Object[] getColumnNamesWithColumnNumber() {
		return writer.getColumnNamesWithColumnNumber();
	}

	/** @return the SHA-256 digest of the written file */
	public byte[] getFileChecksum() {
		return writer.getFileChecksum();
	}

	public String getFilename() {
		return writer.getFilename();
	}

	public String getGeneratorName() {
		return writer.getGeneratorName();
	}

	/** Prints a row of the file, preceded by its number. */
	protected void printRow(String[] items) throws IOException {
		writer.printItems(items);
	}

	protected String getBooleanText(boolean value) {
		return writer.booleanText(value);
	}

	/** @return the localized name of the metric with the given id */
	protected String getFinalMetricName(String metricId) {
		return writer.metricName(metricId);
	}

	/**
	 * @return the number with at most two decimals (virtual processors are measured in hundredths),
	 *         or the localized "Unlimited" for the capacity of an unlimited (cloud) partition
	 */
	protected String formatDoubleWithUnlimited(double value) {
		if (value >= UNLIMITED_VALUE) {
			return getLocalizedString("General.Unlimited");
		}
		// BigDecimal.valueOf goes through the decimal text of the double, so 2.345 rounds to
		// "2.35". toPlainString keeps 10.00 as "10", not "1E+1", after the zeros are stripped.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	protected static String getLocalizedString(String key) {
		return AbstractCsvGenerator.getLocalizedString(key);
	}

	/**
	 * The license management generator that writes the file: its columns and rows are those of the
	 * enclosing generator.
	 */
	private final class CsvWriter extends com.ibm.license.mgmt.core.csv.audit.AbstractAuditReportCsvGenerator<Object> {

		/**
		 * It adapts the license management generator: it passes on the enclosing generator's
		 * columns and rows and turns IBMSlmException into SlmException.
		 */
		CsvWriter(Locale locale, String encoding, String generatorName, String fileName, long computerGroupId,
				Date startDate, Date endDate, boolean isWindows, TimeZone timeZone, Long sessionId) {
			super(locale, encoding, generatorName, fileName, computerGroupId, startDate, endDate, isWindows, timeZone,
					sessionId);
		}

		@Override
		protected Object[] loadTableData() throws SlmException {
			try {
				return AbstractAuditReportCsvGenerator.this.loadTableData().toArray();
			} catch (IBMSlmException e) {
				// The original is kept as cause so that generateCsvFile can unwrap it again.
				throw new SlmException(e.getErrorCode(), e);
			}
		}

		@Override
		protected String[] getColumnNames() {
			return AbstractAuditReportCsvGenerator.this.getColumnNames();
		}

		@Override
		protected void loadAndPrintTableData() throws SlmException, IOException {
			try {
				AbstractAuditReportCsvGenerator.this.loadAndPrintTableData();
			} catch (IBMSlmException e) {
				throw new SlmException(e.getErrorCode(), e);
			}
		}

		/**
		 * Inside CsvWriter, printRow names the method it inherits, which Java's lookup prefers
		 * over the enclosing printRow. This method is how the outer class reaches that protected
		 * method of another package.
		 */
		void printItems(String[] items) throws IOException {
			printRow(items);
		}

		/**
		 * Like printItems, this resolves to the inherited method and passes it on to the enclosing
		 * class.
		 */
		String booleanText(boolean value) {
			return getBooleanText(value);
		}

		String metricName(String metricId) {
			return getFinalMetricName(metricId);
		}
	}
}
