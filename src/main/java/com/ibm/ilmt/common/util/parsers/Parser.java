package com.ibm.ilmt.common.util.parsers;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;

import java.io.File;

/**
 * Reads a file into a value.
 *
 * @param <T> the type of what is read
 */
public interface Parser<T> {

	/**
	 * @param file the file to read
	 * @return what the file holds
	 * @throws IBMSlmException when the file cannot be read or is not in the expected format
	 */
	T parse(File file) throws IBMSlmException;
}
