package com.ibm.license.mgmt.pdf.csv;

/**
 * {@link CSVParserException} will be thrown when {@link CSVParser} has failed to
 * parse a line of the CSV file.
 */
class CSVParserException extends Exception {
	/**
	 * The message carries its CTJSM code, and no cause is attached.
	 */
	CSVParserException(String cause) {
		super(cause);
	}

}
