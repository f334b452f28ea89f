/*
 * Handles SAX events for SLM tag XML whose identity sits in a product element, filling the fact
 * map inherited from SlmTagBaseParser. Each child's trimmed text goes into the current product
 * (partFact) or metric (tempValue, type, subtype). At a metric's end these are combined into a
 * fact key and passed to the inherited updateFacts. Neither override calls the superclass, so the
 * base softwareidentity handling is not used.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag.parser;

import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagFactVO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagValueVO;
import com.ibm.license.mgmt.util.DateUtil;

import java.math.BigDecimal;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX parser handler for SLM Tag files having the schema version 2.0
 * 
 */
public class SlmTag20Parser extends SlmTagBaseParser {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Resetting here means characters() collects only text after the latest start tag, which
		// endElement then reads.
		tempChars = new StringBuffer();
		// Tags are lowercased with a fixed locale so matching ignores case and the default locale;
		// every constant is lowercase.
		switch (qName.toLowerCase(Locale.US)) {
			case SlmTagElement.PRODUCT:
				partFact = new SlmTagFactVO();
			break;
			case SlmTagElement.METRIC:
				tempValue = new SlmTagValueVO();
				// Clearing type and subtype stops a metric without a type element from taking the
				// previous metric's type, so the check at the metric's end skips it.
				tempMetricSubType = null;
				tempMetricType = null;
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		switch (qName.toLowerCase(Locale.US)) {
			case SlmTagElement.PRODUCT_PRODUCT_ID:
				partFact.setPersistentId(tempChars.toString().trim());
			break;
			case SlmTagElement.PRODUCT_PRODUCT_NAME:
				partFact.setName(tempChars.toString().trim());
			break;
			case SlmTagElement.SOFTWARE_IDENTITY_INSTANCE_ID:
				partFact.setInstanceId(tempChars.toString().trim());
			break;
			case SlmTagElement.SOFTWARE_IDENTITY_PUBLISHER:
				partFact.setPublisher(tempChars.toString().trim());
			break;
			case SlmTagElement.PRODUCT_PRODUCT_VERSION:
				partFact.setVersion(tempChars.toString().trim());
			break;
			case SlmTagElement.METRIC_TYPE:
				tempMetricType = tempChars.toString().trim();
			break;
			case SlmTagElement.METRIC_SUBTYPE:
				String subType = tempChars.toString().trim();
				// An empty subtype is stored as null.
				tempMetricSubType = subType.isEmpty() ? null : subType;
			break;
			case SlmTagElement.METRIC_VALUE:
				try {
					// Rounds up to three decimals, then scales by 1000 into whole units: "1.2345"
					// becomes 1.235, then 1235. Text that fails to parse becomes -1, as does any
					// negative result; the inherited updateFacts drops negative values.
					BigDecimal d = new BigDecimal(tempChars.toString().trim()).setScale(3, BigDecimal.ROUND_UP).multiply(multiplier);
					tempValue.setValue(d.longValue());
					if(tempValue.getValue() < 0L) {
						tempValue.setValue(-1L);
					}
				} catch(Exception e) {
					tempValue.setValue(-1L);
				}				
			break;
			case SlmTagElement.PERIOD_START_TIME:
				tempValue.setStartTime(DateUtil.trimMilliseconds(getJavaDateFromXmlDateTime(tempChars.toString().trim())));
			break;
			case SlmTagElement.PERIOD_END_TIME:
				tempValue.setEndTime(DateUtil.trimMilliseconds(getJavaDateFromXmlDateTime(tempChars.toString().trim())));
			break;
			case SlmTagElement.METRIC:
				// Builds a new key for each metric so metric type and subtype belong to the key.
				// The product record is not changed, and later metrics of the same product reuse
				// its fields.
				if (tempMetricType != null && partFact.getInstanceId() != null
						&& partFact.getName() != null
						&& partFact.getPersistentId() != null) {
					fullFact = new SlmTagFactVO();
					fullFact.setInstanceId(partFact.getInstanceId());
					fullFact.setName(partFact.getName());
					fullFact.setPersistentId(partFact.getPersistentId());
					fullFact.setPublisher(partFact.getPublisher());
					fullFact.setVersion(partFact.getVersion());
					fullFact.setSubType(tempMetricSubType);
					fullFact.setType(tempMetricType);
					
					updateFacts(fullFact, tempValue);
				}	
			break;
		}
	}
}
