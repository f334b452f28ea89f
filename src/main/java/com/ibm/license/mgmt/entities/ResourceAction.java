package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One action an update request took on a resource: its type, how it ended and, when it did not
 * succeed, why.
 */
@XmlType(name = "ResourceActionType", propOrder = { "type", "status", "error" })
@XmlAccessorType(XmlAccessType.NONE)
public class ResourceAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final ActionType type;

	private final ActionStatus status;

	private final String error;

	// for JAXB only
	ResourceAction() {
		// JAXB needs a no-argument constructor to create the class.
		this(null, null, null);
	}

	// This constructor is package private, so other code records actions through
	// Resource.addAction.
	ResourceAction(ActionType type, ActionStatus status, String error) {
		this.type = type;
		this.status = status;
		// The fields are final and there are no setters, so an action cannot change after it is
		// recorded.
		this.error = error;
	}

	@XmlElement(name = "Type")
	public ActionType getType() {
		return type;
	}

	@XmlElement(name = "Status")
	public ActionStatus getStatus() {
		return status;
	}

	/**
	 * @return why the action failed or was skipped, or null
	 */
	@XmlElement(name = "Error")
	public String getError() {
		return error;
	}
}
