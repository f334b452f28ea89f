/*
 * Runs a report query through ReportBO using the date range, computer group and filter kept by the
 * base action, and holds the rows for getBeans. The setters for columns, custom fields, history
 * and bundle expansion must be called before the action runs, because doValidatedAction reads
 * those fields. When bundle expansion is on, a second query fetches the rows for the bundles found
 * in the first result, and the two results are merged.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.license.mgmt.beans.report.ReportBean;
import com.ibm.license.mgmt.bl.report.ReportBO;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GetReportAction extends GetBaseReportAbstractAction {

    private List<ReportBean> beans = null;
    private Set<String> columns = null;
    private Collection<AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO> availableCustomFields = null;
    private boolean getHistoryForAll = false;
    private boolean includeBundleSubproducts = false;

    @Override
    protected void doValidatedAction() throws SlmException {
        LT.enter(CLASSNAME, "doAction");

        beans = ReportBO.getReport(startDate, endDate, computerGroupId, asf, columns, availableCustomFields,
                getHistoryForAll);

        if (includeBundleSubproducts) {
            // Collects the flex IDs of rows whose bundle type is not NONE. The set drops repeated
            // IDs, so each bundle is passed once to the second query.
            Set<Long> bundleIds = beans
                    .stream()
                    .filter(bean -> bean.getBundleType() != ProductBundleType.NONE.getId())
                    .map(ReportBean::getFlexId)
                    .collect(Collectors.toSet());

            // With no bundle rows, the second query and the merge are skipped, and beans keeps the
            // order of the first query.
            if (bundleIds.size() > 0) {
                // Merging through a HashSet drops rows that ReportBean's equals treats as equal,
                // so a row returned by both queries appears once. The final list follows the hash
                // set's iteration order, not the query order.
                Set<ReportBean> beansSet = new HashSet<ReportBean>();
                beansSet.addAll(beans);

                beansSet.addAll(ReportBO.getReport(startDate, endDate, computerGroupId, columns, availableCustomFields,
                        getHistoryForAll, bundleIds));

                beans = new LinkedList<ReportBean>();
                beans.addAll(beansSet);
            }
        }

        LT.exit(CLASSNAME, "doAction");
    }

    public void setGetHistoryForAll(boolean getHistoryForAll) {
        this.getHistoryForAll = getHistoryForAll;
    }

    /**
     * Returns beans. Before calling this method - {@link #doAction()} should be
     * called.
     * 
     * @return list of {@link ReportBean}
     */
    public List<ReportBean> getBeans() {
        return beans;
    }

    public void setColumns(Set<String> columns) {
        this.columns = columns;
    }

    public void setAvailableCustomFields(Collection<AggrMetricCustomFieldsDAO.AggrMetricCustomFieldsVO> availableCustomFields) {
        this.availableCustomFields = availableCustomFields;
    }

    public void setIncludeBundleSubproducts(boolean includeBundleSubproducts) {
        this.includeBundleSubproducts = includeBundleSubproducts;
    }
}
