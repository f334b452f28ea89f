/*
 * Builds the dashboard bundling-status bean for one computer group. It optionally clears the DAO
 * cache, reads the confirmed and unconfirmed counts, and turns them into whole percentages that
 * add up to 100. Callers set the group id and the clear-cache flag, run doAction, then read the
 * bean.
 */
package com.ibm.license.mgmt.core.actions.dashboard;

import com.ibm.license.mgmt.beans.dashboard.BundlingStatusBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dashboard.BundlingStatusDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractReportAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class GetBundlingStatusAction extends AbstractReportAction {
	
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetBundlingStatusAction.class.getName();
	
	private BundlingStatusBean bundlingStatusBean = null;
	private Long computerGroupId;
	private Boolean clearCache;


	@Override
	protected void doAction() throws SlmException {
		LT.enter(CLASSNAME, "doAction");
			
			bundlingStatusBean = new BundlingStatusBean();
			
			BundlingStatusDAO dao = DAOFactory.getOrCreate(BundlingStatusDAO.class);
			// clearCache is unboxed here, so setClearCache must be called with a non-null value
			// before doAction.
			if(clearCache) {
				BundlingStatusDAO.clearCache();
			}
			
			long confirmed = dao.getConfirmed(computerGroupId);
			long unconfirmed = dao.getUnconfirmed(computerGroupId);
			
			bundlingStatusBean.setConfirmed(confirmed);
			bundlingStatusBean.setUnconfirmed(unconfirmed);
			
			if(confirmed + unconfirmed != 0) {
				
				int confirmedPercent = Math.round(100.0f * confirmed / (confirmed + unconfirmed));
				int unconfirmedPercent = Math.round(100.0f * unconfirmed / (confirmed + unconfirmed));
				
				// Both shares can round half up and push the sum to 101. For example, 1 confirmed
				// and 7 unconfirmed give 12.5 and 87.5, which round to 13 and 88, so the smaller
				// share drops to 12.
				if(confirmedPercent + unconfirmedPercent == 101){
					
					if(confirmedPercent > unconfirmedPercent){
						unconfirmedPercent--;
					}
					else {
						confirmedPercent--;
					}
				}
				
				bundlingStatusBean.setConfirmedPercent(confirmedPercent);
				bundlingStatusBean.setUnconfirmedPercent(unconfirmedPercent);
				
			}else {
				// With no items at all, both percentages are set to zero instead of dividing by
				// zero.
				bundlingStatusBean.setConfirmedPercent(0);
				bundlingStatusBean.setUnconfirmedPercent(0);
			}
			
		LT.exit(CLASSNAME, "doAction");
	}

	public BundlingStatusBean getBundlingStatusBean() {
		return bundlingStatusBean;
	}

	public void setComputerGroupId(Long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}

	public void setClearCache(Boolean clearCache) {
		this.clearCache = clearCache;
	}

}
