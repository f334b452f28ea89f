package com.ibm.license.mgmt.etl.util;

import com.ibm.license.mgmt.util.InfoAttribute;
import com.ibm.license.mgmt.util.InfoUnit;
import com.ibm.license.mgmt.util.UTIL;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.LMTParseException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that builds an InfoUnit tree under a synthetic top-level unit for each parse. One
 * parser is reused across parses.
 */
public class XMLParser extends DefaultHandler  {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	public static final String CLASSNAME = XMLParser.class.getName();
	
	public String fileName = null;
	private SAXParser saxParser = null;
	private XMLReader docReader = null;
	protected InfoUnit currentDoc = null;
	private InfoUnit currentParent = null;
	private InfoUnit currentPart = null; 
	private String currentElement;
	private StringBuffer elementData;
	
	private String xsd = null;
	public void setXsd(String v) { xsd = v;}
	
	/**
	 * Constructor 
	 */
	public XMLParser () {
	
	}
	
	public void setFilename(String fn) {
		fileName = fn;
	}
	
	public String getFilename() {
		return fileName;
	}
	
	public InfoUnit getDocument() {
		return currentDoc;
	}
	
	/**
	 * Returns null until a parse has started.
	 */
	public ArrayList<InfoUnit> getDocElements() {
		if (currentDoc != null)
			return currentDoc.getChildren();
		else
			return null;
	}
	
	/**
     * Constructor to just set the filename
     * @param fname The name of the XML file to parse
     */
    public XMLParser (String fname) {
    	fileName = fname;
    }
    
    /**
     * Method to just run the parser generally used with setFilename or the constructor using filename
     * @throws LMTParseException
     */
    public void parse() throws LMTParseException {
    	 // Requires a file name set by the constructor or setFilename; otherwise it throws
    	 // LMTParseException.
    	 if (UTIL.notNull(fileName)) {
    		 parse(fileName);
    	 } else {
    		 throw new LMTParseException("The writer cannot write since no reading has been done.");
    	 }
    }
	
	/**
	 * Method to parse XML
	 * @param filename String - XML file to parse
	 * @throws LMTParseException
	 */
	public void parse(String filename) throws LMTParseException {
		fileName = filename;
		try {
			// The string is used as a system id, so it must be a URI or a path the parser can
			// resolve.
			InputSource is =new InputSource(filename);
			parse(is);
		} catch (LMTParseException pe) {
			throw pe;
		} catch(Exception any) {
			throw new LMTParseException(any.getLocalizedMessage());
		}
	}
		
	
	/**
	 * Method to parse XML
	 * @param is Input source - the InputSource object to parse
	 * @throws LMTParseException
	 */
	public void parse(InputSource is) throws LMTParseException {
		
		try {
			// The parser is built on the first parse only, so an xsd set after that has no effect.
			if (saxParser == null) {
				SAXParserFactory docFactory = SAXParserFactory.newInstance();
				// The parser does not load external general or parameter entities.
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				if (UTIL.notNull(xsd))
					docFactory.setValidating(true);
				saxParser = docFactory.newSAXParser();
				// The xsd value is passed as the schema language property.
				if (UTIL.notNull(xsd))
					saxParser.setProperty(
						"http://java.sun.com/xml/jaxp/properties/schemaLanguage",
						xsd);
		    	docReader = saxParser.getXMLReader();
		    	docReader.setEntityResolver(this);
		    	docReader.setContentHandler(this);
		    	docReader.setErrorHandler(this);
			}
	    	// Each parse starts a fresh root, so the tree from an earlier parse is dropped.
	    	currentDoc = new InfoUnit("topLevelDocument " + (fileName != null ? fileName : " <filename not known>."));
	    	currentParent = currentDoc;
			currentPart = currentDoc;
			docReader.parse(is);
		} catch (Exception pe) {
			throw new LMTParseException(pe.getLocalizedMessage(), pe);
		}
	}
	
	/**
	 * Parses the file if no parse has been done yet
	 * @param nodeName String with the node name to search for
	 * @return ArrayList(InfoUnit) always empty
	 * @throws LMTParseException 
	 */
	public ArrayList<InfoUnit> getNodes(String nodeName) throws LMTParseException {
		ArrayList<InfoUnit> ret = new ArrayList<InfoUnit>();
		final String METHOD = "public ArrayList<InfoUnit> getNodes(String)";
		LT.enter(CLASSNAME, METHOD + " nodeName=" + nodeName);
		// docReader is set on the first parse, so later calls never parse again.
		if (docReader == null && UTIL.notNull(fileName)) {
			parse(fileName);
		}
		LT.exit(CLASSNAME, METHOD);
		return ret;
	}

	/**
	 * Called when a warning is detected while parsing XML; warnings are ignored.
	 * @param e SAXParseException object containing details
	 */
	public void warning(org.xml.sax.SAXParseException e) throws SAXException {
		
	}
	
	/**
	 * Method is called when an error is detected while parsing XML
	 * @param e SAXParseException object containing details
	 * @throws SAXException the passed exception, out to the calling code.
	 */
	public void error(org.xml.sax.SAXParseException e) throws SAXException {
		// Recoverable errors, validation errors among them, abort the parse. Fatal errors also
		// throw, through DefaultHandler.
		throw e;
	}
	
	/**
	 * Called As the parser finds a new element in the XML
	 * @param uri namespace URI of the element
	 * @param name local name of the element
	 * @param qName String qualified name or namespace and name
	 * @param atts Attributes contained in the element.
	 */
	public void startElement(String uri, String name, String qName, Attributes atts) {
	    currentElement = qName;
	    // Text is collected per element, so for <a>x<b>y</b>z</a> b gets "y" and a gets only "z".
	    elementData = new StringBuffer();
	    // A new element has been found. create it.
	    InfoUnit newPart = new InfoUnit(currentElement, currentParent);
	    // With any attributes as well.
	    for (int i=0;i<atts.getLength();i++) {
	    	String attrName = atts.getQName(i);
	    	String attrVal = atts.getValue(i);
	    	InfoAttribute anAttr = new InfoAttribute(attrName, attrVal);
	    	newPart.addAttribute(anAttr);
	    }
	    currentParent = newPart;
	    currentPart = newPart;
	}
	
	/**
	 * Called as the parser find the end of the current element.
	 * @param uri namespace URI of the element
	 * @param localName String local name name of the element
	 * @param qName String qualified name or namespace and name
	 * @throws SAXException passes the exception on.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		currentPart.setValue(elementData.toString());
	    elementData = new StringBuffer();
	    
	    // A closing tag 
	    currentParent = currentParent.getParent();
	    currentPart = currentParent;
	}

	/**
	 * Method called by the parser as data is discovered
	 * @param ch Character array of characters found in the data
	 * @param start Int index int the array of the starting point of the current data
	 * @param length int of the length of the current data
	 * @throws SAXException passes the exception along
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text seen before the first element starts is ignored.
		if (UTIL.notNull(currentElement)) {
			elementData.append(new String(ch, start, length));
		}
	}
}
