/*
 * Makes an ETL step run its work through the inherited execute(), so it runs in one transaction at
 * whatever isolation the transaction manager already uses.
 */
package com.ibm.license.mgmt.etl.core.actions;

import com.ibm.license.mgmt.etl.IEtlProcessor;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

public abstract class AbstractEtlAction extends AbstractTransactionEtlAction implements IEtlProcessor  {
	private static final long serialVersionUID = -5260192161746301743L;
	static final String COPYRIGHT = Copyright.COPYRIGHT;	// Do not make this private

	@Override
	protected void runActionWithChoosenIsolation() throws SlmException {
		execute();		
	}
}
