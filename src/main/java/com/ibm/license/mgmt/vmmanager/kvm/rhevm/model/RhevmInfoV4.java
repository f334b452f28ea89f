package com.ibm.license.mgmt.vmmanager.kvm.rhevm.model;

import com.ibm.ilmt.core.util.vmmanager.exception.VmManagerException;
import com.ibm.ilmt.core.util.vmmanager.model.ManagerInfo;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.vmmanager.kvm.rhevm.beans_v4.Api;

/**
 * What an oVirt / RHV manager tells about itself through the REST API version 4.
 */
public class RhevmInfoV4 extends ManagerInfo {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** the API version this information is read through */
	private static final String API_VERSION = "4"; //$NON-NLS-1$

	/**
	 * Takes the product information of the API entry point.
	 * 
	 * @throws VmManagerException CODVM0002E when the entry point has no product information (the
	 *         address is not that of the API) or names a version before 4, which has no such API
	 */
	public void checkProductInfo(Api.ProductInfo productInfo) throws VmManagerException {
		// An answer that is not the entry point unmarshals with no product information, and any
		// missing level stays null, so each level is checked.
		if (productInfo == null || productInfo.getVersion() == null || productInfo.getVersion().getMajor() == null) {
			throw new VmManagerException("CODVM0002E", new Object[] { "No product information in the oVirt API entry point" }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Api.Version version = productInfo.getVersion();
		// A missing minor counts as 0, so major 4 with no minor gives "4.0", and major 4 with
		// minor 3 gives "4.3".
		String shortVersion = version.getMajor() + "." + (version.getMinor() == null ? 0 : version.getMinor()); //$NON-NLS-1$
		// This is reached only with a non-null major, so unboxing it cannot throw.
		if (version.getMajor() < 4) {
			throw new VmManagerException("CODVM0002E", new Object[] { "Unsupported oVirt version " + shortVersion }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setManagerName(productInfo.getName());
		setDescription(productInfo.getVendor());
		// Unlike version 3, full_version is read from inside version; the short version is used
		// when it is absent.
		setVersion(version.getFullVersion() == null ? shortVersion : version.getFullVersion());
		setShortVersion(shortVersion);
		setApiVersion(API_VERSION);
	}
}
