package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.license.mgmt.beans.report.RVUFullReportNodeBean;

/**
 * JSON converter for {@link RVUFullReportNodeBean} container.
 */
public class RVUFullNodeReportJSONConverter extends
        AbstractNodeReportJSONConverter<RVUFullReportNodeBean> {
}
