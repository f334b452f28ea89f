package com.ibm.ilmt.core.etl.core.actions.files.parser.csv;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.common.util.parsers.csv.CsvMapper;
import com.ibm.ilmt.core.dao.flexpoint.FlexpointBundleTempDAO.FlexpointBundleTempVO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.pdf.csv.CSVRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the FlexPoint bundles file of the catalog, format (protocol) version 1: a header line
 * <pre>
 * BUNDLE_GUID,BUNDLE_NAME,PART_NUMBER,FACTOR
 * </pre>
 * and a line per part number of a FlexPoint bundle: the bundle's GUID and name, the part number of
 * a product and metric that the bundle holds (up to 8 letters and digits), and the FlexPoints one
 * unit of that product's use counts for (a positive whole number).
 */
public class FlexpointBundleCsvMapper implements CsvMapper<List<FlexpointBundleTempVO>> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Used only to name the file in messages.
	 */
	private static final String FILE_NAME = "flexpoint_bundles.csv";

	private static final int BUNDLE_GUID = 0;
	private static final int BUNDLE_NAME = 1;
	private static final int PART_NUMBER = 2;
	private static final int FACTOR = 3;

	private static final int TEXT_LENGTH = 256;
	private static final int PART_NUMBER_LENGTH = 8;

	@Override
	public List<FlexpointBundleTempVO> map(Iterable<CSVRecord> records) throws IBMSlmException {
		// The header names and their order must match the column indexes 0 to 3.
		BundleCsvRecords file = new BundleCsvRecords(FILE_NAME, "BUNDLE_GUID", "BUNDLE_NAME", "PART_NUMBER", "FACTOR");
		List<FlexpointBundleTempVO> bundles = new ArrayList<FlexpointBundleTempVO>();
		// rows() checks every row's shape before any column is read; the first invalid column
		// stops the mapping, and nothing is returned.
		for (List<String> row : file.rows(records)) {
			bundles.add(new FlexpointBundleTempVO(
					file.guid(row, BUNDLE_GUID),
					file.text(row, BUNDLE_NAME, TEXT_LENGTH),
					file.partNumber(row.get(PART_NUMBER), PART_NUMBER, 1, PART_NUMBER_LENGTH),
					file.positiveNumber(row, FACTOR)));
		}
		return bundles;
	}
}
