package com.ibm.license.mgmt.pdf.csv;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An object of {@code CSVRecord} represents a record(or row) of a CSV file.
 * It provides methods to access the values of the record put in a List and
 * get them individually.
 */
public class CSVRecord {
	/**
	 * Represents the values in the record
	 */
	private List<String> columns = new ArrayList<String>();

	/**
	 * Creates an object of {@code CSVRecord} that represents a record of a CSV file.
	 * 
	 * @param columns
	 *            values of the record
	 */
	CSVRecord(List<String> columns) {
		// The list is kept as given, not copied, so later changes by the caller show up in this
		// record.
		this.columns = columns;
	}

	/**
	 * Get value from the record by index.
	 *
	 * @param column
	 *            the index for the column
	 *
	 * @return value in the index
	 */
	public String get(int column) {
		// An index outside 0..size-1 throws IndexOutOfBoundsException.
		return columns.get(column);
	}

	/**
	 * Get all the values from the record.
	 *
	 * @return all the values of the record
	 */
	public List<String> get() {
		// This returns the internal list itself, so changes made through it alter this record.
		return columns;
	}

	/**
	 * Return the String representation of the record, the values are separated
	 * by comma.
	 * 
	 * @return the String representation of the record
	 */
	@Override
	public String toString() {
		// Fields are joined without re-quoting, so a value holding a comma or quote won't parse
		// back into the same fields.
		return columns.stream().collect(Collectors.joining(","));
	}
}
