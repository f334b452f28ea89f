/*
 * Loads the exclusion records for a set of product inventory ids and exposes them as an
 * ExcludeBean array. The caller sets the ids with setProdInvIds. doAction then checks the ids
 * against the loaded inventory through the inherited validateProdInvExistence, queries the
 * targets-to-be-excluded DAO, and maps each value object to a bean. getBeans returns null until
 * doAction has completed.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.beans.ExcludeBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinv.TargetsToBeExcludedDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.List;
import java.util.Set;

public class GetAllComponentsToBeExcluded extends IncludeExcludeAbstractAction {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private long[] prodInvIds;
	
	private ExcludeBean[] beans;
	
	protected void doAction() throws SlmException {
		// Validation runs before the exclusion query, so the query is reached only if validate
		// returns without an exception.
		validate();
		TargetsToBeExcludedDAO excludedTargetsDAO = (TargetsToBeExcludedDAO) DAOFactory
		    .getOrCreate(TargetsToBeExcludedDAO.class);

		List<TargetsToBeExcludedDAO.TargetsToBeExcludedVO> list = excludedTargetsDAO
		    .getAllTargetsToBeExcluded(prodInvIds);
		beans = translateListToBeans(list);
	}

	private void validate() throws SlmException {
		ExtendedProductInventoryDAO prodInvDAO = (ExtendedProductInventoryDAO) DAOFactory
		    .getOrCreate(ExtendedProductInventoryDAO.class);
		// The set is only for loadAll. The original array, not the set, goes to
		// validateProdInvExistence together with the loaded rows.
		Set<Long> prodInvIdsSet = CollectionUtils.toSet(prodInvIds);
		List<ExtendedProductInventoryDAO.ExtendedProductInventoryVO> inventory = prodInvDAO.loadAll(prodInvIdsSet);
		validateProdInvExistence(inventory, prodInvIds);
	}
	
	private ExcludeBean[] translateListToBeans(
	    List<TargetsToBeExcludedDAO.TargetsToBeExcludedVO> list) {
		// The output array keeps the list's order and size; an empty list gives an empty array.
		ExcludeBean[] beans = new ExcludeBean[list.size()];
		for (int i = 0; i < list.size(); i++) {
			beans[i] = translateBoToBean(list.get(i));
		}
		return beans;
	}

	/**
	 * Copies each field one to one; no values are derived or checked here.
	 */
	private ExcludeBean translateBoToBean(TargetsToBeExcludedDAO.TargetsToBeExcludedVO vo) {
		ExcludeBean bean = new ExcludeBean();
		bean.setComponentName(vo.getComponentName());
		bean.setProductName(vo.getProductName());
		bean.setHostName(vo.getHostName());
		bean.setProdInvId(vo.getProdInvId());
		bean.setUpdatedTime(vo.getUpdatedTime());
		return bean;
	}

	public void setProdInvIds(long[] prodInvIds) {
	    this.prodInvIds = prodInvIds;
    }

	public ExcludeBean[] getBeans() {
	    return beans;
    }
}
