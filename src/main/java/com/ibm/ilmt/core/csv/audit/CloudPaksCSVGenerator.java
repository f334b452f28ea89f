package com.ibm.ilmt.core.csv.audit;

import com.ibm.ilmt.core.dao.flexpoint.ProductBundleType;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * CSV report generator for cloud_paks.csv: the Cloud Paks applied in the snapshot, each with its
 * license peak, followed by the products counted in it with their own peaks and those peaks
 * converted to the metric of the Cloud Pak (as FlexpointsCSVGenerator does for FlexPoint bundles).
 */
public class CloudPaksCSVGenerator extends FlexpointsCSVGenerator {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String GENERATOR_NAME = "cloud_paks";

	/**
	 * @param bundleProductIds
	 *            the products that stand for the bundles of the snapshot
	 */
	public CloudPaksCSVGenerator(Locale locale, String encoding, boolean isWindows, long computerGroupId,
			Date startDate, Date endDate, Set<Long> bundleProductIds, TimeZone timeZone, Long sessionId) {
		// The rows and columns are those of flexpoints.csv, but only bundles of type CLOUDPAK are
		// reported and the sixth column takes the Cloud Pak value key. The file name is built from
		// GENERATOR_NAME as cloud_paks.csv.
		super(locale, encoding, isWindows, computerGroupId, startDate, endDate, bundleProductIds, timeZone, sessionId,
				GENERATOR_NAME, ProductBundleType.CLOUDPAK, "ColumnName.CloudPakValue");
	}
}
