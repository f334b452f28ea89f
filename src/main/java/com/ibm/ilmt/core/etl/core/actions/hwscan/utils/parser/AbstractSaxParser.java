package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX parsers of scan files: the subclass handles the events, this class runs a
 * namespace-aware parser (so the events carry local names) that refuses document type
 * declarations and external entities.
 */
public abstract class AbstractSaxParser extends DefaultHandler {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = AbstractSaxParser.class.getName();

	/** error code of scan data that cannot be used */
	private static final String INVALID_SCAN_CODE = "CODIF8150E";

	/**
	 * Parses the XML document, handing its events to this handler.
	 * 
	 * @throws IBMSlmException CODIF8150E when the document is not well-formed or its structure cannot
	 *             be handled
	 */
	public void parse(byte[] content) throws IBMSlmException {
		final String METHOD = "parse";
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace awareness the local names in the events may be empty, and the
			// handler reads local names.
			factory.setNamespaceAware(true);
			// Secure processing makes the parser apply its limits, such as on entity expansion.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A DOCTYPE in a scan file now fails the parse and ends as CODIF8150E. A parser that
			// does not recognise one of these features throws here, so every parse would end that
			// way.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// This object is the handler, so the events reach the subclass's overrides.
			parser.parse(new ByteArrayInputStream(content), this);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			LT.warning(CLASSNAME, METHOD, "The scan file cannot be parsed: " + e.getLocalizedMessage());
			// The cause is only logged; callers see just the error code.
			throw new IBMSlmException(INVALID_SCAN_CODE);
		} catch (RuntimeException e) {
			// elements nested in a way the handler does not expect
			LT.warning(CLASSNAME, METHOD, "The scan file has an unexpected structure: " + e);
			throw new IBMSlmException(INVALID_SCAN_CODE);
		}
	}
}
