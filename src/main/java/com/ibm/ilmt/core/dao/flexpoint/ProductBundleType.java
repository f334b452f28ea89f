package com.ibm.ilmt.core.dao.flexpoint;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Types of the product bundles (ibm.bundles.type, aggregated bundle_type). A product that is in no bundle
 * has the type NONE (-1: ReportDAO takes a type >= 0 for a bundle).
 */
public enum ProductBundleType {

	NONE((short) -1),
	FLEXPOINT((short) 1),
	CLOUDPAK((short) 2);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final short id;

	private ProductBundleType(short id) {
		this.id = id;
	}

	/**
	 * @return the type stored in the database
	 */
	public short getId() {
		return id;
	}
}
