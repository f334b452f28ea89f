/*
 * Stand-in for IBM JSON4J (com.ibm.json.java.JSONArray), which cannot be had outside IBM products.
 * A list of JSON values like the original; parsing and serialization hand on to Apache Wink JSON4J
 * (org.apache.wink:wink-json4j), the Apache port of JSON4J.
 */
package com.ibm.json.java;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.wink.json4j.JSONException;

/**
 * JSON array: values that are null, String, Boolean, Number, JSONObject or JSONArray.
 */
public class JSONArray extends ArrayList<Object> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Parses a JSON array from a string.
	 * @throws IOException if the text is not a JSON array
	 */
	public static JSONArray parse(String str) throws IOException {
		try {
			return (JSONArray) JSONObject.fromWink(new org.apache.wink.json4j.JSONArray(new StringReader(str)));
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Appends a value.
	 * @throws IllegalArgumentException if the value is no JSON value
	 */
	@Override
	public boolean add(Object value) {
		JSONObject.checkValue(value);
		return super.add(value);
	}

	@Override
	public void add(int index, Object value) {
		JSONObject.checkValue(value);
		super.add(index, value);
	}

	@Override
	public Object set(int index, Object value) {
		JSONObject.checkValue(value);
		return super.set(index, value);
	}

	@Override
	public boolean addAll(Collection<?> values) {
		values.forEach(JSONObject::checkValue);
		return super.addAll(values);
	}

	@Override
	public boolean addAll(int index, Collection<?> values) {
		values.forEach(JSONObject::checkValue);
		return super.addAll(index, values);
	}

	/**
	 * @return the compact JSON text of this array
	 */
	@Override
	public String toString() {
		try {
			return ((org.apache.wink.json4j.JSONArray) JSONObject.toWink(this)).write();
		} catch (JSONException e) {
			throw new IllegalStateException("JSON serialization failed", e);
		}
	}
}
