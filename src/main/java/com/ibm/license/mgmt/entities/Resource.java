package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of an update request for one resource (e.g. a VM manager): its id (0 when it has
 * none, e.g. when it could not be added), its description, and the actions taken on it in order.
 */
@XmlType(name = "ResourceType", propOrder = { "id", "description", "actions" })
@XmlAccessorType(XmlAccessType.NONE)
public class Resource {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private long id;

	// May stay null. The Description element is then left empty and getDescriptionJSON returns
	// null.
	private ResourceDescription description;

	// The list is final and getActions returns it as is, so JAXB and callers share this one list.
	// Actions are written in the order addAction was called.
	private final List<ResourceAction> actions = new ArrayList<>();

	@XmlElement(name = "Id")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the description as text (the JSON form of {@link #getDescriptionJSON()}), or null
	 *         when the resource has none
	 */
	@XmlElement(name = "Description")
	public String getDescription() {
		return description == null ? null : description.getDescription();
	}

	/**
	 * @return the description as a JSON object of type and description, or null when the resource
	 *         has none
	 */
	public JSONObject getDescriptionJSON() {
		return description == null ? null : description.getDescriptionJSON();
	}

	public void setDescription(ResourceDescription description) {
		this.description = description;
	}

	@XmlElement(name = "Action")
	public List<ResourceAction> getActions() {
		return actions;
	}

	public void addAction(ActionType type, ActionStatus status) {
		// A null error means the action has nothing to explain.
		addAction(type, status, null);
	}

	/**
	 * Records an action taken on the resource.
	 * 
	 * @param error
	 *            why the action failed or was skipped; null when there is nothing to say
	 */
	public void addAction(ActionType type, ActionStatus status, String error) {
		actions.add(new ResourceAction(type, status, error));
	}
}
