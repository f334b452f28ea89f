package com.ibm.license.mgmt.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a generic and simple tree-like structure, that resembles XML, by having a name, an optional parent, a
 * potentially empty children list and a potentially empty attribute list. An info unit can also have a String value,
 * though this is strictly the element value, not attributes
 * <p>
 * Used to communicate all types of data and information INSIDE the core without the need of using a String-based XML
 * representation.
 * 
 * 
 */
public class InfoUnit {

    /**
     * name
     */
    public String name;

    /**
     * value
     */
    public String value;

    /**
     * Attribute list
     */
    public ArrayList<InfoAttribute> attribs;

    /**
     * Children list
     */
    public ArrayList<InfoUnit> kids = null;

    /**
     * parent
     */
    public InfoUnit parent;

    /**
     * Gets the parent.
     * 
     * @return The parent
     */
    public InfoUnit getParent() {
        return parent;
    }

    /**
     * Sets the parent.
     * 
     * @param p
     *            The parent to set
     */
    public void setParent(InfoUnit p) {
        // Only changes the back link; it neither adds this unit to p's children nor removes it
        // from a former parent's list.
        this.parent = p;
    }

    /**
     * Appends a unit to the child list, creating the list if needed
     * 
     * @param kid
     *            The value to set
     */
    public void addChild(InfoUnit kid) {
        // Children are created lazily, so getChildren returns null for a unit that never had a
        // child.
        if (kids == null) {
            kids = new ArrayList<InfoUnit>();
        }
        kids.add(kid);
    }

    /**
     * Gets the children.
     * 
     * @return The children
     */
    public ArrayList<InfoUnit> getChildren() {
        // Returns the live list, not a copy, so changes to it change the tree.
        return kids;
    }

    /**
     * Element value sets
     * 
     * @param v
     */
    public void setValue(String v) {
        value = v;
    }

    /**
     * Element value gets
     * 
     * @return the element value
     */
    public String getValue() {
        return value;
    }

    /**
     * Constructor with name and parent
     * 
     * @param name
     * @param _parent
     */
    public InfoUnit(String name, InfoUnit _parent) {
        // Registers itself with the parent, so callers must not also call parent.addChild or the
        // unit appears twice.
        this.name = name;
        this.parent = _parent;
        if (parent != null) {
            parent.addChild(this);
        }
        this.attribs = new ArrayList<InfoAttribute>();
    }

    /**
     * Constructor with name
     * 
     * @param name
     */
    public InfoUnit(String name) {
        // No parent link and no children list; attribs always starts empty and non-null.
        this.name = name;
        this.parent = null;
        this.attribs = new ArrayList<InfoAttribute>();
    }

    /**
     * Checks if the current Info unit has a certain attribute
     * 
     * @param attr
     *            String representation of the attribute name
     * @return boolean
     */
    public boolean hasAttribute(String attr) {
        // True when any attribute has exactly this name; the scan stops at the first match.
        boolean has = false;
        Iterator<InfoAttribute> it = (attribs.iterator());
        while (!has && it.hasNext()) {
            if ((it.next()).getName().equals(attr)) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Returns the attribute with specified name, or null if the attribute is not found
     * <p>
     * <b>Note</b>: This does not check to ensure that there's only one attribute with that name, the first one found is
     * returned
     * 
     * @param attr
     *            attribute name to find
     * @return attribute with the specified name
     */
    public InfoAttribute getAttribute(String attr) {
        InfoAttribute match = null;
        for (int i = 0; i < attribs.size() && match == null; i++) {
            InfoAttribute atI = (InfoAttribute) attribs.get(i);
            // attr must not be null; attributes whose name is null never match.
            if (attr.equals(atI.name)) {
                match = atI;
            }
        }
        return match;
    }

    /**
     * Adds an attribute to the current InfoUnit
     * 
     * @param attr
     *            the attribute to add
     */
    public void addAttribute(InfoAttribute attr) {
        // Duplicate names are kept; getAttribute returns the one added first.
        attribs.add(attr);
    }

}
