package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.sam.AuditTrailsBO;
import com.ibm.license.mgmt.bl.swinventory.BranchBO;
import com.ibm.license.mgmt.bl.swinventory.ProductInventoryBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This action is responsible for confirming bundling of given
 * Product Inventories to default releases.
 * 
 */
public class ApproveDefaultBundlingForMultipleComponentsAction extends AbstractBundlingAction
{

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Class name and the logging trace info
	 */
	private static final String CLASSNAME = ApproveDefaultBundlingForMultipleComponentsAction.class.getName();



	/**
	 * IDs to confirm, set by the caller before execution; validate() reads them as a set, so
	 * duplicates are queried once.
	 */
	private long[] prodInvIds;

	/**
	 * Stays null unless validation finds IDs missing from the DB; a concurrent-modification
	 * failure leaves it null.
	 */
	private long[] notProcessedRecords = null;

	
	/**
	 * Result of validate(): all rows found for the requested IDs (reinstallations included) and
	 * the distinct branch IDs of those rows.
	 */
	private static class ValidateOutput
	{
		List<Long> prodInvsIdsToUpdate;

		List<Long> branchesId;
	}


	public void setProdInvIds(long[] prodInvIds)
	{
		this.prodInvIds = prodInvIds;
	}


	/**
	 * Implements confirming bundling of given
	 * Product Inventories to default releases including values validation.
	 * 
	 * @throws SlmException 
	 * 
	 */
	@Override
	protected void doAction() throws SlmException
	{
		LT.enter(CLASSNAME, "doAction");

		// Validation throws before anything is written, so one missing or concurrently modified ID
		// aborts the whole batch.
		ValidateOutput vOutput = validate();

		// confirm instances
		// this method returns array of updated instances IDs
		setProcessedRecords(ProductInventoryBO.confirmInstances(vOutput.prodInvsIdsToUpdate, getUpdateTime()));
		List<Long> releaseIds = new ArrayList<Long>(vOutput.prodInvsIdsToUpdate.size());

		for (BranchBO branch : BranchBO.findByIds(vOutput.branchesId))
		{
			releaseIds.add(branch.getReleaseId());
		}

		// Record in the audit trail that this update was done by this user.
		int userAction = 4;

		AuditTrailsBO.updateAuditTrailForMSIConfirmAndShare(userId, userAction,
					CollectionUtils.toSet(getProcessedRecords()));
			
		// clear bundling cache
		BundlingStatusDAO.clearCache();

		LT.exit(CLASSNAME, "doAction");
	}


	/**
	 * Checks run in a fixed order: concurrent modification first, then existence. The first check
	 * that fails throws, so the second is not reached.
	 */
	private ValidateOutput validate() throws SlmException
	{

		// Retrieve prod DAO
		ExtendedProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);

			List<Long> notProcessedProdInvs = new ArrayList<Long>();
			Set<Long> prodInvIdsSet = CollectionUtils.toSet(prodInvIds);

			// find given prodInvIds
			List<ExtendedProductInventoryVO> prodInvs = prodInvDAO.findByIdsIncludingReinstallations(prodInvIdsSet);
			
			Set<Long> foundIds = new HashSet<Long>();

			// for each ID compare lastModified dates,
			// if the instance was modified after the update time add its id
			// to the list of records that were not processed
			// by this operation
			for (ExtendedProductInventoryVO prodInv : prodInvs)
			{
				// Only requested IDs count toward the concurrency check. Extra reinstallation rows
				// are never rejected, but they are still added to the update list below. The
				// comparison is strict, so a row modified exactly at the update time passes.
				if (prodInvIdsSet.contains(prodInv.getOid()) && prodInv.getLastModified().getTime() > this.getUpdateTime().getTime())
				{
					LT.error("The instance with ID=" + prodInv.getOid() + " was updated concurrently.");
					notProcessedProdInvs.add(prodInv.getOid());
				}
				foundIds.add(prodInv.getOid());
			}

			// if at least one instance was updated concurrently
			// then throw exception, this update operation should
			// be aborted
			if (notProcessedProdInvs.size() > 0)
			{
				LT.error("At least one of given ADM.PROD_INV.IDs were updated concurrently.");
				throw new SlmException("CODDB3020E", new Object[]
				{ "prodInv", Arrays.toString(notProcessedProdInvs.toArray()) });
			}

			// find instances for IDs which where not found in DB
			for (long id : prodInvIds)
			{
				// notProcessedProdInvs is always empty here, because the concurrency check above
				// would have thrown otherwise.
				if (!foundIds.contains(id))
				{
					LT.error("The instance with ID=" + id+ " was not found in DB.");
					notProcessedProdInvs.add(id);
				}
			}

			// if there are any IDs in 'notProcessedProdInvs' array it means
			// that instances were not found by the given IDs
			// in DB
			// fill notProcessedRecordsArray array
			// end execution of this method by throwing an exception stating
			// that IDs sent to this action are not valid IDs
			if (notProcessedProdInvs.size() > 0)
			{

				// This is the only place notProcessedRecords is filled.
				setNotProcessedRecordsArray(notProcessedProdInvs);

				LT.error("At least one of given ADM.PROD_INV.IDs were not found in DB.");
				throw new SlmException("CODDB2002E", new Object[]
				{ "prodInv", Arrays.toString(notProcessedProdInvs.toArray()) });
			}

			// if common part of operation were successful for all instances
			// we can prepare IDs of these instances that should be updated
			List<Long> prodInvsIdsToUpdate = new ArrayList<Long>(prodInvs.size());
			Set<Long> branchIdsSet = new HashSet<Long>(prodInvs.size());
			for (ExtendedProductInventoryVO prodInv : prodInvs)
			{
				// Includes reinstallation rows, not only the IDs that were passed in.
				prodInvsIdsToUpdate.add(prodInv.getOid());
				branchIdsSet.add(prodInv.getBranchId());
			}

			ValidateOutput vo = new ValidateOutput();
			vo.prodInvsIdsToUpdate = prodInvsIdsToUpdate;
			vo.branchesId = CollectionUtils.toList(branchIdsSet);
			return vo;

	}

	private void setNotProcessedRecordsArray(List<Long> notProcessedProdInvs)
	{
		notProcessedRecords = new long[notProcessedProdInvs.size()];
		for(int i = 0; i < notProcessedProdInvs.size(); i++)
		{
			notProcessedRecords[i] = notProcessedProdInvs.get(i);
		}
	}


	@Override
	protected void doValidatedAction() throws SlmException {

		doAction();

	}


	/**
	 * Returns null unless the last run failed because IDs were not found.
	 */
	public long[] getNotProcessedRecords()
	{
		return notProcessedRecords;
	}

}
