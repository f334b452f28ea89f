package com.ibm.license.mgmt.vmmanager.kvm.rhevm.model;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans.API;

/**
 * What a RHEV-M manager tells about itself through the REST API version 3.
 */
public class RhevmInfo extends ManagerInfo {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the API version this information is read through */
	private static final String API_VERSION = "3"; //$NON-NLS-1$

	/**
	 * Takes the product information of the API entry point.
	 * 
	 * @throws VmManagerException CODVM0002E when the entry point has no product information (the
	 *         address is not that of the API) or names a version before 3, which has no such API
	 */
	public void checkProductInfo(API.ProductInfo productInfo) throws VmManagerException {
		// An answer that is not the entry point unmarshals with no product information, and any
		// missing level stays null, so each level is checked.
		if (productInfo == null || productInfo.getVersion() == null || productInfo.getVersion().getMajor() == null) {
			throw new VmManagerException("CODVM0002E", new Object[] { "No product information in the RHEV-M API entry point" }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		API.Version version = productInfo.getVersion();
		// A missing minor counts as 0, so major 3 with no minor gives "3.0", and major 3 with
		// minor 6 gives "3.6".
		String shortVersion = version.getMajor() + "." + (version.getMinor() == null ? 0 : version.getMinor()); //$NON-NLS-1$
		// This is reached only with a non-null major, so unboxing it cannot throw.
		if (version.getMajor() < 3) {
			throw new VmManagerException("CODVM0002E", new Object[] { "Unsupported RHEV-M version " + shortVersion }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setManagerName(productInfo.getName());
		setDescription(productInfo.getVendor());
		// The short version is used when full_version is absent.
		setVersion(productInfo.getFullVersion() == null ? shortVersion : productInfo.getFullVersion());
		setShortVersion(shortVersion);
		setApiVersion(API_VERSION);
	}
}
