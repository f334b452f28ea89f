/*
 * Turns one dashboard product into a JSON-ready map for AbstractJsonBean: the setters fill name
 * and quantity, and toJsonReadyMap puts them under the NAME and QUANTITY keys.
 */
package com.ibm.license.mgmt.beans.dashboard;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.io.Serializable;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A product of the license utilization dashboard: its name and its license quantity.
 */
public class LicenseUtilizationBean extends AbstractJsonBean implements Serializable {

	private static final long serialVersionUID = 1L;

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Keys of the JSON object that toJsonReadyMap builds.
	 */
	public static final String NAME = "name";
	public static final String QUANTITY = "quantity";

	/** product name */
	private String name;
	/** license quantity */
	private long quantity;

	public void setName(String name) {
		this.name = name;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle resourceBundle) {
		// Starts from the base class's empty map, so the result holds just these two entries.
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		putJsonValueToMap(map, NAME, name, false);
		putJsonValueToMap(map, QUANTITY, quantity, false, true);
		return map;
	}
}
