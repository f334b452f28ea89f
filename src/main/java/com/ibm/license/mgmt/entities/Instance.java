package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome, for one software instance (ADM.PROD_INV.ID), of an update of software instances:
 * whether its confirmation, rebundling and exclusion (or inclusion) change was done, and why not
 * when the update says so.
 */
@XmlType(name = "InstanceType", propOrder = { "id", "confirmed", "confirmedError", "rebundled", "rebundledError",
		"excluded", "excludedError" })
public class Instance {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	// The id is primitive, so an Instance that was never given an id is written with 0.
	private long id;

	// The flags default to false, so a step that never sets its flag reads as not done.
	private boolean confirmed;

	private String confirmedError;

	private boolean rebundled;

	private String rebundledError;

	private boolean excluded;

	private String excludedError;

	// Element order comes from propOrder on the class, which names these bean properties. Renaming
	// a getter means renaming it there too.
	@XmlElement(name = "Id")
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@XmlElement(name = "Confirmed")
	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	/**
	 * @return why the confirmation was not done; no confirming step reports one so far
	 */
	@XmlElement(name = "ConfirmedError")
	public String getConfirmedError() {
		return confirmedError;
	}

	@XmlElement(name = "Rebundled")
	public boolean isRebundled() {
		return rebundled;
	}

	public void setRebundled(boolean rebundled) {
		this.rebundled = rebundled;
	}

	@XmlElement(name = "RebundledError")
	public String getRebundledError() {
		return rebundledError;
	}

	public void setRebundledError(String rebundledError) {
		this.rebundledError = rebundledError;
	}

	@XmlElement(name = "Excluded")
	public boolean isExcluded() {
		return excluded;
	}

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	@XmlElement(name = "ExcludedError")
	public String getExcludedError() {
		return excludedError;
	}

	public void setExcludedError(String excludedError) {
		this.excludedError = excludedError;
	}
}
