package com.ibm.ilmt.core.beans.csv;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Date;

/**
 * A row of flexpoints.csv and cloud_paks.csv: a product bundle (FlexPoint bundle or Cloud Pak) or
 * a product counted in one, with its license peak and that peak in the bundle's metric.
 */
public class ProductBundleReportBean {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Every field is final, so a row is fixed once built. The Date, though, is the caller's own
	 * object and is not copied.
	 */
	private final String publisherName;
	private final String importedPartNumbers;
	private final String productName;
	private final long quantity;
	private final long flexpointQuantity;
	private final int metricTypeId;
	private final long bundleId;
	private final String bundleName;
	private final boolean recalcNeeded;
	private final Date quantityPeakDate;

	/**
	 * @param quantity the license peak of the product in its own metric (-1: no data)
	 * @param flexpointQuantity the peak converted to the metric of the bundle, -1 for the bundle's own row
	 * @param bundleId the bundle the product is counted in, 0 for the row of the bundle itself
	 * @param quantityPeakDate the day of the peak
	 */
	public ProductBundleReportBean(String publisherName, String importedPartNumbers, String productName, long quantity,
			long flexpointQuantity, int metricTypeId, long bundleId, String bundleName, boolean recalcNeeded,
			Date quantityPeakDate) {
		// The values are stored unchecked. The sentinels -1 (quantity, flexpointQuantity) and 0
		// (bundleId) pass through unchanged.
		this.publisherName = publisherName;
		this.importedPartNumbers = importedPartNumbers;
		this.productName = productName;
		this.quantity = quantity;
		this.flexpointQuantity = flexpointQuantity;
		this.metricTypeId = metricTypeId;
		this.bundleId = bundleId;
		this.bundleName = bundleName;
		this.recalcNeeded = recalcNeeded;
		this.quantityPeakDate = quantityPeakDate;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public String getImportedPartNumbers() {
		return importedPartNumbers;
	}

	public String getProductName() {
		return productName;
	}

	public long getQuantity() {
		// -1 means no data, so it must be left out of any sum or comparison.
		return quantity;
	}

	public long getFlexpointQuantity() {
		// -1 on the bundle's own row. Only the rows of the products inside the bundle carry a
		// converted quantity.
		return flexpointQuantity;
	}

	public int getMetricTypeId() {
		return metricTypeId;
	}

	public long getBundleId() {
		// 0 marks the row of the bundle itself rather than a product in it.
		return bundleId;
	}

	public String getBundleName() {
		return bundleName;
	}

	public boolean isRecalcNeeded() {
		return recalcNeeded;
	}

	public Date getQuantityPeakDate() {
		return quantityPeakDate;
	}
}
