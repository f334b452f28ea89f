package com.ibm.license.mgmt.pdf.csv;

/**
 * This is an unchecked exception. It will be thrown in case of issues with
 * the iterator methods {@link CSVParser.CSVIterator#remove()} and
 * {@link CSVParser.CSVIterator#next()}.
 */
class CSVRuntimeException extends RuntimeException {

	/**
	 * This lets a CSVParserException leave Iterator.next, which cannot throw checked exceptions.
	 */
	CSVRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * This is for failures with no underlying cause, such as remove.
	 */
	CSVRuntimeException(String message) {
		super(message);
	}

}
