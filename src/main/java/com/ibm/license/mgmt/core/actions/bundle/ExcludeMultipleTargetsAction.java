package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.bl.aggregation.AggrPendingBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.UberExtendedProductInventoryVO;
import com.ibm.license.mgmt.dao.swinventory.TempExcludedTargetsDAO;
import com.ibm.license.mgmt.dao.swinventory.TempExcludedTargetsDAO.TempExcludedTargetsVO;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.exceptions.EntityNotFoundException;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.UnprocessableEntityException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Action responsible for excluding given Product Inventories.
 *
 */
public class ExcludeMultipleTargetsAction extends IncludeExcludeAbstractAction
{
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * Class name and the logging trace info
     */
    private static final String CLASSNAME = ExcludeMultipleTargetsAction.class.getName();

    /**
     * Set by the caller; the existence check rejects IDs with no row.
     */
    private long[] prodInvIds;

    /**
     * Used only when exclusionReason is null.
     */
    private String reason;

    private ExclusionReason exclusionReason;

    private String comment;

    /**
     * Implements marking Product Inventory as excluded from aggregation process.
     *
     * @throws SlmException
     */
    @Override
    protected void doAction() throws SlmException
    {
        LT.enter(CLASSNAME, "doAction");

        //OK let's retrieve ProdInv info we need
        ExtendedProductInventoryDAO prodInvDAO = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);
        // loadUberAll yields VOs that carry the exclusion flag read by getExcludedProdInvIdsList.
        List<ExtendedProductInventoryVO> inventory = prodInvDAO.loadUberAll(CollectionUtils.toSet(prodInvIds));

        // VALIDATION
        validateProdInvExistence(inventory, prodInvIds);

        TempExcludedTargetsDAO tetDAO = DAOFactory.getOrCreate(TempExcludedTargetsDAO.class);

        //Transforming into TempExcludedTargetsVO objects
        List<TempExcludedTargetsVO> listVO = new ArrayList<TempExcludedTargetsVO>(inventory.size());
        for (ExtendedProductInventoryVO piVO : inventory)
        {
            TempExcludedTargetsVO vo = new TempExcludedTargetsVO();
            vo.setProdInvId(piVO.getOid());
            vo.setComputerId(piVO.getComputerId());
            vo.setProductId(piVO.getReleaseId());
            vo.setLastModified(piVO.getLastModified());
            // Skips VOs equal to one already added, per TempExcludedTargetsVO.equals, so the temp
            // table gets no duplicates.
            if (!listVO.contains(vo))
            {
                listVO.add(vo);
            }
        }

        // IDs of those product inventory records which are already excluded
        Set<Long> prodInvIdsToRemoveBeforeAggrPendingsGeneration = getExcludedProdInvIdsList(inventory);

        // Released before the bulk DB work; the list is not read again.
        inventory = null;

        //Preparing temp table
        tetDAO.prepareTable();

        //Inserting into Temp Table
        tetDAO.insertTempNewRecords(listVO);
        listVO = null;
        
        // An explicit exclusionReason wins over the string reason; one of the two must be set
        // before execution.
        ExclusionReason exReason = exclusionReason == null ? ExclusionReason.valueOf(reason) : exclusionReason;
        //Mark records as excluded
        tetDAO.updateExcludedTargets((short)exReason.intValue(),comment);
        
        //Insert into AUDIT Data
        if (userId != null)
            tetDAO.updateAuditTrail(userId,comment);

        // Removing from Temp table those product inventory already excluded
        // before aggregation pending requests are generated
        tetDAO.removeTempRecordsByIds(prodInvIdsToRemoveBeforeAggrPendingsGeneration);
        // Already-excluded rows were still updated and audited above, but are dropped before
        // aggregation requests are built, so they trigger none.
        prodInvIdsToRemoveBeforeAggrPendingsGeneration = null;

        // Create aggregation pending requests for the records in the temp table
        AggrPendingBO.createRequestsForExcludedOrIncludedInvenories(tetDAO.getTableName(), false);

        // Reads the temp table after the already-excluded rows were removed, so only newly
        // excluded instances are considered for confirmation.
        Set<Long> allInstancesToConfirm = prodInvDAO.findByIdsforConfirmingExclude(tetDAO.getTableName());

        //If any instances are not already confirmed, then confirm them
        if (allInstancesToConfirm.size() > 0 )
        {
                // call approveDefaultBundlingForInstances - build params first
                // userId might be null
                ApproveDefaultBundlingForMultipleComponentsAction action = new ApproveDefaultBundlingForMultipleComponentsAction();
                // May be null; the audit step above is skipped in that case too.
                action.setUserId(userId);
                long[] tempIds = new long[allInstancesToConfirm.size()];
                int i=0;
                for (long l : allInstancesToConfirm){
                    tempIds[i++] = l;
                }
                action.setProdInvIds(tempIds);

                // do confirm adm records opearation
                try
                {
                    // Failures are mapped by error code to typed exceptions. CODDB2002E and
                    // CODDB3020E are the codes the approve action throws for missing and
                    // concurrently modified IDs; other codes are rethrown unchanged.
                    action.executeNoTransaction();
                }
                catch (SlmException e)
                {
                        LT.error(CLASSNAME, "approveDefaulBundling", e);

                        // usual error code present when no instance with given ID found
                        if("CODDB2002E".equals(e.getErrorCode()))
                        {
                                throw new EntityNotFoundException(e.getErrorCode(), e.getTextParameters());
                        }
                        // usual error code present when instance was updated concurrently
                        // ('Concurrent modification on instance(s)')
                        else if("CODDB3020E".equals(e.getErrorCode()))
                        {
                                throw new BadRequestException(e.getErrorCode(), e.getTextParameters());
                        }
                        else if("CODDB2102E".equals(e.getErrorCode()))
                        {
                            throw new UnprocessableEntityException(e.getErrorCode(), e.getTextParameters());
                        }
                        else if("CODDB2103E".equals(e.getErrorCode()))
                        {
                            throw new UnprocessableEntityException(e.getErrorCode(), e.getTextParameters());
                        }
                        // some other exception reported, rethrow so caller is informed that
                        // something went wrong
                        else
                        {
                                throw e;
                        }
                }
        }

        // Cleared on every successful run, whether or not confirmation took place.
        BundlingStatusDAO.clearCache();

        LT.exit(CLASSNAME, "doAction");
    }

    /**
     * Collects IDs of Prod Inv. records which are already 'excluded' basing on given input list.
     *
     * @param inventory - list of Prod.Inv. to check
     * @return IDs of the already excluded records
     */
    private Set<Long> getExcludedProdInvIdsList(List<ExtendedProductInventoryVO> inventory)
    {
        Set<Long> result = new HashSet<Long>();

        for (ExtendedProductInventoryVO vo : inventory)
        {
            // Only Uber VOs carry the flag; any other VO counts as not excluded.
            if (vo instanceof UberExtendedProductInventoryVO
            		&& ((UberExtendedProductInventoryVO)vo).isExcluded())
            {
            	result.add(vo.getOid());
            }
        }

        return result;
    }


    public void setProdInvIds(long[] prodInvIds)
    {
        this.prodInvIds = prodInvIds;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

	/**
	 * Takes precedence over setReason.
	 */
	public void setExclusionReason(ExclusionReason exclusionReason) {
		this.exclusionReason = exclusionReason;
	}

}
