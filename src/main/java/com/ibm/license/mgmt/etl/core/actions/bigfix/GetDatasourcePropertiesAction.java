/*
 * Resolves the remote site, analysis and property IDs recorded for one datasource, site name and
 * property name, all given to the constructor. doAction does a single lookup. On a match it copies
 * the three IDs into fields and sets the success flag; on a miss it logs that the analysis is not
 * active and sets the flag false. Callers must check isSuccess before reading the ID getters,
 * because a miss does not update the IDs, and on a fresh instance they stay zero.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix;

import com.ibm.license.mgmt.bl.bigfix.DatasourcePropertyBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Get the remote IDs of the BigFix site, analysis and property for the
 * specified datasource, site and property name.
 */
public class GetDatasourcePropertiesAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetDatasourcePropertiesAction.class.getName();

	/**
	 * Input parameters
	 */
	private long datasourceId;
	private String siteName;
	private String propertyName;

	/**
	 * Output parameters
	 */
	private boolean success = false;
	private long analysisRemoteId;
	private long siteRemoteId;
	private long propertyId;

	/**
	 * 
	 * @param datasourceId
	 * @param siteName
	 * @param propertyName
	 */
	public GetDatasourcePropertiesAction(final long datasourceId, final String siteName, final String propertyName) {
		this.datasourceId = datasourceId;
		this.siteName = siteName;
		this.propertyName = propertyName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
	 */
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);

		final DatasourcePropertyBO propertyBO = DatasourcePropertyBO
				.findByDatasourceSiteAndPropertyName(datasourceId, siteName, propertyName);

		// A null result means nothing matches the three inputs. The method returns early, so the
		// ID fields are left untouched.
		if (propertyBO == null) {
			LT.info(CLASSNAME + "::" + METHOD + ": Analysis " + propertyName + " from " + siteName
					+ " has not been activated for datasource id " + datasourceId + ".");
			success = false;
			return;
		}

		propertyId = propertyBO.getPropertyRemoteId();
		analysisRemoteId = propertyBO.getAnalysisRemoteId();
		siteRemoteId = propertyBO.getSiteRemoteId();
		LT.debug(CLASSNAME + "::" + METHOD + ": Retrieved data: propertyId=" + propertyId + ", analysesRemoteId="
				+ analysisRemoteId + ", siteRemoteId=" + siteRemoteId + ".");

		// The flag is set only after all three IDs are copied, so a true flag means every getter
		// holds a looked-up value.
		success = true;

		LT.exit(CLASSNAME, METHOD);
	}

	public boolean isSuccess() {
		return success;
	}

	public long getPropertyRemoteId() {
		return propertyId;
	}

	public long getAnalysisRemoteId() {
		return analysisRemoteId;
	}

	public long getSiteRemoteId() {
		return siteRemoteId;
	}

}
