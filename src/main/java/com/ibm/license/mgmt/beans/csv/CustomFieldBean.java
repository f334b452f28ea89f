/*
 * Describes one custom field by its name and two independent flags telling whether its values are
 * boolean or floating point; the empty constructor leaves the name null and both flags false.
 */
package com.ibm.license.mgmt.beans.csv;

public class CustomFieldBean {
	private String name;
	private boolean isBoolean; 
	private boolean isFloat;

	public CustomFieldBean() {
	}
	
	public CustomFieldBean(final String _name, final boolean _isBoolean, final boolean _isFloat) {
		name = _name;
		isBoolean = _isBoolean;
		this.setFloat(_isFloat);
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	public void setBoolean(boolean _isBoolean) {
		this.isBoolean = _isBoolean;
	}

	public String getName() {
		return name;
	}

	public void setName(String _name) {
		this.name = _name;
	}

	public boolean isFloat() {
		return isFloat;
	}

	public void setFloat(boolean _isFloat) {
		this.isFloat = _isFloat;
	}
}
