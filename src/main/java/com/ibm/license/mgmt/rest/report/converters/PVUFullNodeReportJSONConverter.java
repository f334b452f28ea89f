package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.PVUFullReportNodeBean;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * JSON converter for {@link PVUFullReportNodeBean} container.
 */
public class PVUFullNodeReportJSONConverter extends
		AbstractNodeReportJSONConverter<PVUFullReportNodeBean> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Convert {@link PVUFullReportNodeBean} object to JSONObject.
	 *
	 * @param nodeBean the node bean
	 * @return nodeBean as JSONObject.
	 */
	@Override
	public JSONObject beanToJSONObject(PVUFullReportNodeBean nodeBean) {
		// Starts from the shared node fields (ids, name, processor, cores, group, comment) and
		// adds only the PVU count.
		JSONObject object = super.beanToJSONObject(nodeBean);

		object.put("pvus", nodeBean.getPvus());

		return object;
	}
}
