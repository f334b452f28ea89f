package com.ibm.license.mgmt.util;

import java.io.Serializable;

/**
 * Represents an attribute in a XML-like "InfoUnit" tree structure, with a name, an optional value and an optional object
 * associated (not used right now)
 * 
 */
public class InfoAttribute implements Serializable {

    /**
     * Fixed so that instances serialized earlier still deserialize; changing it makes them
     * unreadable.
     */
    private static final long serialVersionUID = -5262881311536818210L;

    /**
     * attribute name
     */
    public String name = null;

    /**
     * attribute field.
     */
    public String strVal = null;

    /**
     * Attribute "object" field. Not used right now.
     */
    public Object val = null;

    /**
     * Constructor
     * 
     * @param nm
     *            Attribute name
     * @param val
     *            String attribute value (only string values currently supported)
     */
    public InfoAttribute(String nm, String val) {
        // val is never set here, so getObject returns null unless a caller assigns the public
        // field.
        this.name = nm;
        this.strVal = val;
    }

    /**
     * Returns the string value, or null if an object is used instead (not currently supported)
     * 
     * @return String representation of the attribute
     */
    public String getStringValue() {
        // Returns strVal whether or not val has been assigned.
        return strVal;
    }

    /**
     * Returns the object associated with the attribute value.
     * 
     * @return the value
     */
    public Object getObject() {
        return val;
    }

    /**
     * Returns the attribute name.
     * 
     * @return name of the attribute
     */
    public String getName() {
        return name;
    }
}
