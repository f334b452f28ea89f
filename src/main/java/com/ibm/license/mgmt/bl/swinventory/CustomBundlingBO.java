/*
 * Records a custom branch linking a component, release, product and metric, reviving or recharging
 * an existing one where possible. The product inventory overload loads the inventory's component
 * id and bundle type, then delegates with tag processing off and custom type 1. The main overload
 * takes the product's default metric when none is given and looks up the branch including deleted
 * rows. It updates or inserts the branch. Only when a branch was written does it convert a
 * simple-bundled component to complex and write an audit entry.
 */
package com.ibm.license.mgmt.bl.swinventory;

import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.constants.BundleType;
import com.ibm.license.mgmt.dao.sam.ProductMetricDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO;
import com.ibm.license.mgmt.dao.swinventory.BranchDAO.BranchVO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.Timestamp;

/**
 * A class that encapsulates understanding of the inner relations between the
 * tables and parameter meanings
 */
public class CustomBundlingBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static void addCustomBundling(long prodInvId, long releaseId,
			long productId, boolean charged, Long userId, Short metricType) throws SlmException {
		ExtendedProductInventoryDAO.ExtendedProductInventoryVO epivo = (ExtendedProductInventoryDAO.ExtendedProductInventoryVO) DAOFactory
				.getOrCreate(ExtendedProductInventoryDAO.class).load(prodInvId);

		long componentId = epivo.getComponentId();
		addCustomBundling(componentId, releaseId, productId, charged, userId,
				epivo.getBundleType(), false, (short) 1, metricType);
	}

	public static void addCustomBundling(long componentId, long releaseId,
			long productId, boolean charged, Long userId, short bundleType,
			boolean bundlingTagProcessing, short customType, Short metricType) throws SlmException {

		// When no metric is given, use the default metric of the product
		if (metricType == null) {
			metricType = DAOFactory.getOrCreate(ProductMetricDAO.class).getDefaultMetric(productId);
		}
		BranchDAO brDAO = DAOFactory.getOrCreate(BranchDAO.class);
		// Including deleted rows lets a previously removed branch be revived rather than inserted
		// a second time.
		BranchVO dbBranch = brDAO.findIncludingDeleted(componentId, releaseId,
				productId, metricType);

		BranchVO modified = null;
		if (dbBranch != null) {
			// A live branch with the same charged flag is left alone, so modified stays null and
			// neither conversion nor auditing happens.
			if (dbBranch.isDeleted()
					|| dbBranch.getIsCharged() != charged) {
				dbBranch.setDeleted(false);
				dbBranch.setIsCharged(charged);
				dbBranch.setCustom(customType);
				brDAO.update(dbBranch);
				modified = dbBranch;
			}
		} else {
			BranchVO newBranch = new BranchVO();
			newBranch.setComponentId(componentId);
			newBranch.setProductId(productId);
			newBranch.setReleaseId(releaseId);
			newBranch.setIsCharged(charged);
			newBranch.setDefault(false);
			// Custom branches are created complex and non-default, with the last modified time set
			// to now.
			newBranch.setComplex(true);
			newBranch.setDeleted(false);
			newBranch.setCustom(customType);
			newBranch.setMetricId(metricType);
			newBranch.setLastModified(new Timestamp(System.currentTimeMillis()));
			brDAO.insert(newBranch);
			modified = newBranch;
		}
		if (modified != null) {
			// Conversion happens when the component is simple-bundled and either tag processing is
			// on or more than one live branch exists. For example, a second branch inserted for a
			// simple component makes the count 2.
			if (bundleType == BundleType.SIMPLE.getDbValue()
					&& (bundlingTagProcessing || brDAO
							.countNotDeleted(componentId) > 1)) {
				BranchBO.changeSimpleComponentIntoComplexWithInstances(brDAO,
						componentId, true);
			}

			if (userId != null) {
				// The audit entry refers to the written branch by its oid.
				AuditTrailsBO.updateAuditTrailForCustomBundling(userId,
						33, modified.getOid());
			}
		}
	}
}
