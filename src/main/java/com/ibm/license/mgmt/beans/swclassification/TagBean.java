/*
 * Pairs a tag ID with its name and turns both into JSON-ready map entries, the ID under the key id
 * and the name under the key name.
 */
package com.ibm.license.mgmt.beans.swclassification;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Map;
import java.util.ResourceBundle;

public class TagBean extends AbstractJsonBean {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	private final Long id;
	
	private final String name;

	public TagBean(Long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ibm.license.mgmt.beans.AbstractJsonBean#toJsonReadyMap(java.util.ResourceBundle)
	 */
	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle bundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		// id is a Long and may be null; it is passed on unchanged with false as the last argument,
		// while the String name gets true.
		putJsonValueToMap(map, "id", id, false);
		putJsonValueToMap(map, "name", name, true);
		return map;
	}
	
}
