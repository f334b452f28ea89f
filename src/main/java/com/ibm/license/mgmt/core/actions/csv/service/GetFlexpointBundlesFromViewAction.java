/*
 * Loads every flexpoint bundle record through the DAO factory and exposes them as a map from
 * object id to bundle name. doAction must run before getBundleNames, because the bundle list stays
 * null until it does.
 */
package com.ibm.license.mgmt.core.actions.csv.service;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.flexpoint.FlexpointBundleDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GetFlexpointBundlesFromViewAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private static final String CLASS_NAME = GetFlexpointBundlesFromViewAction.class.getName();

	private List<FlexpointBundleDAO.FlexpointBundleVO> bundles;

	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASS_NAME, "doAction()");

		FlexpointBundleDAO dao = DAOFactory.getOrCreate(FlexpointBundleDAO.class);
		this.bundles = dao.loadAll();

		LT.exit(CLASS_NAME, "doAction()");
	}

	/**
	 * Collectors.toMap throws IllegalStateException if two bundles share an oid, and
	 * NullPointerException if a bundle name is null.
	 */
	public Map<Long, String> getBundleNames() {
		return this.bundles.stream()
				.collect(Collectors.toMap(DAO.PersistentVO::getOid, FlexpointBundleDAO.FlexpointBundleVO::getName));
	}
}
