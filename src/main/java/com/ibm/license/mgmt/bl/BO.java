package com.ibm.license.mgmt.bl;

import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/**
 * Base of the business objects: they combine DAO calls into the steps of a job and commit the
 * current transaction between the steps.
 */
public abstract class BO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public BO() {
	}

	/**
	 * Commits the transaction of the current thread.
	 *
	 * @throws SlmException if the commit fails
	 */
	protected static void commitData() throws SlmException {
		// This commits the thread's whole transaction, including writes made outside this business
		// object.
		TransactionUtil.commitData();
	}
}
