package com.ibm.license.mgmt.util.function;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/**
 * Operation on one value that may fail with an SlmException (a java.util.function.Consumer
 * cannot throw it).
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface LmtConsumer<T> {

	String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Unlike Consumer.accept, this lets the checked SlmException reach the caller unwrapped.
	 */
	void accept(T value) throws SlmException;
}
