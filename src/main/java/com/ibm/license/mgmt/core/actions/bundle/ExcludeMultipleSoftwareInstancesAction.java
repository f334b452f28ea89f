/*
 * Reconciles each instance's requested exclusion flag with the stored one, using an exact
 * last-modified match as an optimistic check unless overwrite is requested. Instances whose state
 * must change are split into an exclude list and an include set. Exclusions are validated for
 * reason and comment, then grouped by reason plus comment so that each group runs one
 * ExcludeMultipleTargetsAction. Inclusions run as one IncludeMultipleTargetsAction. The Result's
 * excluded flag marks whether a change was applied, not the resulting state, so successful
 * inclusions are also set to true.
 */
package com.ibm.license.mgmt.core.actions.bundle;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO;
import com.ibm.license.mgmt.dao.swinventory.ExtendedProductInventoryDAO.ExclusionProductInventory;
import com.ibm.license.mgmt.entities.Instance;
import com.ibm.license.mgmt.entities.Result;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.util.CollectionUtils;
import com.ibm.license.mgmt.util.ExclusionReason;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Action is being used to exclude multiple software instances 
 */
public class ExcludeMultipleSoftwareInstancesAction extends AbstractAction
{

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Class name and the logging trace info
	 */
	private static final String CLASS_NAME = ExcludeMultipleSoftwareInstancesAction.class.getName();


	/**
	 * All four fields are fixed by the constructor; result must be non-null because every instance
	 * writes its outcome into it.
	 */
	private final List<SoftwareInstance> softwareInstances;
	private final Result result;
	private final boolean overwriteAll;
	private final Long userId;

	public ExcludeMultipleSoftwareInstancesAction(List<SoftwareInstance> instances, boolean overwriteAll, Result result, Long userId) {
		softwareInstances = instances;
		this.result = result;
		this.overwriteAll = overwriteAll;
		this.userId = userId;
	}


	public Result getResult()
	{
		return result;
	}

	@Override
	protected void doAction() throws SlmException
	{
		LT.enter(CLASS_NAME, "doAction");

		ExtendedProductInventoryDAO epiDAO = DAOFactory.getOrCreate(ExtendedProductInventoryDAO.class);


		// The set removes duplicate ids so that exclusion data is fetched in a single query.
		Set<Long> instanceIds = new HashSet<Long>();
		for (SoftwareInstance si : softwareInstances)
			instanceIds.add(si.getId());

		// Ids with no stored row have no map entry, which the loop reports as "not found".
		Map<Long, ExclusionProductInventory> exclInfoMap = epiDAO.getExclusionInformationForInstances(instanceIds);

		List<SoftwareInstance> toExclude = new LinkedList<SoftwareInstance>();
		Set<Long> toInclude = new HashSet<Long>();

		for (SoftwareInstance si : softwareInstances)
		{
			Instance instance = result.getOrCreateInstance(si.getId());

			ExclusionProductInventory epi = exclInfoMap.get(si.getId());
			if (epi != null)
			{
				// When the requested and stored flags already agree, nothing is changed and the
				// instance is reported false.
				if (si.isExcluded() != epi.isExcluded())
				{
					// Unlike confirmation, timestamps are compared to the millisecond. A null
					// client timestamp passes only with an overwrite flag.
					if ((si.getLastModified() != null && si.getLastModified().getTime() == epi.getLastModified().getTime()) || overwriteAll || si.isOverwrite())
					{
						if (si.isExcluded() && !epi.isExcluded())
						{
							toExclude.add(si);
						}
						else if (!si.isExcluded() && epi.isExcluded())
						{
							toInclude.add(si.getId());
						}
					}
					else
					{
						instance.setExcluded(false);
					}
				}
				else
				{
					instance.setExcluded(false);
				}
			}
			else
			{
				instance.setExcluded(false);
				instance.setExcludedError("Instance ID: " + si.getId() + " not found!");
			}
		}

		if (toExclude.size() > 0)
		{
			Map<String, List<SoftwareInstance>> idsToExcludeMap = new HashMap<String, List<SoftwareInstance>>();
			for (SoftwareInstance si : toExclude)
			{
				Instance instance = result.getOrCreateInstance(si.getId());

				// The checks run in order: reason present, reason known to
				// ExclusionReason.valueOf, and a non-empty comment when the reason is "other". The
				// first check that fails records an error and leaves the instance out of every
				// group.
				if (si.getExclusionReason() == null)
				{
					instance.setExcluded(false);
					instance.setExcludedError("Reason is empty! Can not exclude.");
				}
				else if (ExclusionReason.valueOf(si.getExclusionReason().intValue()) == null)
				{
					instance.setExcluded(false);
					instance.setExcludedError("Unknown exclusion reason: " + si.getExclusionReason() + "! Can not exclude.");
				}
				else if (si.getExclusionReason() == ExclusionReason.other.intValue()
						&& (si.getExclusionComment() == null || si.getExclusionComment().length() == 0))
				{
					instance.setExcluded(false);
					// Any error text already present is kept, and the comment message is appended
					// after it.
					String err = instance.getExcludedError() == null ? "Comment is empty! Can not exclude." : instance
							.getExcludedError() + " Comment is empty! Can not exclude.";
					instance.setExcludedError(err);
				}
				else
				{
					// Instances that share the same reason and comment are grouped, so the
					// excluding action runs once per distinct pair.
					String key = getReasonCommentKey(si.getExclusionReason(), si.getExclusionComment());
					List<SoftwareInstance> list = idsToExcludeMap.get(key);
					if (list == null)
					{
						list = new LinkedList<SoftwareInstance>();
						idsToExcludeMap.put(key, list);
					}
					list.add(si);
				}
			}
			for (Entry<String, List<SoftwareInstance>> entry : idsToExcludeMap.entrySet())
			{
				List<SoftwareInstance> list = entry.getValue();
				if (list != null && list.size() > 0)
				{

					long[] prodIds = new long[list.size()];
					int i = 0;
					for (SoftwareInstance si : list)
					{
						prodIds[i] = si.getId();
						i++;
					}

					// Every member of a group has the same reason and comment, so the first member
					// supplies them for the whole batch.
					int reason = list.get(0).getExclusionReason();
					String comment = list.get(0).getExclusionComment();

					ExcludeMultipleTargetsAction exclAction = new ExcludeMultipleTargetsAction();
					exclAction.setProdInvIds(prodIds);
					exclAction.setUserId(userId);
					exclAction.setExclusionReason(ExclusionReason.valueOf(reason));
					exclAction.setComment(comment);
					// If this throws, groups not yet processed and the inclusions are never run,
					// and their Result entries keep the values set earlier.
					exclAction.executeNoTransaction();

					for (SoftwareInstance si : list)
					{
						Instance instance = result.getOrCreateInstance(si.getId());
						instance.setExcluded(true);
					}
				}
			}
		}

		// Inclusions need no reason, so all of them go in one batch after the exclusions.
		if (toInclude.size() > 0)
		{

			IncludeMultipleTargetsAction inclAction = new IncludeMultipleTargetsAction();
			inclAction.setProdInvIds(CollectionUtils.toPrimitiveLongArray(CollectionUtils.toList(toInclude)));

			inclAction.setUserId(userId);
			inclAction.executeNoTransaction();

			for (Long id : toInclude)
			{
				Instance instance = result.getOrCreateInstance(id);
				// True here means the inclusion was applied; it does not mean the instance is now
				// excluded.
				instance.setExcluded(true);
			}
		}

		LT.exit(CLASS_NAME, "doAction");
	}


	private String getReasonCommentKey(int reason, String comment)
	{
		// For example, reason 3 with comment "retired" gives "3||retired", and a null comment
		// gives "3||null".
		return reason + "||" + comment;
	}

}
