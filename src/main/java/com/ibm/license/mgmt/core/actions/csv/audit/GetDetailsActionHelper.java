/*
 * Picks out publisher-name conditions from a generic filter list and copies them into a new
 * ReportFilter under the column publisher_name. When they should not apply, the result has its
 * filters set to null.
 */
package com.ibm.license.mgmt.core.actions.csv.audit;

import com.ibm.license.mgmt.util.filters.AbstractFilter;
import com.ibm.license.mgmt.util.filters.Filter;
import com.ibm.license.mgmt.util.filters.ReportFilter;

public class GetDetailsActionHelper {
  
  public static ReportFilter extractPublisherFilters(AbstractFilter[] currentFilters) {
    ReportFilter publisherFilters = new ReportFilter();
    boolean usePublisherFilter = false;
    if (currentFilters != null) {
      boolean andOperator = true;
      // A first connector of "or" switches to OR mode, where any non-publisher filter cancels
      // publisher filtering: [pub.name, os] ends with null filters.
      if (currentFilters.length > 0 && 
          currentFilters[0].getConnector().equalsIgnoreCase("or")) {
        andOperator = false;
        usePublisherFilter = true;
      }
      
      for (AbstractFilter f : currentFilters) {
        if (f.getColumnName().equalsIgnoreCase("pub.name")) {
            if (andOperator || usePublisherFilter) {
              usePublisherFilter = usePublisherFilter || andOperator;
              publisherFilters.addFilter(new Filter("publisher_name", f.getOperator(), 
                  String.valueOf(f.getValue()), f.getConnector()));
            }
        } else {
          if (!andOperator) {
            usePublisherFilter = false;
          }
        }
      }
    }
    // In AND mode filtering applies once a pub.name filter is seen, and a null array never enables
    // it.
    if (!usePublisherFilter) {
      publisherFilters.setFilters(null);
    }
    return publisherFilters;
  }

}
