package com.ibm.ilmt.common.util.parsers.csv;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.csv.CSVRecord;

/**
 * Turns the records of a CSV file into a value; used by CsvParserAdapter.
 *
 * @param <T> the type of the value
 */
public interface CsvMapper<T> {

	/**
	 * @param records all records of the file in order, the header line (if the format has one)
	 *            included
	 * @return the value the records hold
	 * @throws IBMSlmException when a record is not valid
	 */
	T map(Iterable<CSVRecord> records) throws IBMSlmException;
}
