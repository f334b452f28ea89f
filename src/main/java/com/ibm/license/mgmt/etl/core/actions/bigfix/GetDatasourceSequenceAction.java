package com.ibm.license.mgmt.etl.core.actions.bigfix;

import com.ibm.license.mgmt.bl.bigfix.DatasourceSequenceBO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Map;

/**
 * Loads map of last processed sequences 
 */
public class GetDatasourceSequenceAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetDatasourceSequenceAction.class
			.getName();

	/**
	 * Input parameters
	 */
	private long datasourceId;

	/**
	 * Output parameters: last processed sequences
	 * <p>
	 * Map<"DATABASE_OBJECT_CLASS_NAME", Sequence#>
	 */
	private Map<String, Long> lastSequences = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.license.mgmt.etl.core.actions.AbstractAction#doAction()
	 */
	protected void doAction() throws SlmException {
		final String METHOD = "doAction";
		LT.enter(CLASSNAME, METHOD);

		// Keys are DatabaseObject class names and values are the last processed sequence numbers.
		lastSequences = DatasourceSequenceBO.loadLastSequences(datasourceId);

		LT.exit(CLASSNAME, METHOD);
	}

	public void setDatasourceId(long datasourceId) {
		this.datasourceId = datasourceId;
	}

	/**
	 * Returns last processed sequence# for the specified DatabaseObject
	 * 
	 * @param className
	 *            DatabaseObject CLASSNAME
	 * @return {@link Long}
	 */
	public Long getBeginSequence(String className) {
		// Call this only after execution, because lastSequences is null until then. A class with
		// no stored sequence yields null, which ImportBigFixQuestionResultsAction turns into 0.
		return lastSequences.get(className);
	}

}
