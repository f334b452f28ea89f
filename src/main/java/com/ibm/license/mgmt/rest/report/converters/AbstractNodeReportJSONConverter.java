/*
 * Builds the JSON object shared by every report-node converter: the node's id, type, server name,
 * processor, cores, group id and a numeric completeness comment. Subclasses call this through
 * super and add their own keys to the returned object; converting back from JSON throws.
 */
package com.ibm.license.mgmt.rest.report.converters;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.beans.report.ReportNodeBeanAbstract;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

/**
 * Superclass for JSON converters of {@link ReportNodeBeanAbstract} report nodes.
 */
public abstract class AbstractNodeReportJSONConverter<E> extends 
		AbstractJSONConverter<E> {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public JSONObject beanToJSONObject(E bean) {
		// The cast fails with ClassCastException unless E is a ReportNodeBeanAbstract type, so
		// subclasses must bind E to a node bean.
		ReportNodeBeanAbstract nodeBean = (ReportNodeBeanAbstract) bean;
		JSONObject object = new JSONObject();

		object.put("nodeid", nodeBean.getNodeId());
		object.put("nodetypeid", nodeBean.getNodeTypeId());
		object.put("nodename", nodeBean.getServerName());

		object.put("processor", nodeBean.getProcessor());
		object.put("cores", nodeBean.getCores());

		object.put("computerGroupId", nodeBean.getReportGroupId());

		// comment: 2 = all instances excluded, 1 = incomplete, 0 = complete
		if (nodeBean.allInstancesExcluded()) {
			// Exclusion is tested first, so a node that is both fully excluded and incomplete
			// reports 2.
			object.put("comment", 2);
		} else if (nodeBean.isIncomplete()) {
			object.put("comment", 1);
		} else {
			object.put("comment", 0);
		}

		return object;
	}

	@Override
	public E jsonObjectToBean(JSONObject object) {
		throw new UnsupportedOperationException();
	}
}
