/*
 * Looks up the stored connection record for one datasource. The caller sets the datasource ID,
 * runs the action, then reads the loaded record from the getter.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Compose BigFix connection properties (host, username, password)
 */
public class GetBigFixConnectionSettingsAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetBigFixConnectionSettingsAction.class.getName();

	/**
	 * Input
	 */
	private Long datasourceId = null;

	/**
	 * Output
	 */
	private DatasourceDatabaseBO datasourceDatabase;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
	 */
	@Override
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);

		// Until this runs, the getter returns null. The ID is a boxed Long, so an ID that was
		// never set is passed on to the loader as null.
		datasourceDatabase = DatasourceDatabaseBO.loadForDatasource(datasourceId);

		LT.exit(CLASSNAME, METHOD);
	}

	public void setDatasourceId(final Long datasourceId) {
		this.datasourceId = datasourceId;
	}

	public DatasourceDatabaseBO getDatasourceDatabase() {
		return datasourceDatabase;
	}

}
