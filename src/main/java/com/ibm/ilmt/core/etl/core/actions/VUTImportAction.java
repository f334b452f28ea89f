package com.ibm.ilmt.core.etl.core.actions;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.ValueUnitsTableDAO;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.TransactionUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports the PVU table (value unit table) from its XML file, data/sam/metric_table.xml:
 * <pre>
 * &lt;metricTable version="..."&gt;
 *   &lt;processorType id="2" vendor="IBM" brand="POWER9" type="4" model="All"
 *       displayVendor="IBM" displayBrand="POWER9" displayType="Up to 4 sockets per server" displayModel="All"&gt;
 *     &lt;valueUnits startDate="2017-08-01" endDate="9999-12-31" value="100"/&gt;
 *   &lt;/processorType&gt;
 * &lt;/metricTable&gt;
 * </pre>
 * Each processor type has its id, its internal values (vendor, brand, type: the largest number of
 * sockets per server it holds for, model), which capacity scans are matched with, and display values
 * (the internal ones when not given), and the PVUs per core it is rated at from a start date until
 * the day before an end date (9999-12-31 when not given); periods of a type must not overlap. Type 1
 * is the type of processors not in the table.
 * <p>
 * The whole file is checked before anything is stored. Then the processor types are stored under
 * their ids and their periods replace the ones stored; types not in the file stay as they are. With
 * aggressive commits the processor types and the periods are each committed when written.
 */
public class VUTImportAction extends AbstractAction {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = VUTImportAction.class.getName();

	private static final String ROOT = "metricTable";

	private static final String PROCESSOR_TYPE = "processorType";

	private static final String VALUE_UNITS = "valueUnits";

	/**
	 * The end date is exclusive. A period from 2017-08-01 to 2018-01-01 holds through 2017-12-31.
	 */
	private static final LocalDate END_OF_TIME = LocalDate.of(9999, 12, 31);

	private final String pvuTableFile;

	private final boolean aggressiveCommits;

	/** a processor type of the file with its periods */
	private static final class ProcessorType {
		long id;
		/**
		 * The four values are in the order vendor, brand, type, model, the order of the names in
		 * readProcessorType.
		 */
		final String[] internal = new String[4];
		final String[] display = new String[4];
		final List<Period> periods = new ArrayList<Period>();
	}

	private static final class Period {
		LocalDate start;
		LocalDate end;
		int valueUnits;
	}

	/**
	 * @param pvuTableFile path of the PVU table XML file
	 * @param aggressiveCommits whether to commit each part of the import as soon as it is written
	 */
	public VUTImportAction(String pvuTableFile, boolean aggressiveCommits) {
		this.pvuTableFile = pvuTableFile;
		this.aggressiveCommits = aggressiveCommits;
	}

	/**
	 * Runs the import in the transaction of the caller.
	 *
	 * @throws IBMSlmException CODDB2005E when the caller has no transaction, or when the import fails
	 */
	public void executeNoTransaction() throws IBMSlmException, SlmException {
		// Runs doAction without beginning, committing or rolling back. The caller owns the
		// transaction, but aggressive commits still commit it part by part.
		if (TransactionManagerFactory.getTransactionManager().getTransaction() == null) {
			LT.error(CLASSNAME, "executeNoTransaction", "No active transaction for the PVU table import");
			throw new IBMSlmException("CODDB2005E");
		}
		doAction();
	}

	@Override
	protected void doAction() throws IBMSlmException, SlmException {
		final String METHOD = "doAction";
		LT.entry(CLASSNAME, METHOD);

		// The whole file is read and checked before the first write, so an invalid file changes
		// nothing.
		List<ProcessorType> types = read(new File(pvuTableFile));

		ValueUnitsTableDAO dao = HwInventoryDAO.get(ValueUnitsTableDAO.class);
		// All types are saved before any period is written. With aggressive commits they stay
		// saved even when writing the periods fails later.
		for (ProcessorType type : types) {
			dao.saveProcessorType(type.id, type.internal, type.display);
		}
		if (aggressiveCommits) {
			TransactionUtil.commitData();
		}
		int periods = 0;
		for (ProcessorType type : types) {
			// Delete then insert: the stored periods of a type in the file are replaced wholesale.
			// Types not in the file are not touched.
			dao.deleteValueUnits(type.id);
			for (Period period : type.periods) {
				dao.insertValueUnits(type.id, Date.valueOf(period.start), Date.valueOf(period.end), period.valueUnits);
				periods++;
			}
		}
		if (aggressiveCommits) {
			TransactionUtil.commitData();
		}
		LT.info(CLASSNAME, METHOD, "PVU table imported from " + pvuTableFile + ": " + types.size()
				+ " processor type(s), " + periods + " period(s)");
		LT.exit(CLASSNAME, METHOD);
	}

	/**
	 * @return the processor types of the file
	 * @throws IBMSlmException CODIF1503E when the file cannot be read, CODIF1505E when it is not a
	 *             valid PVU table
	 */
	private List<ProcessorType> read(File file) throws IBMSlmException {
		final String METHOD = "read";
		// Checked first, so a missing or unreadable file gives CODIF1503E rather than CODIF1505E.
		if (!file.isFile() || !file.canRead()) {
			LT.error(CLASSNAME, METHOD, "The PVU table file cannot be read: " + file.getPath());
			throw new IBMSlmException("CODIF1503E", new Object[] { file.getPath() });
		}
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parsing fail, and the file is then reported as not well-formed.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// errors are reported by the exception alone, not on the console
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(file);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			LT.error(CLASSNAME, METHOD, e);
			// Every failure here, including one raised while configuring the parser, is reported
			// as an invalid table.
			throw invalid(file, "it is not well-formed XML");
		}

		Element root = document.getDocumentElement();
		if (!ROOT.equals(root.getTagName())) {
			throw invalid(file, "the root element is " + root.getTagName() + ", not " + ROOT);
		}
		List<ProcessorType> types = new ArrayList<ProcessorType>();
		Set<Long> ids = new HashSet<Long>();
		// Only direct children named processorType count. Other elements and text are ignored.
		for (Element element : children(root, PROCESSOR_TYPE)) {
			ProcessorType type = readProcessorType(file, element);
			// An id may appear only once, since each type's periods replace the stored ones.
			if (!ids.add(Long.valueOf(type.id))) {
				throw invalid(file, "the processor type " + type.id + " is given twice");
			}
			types.add(type);
		}
		// A table without processor types is refused.
		if (types.isEmpty()) {
			throw invalid(file, "it has no " + PROCESSOR_TYPE);
		}
		return types;
	}

	private ProcessorType readProcessorType(File file, Element element) throws IBMSlmException {
		ProcessorType type = new ProcessorType();
		String id = element.getAttribute("id");
		try {
			// A missing or non-numeric id becomes 0 and is refused below with the same message as
			// 0 or a negative id.
			type.id = Long.parseLong(id.trim());
		} catch (NumberFormatException e) {
			type.id = 0L;
		}
		if (type.id <= 0L) {
			throw invalid(file, "the processor type id \"" + id + "\" is not a positive number");
		}
		String[] names = new String[] { "vendor", "brand", "type", "model" };
		for (int i = 0; i < names.length; i++) {
			// The four internal values are required. A missing display value falls back to the
			// internal one; without displayBrand, brand="POWER9" is displayed as POWER9.
			if (!element.hasAttribute(names[i])) {
				throw invalid(file, "the processor type " + type.id + " has no " + names[i]);
			}
			type.internal[i] = element.getAttribute(names[i]).trim();
			// Builds the display attribute name, for example "type" gives "displayType".
			String displayName = "display" + Character.toUpperCase(names[i].charAt(0)) + names[i].substring(1);
			type.display[i] = element.hasAttribute(displayName) ? element.getAttribute(displayName).trim()
					: type.internal[i];
		}

		for (Element child : children(element, VALUE_UNITS)) {
			Period period = new Period();
			try {
				// A missing startDate does not parse and is refused. A missing endDate means
				// END_OF_TIME.
				period.start = LocalDate.parse(child.getAttribute("startDate").trim());
				period.end = child.hasAttribute("endDate") ? LocalDate.parse(child.getAttribute("endDate").trim())
						: END_OF_TIME;
			} catch (DateTimeParseException e) {
				throw invalid(file, "a period of the processor type " + type.id + " has no valid startDate or endDate (yyyy-mm-dd)");
			}
			try {
				// A missing or non-numeric value becomes 0 and is refused as not positive.
				period.valueUnits = Integer.parseInt(child.getAttribute("value").trim());
			} catch (NumberFormatException e) {
				period.valueUnits = 0;
			}
			if (period.valueUnits <= 0) {
				throw invalid(file, "a period of the processor type " + type.id + " has no positive value");
			}
			// The start must be strictly before the end. Equal dates would give an empty period,
			// since the end is exclusive.
			if (!period.start.isBefore(period.end)) {
				throw invalid(file, "a period of the processor type " + type.id + " does not end after " + period.start);
			}
			type.periods.add(period);
		}
		if (type.periods.isEmpty()) {
			throw invalid(file, "the processor type " + type.id + " has no " + VALUE_UNITS);
		}
		// After sorting by start, comparing neighbours finds every overlap, because
		// non-overlapping sorted periods also have rising ends. Touching periods are allowed: one
		// ending 2018-01-01 may be followed by one starting 2018-01-01.
		type.periods.sort(Comparator.comparing((Period p) -> p.start));
		for (int i = 1; i < type.periods.size(); i++) {
			if (type.periods.get(i).start.isBefore(type.periods.get(i - 1).end)) {
				throw invalid(file, "periods of the processor type " + type.id + " overlap at " + type.periods.get(i).start);
			}
		}
		return type;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only element children with this name are returned; deeper descendants are not.
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(((Element) node).getTagName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/**
	 * Returns rather than throws, so callers write "throw invalid(...)". The reason is only
	 * logged; the exception carries just the path.
	 */
	private static IBMSlmException invalid(File file, String reason) {
		LT.error(CLASSNAME, "read", "The PVU table " + file.getPath() + " is not valid: " + reason);
		return new IBMSlmException("CODIF1505E", new Object[] { file.getPath() });
	}
}
