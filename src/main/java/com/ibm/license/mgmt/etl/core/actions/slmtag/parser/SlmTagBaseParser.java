package com.ibm.license.mgmt.etl.core.actions.slmtag.parser;

import com.ibm.license.mgmt.dao.slmtag.SlmTagData;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagFactVO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagValueVO;
import com.ibm.license.mgmt.util.DateUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is the SAX parser handler for SLMTag XML
 * 
 * 
 */
public class SlmTagBaseParser extends DefaultHandler{
	
	
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * The parser look up map for software identity element
	 */
	protected HashMap<SlmTagFactVO, SlmTagData> facts;

	/**
	 * Current software instance fact being parsed
	 */
	protected SlmTagFactVO partFact;

	/**
	 * current full fact including software identity as well as metric related
	 * data
	 */
	protected SlmTagFactVO fullFact;
	
	
	/**
	 * The metric stored in current fact
	 */
	protected SlmTagValueVO tempValue;
	
	/**
	 * Current parsed character string
	 */
	protected StringBuffer tempChars;
	
	/**
	 * Current metric type
	 */
	protected String tempMetricType;
	
	/**
	 * Current metric sub-type
	 */
	protected String tempMetricSubType;
	
	/**
	 * Factor the parsed metric value is multiplied with
	 */
	protected static final BigDecimal multiplier = new BigDecimal(1000);

	
	/**
	 * This is the bound on the value after scaling. It equals 9999999.999 in the file's units.
	 */
	private static final long maxValue = 9999999999l;
	
	/**
	 * It is created in startDocument, which must run before getJavaDateFromXmlDateTime.
	 */
	DatatypeFactory dateFactory = null;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startDocument() throws SAXException {
		// A new map per document means a reused handler never carries facts over from an earlier
		// parse.
		facts = new HashMap<SlmTagFactVO, SlmTagData>();
		try {
			dateFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			// Failing here aborts the parse, because dates could not be read.
			throw new org.xml.sax.SAXParseException("Cannot parse date do to " + e.getMessage(), null, e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		tempChars = new StringBuffer();
		switch (qName.toLowerCase(Locale.US)) {
			case SlmTagElement.SOFTWARE_IDENTITY:
				partFact = new SlmTagFactVO();
			break;
			case SlmTagElement.METRIC:
				tempValue = new SlmTagValueVO();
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
			case SlmTagElement.SOFTWARE_IDENTITY_PERSISTENT_ID:
				partFact.setPersistentId(tempChars.toString().trim());
			break;
			case SlmTagElement.SOFTWARE_IDENTITY_NAME:
				partFact.setName(tempChars.toString().trim());
			break;
			case SlmTagElement.SOFTWARE_IDENTITY_INSTANCE_ID:
				partFact.setInstanceId(tempChars.toString().trim());
			break;
			case SlmTagElement.SOFTWARE_IDENTITY_PUBLISHER:
				partFact.setPublisher(tempChars.toString().trim());
			break;
			case SlmTagElement.SOFTWARE_IDENTITY_VERSION:
				partFact.setVersion(tempChars.toString().trim());
			break;
			case SlmTagElement.METRIC_TYPE:
				// Unlike the 2.0 parser, type and subtype are not trimmed here, so surrounding
				// whitespace becomes part of the fact key.
				tempMetricType = tempChars.toString();
			break;
			case SlmTagElement.METRIC_SUBTYPE:
				String subType = tempChars.toString();
				tempMetricSubType = subType.isEmpty() ? null : subType;
			break;
			case SlmTagElement.METRIC_VALUE:
				try {
					// For example, "0.0004" rounds up to 0.001, giving 1. Any text above
					// 9999999.999 exceeds maxValue.
					BigDecimal d = new BigDecimal(tempChars.toString().trim()).setScale(3, BigDecimal.ROUND_UP).multiply(multiplier);
					tempValue.setValue(d.longValue());
					if(tempValue.getValue() < 0L || d.longValue() > maxValue) {
						LT.debug("Abnormal slm tag value happened. Value = " + d);
						tempValue.setValue(-1L);
						
					}
				} catch(Exception e) {
					// Empty or non-numeric text gives -1, which updateFacts drops.
					tempValue.setValue(-1L);
				}				
			break;
			case SlmTagElement.PERIOD_START_TIME:
				// A date that cannot be parsed gives null, and updateFacts then drops the whole
				// value.
				tempValue.setStartTime(DateUtil.trimMilliseconds(getJavaDateFromXmlDateTime(tempChars.toString().trim())));
			break;
			case SlmTagElement.PERIOD_END_TIME:
				tempValue.setEndTime(DateUtil.trimMilliseconds(getJavaDateFromXmlDateTime(tempChars.toString().trim())));
			break;
			case SlmTagElement.METRIC:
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void characters(char[] buffer, int start, int length) {
		// SAX may deliver one element's text in several chunks, so the chunks are appended.
		tempChars.append(buffer, start, length);
	}
	
	/**
	 * Returns the values parsed
	 * 
	 * @return the facts
	 */
	public HashMap<SlmTagFactVO, SlmTagData> getFacts() {
		return facts;
	}
	
	/**
	 * Returns Java {@link Date} object from XML date time string
	 * @param dateTime date time string
	 * @return Java date object or null if the given string cannot be parsed
	 * @throws SAXParseException
	 */
	protected Date getJavaDateFromXmlDateTime(String dateTime) throws SAXParseException {
		// An invalid date gives null instead of failing the whole document.
		Date logTimeDate = null;
		try {
			logTimeDate = dateFactory.newXMLGregorianCalendar(dateTime).toGregorianCalendar().getTime();
		} catch (IllegalArgumentException e) {
			if (LT.isDebugLoggingMode()) {
				LT.debug("Cannot parse date: " + dateTime + " setting null value");
			}
	    }
		return logTimeDate;
	}

	/**
	 * Add or update a metrics values to a fact given
	 * 
	 * @param fact
	 *            the full fact including the SLM identity and metric type
	 * @param val
	 *            the metric values
	 */
	protected void updateFacts(SlmTagFactVO fact, SlmTagValueVO val) {
		// A value is dropped when it is negative (the -1 marker), when a time is missing, when
		// start is after end, or when it ends before minValueDate if that is set. Equal start and
		// end times are kept.
		if (val.getValue() < 0
				|| val.getStartTime() == null
				|| val.getEndTime() == null
				|| val.getStartTime().after(val.getEndTime())
				|| ((SlmTagsDAO.minValueDate != null && val.getEndTime()
						.before(SlmTagsDAO.minValueDate)))) {
			return;
		} 
		else {

			// Metrics with equal fact keys, by equals and hashCode, share one entry. The TreeSet
			// keeps only one of any values that compare as equal.
			if (facts.containsKey(fact)) {
				facts.get(fact).getValues().add(val);
			} else {
				TreeSet<SlmTagValueVO> vals = new TreeSet<SlmTagValueVO>();
				vals.add(val);
				SlmTagData data = new SlmTagData();
				data.setValues(vals);
				facts.put(fact, data);
			}
		}
	}
 
	/**
	 * Handles parser reported error
	 * 
	 * @param e
	 *            the batch exception
	 * @throws SAXException
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		if (LT.isDebugLoggingMode()) {
			LT.error("Error while parsing SLM tag file", e);
		}
		// Errors are logged only in debug mode and always abort the parse.
		throw new SAXException(e);
	}

    /**
     * Handles parser reported fatal error
     * 
     * @param e
     *            the batch exception
     * @throws SAXException
     */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
    	if (LT.isDebugLoggingMode()) {
			LT.error("Fatal error while parsing SLM tag file", e);
		}
        throw new SAXException(e);
    }
    
    /**
     * Handles parser reported warnings
     * 
     * @param e
     *            the batch exception
     * @throws SAXException
     */
    @Override
    public void warning(SAXParseException e) throws SAXException {
    	if (LT.isDebugLoggingMode()) {
			LT.error("Warning while parsing SLM tag file", e);
		}
        // Warnings abort the parse too, not just errors.
        throw new SAXException(e);
    }
}
