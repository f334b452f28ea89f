package com.ibm.ilmt.common.util.parsers.csv;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.common.util.parsers.Parser;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.pdf.csv.CSVParser;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Parser of a CSV file (UTF-8): reads the records with the CSV parser of the project and hands
 * them to a CsvMapper that makes the value of them.
 *
 * @param <T> the type of the value
 */
public class CsvParserAdapter<T> implements Parser<T> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = CsvParserAdapter.class.getName();

	private final CsvMapper<T> mapper;

	public CsvParserAdapter(CsvMapper<T> mapper) {
		this.mapper = mapper;
	}

	/**
	 * @throws IBMSlmException CODIF1503E when the file cannot be read, CODIF1505E when a line is
	 *             not valid CSV, or what the mapper throws
	 */
	@Override
	public T parse(File file) throws IBMSlmException {
		final String METHOD = "parse";
		// The reader is closed as soon as map returns, so the mapper must finish iterating the
		// records before it returns.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			return mapper.map(new CSVParser(reader));
		} catch (IOException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw new IBMSlmException("CODIF1503E", new Object[] { file.getPath() });
		} catch (RuntimeException e) {
			// the CSV parser reports a malformed line while the records are iterated
			LT.error(CLASSNAME, METHOD, e);
			throw new IBMSlmException("CODIF1505E", new Object[] { file.getPath() });
		}
	}
}
