/*
 * Carries one excluded component entry: its component, product and host names, its product
 * inventory id and its update time. toJsonReadyMap copies these, unchanged, into JsonField entries
 * for the JSON layer.
 */
package com.ibm.license.mgmt.beans;

import java.util.Map;
import java.util.ResourceBundle;

public class ExcludeBean extends AbstractJsonBean {

	private String componentName;
	private String productName;
	private String hostName;
	private long prodInvId;
	/**
	 * Kept as a plain long and copied into the map as is; the bean does no conversion to or from a
	 * date.
	 */
	private long updatedTime;
	
	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public long getProdInvId() {
		return prodInvId;
	}

	public void setProdInvId(long prodInvId) {
		this.prodInvId = prodInvId;
	}
	
	

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle rb) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		// prodInvId appears twice, under "id" and under "prodInvId". Only the three name strings
		// are marked formattable.
		putJsonValueToMap(map, "id", prodInvId, false);
		putJsonValueToMap(map, "componentName", componentName, true);
		putJsonValueToMap(map, "productName", productName, true);
		putJsonValueToMap(map, "hostname", hostName, true);
		putJsonValueToMap(map, "prodInvId", prodInvId, false);
		putJsonValueToMap(map, "updatedTime", updatedTime, false);
		return map;
	}

}
