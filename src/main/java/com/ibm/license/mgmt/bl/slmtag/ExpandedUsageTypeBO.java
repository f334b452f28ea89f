package com.ibm.license.mgmt.bl.slmtag;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageTypeDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/*
 * Helper class for SLM Tag aggregation. Operations on USI_TYPE table.
 */
public class ExpandedUsageTypeBO {
  /**
   * SLM Tags new entries in USI_TYPE
   * 
   * @throws SlmException
   */
  public static void updateSlmTagsMetricIds() throws SlmException {
    ExpandedUsageTypeDAO dao = DAOFactory.getOrCreate(ExpandedUsageTypeDAO.class);
    // Takes no input; it acts on whatever USI_TYPE rows the DAO selects.
    dao.updateMetricIds();
  }
  
  /**
   * If there are new SLM Tags, we have to update all USI_TYPE records of Slm Software, 
   * because those records could be created before the first tag emerges.
   * 
   * @param slmAggregableMetrics slm aggregable metrics
   * @throws SlmException
   */
  public static void updateSlmTagsBundleIds(short[] slmAggregableMetrics) throws SlmException {
    ExpandedUsageTypeDAO dao = DAOFactory.getOrCreate(ExpandedUsageTypeDAO.class);
    // The metrics array is passed through as given; it decides which USI_TYPE records count as Slm
    // software.
    dao.updateBundleIds(slmAggregableMetrics);
  }

}
