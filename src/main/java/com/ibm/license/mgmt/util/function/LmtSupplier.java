package com.ibm.license.mgmt.util.function;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/**
 * Work that yields a value and may fail with an SlmException (a java.util.function.Supplier
 * cannot throw it).
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface LmtSupplier<T> {

	String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Unlike Supplier.get, this lets the checked SlmException reach the caller unwrapped.
	 */
	T get() throws SlmException;
}
