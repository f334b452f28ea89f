/*
 * Decides, for each submitted software instance, whether its bundling may be confirmed, and
 * records a per-instance outcome in the shared Result. Release GUIDs are resolved to release ids
 * in one lookup before the loop. Accepted ids go in a single batch to
 * ApproveDefaultBundlingForMultipleComponentsAction, and their last-modified times are refreshed
 * afterwards. The setters must be called before execution, and result must be non-null whenever
 * the instance list is non-empty.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.catalog.SoftwareTitleReleasesDAO;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExtendedProductInventoryVO;
import com.ibm.license.mgmt.entities.Instance;
import com.ibm.license.mgmt.entities.Result;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConfirmMultipleSoftwareInstancesAction extends AbstractAction
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Class name and the logging trace info
	 */
	private static final String CLASS_NAME = ConfirmMultipleSoftwareInstancesAction.class.getName();
	
	private List<SoftwareInstance> softwareInstances;
	/**
	 * Filled in by doAction through getOrCreateInstance, so the caller reads each instance's
	 * confirmed flag from this object after execution.
	 */
	private Result result;
	private boolean overwriteAll;
	private Long userId;

	public void setSoftwareInstances(List<SoftwareInstance> softwareInstances)
	{
		this.softwareInstances = softwareInstances;
	}

	public void setResult(Result result)
	{
		this.result = result;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}
	
	public Result getResult()
	{
		return result;
	}

	public boolean isOverwriteAll()
	{
		return overwriteAll;
	}

	public void setOverwriteAll(boolean overwriteAll)
	{
		this.overwriteAll = overwriteAll;
	}

	protected void doAction() throws SlmException
	{
		String METHOD_NAME = "doValidatedAction()";
		LT.enter(CLASS_NAME, METHOD_NAME);

		// A null or empty list returns before any database access and leaves the Result untouched.
		if(softwareInstances == null || softwareInstances.size() == 0)
		{
			LT.exit(CLASS_NAME, METHOD_NAME);
			return;
		}

		Set<Long> toConfirm = new HashSet<Long>();

		ExtendedProductInventoryDAO exDao = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);
		
		// Resolving all GUIDs up front avoids one release query per instance inside the loop.
		Map<UUID, Long> guidToIdMap = translateReleaseGuidsIntoIds(softwareInstances);
		
		for(SoftwareInstance si : softwareInstances)
		{
			long prodInvId = si.getId();
			ExtendedProductInventoryVO expivo = (ExtendedProductInventoryVO) exDao.load(prodInvId);
			Instance instance = result.getOrCreateInstance(prodInvId);
			// Only instances with a DB-confirmed value of 2 that are not yet confirmed in storage
			// are candidates; every other instance is reported as not confirmed.
			if (si.getDBConfirmed() == 2 && !expivo.getIsConfirmed())
			{
				// Confirmation is skipped when a GUID is given but is unknown, or maps to a
				// release other than the one the instance is bundled to. A null GUID skips this
				// check, and a malformed GUID makes UUID.fromString throw.
				if(si.getReleaseGuid() != null && (guidToIdMap.get(UUID.fromString(si.getReleaseGuid()))==null || guidToIdMap.get(UUID.fromString(si.getReleaseGuid())) != expivo.getReleaseId()))
				{
					if(LT.isTraceLevelEnabled())
					{
						LT.trace(CLASS_NAME, METHOD_NAME, "Confirm skipped. Release GUID not known " +
								"OR instance ID = " + prodInvId + " not bundled to release GUID= " + si.getReleaseGuid());
					}
					instance.setConfirmed(false);
					continue;
				}
				else
				{
					// With no client timestamp, siDate is the current time with milliseconds kept,
					// so in practice the equality check fails and only an overwrite flag lets the
					// instance through.
					Date siDate = new Date();
					if(si.getLastModified() != null)
					{
						siDate = trimMiliseconds(si.getLastModified().getTime());
					}
					// The stored time is cut to whole seconds, matching the client value; for
					// example, 12:00:05.734 and 12:00:05.000 both become 12:00:05.000 and compare
					// equal.
					Date piDate = trimMiliseconds(expivo.getLastModified().getTime());
					
					// An overwrite flag, global or per instance, bypasses the optimistic timestamp
					// check.
					if (overwriteAll || si.isOverwrite())
					{
						toConfirm.add(si.getId());
						instance.setConfirmed(true);
					}
					else if(piDate.getTime() == siDate.getTime())
					{
						toConfirm.add(si.getId());
						instance.setConfirmed(true);
					}
					else
					{
						instance.setConfirmed(false);
					}
				}
			}
			else
			{
				instance.setConfirmed(false);
			}
		}
		// The approve action validates the whole batch and throws if any id is missing or was
		// modified after its update time, so one stale row aborts the confirmation of all of them.
		if(toConfirm.size() > 0)
		{
			ApproveDefaultBundlingForMultipleComponentsAction action = new ApproveDefaultBundlingForMultipleComponentsAction();
			action.setProdInvIds(CollectionUtils.toPrimitives(CollectionUtils.toList(toConfirm)));
			action.setUserId(userId);
			action.executeNoTransaction();
			RefreshLastModifiedTimes.refreshForGivenInstances(softwareInstances, toConfirm);
			BundlingStatusDAO.clearCache();
		}

		LT.exit(CLASS_NAME, METHOD_NAME);
	}
	
	/**
	 * Finds release IDs for the release GUIDs given in the instances to be confirmed.
	 * @param softwareInstances instances to take release GUIDs from
	 * @return map of release GUIDs to release IDs
	 * @throws SlmException
	 */
	private Map<UUID, Long> translateReleaseGuidsIntoIds(List<SoftwareInstance> softwareInstances) throws SlmException
	{
		// Only GUIDs from the same candidates tested in doAction are collected, and the set
		// collapses duplicates.
		Set<String> releaseGuids = new HashSet<String>(softwareInstances.size());
		for(SoftwareInstance si: softwareInstances)
		{
			if(si.getDBConfirmed() == 2 && si.getReleaseGuid()!=null)
			{
				releaseGuids.add(si.getReleaseGuid());
			}
		}
		if(!releaseGuids.isEmpty())
		{
			SoftwareTitleReleasesDAO strDAO = DAOFactory.getOrCreate(SoftwareTitleReleasesDAO.class);
			return strDAO.findIdsForReleaseGuids(releaseGuids);
		}
		// An empty map makes every GUID lookup in doAction return null, which causes any instance
		// with a GUID to be skipped.
		return new HashMap<UUID, java.lang.Long>();
	}
	
	private Date trimMiliseconds(long time)
	{
		// Zeroing the millisecond field truncates the time, for example 1234567 ms becomes 1234000
		// ms.
		Calendar gmtCalendar = DateUtil.gmtCalendar(time);
		gmtCalendar.set(Calendar.MILLISECOND, 0);
		return gmtCalendar.getTime();
	}
}
