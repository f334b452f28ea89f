package com.ibm.ilmt.core.etl.core.actions.files.parser.csv;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.common.util.parsers.csv.CsvMapper;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleTempDAO.ProductBundleTempVO;
import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.pdf.csv.CSVRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads product_bundles.csv of the catalog, format (protocol) version 2: a header line
 * <pre>
 * BUNDLE_TYPE,BUNDLE_GUID,BUNDLE_NAME,BUNDLE_METRIC,PRODUCT_GUID,PRODUCT_METRIC,RATIO_LEFT,RATIO_RIGHT,PART_NUMBERS
 * </pre>
 * and a line per product of a bundle: the bundle's type (FLEXPOINT or CLOUDPAK), GUID, name and
 * metric (code name, such as VIRTUAL_PROCESSOR_CORE), the bundled product's GUID and metric, the
 * ratio of the product's use to the bundle's use (positive whole numbers), and the part numbers of
 * the bundle (7 letters and digits each, separated by ';', may be empty).
 */
public class ProductBundleCsvMapper implements CsvMapper<List<ProductBundleTempVO>> {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String FILE_NAME = "product_bundles.csv";

	private static final int TYPE = 0;
	private static final int BUNDLE_GUID = 1;
	private static final int BUNDLE_NAME = 2;
	private static final int BUNDLE_METRIC = 3;
	private static final int PRODUCT_GUID = 4;
	private static final int PRODUCT_METRIC = 5;
	private static final int RATIO_LEFT = 6;
	private static final int RATIO_RIGHT = 7;
	private static final int PART_NUMBERS = 8;

	private static final int TEXT_LENGTH = 256;
	/**
	 * Used as both minimum and maximum, so each part number has exactly 7 characters.
	 */
	private static final int PART_NUMBER_LENGTH = 7;

	@Override
	public List<ProductBundleTempVO> map(Iterable<CSVRecord> records) throws IBMSlmException {
		BundleCsvRecords file = new BundleCsvRecords(FILE_NAME, "BUNDLE_TYPE", "BUNDLE_GUID", "BUNDLE_NAME",
				"BUNDLE_METRIC", "PRODUCT_GUID", "PRODUCT_METRIC", "RATIO_LEFT", "RATIO_RIGHT", "PART_NUMBERS");
		List<ProductBundleTempVO> bundles = new ArrayList<ProductBundleTempVO>();
		for (List<String> row : file.rows(records)) {
			// The type is checked before the other columns, so its error is reported first.
			ProductBundleType type = bundleType(file, row.get(TYPE));
			// A sorted set: part numbers are upper-cased before they are added, so
			// "ab12cd3;AB12CD3" gives one entry. An empty column gives an empty set.
			Set<String> partNumbers = new TreeSet<String>();
			// Empty pieces, as in "A;;B" or a trailing ';', are skipped rather than rejected.
			for (String partNumber : row.get(PART_NUMBERS).split(";")) {
				if (!partNumber.trim().isEmpty()) {
					partNumbers.add(file.partNumber(partNumber.trim(), PART_NUMBERS, PART_NUMBER_LENGTH, PART_NUMBER_LENGTH));
				}
			}
			bundles.add(new ProductBundleTempVO(type,
					file.guid(row, BUNDLE_GUID),
					file.text(row, BUNDLE_NAME, TEXT_LENGTH),
					file.text(row, BUNDLE_METRIC, TEXT_LENGTH),
					file.guid(row, PRODUCT_GUID),
					file.text(row, PRODUCT_METRIC, TEXT_LENGTH),
					file.positiveNumber(row, RATIO_LEFT),
					file.positiveNumber(row, RATIO_RIGHT),
					partNumbers));
		}
		return bundles;
	}

	private static ProductBundleType bundleType(BundleCsvRecords file, String value) throws IBMSlmException {
		for (ProductBundleType type : ProductBundleType.values()) {
			// NONE is never accepted from the file; "flexpoint" matches FLEXPOINT.
			if (type != ProductBundleType.NONE && type.name().equals(value.toUpperCase(Locale.US))) {
				return type;
			}
		}
		throw file.invalid("BUNDLE_TYPE \"" + value + "\" is not FLEXPOINT or CLOUDPAK");
	}
}
