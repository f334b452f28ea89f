/*
 * Extends the base SLM tag handler with the users listed inside each metric. Each override calls
 * the superclass first, so identity, value and time handling stays the same. Valid users are
 * collected per metric and merged into the fact map under the key the base class built at that
 * metric's end.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag.parser;

import com.ibm.license.mgmt.dao.slmtag.SlmTagData;
import com.ibm.license.mgmt.dao.slmtag.SoftwareUsersDAO.SoftwareUserVO;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parser handler for SLM Tag files having the schema version 3.0
 * 
 */
public class SlmTag30Parser extends SlmTagBaseParser {

	/**
	 * Users gathered for the metric being parsed. It is emptied after each metric.
	 */
	protected Set<SoftwareUserVO> usersForMetric = new HashSet<SoftwareUserVO>();
	
	/**
	 * User whose child elements are being read.
	 */
	protected SoftwareUserVO softwareUser;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		super.startElement(uri, localName, qName, attributes);
		switch (qName.toLowerCase(Locale.US)) {
			case SlmTagElement.USERS:
				usersForMetric = new HashSet<SoftwareUserVO>();
			break;
			
			case SlmTagElement.USER:
				softwareUser = new SoftwareUserVO();
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The base class runs first, so at a metric's end fullFact is already built when
		// updateFacts() below reads it.
		super.endElement(uri, localName, qName);
		switch (qName.toLowerCase(Locale.US)) {
			case SlmTagElement.USER_UNIQUE_ID:
				softwareUser.setUserUniqueName(trimValue(tempChars));
			break;
			case SlmTagElement.USER_ALTERNATIVE_ID:
				softwareUser.setUserAlternativeName(trimValue(tempChars));
			break;
			case SlmTagElement.USER:
				// Start and end times come from tempValue when the user element ends, so they stay
				// null unless starttime and endtime come before the users in the metric.
				if (partFact.getName() != null && tempMetricType != null) {
					StringBuffer sbGroupName = new StringBuffer(partFact.getName()+" "+tempMetricType);
					softwareUser.setUserGroupName(trimValue(sbGroupName));
					if (softwareUser.isValid()) {
						softwareUser.setStartTime(tempValue.getStartTime());
						softwareUser.setEndTime(tempValue.getEndTime());
						usersForMetric.add(softwareUser);
					}
				}
			break;
			case SlmTagElement.METRIC:
				if (!usersForMetric.isEmpty()) {
					updateFacts();
				}
				// The set is cleared here, so updateFacts() must copy it instead of storing it.
				usersForMetric.clear();
			break;
		}
	}

	protected void updateFacts() {
		if (facts.containsKey(fullFact)) {
			facts.get(fullFact).getUsers().addAll(usersForMetric);
		}
		else {
			Set<SoftwareUserVO> users = new HashSet<SoftwareUserVO>();
			// The copy keeps the stored users after usersForMetric is cleared.
			users.addAll(usersForMetric);
			SlmTagData data = new SlmTagData();
			data.setUsers(users);
			facts.put(fullFact, data);
		}
	}

	private String trimValue(StringBuffer value) {
		// Keeps at most the first 254 characters, then trims, so a 300-character value yields at
		// most 254.
		if (value.length() > 254) {
			return value.substring(0, 254).trim();
		} else {
			return value.toString().trim();
		}
	}
}
