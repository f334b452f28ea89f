/*
 * Stand-in for IBM JSON4J (com.ibm.json.java.JSONObject), which cannot be had outside IBM products.
 * A map of JSON members like the original; parsing and serialization hand on to Apache Wink JSON4J
 * (org.apache.wink:wink-json4j), the Apache port of JSON4J.
 */
package com.ibm.json.java;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONException;

/**
 * JSON object: String keys, values that are null, String, Boolean, Number, JSONObject or JSONArray.
 * Parsed integers are Long and parsed decimals Double, as in JSON4J.
 */
public class JSONObject extends HashMap<Object, Object> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	/**
	 * Parses a JSON object from a string.
	 * @throws IOException if the text is not a JSON object
	 */
	public static JSONObject parse(String str) throws IOException {
		return parse(new StringReader(str));
	}

	/**
	 * Parses a JSON object from a UTF-8 stream (the stream is not closed).
	 * @throws IOException if the stream cannot be read or holds no JSON object
	 */
	public static JSONObject parse(InputStream is) throws IOException {
		return parse(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	private static JSONObject parse(Reader reader) throws IOException {
		try {
			return (JSONObject) fromWink(new org.apache.wink.json4j.JSONObject(reader));
		} catch (JSONException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Puts a member.
	 * @throws IllegalArgumentException if the key is not a String or the value no JSON value
	 */
	@Override
	public Object put(Object key, Object value) {
		if (!(key instanceof String)) {
			throw new IllegalArgumentException("Key must be a String, not: [" + key + "]");
		}
		checkValue(value);
		return super.put(key, value);
	}

	@Override
	public void putAll(Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return the compact JSON text of this object
	 */
	@Override
	public String toString() {
		try {
			return ((org.apache.wink.json4j.JSONObject) toWink(this)).write();
		} catch (JSONException e) {
			throw new IllegalStateException("JSON serialization failed", e);
		}
	}

	/** The keys in the order they are written; overridden where insertion order counts. */
	Iterable<Object> keysInOrder() {
		return keySet();
	}

	/** Throws IllegalArgumentException unless the value is one JSON4J accepts. */
	static void checkValue(Object value) {
		if (value != null && !(value instanceof String || value instanceof Boolean || value instanceof Number
				|| value instanceof JSONObject || value instanceof JSONArray)) {
			throw new IllegalArgumentException("Invalid type of value. Type: [" + value.getClass().getName()
					+ "] with value: [" + value + "]");
		}
	}

	/** Copies a JSON value of these classes into the Wink classes (ordered objects stay ordered). */
	static Object toWink(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			org.apache.wink.json4j.JSONObject result = object instanceof OrderedJSONObject
					? new org.apache.wink.json4j.OrderedJSONObject()
					: new org.apache.wink.json4j.JSONObject();
			for (Object key : object.keysInOrder()) {
				result.put(key, toWink(object.get(key)));
			}
			return result;
		}
		if (value instanceof JSONArray) {
			org.apache.wink.json4j.JSONArray result = new org.apache.wink.json4j.JSONArray();
			for (Object item : (JSONArray) value) {
				result.add(toWink(item));
			}
			return result;
		}
		return value;
	}

	/** Copies a value parsed by Wink into these classes; integers become Long as in JSON4J. */
	static Object fromWink(Object value) {
		if (value instanceof org.apache.wink.json4j.JSONObject) {
			JSONObject result = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				result.put(entry.getKey(), fromWink(entry.getValue()));
			}
			return result;
		}
		if (value instanceof org.apache.wink.json4j.JSONArray) {
			JSONArray result = new JSONArray();
			for (Object item : (org.apache.wink.json4j.JSONArray) value) {
				result.add(fromWink(item));
			}
			return result;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return Long.valueOf(((Number) value).longValue());
		}
		return value;
	}
}
