package com.ibm.ilmt.core.etl.core.actions.files.parser.csv;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.pdf.csv.CSVRecord;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Reading of the bundle files of the catalog (CSV): the first record is the header naming the
 * columns of the file's format, each further record one row; empty lines are skipped. A file whose
 * header differs, or a row that is not valid, makes the file not valid (CODIF1505E naming the file),
 * the reason is logged.
 */
final class BundleCsvRecords {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = BundleCsvRecords.class.getName();

	private final String fileName;

	private final List<String> header;

	/** number (1-based) of the record being read, the header being the first */
	private int line;

	BundleCsvRecords(String fileName, String... header) {
		this.fileName = fileName;
		this.header = Arrays.asList(header);
	}

	/**
	 * @return the rows of the file (header checked and left out), each with the columns of the header
	 *         trimmed
	 */
	List<List<String>> rows(Iterable<CSVRecord> records) throws IBMSlmException {
		List<List<String>> rows = new ArrayList<List<String>>();
		Iterator<CSVRecord> iterator = records.iterator();
		// Counting restarts on each call; the header is record 1.
		line = 1;
		if (!iterator.hasNext()) {
			throw invalid("the file is empty, the header " + header + " is expected");
		}
		// The header is compared after trimming and ignoring case, but its column count and order
		// must match exactly; " bundle_guid" matches "BUNDLE_GUID".
		List<String> first = trimmed(iterator.next());
		List<String> expected = new ArrayList<String>();
		for (String column : header) {
			expected.add(column.toUpperCase(Locale.US));
		}
		List<String> found = new ArrayList<String>();
		for (String column : first) {
			found.add(column.toUpperCase(Locale.US));
		}
		if (!found.equals(expected)) {
			throw invalid("the header is " + first + ", " + header + " is expected");
		}
		while (iterator.hasNext()) {
			// Skipped empty lines are counted too, so the logged record number matches the
			// record's place in the file.
			line++;
			List<String> row = trimmed(iterator.next());
			// An empty line, or one holding only blanks, reads as one empty column.
			if (row.size() == 1 && row.get(0).isEmpty()) {
				continue;
			}
			// Every other row needs exactly the header's column count, so a trailing separator
			// makes the row fail.
			if (row.size() != header.size()) {
				throw invalid(row.size() + " columns, " + header.size() + " are expected");
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * @return the value of the column, which must not be empty
	 */
	String text(List<String> row, int column, int maxLength) throws IBMSlmException {
		String value = row.get(column);
		// The length is counted after trimming, in Java chars.
		if (value.isEmpty() || value.length() > maxLength) {
			throw invalid(header.get(column) + " must have 1 to " + maxLength + " characters");
		}
		return value;
	}

	/**
	 * @return the value of the column, which must be a GUID (8-4-4-4-12 hexadecimal digits)
	 */
	String guid(List<String> row, int column) throws IBMSlmException {
		String value = row.get(column);
		// Both cases of hex digits pass and the value is returned unchanged; braces are not
		// accepted.
		if (!value.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")) {
			throw invalid(header.get(column) + " \"" + value + "\" is not a GUID");
		}
		return value;
	}

	/**
	 * @return the value of the column, which must be a positive whole number
	 */
	int positiveNumber(List<String> row, int column) throws IBMSlmException {
		String value = row.get(column);
		try {
			// "0", negative numbers, and values above Integer.MAX_VALUE all end as invalid; a
			// leading '+' is accepted.
			int number = Integer.parseInt(value);
			if (number > 0) {
				return number;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw invalid(header.get(column) + " \"" + value + "\" is not a positive whole number");
	}

	/**
	 * @return the part number in upper case, which must consist of minLength to maxLength letters and
	 *         digits
	 */
	String partNumber(String value, int column, int minLength, int maxLength) throws IBMSlmException {
		// The check runs before upper-casing: "ab12" passes and is returned as "AB12". The '+' in
		// the pattern rejects empty values, even with minLength 0.
		if (value.length() < minLength || value.length() > maxLength || !value.matches("[A-Za-z0-9]+")) {
			throw invalid(header.get(column) + " \"" + value + "\" is not a part number (" + minLength + " to "
					+ maxLength + " letters and digits)");
		}
		return value.toUpperCase(Locale.US);
	}

	/**
	 * @return the exception for the record being read, whose reason is logged
	 */
	IBMSlmException invalid(String reason) {
		// Logged under the method name "rows" for every caller.
		LT.error(CLASSNAME, "rows", "Record " + line + " of " + fileName + " is not valid: " + reason);
		return new IBMSlmException("CODIF1505E", new Object[] { fileName });
	}

	private static List<String> trimmed(CSVRecord record) {
		List<String> values = new ArrayList<String>();
		for (String value : record.get()) {
			// A null column reads as an empty string.
			values.add(value == null ? "" : value.trim());
		}
		return values;
	}
}
