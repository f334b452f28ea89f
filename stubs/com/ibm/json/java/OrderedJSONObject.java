/*
 * Stand-in for IBM JSON4J (com.ibm.json.java.OrderedJSONObject), which cannot be had outside IBM
 * products. A JSONObject that serializes its members in insertion order; serialization hands on to
 * Apache Wink JSON4J (org.apache.wink:wink-json4j), the Apache port of JSON4J.
 */
package com.ibm.json.java;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * JSON object that keeps the order in which its keys were first put.
 */
public class OrderedJSONObject extends JSONObject {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	private final Set<Object> order = new LinkedHashSet<Object>();

	@Override
	public Object put(Object key, Object value) {
		Object previous = super.put(key, value);
		order.add(key);
		return previous;
	}

	@Override
	public Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	@Override
	public void clear() {
		order.clear();
		super.clear();
	}

	/** The keys in insertion order; keys added or dropped past put/remove/clear are brought in line first. */
	@Override
	Iterable<Object> keysInOrder() {
		order.retainAll(keySet());
		order.addAll(keySet());
		return order;
	}
}
