package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.RVUSubReportNodeBean;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * JSON converter for {@link RVUSubReportNodeBean} container.
 */
public class RVUSubNodeReportJSONConverter extends
		AbstractNodeReportJSONConverter<RVUSubReportNodeBean> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Convert {@link RVUSubReportNodeBean} object to JSONObject.
	 *
	 * @param nodeBean the node bean
	 * @return nodeBean as JSONObject.
	 */
	@Override
	public JSONObject beanToJSONObject(RVUSubReportNodeBean nodeBean) {
		// Adds only the core limit to the shared node fields. No PVU count is written for this
		// node type.
		JSONObject object = super.beanToJSONObject(nodeBean);

		object.put("coreslimit", nodeBean.getCoresLimit());

		return object;
	}
}
