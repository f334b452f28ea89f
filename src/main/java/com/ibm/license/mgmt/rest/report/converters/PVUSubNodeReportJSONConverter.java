package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.PVUSubReportNodeBean;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * JSON converter for {@link PVUSubReportNodeBean} container.
 */
public class PVUSubNodeReportJSONConverter extends
		AbstractNodeReportJSONConverter<PVUSubReportNodeBean> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Convert {@link PVUSubReportNodeBean} object to JSONObject.
	 *
	 * @param nodeBean the node bean
	 * @return nodeBean as JSONObject.
	 */
	@Override
	public JSONObject beanToJSONObject(PVUSubReportNodeBean nodeBean) {
		// Shared node fields come first. This subtype adds the core and PVU limits and the PVU
		// count, and a key reused here would overwrite the shared value.
		JSONObject object = super.beanToJSONObject(nodeBean);

		object.put("coreslimit", nodeBean.getCoresLimit());
		object.put("pvuslimit", nodeBean.getPvusLimit());
		object.put("pvus", nodeBean.getPvus());

		return object;
	}
}
