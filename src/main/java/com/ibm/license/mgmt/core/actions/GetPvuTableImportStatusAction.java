package com.ibm.license.mgmt.core.actions;

import com.ibm.license.mgmt.beans.PvuTableImportStatusBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.hwinventory.MetricsImportsDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Collections;
import java.util.Map;

/**
 * Reads the state of the PVU table uploads (sam.metric_table_imports) for the dashboard: how many
 * uploaded PVU tables wait for the next import (VUTImportStep imports them), and the version of
 * the latest of them, the table that will be in use after that import.
 */
public class GetPvuTableImportStatusAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetPvuTableImportStatusAction.class.getName();

	private PvuTableImportStatusBean pvuTableImportStatusBean;

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
		// The keys are the ids of pending uploads and the values their versions.
		Map<Long, String> pending = DAOFactory.getOrCreate(MetricsImportsDAO.class).findListOfPendingImportsIds();
		pvuTableImportStatusBean = new PvuTableImportStatusBean();
		// The count is zero when nothing waits for the next import.
		pvuTableImportStatusBean.setPvu_table_to_be_imported(pending.size());
		// With no pending upload the version stays null. Collections.max would throw
		// NoSuchElementException on an empty key set. Otherwise the highest id is taken as the
		// latest upload.
		pvuTableImportStatusBean.setPvu_table_age(pending.isEmpty() ? null : pending.get(Collections.max(pending.keySet())));
		LT.exit(CLASSNAME, "doAction");
	}

	public PvuTableImportStatusBean getPvuTableImportStatusBean() {
		return pvuTableImportStatusBean;
	}
}
