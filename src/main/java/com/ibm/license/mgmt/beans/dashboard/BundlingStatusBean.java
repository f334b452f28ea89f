/*
 * Carries dashboard bundling figures, the counts of confirmed and unconfirmed items with their
 * whole-number percentages, and writes them out two ways: as XML through the JAXB annotations and
 * as JSON through toJsonReadyMap. The bean computes nothing itself, so callers must set the counts
 * and percentages so that they agree with each other.
 */
package com.ibm.license.mgmt.beans.dashboard;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.io.Serializable;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder lists Java property names such as confirmedPercent, while each getter's XmlElement
 * sets the lowercase element name that is actually written.
 */
@XmlRootElement(name = "BundlingStatus")
@XmlType(name = "BundlingStatus", propOrder = { "confirmed", "unconfirmed", "confirmedPercent", "unconfirmedPercent" })
public class BundlingStatusBean extends AbstractJsonBean implements Serializable {

	private static final long serialVersionUID = 257737595550427319L;
	
	static final String COPYRIGHT = Copyright.COPYRIGHT;


	// These keys match the XmlElement names on the getters, so the JSON and XML outputs use the
	// same field names.
	public static final String CONFIRMED = "confirmed";
	public static final String UNCONFIRMED = "unconfirmed";
	public static final String CONFIRMEDPERCENT = "confirmedpercent";
	public static final String UNCONFIRMEDPERCENT = "unconfirmedpercent";

	private long confirmed;
	private long unconfirmed;
	private int confirmedPercent;
	private int unconfirmedPercent;

	// JAXB needs this public no-argument constructor to build the bean when unmarshalling; every
	// count and percentage starts at zero.
	public BundlingStatusBean() {
	}

	@XmlElement(name = "confirmed")
	public long getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(long confirmed) {
		this.confirmed = confirmed;
	}

	@XmlElement(name = "unconfirmed")
	public long getUnconfirmed() {
		return unconfirmed;
	}

	public void setUnconfirmed(long unconfirmed) {
		this.unconfirmed = unconfirmed;
	}

	@XmlElement(name = "confirmedpercent")
	public int getConfirmedPercent() {
		return confirmedPercent;
	}

	public void setConfirmedPercent(int confirmedPercent) {
		this.confirmedPercent = confirmedPercent;
	}

	@XmlElement(name = "unconfirmedpercent")
	public int getUnconfirmedPercent() {
		return unconfirmedPercent;
	}

	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle resourceBundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		putJsonValueToMap(map, CONFIRMEDPERCENT, confirmedPercent, false, true);
		putJsonValueToMap(map, CONFIRMED, confirmed, false, true);
		putJsonValueToMap(map, UNCONFIRMEDPERCENT, unconfirmedPercent, false, true);
		putJsonValueToMap(map, UNCONFIRMED, unconfirmed, false, true);
		return map;
	}
	

	public void setUnconfirmedPercent(int unconfirmedPercent) {
		this.unconfirmedPercent = unconfirmedPercent;
	}
}
