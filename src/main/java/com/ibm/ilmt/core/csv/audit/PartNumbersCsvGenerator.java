/*
 * Writes part_numbers.csv. loadAndPrintTableData loads the part number rows for the computer group
 * and the given products through GetPartNumbersAction, sorts them by product name and then by part
 * number, and prints each row unchanged under the two localized headers from getColumnNames. Each
 * row is a two-element array: part number first, then product name, which matches both the header
 * order and the indexes COMPARATOR reads.
 */
package com.ibm.ilmt.core.csv.audit;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.actions.csv.audit.AbstractAuditReportCsvGenerator;
import com.ibm.ilmt.core.actions.csv.audit.GetPartNumbersAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.sql.Connection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * CSV report generator for part_numbers.csv: the part numbers imported for the computer group that
 * cover products of the snapshot, one row per part number and product, ordered by product.
 */
public class PartNumbersCsvGenerator extends AbstractAuditReportCsvGenerator<String[]> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String GENERATOR_NAME = "part_numbers";

	private static final String CLASS_NAME = PartNumbersCsvGenerator.class.getName();

	/** rows: part number, product name; by product, then part number */
	private static final Comparator<String[]> COMPARATOR = Comparator.<String[], String>comparing(row -> row[1])
			.thenComparing(row -> row[0]);

	private final Set<Long> productIds;

	/**
	 * @param productIds
	 *            the products of the snapshot
	 */
	public PartNumbersCsvGenerator(Locale locale, String encoding, boolean isWindows, long computerGroupId,
			Date startDate, Date endDate, Set<Long> productIds, TimeZone timeZone, Long sessionId) {
		super(locale, encoding, GENERATOR_NAME, GENERATOR_NAME + ".csv", null, computerGroupId, startDate, endDate,
				isWindows, timeZone, sessionId, null);
		this.productIds = productIds;
	}

	@Override
	protected List<String[]> loadTableData() throws IBMSlmException {
		LT.entry(CLASS_NAME, "loadTableData");

		GetPartNumbersAction action = new GetPartNumbersAction(computerGroupId, productIds);
		// Runs the query with read uncommitted isolation, so rows written by concurrent
		// transactions that have not yet committed can be read.
		action.executeWithChosenIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);

		LT.exit(CLASS_NAME, "loadTableData");
		return action.getPartNumbers();
	}

	@Override
	protected String[] getColumnNames() {
		// The header order must match the row arrays: index 0 is the part number and index 1 is
		// the product name.
		return new String[] { getLocalizedString("ColumnName.PartNumber"), getLocalizedString("ColumnName.ProductName") };
	}

	@Override
	protected void loadAndPrintTableData() throws IBMSlmException, IOException {
		LT.entry(CLASS_NAME, "loadAndPrintTableData()");

		List<String[]> rows = loadTableData();
		// Sorts in place the list the action returned, so the rows are printed in product order
		// and not in the order the query returned them.
		rows.sort(COMPARATOR);
		for (String[] row : rows) {
			printRow(row);
		}

		LT.exit(CLASS_NAME, "loadAndPrintTableData()");
	}
}
