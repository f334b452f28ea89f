package com.ibm.license.mgmt.etl.core.actions.slmtag.parser;

import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Wrapper structure to parse input stream and create facts
 * 
 * 
 */
public class SlmTagParser {

	private static final String CLASS_NAME = SlmTagParser.class.getName();

	private static DocumentBuilderFactory factory = null;
	static {
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
	}

	/**
	 * Parse an inputstream with a SlmTagBaseParser storing all facts into
	 * memory
	 * 
	 * @param stream
	 *            InputStream of the SLM tag content
	 * @return the SlmTagBaseParser with all parsed facts
	 * @throws SlmException
	 *             in case of any error during parsing
	 */
	public static DefaultHandler parse(InputStream stream)
			throws SlmException {
		// The base handler expects the softwareIdentity layout.
		SlmTagBaseParser slmTagHandler = new SlmTagBaseParser();
		parse(stream, slmTagHandler);
		return slmTagHandler;
	}

	/**
	 * Parse an inputstream and return the facts
	 * 
	 * @param stream
	 *            InputStream of the SLM tag content
	 * @param slmTagHandler
	 *            the handler for the specific schema version
	 * @return the slmtag handler containing all the parsed facts
	 * @throws SlmException
	 *             in case of any error during parsing
	 */
	public static DefaultHandler parse(InputStream stream,
			DefaultHandler slmTagHandler) throws SlmException {
		try {
			// A Reader is supplied, so the content is always decoded as UTF-8. SAX ignores the
			// encoding of an InputSource that has a character stream.
			Reader reader = new InputStreamReader(stream, "UTF-8");

			InputSource xmlInputSource = new InputSource(reader);
			xmlInputSource.setEncoding("UTF-8");
			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// external entities are not resolved
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			xmlReader.setContentHandler(slmTagHandler);
			// Because the handler is also the error handler, any warning or error ends the parse.
			xmlReader.setErrorHandler(slmTagHandler);

			xmlReader.parse(xmlInputSource);
		} catch (IOException | SAXException e) {
			String msg = "Parsing the SLM tag content failed, reason: " + e.getMessage(); 
			LT.warning(CLASS_NAME, "parse", msg);
			if(LT.isDebugLoggingMode()){
				LT.error(msg, e);
			}
			// Every failure is reported with the same code. The cause is logged only in debug
			// mode.
			throw new SlmException("CODIF8150E");
		}
		return slmTagHandler;
	}

	/**
	 * Retrieve the version of the current stream
	 * 
	 * @param stream
	 *            Input stream of unknown type
	 * @return Current version of the schema, null if it is not found
	 * @throws SlmException
	 *             If the stream cannot be read or reset
	 */
	public static String getSchemaVersion(InputStream stream)
			throws SlmException {

		// The match is on exact bytes, so it is case sensitive.
		byte[] keyword = new byte[] { '<', 'S', 'c', 'h', 'e', 'm', 'a', 'V',
				'e', 'r', 's', 'i', 'o', 'n', '>' };

		return getTagValue(stream, keyword, true);
	}

	/**
	 * Check if the current stream is SLM Tag XML file or not
	 * 
	 * @param stream
	 *            the input stream
	 * @return true if XML flag exists
	 * @throws SlmException
	 *             in case of any error.
	 */
	public static boolean isXml(InputStream stream) throws SlmException {
		byte[] keyword = new byte[] { '<', '?', 'x', 'm', 'l' };

		// This is true if "<?xml" occurs anywhere in the scanned bytes, not only at the start.
		return (getTagValue(stream, keyword, false) != null) ? true : false;
	}
	
	/**
	 * Returns a Tag's Parsed Value from a stream.
	 * 
	 * @param stream
	 *            {@link InputStream} for the File containing SlmTag data.
	 * @param keyword
	 *            the keyword for which the value is searched
	 * @param getValue
	 *            true if the text following the keyword should be retrieved,
	 *            false to only check that the keyword is present
	 * @return the value following the keyword, an empty string if the keyword
	 *         was found and getValue is false, null in case the keyword was not
	 *         found
	 * @throws SlmException
	 *             in case of any errors
	 */
	public static String getTagValue(InputStream stream, byte[] keyword,
			boolean getValue) throws SlmException {

		// The loop keeps reading until at least 512 bytes are read, so up to 1023 bytes are
		// consumed, for example 511 and then 512. mark(1024) covers that.
		byte[] buffer = new byte[512];
		byte[] valueBytes = new byte[512];

		String result = null;
		String value = null;

		// mark and reset are required because the caller reads the same stream again after this
		// check.
		if (stream == null || !stream.markSupported()) {
			String msg = "Input Stream is null or not supporting mark/reset"; 
			LT.warning(CLASS_NAME, "getTagValue", msg);
			throw new SlmException("CODIF8150E");
		}
		
		// The finally block rewinds the stream to this point on every exit path.
		stream.mark(1024);
		try {
			boolean reachedEnd = false;
			int valuePos = 0;
			int totalRead = 0;
			int pos = 0;
			int read = 0;
			int keywordPos = 0;
			do {
				read = stream.read(buffer);
				
				//If End of Stream Hits last data cannot be found 
				if (read == -1) {
					reachedEnd = true;
					break;
				}
				pos = 0;
				totalRead += read;
				while ((pos < read)) {
					// Match Version Header
					if (keywordPos < keyword.length){
						if (buffer[pos] == keyword[keywordPos]) {
							keywordPos++;
						} else {
							keywordPos = 0;
						}
					} else {
						if (getValue == false) {
							result = new String();
							return result;
						}
						// Search and Break at version value end delimiter which is <
						if (buffer[pos] == '<') {
							value = (new String(valueBytes, 0, valuePos,
									"UTF-8")).trim();
							if(LT.isDebugLoggingMode()){
								LT.debug(CLASS_NAME, "getTagValue", "Keyword: " + new String(keyword, "UTF-8") 
										+ " value is: " + value);
							}
							return value;
						} else {
							valueBytes[valuePos] = buffer[pos];
							valuePos++;
						}
					}
					pos++;
				}
			} while (totalRead < 512);
			
			if(!reachedEnd){
				if(LT.isDebugLoggingMode()){
					LT.debug(CLASS_NAME, "getTagValue", "Keyword: " + new String(keyword, "UTF-8") + " is not found in first "+buffer.length+" bytes ");
				}
				
			} else {
				if(LT.isDebugLoggingMode()){
					LT.debug(CLASS_NAME, "getTagValue", "Keyword: " + new String(keyword, "UTF-8") + " is not found in first "+totalRead+" bytes and stream ends");
				}
			}
			
		} catch (IOException e) {
			String msg = "Error while parsing the SLM tag content";
			LT.warning(CLASS_NAME, "getTagValue", msg);
			if(LT.isDebugLoggingMode()){
				LT.error(msg, e);
			}
			throw new SlmException("CODIF8150E");
		} finally {
			try {
				stream.reset();
			} catch (IOException e) {
				String msg = "Cannot reset the SLM tag InputStream content";
				LT.warning(CLASS_NAME, "getTagValue", msg);
				// An exception thrown here replaces any value already being returned.
				throw new SlmException("CODIF8150E");
			}
		}
		return result;
	}
	
	
	/**
	 * Wraps non XML content into a LicenseMetrics root element, XML content
	 * is returned unchanged
	 */
	public static InputStream addRootElement(InputStream stream) throws SlmException {
		// isXml rewinds the stream, so XML is returned with its content complete.
		if (isXml(stream)) {
			return stream;
		}
		else {
			// Content without "<?xml" is wrapped in a single root element so it can be parsed as
			// one document. The tag bytes are ASCII in any default charset.
			return new SequenceInputStream(Collections.enumeration(Arrays
					.asList(new InputStream[] {
							new ByteArrayInputStream("<LicenseMetrics>"
									.getBytes()),
							stream,
							new ByteArrayInputStream("</LicenseMetrics>"
									.getBytes()) })));
		}
	}
}
