package com.ibm.license.mgmt.pdf.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * It converts a CSV into a list of CSVRecords.
 */
public class CSVParser implements Iterable<CSVRecord> {
	/**
	 * The pairs in this block are verified with the same logic: "a,b",c gives [a,b], [c].
	 */
	private static final char DOUBLE_QUOTE = '\"';
	private static final char COMA = ',';
	private static final String CLASS_NAME = CSVParser.class
			.getName();
	private static final String PACKAGE_NAME = CSVParser.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(PACKAGE_NAME);
	private BufferedReader bufferedReader;

	/**
	 * Creates an object of {@code CSVParser} take a {@code Reader} as the
	 * source to be parsed.
	 * 
	 * @param reader
	 *            the input stream containing the data in CSV format to be
	 *            parsed. One data record is separated from another by a line
	 *            terminator as defined by {@code BufferedReader#readLine()}.
	 * 
	 * @throws IOException
	 *             when calling {@code reader.read()} or {@code reader.reset()}
	 */
	public CSVParser(Reader reader) throws IOException {
		// If the provided reader is already a BufferedReader, we just use it as
		// is;
		// else, we wrap it into a BufferedReader
		if (reader instanceof BufferedReader) {
			this.bufferedReader = (BufferedReader) reader;
		} else {
			this.bufferedReader = new BufferedReader(reader);
		}

		// skip BOM if it exists
		bufferedReader.mark(1);
		// A mark limit of 1 is enough because only one char is read before the reset. An empty
		// input reads -1, which also causes the reset.
		int firstByte = bufferedReader.read();
		// 0xFEFF is the byte order mark as a decoded char. It is consumed only when it is the very
		// first char.
		if (firstByte != 0xfeff)
			bufferedReader.reset();
	}

	/**
	 * Unescape the quotes in a line of CSV string.
	 *
	 * @param csvElem
	 *            a string from the CSV file
	 *
	 * @return the unescaped string or the same string if it doesn't need any
	 *         escaping
	 */
	private String unescapeQuotes(String csvElem) {
		final String METHOD = "unescapeQuotes";
		logger.entering(CLASS_NAME, METHOD, csvElem);
		StringBuilder sb = new StringBuilder(csvElem);
		int length = csvElem.length();
		if (length < 1) {
			return csvElem;
		}
		// Each pair of adjacent quotes collapses to one, e.g. a""b becomes a"b and """" becomes
		// "". length shrinks together with the builder so charAt stays in bounds.
		for (int i = 1; i < length; i++) {
			if (sb.charAt(i - 1) == DOUBLE_QUOTE
					&& sb.charAt(i) == DOUBLE_QUOTE) {
				sb.deleteCharAt(i);
				length--;
			}
		}
		logger.exiting(CLASS_NAME, METHOD);
		return sb.toString();
	}

	/**
	 * Parse a line of CSV and produce a list of fields
	 * 
	 * @param line
	 *            - a line of the CSV file
	 * @return list of the parsed elements
	 * @throws CSVParserException
	 *             when the line has invalid format or contains invalid
	 *             characters
	 */
	List<String> parseCSVLine(String line) throws CSVParserException {
		final String METHOD = "parseCSVLine";

		logger.entering(CLASS_NAME, METHOD, line);
		// List of the fields that have been parsed.
		List<String> cvsElems = new ArrayList<String>();

		int start = 0; // Index of the start of an element
		int lenght = line.length();// Length of the string that will be parsed.

		// Using <= lets a trailing comma, which moves start to the end, still produce a final
		// empty field. So "a," gives [a, ""], and an empty line gives [""].
		while (start <= lenght) {
			// In case there is an empty value in the CSV file:
			// "elem1,,elem3" , "elem1," , ",elem2",...
			// - in this case, if we are parsing at the last comma, then we are
			// done - as there are no more characters to parse - so just add
			// an empty element to the list and return it
			if (start >= lenght) {
				cvsElems.add("");
				return cvsElems;
			}

			// true if element starts with double quote
			boolean isQuoted = line.charAt(start) == (DOUBLE_QUOTE);
			// isQuoted stays fixed for the whole field, while quoted flips on every later quote. A
			// doubled quote flips it twice and leaves it unchanged, so a comma splits only once
			// the quotes are closed.
			boolean quoted = isQuoted;

			// The first char is already classified, so the opening quote is not toggled again.
			int current = start + 1;
			// Set once the end of the current element has been found.
			boolean elemFound = false;

			while ((current < lenght) && !elemFound) {
				// If an element found and it is empty
				if (line.charAt(start) == COMA) {
					cvsElems.add("");
					start = current;
					elemFound = true;
					// The continue skips current++, and start already points just past the comma.
					// For example, ",b" gives ["", b].
					continue;
				}

				// '"' finds a double quote
				if (line.charAt(current) == DOUBLE_QUOTE) {
					// Exit the loop + throw an exception if there is a double
					// quote in a string that is not enclosed with double quotes
					if (!isQuoted) {
						// A quote is only allowed in a field that begins with one.
						throw new CSVParserException("CTJSM0001E A closing quotation mark is missing in one of the csv files.");
					}
					quoted = !quoted;
				}
				// ',' finds a comma and the quoted is false. Here the quoted is
				// the boolean value of if the element is enclosed with double
				// quotes. If it's true and finds a comma its a part of the
				// element and this else if will not run.
				else if (!quoted && (line.charAt(current) == COMA)) {
					String foundCvsElem;

					if (line.charAt(start) == COMA) {
						foundCvsElem = "";
						cvsElems.add(foundCvsElem);
						start = current;
					} else {
						// Create a substring from start index to current (not
						// included). So a string that contains the full CVS
						// element including the double quotes if any.
						foundCvsElem = line.substring(start, current);

						// Check if the element was inside double quotes.
						if (isQuoted)
							foundCvsElem = unescapeQuotes(
									foundCvsElem.substring(1, foundCvsElem
											.length() - 1));

						// Add the element to the list and move start after
						// the ',' found.
						cvsElems.add(foundCvsElem);
						start = current + 1;
					}
					elemFound = true;
				}
				current++;
			}

			if (elemFound) {
				continue;
			}

			// The end of the line was reached with a quote still open.
			if (quoted) {
				throw new CSVParserException("CTJSM0002E A line in one of the csv files has invalid format or contains invalid characters.");
			} else {
				String foundCvsElem;

				// A lone comma as the last char stands for an empty field on each side, so ","
				// gives ["", ""].
				if (line.charAt(start) == COMA) {
					foundCvsElem = "";
					cvsElems.add(foundCvsElem);
					cvsElems.add(foundCvsElem);
				} else {
					// The last field runs to the end of the line. For a quoted field, its first
					// and last chars are dropped as the enclosing quotes.
					foundCvsElem = line.substring(start);
					if (isQuoted)
						foundCvsElem = unescapeQuotes(
								foundCvsElem.substring(1, foundCvsElem
										.length() - 1));
					cvsElems.add(foundCvsElem);
				}
				break;
			}
		}

		logger.exiting(CLASS_NAME, METHOD);
		return cvsElems;
	}

	/**
	 * Provides a iterator over the records in this CSV.
	 * 
	 * @return an iterator over the records in this CSV.
	 */
	@Override
	public Iterator<CSVRecord> iterator() {
		// Every iterator reads from the same reader, so lines consumed by one are not seen by
		// another.
		return new CSVIterator();
	}

	/**
	 * Iterates over the lines of the CSV. A parse failure in {@code next()} is
	 * wrapped into a {@link CSVRuntimeException}.
	 */
	private class CSVIterator implements Iterator<CSVRecord> {

		private String lastRead;

		/**
		 * Check if there is any more data in the CSV file. If reading fails,
		 * the error is logged and false is returned.
		 * 
		 * @return true if there will be more data and false if not 
		 */
		@Override
		public boolean hasNext() {
			// A line cached by an earlier call is reported without reading again, so repeated
			// calls don't skip lines.
			if (lastRead != null) {
				return true;
			}
			try {
				lastRead = bufferedReader.readLine();
			} catch (IOException e) {
				// A read failure ends the iteration instead of propagating, and it is logged only
				// at FINER.
				logger.finer(e.getMessage());
				return false;
			}
			if (lastRead != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Get the next line of the CSV file.
		 * 
		 * @return a CSV record of the CSV file
		 * 
		 * @throws NoSuchElementException
		 *             if the "iteration has no more elements" or reading fails
		 * @throws CSVRuntimeException
		 *             wrapping a {@link CSVParserException}
		 */
		@Override
		public CSVRecord next() {
			String line;
			// The line cached by hasNext is consumed first so that it is not lost.
			if (lastRead != null) {
				line = lastRead;
				lastRead = null;
			} else {
				try {
					line = bufferedReader.readLine();
				} catch (IOException e) {
					throw new NoSuchElementException();
				}
				if (line == null) {
					throw new NoSuchElementException();
				}
			}
			List<String> columns;
			try {
				// Collapse runs of whitespace into a single space.
				line = line.replaceAll("\\s+", " ");

				// Collapsing happens before parsing, so it also changes whitespace inside quoted
				// fields, and tabs become spaces.
				columns = parseCSVLine(line);
			} catch (CSVParserException e) {
				// Iterator.next cannot throw checked exceptions, so the parse error is wrapped.
				throw new CSVRuntimeException(e);
			}
			CSVRecord record = new CSVRecord(columns);

			return record;
		}

		/**
		 * This method is not implemented
		 * 
		 * @throws CSVRuntimeException
		 */
		@Override
		public void remove() {
			throw new CSVRuntimeException("CTJSM0003E Unimplemented method.");
		}
	}

	/**
	 * Returns a stream of CSV records
	 *
	 * @return the stream
	 */
	public Stream<CSVRecord> stream() {
		// This is a sequential stream over the default spliterator built from iterator(). Records
		// are read lazily as the stream is consumed.
		return StreamSupport.stream(spliterator(), false);
	}
}
