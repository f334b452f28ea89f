package com.ibm.license.mgmt.beans;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class AbstractJsonBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	protected static final String ID_PARAMS_SEPERATOR = "_";
	/**
	 * Subclasses return field name to JsonField entries. The bundle lets them translate values
	 * before output.
	 */
	public abstract Map<String, JsonField> toJsonReadyMap(ResourceBundle rb);
	
	/**
	 * Creates a map that maps a json field name to a json field. 
	 * Configuration through {@link #putJsonValueToMap(Map, String, Object, boolean)}
	 * @return a new {@link Map}
	 */
	public Map<String, JsonField> createEmptyJsonReadyMap(){		
		return new HashMap<String, JsonField>();
	}
	
	/**
	 * Puts a new json field in the relevant json map.
	 * @param map
	 * @param fieldName a particular name under a bean 
	 * @param value a value to be assigned
	 * @param isFormattable whether the value needs to be formatted
	 */
	public void putJsonValueToMap(Map<String, JsonField> map, String fieldName, Object value, boolean isFormattable){
		// Reusing a field name replaces the earlier entry.
		map.put(fieldName, new JsonField(value, isFormattable));
	}	
	
	public void putJsonValueToMap(Map<String, JsonField> map, String fieldName, Object value, boolean isFormattable, boolean skipApostrophe){
		map.put(fieldName, new JsonField(value, isFormattable, skipApostrophe));
	}	
	
	/**
	 * Splits the id on "_" and drops the first character of the first segment only. For example,
	 * "x12_34" gives ["12", "34"]. A null id throws NullPointerException, and a first segment with
	 * no characters throws StringIndexOutOfBoundsException.
	 */
	public static String[] parseId(String id){
		String[] params = id.split(ID_PARAMS_SEPERATOR);
		params[0] = params[0].substring(1);
		return params;
	}

	/**
	 * Holds a value with its output flags. The two-argument constructor leaves skipApostrophe
	 * false.
	 */
	public static class JsonField
	{
		private Object value;
		private boolean isFormattable;
		private boolean skipApostrophe;
		
		public JsonField(Object object, boolean isFormattable){
			this.value = object;
			this.isFormattable = isFormattable;
			skipApostrophe = false;
		}
		
		public JsonField(Object object, boolean isFormattable, boolean skipApostrophe){
			this.value = object;
			this.isFormattable = isFormattable;
			this.skipApostrophe = skipApostrophe;
		}
		public Object getValue() {
			return value;
		}
		
		public boolean isFormattable() {
			return isFormattable;
		}
		
		public boolean shouldSkipApostrophe() {
			return skipApostrophe;
		}
	}
}
