/*
 * Wraps a single count of updated instances and exposes it only as one JSON-ready map entry keyed
 * updatedInstances; it has no getter.
 */
package com.ibm.license.mgmt.beans.swclassification;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;
import java.util.ResourceBundle;

public class UpdatedProdInvsNumberBean extends AbstractJsonBean {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private final long updatedInstances;

	public UpdatedProdInvsNumberBean(long updatedInstances) {
		super();
		this.updatedInstances = updatedInstances;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.beans.AbstractJsonBean#toJsonReadyMap(java.util.ResourceBundle)
	 */
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle bundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		// The long is boxed with Long.valueOf before it goes into the map, the same way the
		// numeric IDs are handled in the other beans here.
		putJsonValueToMap(map, "updatedInstances", Long.valueOf(updatedInstances), false);
		return map;
	}
	
}
