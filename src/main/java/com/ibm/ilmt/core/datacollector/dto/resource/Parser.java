package com.ibm.ilmt.core.datacollector.dto.resource;

import com.ibm.ilmt.core.datacollector.dto.model.CapacityReport;
import com.ibm.license.mgmt.pdf.Copyright;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Writes and reads the XML of capacity reports. The schema a report is checked against on reading is
 * the one of the report classes, so the collector that writes a report and the server that reads it
 * agree on it by construction. Reading refuses DTDs and external entities.
 */
public class Parser {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Shared by all instances and built once under the class lock. The context may be shared
	 * between threads; marshallers and unmarshallers are created per call.
	 */
	private static JAXBContext context;

	private static Schema schema;

	/**
	 * Reads a capacity report.
	 * 
	 * @param validate whether the XML must match the schema of the report classes
	 * @throws JAXBException when the XML cannot be read, does not match the schema or is not a
	 *             capacity report
	 */
	public CapacityReport unmarshallCapacityReport(InputStream in, boolean validate) throws JAXBException {
		Unmarshaller unmarshaller = context().createUnmarshaller();
		if (validate) {
			// The schema is generated on the first call that asks for validation.
			unmarshaller.setSchema(schema());
		}
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// DTDs and external entities are refused before reading starts. They are set on the stream
		// reader because unmarshalling goes through it.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader reader = null;
		try {
			reader = factory.createXMLStreamReader(in);
			Object report = unmarshaller.unmarshal(reader);
			// Anything other than a CapacityReport root is refused, so callers can rely on the
			// cast.
			if (!(report instanceof CapacityReport)) {
				throw new JAXBException("Not a capacity report: " + report); //$NON-NLS-1$
			}
			return (CapacityReport) report;
		} catch (XMLStreamException e) {
			throw new JAXBException(e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					// A failure to close is ignored; the report is already read or the earlier
					// failure is already on its way.
					reader.close();
				} catch (XMLStreamException e) {
					// already read
				}
			}
		}
	}

	/**
	 * Writes a capacity report as indented XML in UTF-8.
	 */
	public void marshallCapacityReport(CapacityReport report, OutputStream out) throws JAXBException {
		Marshaller marshaller = context().createMarshaller();
		// The report hash is computed over this exact output, so changing these properties changes
		// every hash.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8"); //$NON-NLS-1$
		marshaller.marshal(report, out);
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(CapacityReport.class);
		}
		return context;
	}

	/**
	 * @return the schema of the report classes, generated once
	 */
	private static synchronized Schema schema() throws JAXBException {
		if (schema == null) {
			final List<DOMResult> documents = new ArrayList<DOMResult>();
			try {
				// generateSchema calls this once for each schema document. Each one is kept in
				// memory with its suggested name as system id, so that references between the
				// documents resolve.
				context().generateSchema(new SchemaOutputResolver() {
					@Override
					public Result createOutput(String namespaceUri, String suggestedFileName) {
						DOMResult document = new DOMResult();
						document.setSystemId(suggestedFileName);
						documents.add(document);
						return document;
					}
				});
				Source[] sources = new Source[documents.size()];
				for (int i = 0; i < sources.length; i++) {
					sources[i] = new DOMSource(documents.get(i).getNode(), documents.get(i).getSystemId());
				}
				// All documents are compiled together into one Schema, which is then reused.
				schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources);
			} catch (IOException | SAXException e) {
				throw new JAXBException("Cannot build the schema of the capacity report", e); //$NON-NLS-1$
			}
		}
		return schema;
	}
}
