/*
 * SAX handler that turns a hardware scan XML into a HwResultInfo. Depth is tracked in level: the
 * Hardware root is level 1, its group tags level 2, and their attribute tags level 3. startElement
 * pushes a record for each known group and a SimpleElement for each supported attribute.
 * characters appends text to the SimpleElement on top of the stack. endElement pops the attribute
 * and stores its text on the group beneath it, then pops the finished group and hands it to
 * HwResultInfo. Unknown groups and attributes are remembered by name so that their closing tags
 * neither pop nor store anything.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser that take as input a hw_scan_xml file, parse it and put data in structure for further use
 *
 */
public class HwScanSaxParser extends AbstractSaxParser {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private HwResultInfo hwResult = null;
	private Stack<HwScanXmlElement> stack;
	/**
	 * True only between the start of a supported attribute and the next tag event, so whitespace
	 * between tags is never captured as a value.
	 */
	private boolean isStackReadyForText;
	
	// This is to disregard unsupported groups
	// As the parsing occurs in 2 steps, depending on the level during the parsing we need to know if characters or endElement should be ignored or not
	private String unsupportedGroupStarted = null; 
	/**
	 * Name of the unsupported attribute tag currently open at level 3; it is cleared only when a
	 * closing tag with the same name arrives.
	 */
	private String unsupportedAttributeStarted = null;
	private short level = 0;	// 0 = none, 1 = Hardware level, 2 = group level, 3 = attribute level
	
	public HwScanSaxParser() {
		this.hwResult = new HwResultInfo();
		stack = new Stack<HwScanXmlElement>();
	}

	public HwResultInfo getHwResult() {
		return hwResult;
	}

	public void startElement(String uri, String localName, String qname,	Attributes attributes) throws SAXException {

		isStackReadyForText = false;
		
		// Only the Hardware root moves the parser off level 0; any other tag seen at level 0 is
		// ignored.
		if (level == 0 && localName.equals(HwScanXmlElement.HARDWARE)) {
			LT.debug("HwScanSaxParser", "startElement", "Parsing Hardware...");
			level++;
		}
		else if(level == 1){	// We are entering into one group tag
			if(localName.equals(HwScanXmlElement.COMPONENT_ID)) {
				LT.debug("HwScanSaxParser", "startElement", "Parsing ComponentID group...");
				stack.push(new ComponentID());
			}
			else if (localName.equals(HwScanXmlElement.PHYSICAL_PROCESSOR)){
				LT.debug("HwScanSaxParser", "startElement", "Parsing PhysicalProcessor group...");
				stack.push(new PhysicalProcessor());	
			}
			else if (localName.equals(HwScanXmlElement.LPAR)){
				LT.debug("HwScanSaxParser", "startElement", "Parsing Lpar group...");
				stack.push(new Lpar());
			}
			else if (localName.equals(HwScanXmlElement.OPERATING_SYSTEM)){
				LT.debug("HwScanSaxParser", "startElement", "Parsing OperatingSystem group...");
				stack.push(new OperatingSystem());
			}
			else if (localName.equals(HwScanXmlElement.VIRTUAL_MACHINE)){
				LT.debug("HwScanSaxParser", "startElement", "Parsing VirtualMachine group...");
				stack.push(new VirtualMachine());
			}
			else if (localName.equals(HwScanXmlElement.VIRTUAL_LAYER)){
				LT.debug("HwScanSaxParser", "startElement", "Parsing VirtualLayer group...");
				stack.push(new VirtualLayer());
			}
			else if (localName.equals(HwScanXmlElement.VIRTUAL_MACHINE_GUEST)){
				LT.debug("HwScanSaxParser", "startElement", "Parsing VirtualMachineGuest group...");		
				stack.push(new VirtualMachineGuest());
			}
			else if (localName.equals(HwScanXmlElement.PUBLIC_CLOUD_GUEST)){	
				LT.debug("HwScanSaxParser", "startElement", "Parsing PublicCloudGuest group...");		
				stack.push(new PublicCloudGuest());
			}
			else if (localName.equals(HwScanXmlElement.LOGICAL_DOMAIN)){
				LT.debug("HwScanSaxParser", "startElement", "Parsing LogicalDomains group...");
				stack.push(new LogicalDomain());
			}
			else{	// Unsupported group
				// Nothing is pushed for an unknown group. Its name is recorded so that its
				// attributes are rejected and its closing tag does not pop the stack.
				unsupportedGroupStarted = localName;
			}
			level++;
		}
		else if (level == 2){	// We are entering an attribute tag
			// An attribute is kept only inside a supported group and only if that group lists its
			// name, for example CloudName under PublicCloudGuest.
			if(unsupportedGroupStarted == null && !stack.isEmpty() && stack.peek().isAttributeSupported(localName)){
				stack.push(new SimpleElement(localName));		
				isStackReadyForText = true;
			}
			else{
				// Every attribute under an unsupported group ends up here as well, because
				// unsupportedGroupStarted is still set.
				unsupportedAttributeStarted = localName;
			}
			level++;
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		isStackReadyForText = false;
		HwScanXmlElement element = null;
		// Pops only when the closing tag matches something that was pushed: below the Hardware
		// level, with no unsupported group or attribute open.
		if(level > 1 && unsupportedGroupStarted == null && unsupportedAttributeStarted == null)
			element = stack.pop();
		if(level == 1 && localName.equals(HwScanXmlElement.HARDWARE)){
			level--;
		}
		else if(level == 2){
			// The popped record is cast by tag name. startElement pushed the matching type for
			// that same name, so the cast holds.
			if (localName.equals(HwScanXmlElement.COMPONENT_ID)) {
				hwResult.setComponentID((ComponentID) element);
			}
			else if (localName.equals(HwScanXmlElement.PHYSICAL_PROCESSOR)) {
				hwResult.addPhysicalProcessor((PhysicalProcessor) element);
			}
			else if (localName.equals(HwScanXmlElement.LPAR)) {
				hwResult.setLpar((Lpar) element);
			}
			else if (localName.equals(HwScanXmlElement.OPERATING_SYSTEM)) {
				hwResult.setOperatingSystem((OperatingSystem) element);
			}
			else if (localName.equals(HwScanXmlElement.VIRTUAL_MACHINE)) {
				hwResult.addVirtualMachine((VirtualMachine) element);
			}
			else if (localName.equals(HwScanXmlElement.VIRTUAL_LAYER)) {
				hwResult.addVirtualLayer((VirtualLayer) element);
			}
			else if (localName.equals(HwScanXmlElement.VIRTUAL_MACHINE_GUEST)) {
				hwResult.setVirtualMachineGuest((VirtualMachineGuest) element);
			}
			else if (localName.equals(HwScanXmlElement.PUBLIC_CLOUD_GUEST)) {
				hwResult.setPublicCloudGuest((PublicCloudGuest) element);
			}
			else if (localName.equals(HwScanXmlElement.LOGICAL_DOMAIN)) {
				// Inactive domains are refused by addLogicalDomain and are only logged.
				if(!hwResult.addLogicalDomain((LogicalDomain) element)){
					LT.debug("endElement", String.format("LDOM: %s (%s)is inactive, rejecting", ((LogicalDomain) element).getName(), ((LogicalDomain) element).getHostId()));;
				}
			}
			else if(localName.equals(unsupportedGroupStarted)){	// Unsupported group
				// Clearing the name lets the next group tag be parsed normally.
				unsupportedGroupStarted = null;
			}
			level--;
		}
		else if(level == 3){
			if(unsupportedGroupStarted == null && !stack.isEmpty() && stack.peek().isAttributeSupported(localName)){
				SimpleElement simpleElement = (SimpleElement)element;
				// After the pop, the top of the stack is the owning group. The value is stored
				// under the attribute name, or as an empty string when no text arrived, as with an
				// empty tag such as <CloudName/>.
				stack.peek().putAttribute(simpleElement.getName(), simpleElement.getValue() != null ? simpleElement.getValue() : "");
			}
			else if(localName.equals(unsupportedAttributeStarted)){	// Unsupported attribute
				unsupportedAttributeStarted = null;
			}
			level--;
		}
	
	}

	/**
	 * Appends the received text to the value of the attribute element on top of the stack
	 */
	public void characters(char[] data, int start, int length) throws SAXException {
		if(isStackReadyForText){
			SimpleElement element = (SimpleElement)stack.peek();
			// SAX may deliver one element's text in several calls, so new text is appended to any
			// earlier value; "12" followed by "34" gives "1234".
			StringBuffer buffer = new StringBuffer();
			if(element.getValue() != null)
				buffer.append(element.getValue());
			buffer.append(data, start, length);
			
			element.setValue(buffer.toString());
		}
	}
}
