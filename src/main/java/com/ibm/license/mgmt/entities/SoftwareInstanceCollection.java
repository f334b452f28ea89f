/*
 * Checks the opening of a streamed SoftwareInstances document. readBeginingOfXML consumes events
 * up to and including the first start element and rejects the request unless that element is
 * SoftwareInstances. This leaves the reader just inside the root, where
 * SoftwareInstance.getInstancesFromXML can take over. The class also binds the same root element
 * through JAXB, holding the instance list and an overwrite attribute.
 */
package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.BadRequestException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

// details about the expected structure of XML for SW instances:
//				T1: <SoftwareInstances>
//				R:  <SoftwareInstance> 			n times
//				T1: </SoftwareInstances>
@XmlRootElement(name = "SoftwareInstances")
@XmlType(name = "SoftwareInstancesType")
public class SoftwareInstanceCollection {

	public final static String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String INSTANCES_TAG = "SoftwareInstances";

	private static Pattern PATTERN = Pattern.compile("\\S"); // any non white space character

	private List<SoftwareInstance> softwareInstaces;

	private boolean overwrite;

	/**
	 * The outer loop handles readers that do or do not report a start-document event; in both
	 * cases only the first start element is checked, and the method returns right after it. If the
	 * stream ends before any start element, it returns without error. Non-whitespace text seen
	 * before that element is logged once as a warning and otherwise ignored.
	 */
	public static void readBeginingOfXML(XMLEventReader reader) throws XMLStreamException, BadRequestException {
		boolean foundGarbageChars = false;
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			if (event.isStartDocument()) {
				while (reader.hasNext()) {
					event = reader.nextEvent();
					if (event.isStartElement()) {
						readSoftwareInstancesTag(event);
						break;
					}
					if (!foundGarbageChars) {
						if (event.isCharacters()) {
							String tmp = event.asCharacters().getData();
							if (tmp != null && PATTERN.matcher(tmp).find()) {
								foundGarbageChars = true;
							}
						}
					}
				}
				// Stops the outer loop as well, so no event past the checked start element is
				// consumed.
				break;
			} else if (event.isStartElement()) {
				readSoftwareInstancesTag(event);
				break;
			} else if (event.isCharacters()) {
				String tmp = event.asCharacters().getData();
				if (tmp != null && PATTERN.matcher(tmp).find()) {
					foundGarbageChars = true;
				}
			}

		}
		if (foundGarbageChars) {
			LT.warning("readBeginingOfXML", "WARNING! Found some unexpected characters between tags in parsed XML.");
		}
	}

	private static void readSoftwareInstancesTag(XMLEvent event) throws BadRequestException {
		if (event.isStartElement()) {
			StartElement se = (StartElement) event;
			// Only the local name is compared, so a namespace prefix or URI on the root does not
			// matter.
			if (INSTANCES_TAG.equals(se.getName().getLocalPart())) {
				return;
			} else {
				LT.error(SoftwareInstanceCollection.class.getSimpleName(), "readSoftwareInstancesTag()",
						"ERROR! Not a software instances tag: " + se.getName());
				// Both failures use the same message code, so callers see one error for a wrong
				// root and for a missing start tag.
				throw new BadRequestException("CODIF2017E", null);
			}
		} else {
			LT.error(SoftwareInstanceCollection.class.getSimpleName(), "readSoftwareInstancesTag()",
					"ERROR! Not a start tag of software instances: " + event);
			throw new BadRequestException("CODIF2017E", null);
		}
	}

	@XmlElement(name = "SoftwareInstance")
	public List<SoftwareInstance> getSoftwareInstaces() {
		return softwareInstaces;
	}

	public void setSoftwareInstaces(List<SoftwareInstance> softwareInstaces) {
		this.softwareInstaces = softwareInstaces;
	}

	@XmlAttribute(name = "overwrite")
	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	@Override
	public String toString() {
		// Renders as nested brackets, for example [[ id: 1 ...][ id: 2 ...]].
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (SoftwareInstance si : softwareInstaces) {
			sb.append("[");
			sb.append(si.toString());
			sb.append("]");
		}
		sb.append("]");
		return sb.toString();

	}

}
