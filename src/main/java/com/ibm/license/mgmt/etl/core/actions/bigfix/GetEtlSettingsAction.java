/*
 * Reads the scoped ETL settings once, in the constructor, so a later change to the system settings
 * is not seen by an existing instance. When scoping is on, doAction then resolves the configured
 * site and analysis records for the datasource set through setDatasourceId. The remote-ID getters
 * return -1 unless isScopedEtlEnabled holds, and that needs the flag, both resolved records and a
 * positive property ID.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix;

import com.ibm.license.mgmt.bl.bigfix.DatasourceAnalysesBO;
import com.ibm.license.mgmt.bl.bigfix.DatasourceSiteBO;
import com.ibm.license.mgmt.dao.system.EtlSettings;
import com.ibm.license.mgmt.dao.system.SlmSystem;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Loads ETL settings
 */
public class GetEtlSettingsAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetEtlSettingsAction.class.getName();

	/**
	 * Input parameters
	 */
	private long datasourceId;

	/**
	 * Output parameters -- ETL Settings
	 */
	private boolean scopedEtlEnabled = false;
	private String scopedEtlBasedOn = null;
	private boolean isCustomSite = false;
	private String siteName = null;
	private String analysisName = null;
	/**
	 * -1 marks an unset property ID; isScopedEtlEnabled treats zero or any negative value as not
	 * configured.
	 */
	private long analysisPropertyId = -1;
	private String resultsTextMatch = null;

	private boolean overwriteOnMigration = false;

	private DatasourceSiteBO site = null;
	private DatasourceAnalysesBO analysis = null;

	public GetEtlSettingsAction() {
		loadProperties();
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

		// When the flag is off, nothing is looked up, so site and analysis stay null and
		// isScopedEtlEnabled reports false.
		if (scopedEtlEnabled) {

			this.site = DatasourceSiteBO.findByDatasourceAndNameAndCustom(datasourceId, siteName, isCustomSite);
			// A missing site is an error that aborts the run. A missing analysis is not: it only
			// leaves analysis null, which disables the scoped getters.
			if (this.site == null) {
				LT.error(CLASSNAME + "::" + METHOD + ": There are no " + ((isCustomSite) ? "custom " : "") + "site "
						+ siteName + " for datasource " + datasourceId + ".");
				throw new SlmException("CODDB2102E");
			}

			this.analysis = DatasourceAnalysesBO.findByDatasourceAndName(datasourceId, site.getOid(), analysisName);

			// In this mode the stored match text is treated as a site name and replaced by that
			// site's URL wrapped in percent signs, so a URL u becomes %u%. If no site has that
			// name, the text is kept as configured.
			if (scopedEtlBasedOn != null && scopedEtlBasedOn.equals("SITE_URL_FOR_SITE_NAME")) {
				DatasourceSiteBO siteTmp = DatasourceSiteBO.findByDatasourceAndName(datasourceId, resultsTextMatch);
				if (siteTmp != null && siteTmp.getVO() != null) {
					resultsTextMatch = "%" + siteTmp.getUrl() + "%";
				}
			}
		}

		LT.exit(CLASSNAME, METHOD);
	}

	public void setDatasourceId(long datasourceId) {
		this.datasourceId = datasourceId;
	}

	public boolean isScopedEtlEnabled() {
		// All four conditions must hold. The flag alone is not enough if the site or analysis did
		// not resolve or the property ID is unset.
		return scopedEtlEnabled && this.site != null && this.analysis != null && analysisPropertyId > 0;
	}

	/**
	 * Always check against isScopedEtlEnabled() first
	 * 
	 * @return remote ID of the site
	 */
	public long getSiteRemoteId() {
		if (!isScopedEtlEnabled()) {
			return -1;
		}

		return site.getRemoteId();
	}

	/**
	 * Always check against isScopedEtlEnabled() first
	 * 
	 * @return remote ID of the analysis
	 */
	public long getAnalysisRemoteId() {
		if (!isScopedEtlEnabled()) {
			return -1;
		}

		return analysis.getRemoteId();
	}

	/**
	 * Which values to use to match the results text
	 * 
	 * @return the configured setting, or null if not set
	 */
	public String getScopedEtlBasedOn() {
		return scopedEtlBasedOn;
	}

	/**
	 * Always check against isScopedEtlEnabled() first
	 * 
	 * @return property ID to match results to
	 */
	public long getAnalysisPropertyId() {
		return analysisPropertyId;
	}

	/**
	 * Always check against isScopedEtlEnabled() first
	 * 
	 * @return String to match results to according to Build Rule
	 */
	public String getResultsTextMatch() {
		if (!scopedEtlEnabled) {
			return null;
		}

		return resultsTextMatch;
	}

	/**
	 * 
	 * @return whether the feature is enabled
	 */
	public boolean isOverwriteOnMigration() {
		return overwriteOnMigration;
	}

	private void loadProperties() {
		SlmSystem system = SlmSystem.getInstance();
		String value = null;

		value = system.getEtlSetting(EtlSettings.scoped_etl_enabled);
		// Only the exact string "1" enables scoping, while the boolean settings below need the
		// exact string "true". Any other value, including null, leaves the default false.
		if (value != null && value.equals("1")) {
			this.scopedEtlEnabled = true;
		}

		value = system.getEtlSetting(EtlSettings.scoped_etl_site_is_custom);
		if (value != null && value.equals("true")) {
			this.isCustomSite = true;
		}

		value = system.getEtlSetting(EtlSettings.scoped_etl_based_on);
		if (value != null) {
			scopedEtlBasedOn = value;
		}

		value = system.getEtlSetting(EtlSettings.scoped_etl_overwrite_on_migration);
		if (value != null && value.equals("true")) {
			overwriteOnMigration = true;
		}

		value = system.getEtlSetting(EtlSettings.scoped_etl_site_name);
		if (value != null) {
			siteName = value;
		}

		value = system.getEtlSetting(EtlSettings.scoped_etl_analysis_name);
		if (value != null) {
			analysisName = value;
		}

		value = system.getEtlSetting(EtlSettings.scoped_etl_analysis_property_id);
		if (value != null) {
			// A non-numeric value makes Long.parseLong throw NumberFormatException, which escapes
			// the constructor.
			analysisPropertyId = Long.parseLong(value);
		}

		value = system.getEtlSetting(EtlSettings.scoped_etl_resultstext_match);
		if (value != null) {
			resultsTextMatch = value;
		}
	}
}
