package com.ibm.license.mgmt.rest;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A map of keys to lists of values (JAX-RS 1.1 has the interface only), used to collect the
 * fields of a posted form as if they were query parameters.
 */
public class MultivaluedHashMap<K, V> extends HashMap<K, List<V>> implements MultivaluedMap<K, V> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final long serialVersionUID = 1L;

	@Override
	public void putSingle(K key, V value) {
		// Replaces any list already held for the key, dropping its earlier values.
		List<V> values = new ArrayList<V>();
		values.add(value);
		put(key, values);
	}

	@Override
	public void add(K key, V value) {
		List<V> values = get(key);
		if (values == null) {
			// The first value for a key creates its list. Later values are appended in order,
			// duplicates included.
			values = new ArrayList<V>();
			put(key, values);
		}
		values.add(value);
	}

	@Override
	public V getFirst(K key) {
		List<V> values = get(key);
		// Null both for an unknown key and for an empty list, so callers cannot tell the two
		// apart.
		return values == null || values.isEmpty() ? null : values.get(0);
	}
}
