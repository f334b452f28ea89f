/*
 * Base for importers that read question results for one property from a datasource's remote
 * database. execute must run first: it loads the last processed sequence for the configured class
 * name, using zero if there is none, then builds the map from remote to internal computer IDs, and
 * only then calls the subclass's doAction. Subclasses use getQuestionResultsStream to read records
 * after that sequence, getComputer to map each remote computer ID, and validateRecord to skip
 * incomplete rows. ETL settings and property IDs are loaded again on every stream request.
 */
package com.ibm.license.mgmt.etl.core.actions.bigfix;

import com.ibm.license.mgmt.bl.bigfix.DatasourceDatabaseBO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.bigfix.QuestionResultDAO;
import com.ibm.license.mgmt.etl.util.BigFixProperties;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Import data from the custom BigFix analysis
 */
public abstract class ImportBigFixQuestionResultsAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = ImportBigFixQuestionResultsAction.class.getName();

	/**
	 * Input parameters (see setters)
	 */
	private String propertyName = null;
	/**
	 * Key into the map of last processed sequences. Calling setClassName after construction
	 * changes which sequence the next execute loads.
	 */
	private String className = null;

	private DatasourceDatabaseBO datasource;
	private String siteName = null;

	/**
	 * Null until execute runs. getQuestionResultsStream passes it to the DAO, so calling that
	 * first sends a null sequence.
	 */
	private Long beginSequence;

	/**
	 * Maps computer remote ID to internal ID. It is null before execute, so getComputer would then
	 * throw NullPointerException.
	 */
	private Map<Long, Long> computers = null;

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public ImportBigFixQuestionResultsAction(BigFixProperties property, DatasourceDatabaseBO connectionSettings,
			String siteName) {
		this.propertyName = property.getPropertyName();
		this.className = property.getClassName();
		this.datasource = connectionSettings;
		this.siteName = siteName;
	}

	/**
	 * Does all data processing
	 * 
	 * @throws SlmException
	 */
	protected abstract void doAction() throws SlmException;

	/**
	 * Loads the begin sequence and the computers map, then runs doAction()
	 * 
	 * @throws SlmException
	 */
	public void execute() throws SlmException {
		final String METHOD = "execute";
		LT.enter(CLASSNAME, METHOD);

		// The sequence must be loaded before doAction, which reads it through
		// getQuestionResultsStream.
		beginSequence = getDatasourceSequence();
		LT.debug(CLASSNAME + "::" + METHOD + ": Getting map of computers.");
		GetComputersAction action = new GetComputersAction();
		action.setDatasourceId(getDatasourceId());
		action.execute();
		computers = action.getComputers();
		
		doAction();

		LT.exit(CLASSNAME, METHOD);
	}

	protected boolean validateRecord(long datasourceId, Long computerId,
			QuestionResultDAO.QuestionResultVO questionResult) {
		boolean result = true;

		// The checks run in order and stop at the first failure, so each skipped record logs only
		// one warning. A record with a computer ID and a non-null value passes.
		if (computerId == null) {
			LT.warning("Skipping import of computer data: Computer ID missing for datasource " + datasourceId + ".");
			result = false;
		} else if (questionResult == null) {
			LT.warning("Skipping import of computer data: No result data available. Datasource " + datasourceId
					+ " Computer " + computerId + ".");
			result = false;
		} else if (questionResult.getValue() == null) {
			LT.warning("Skipping import of computer data: Result data is empty. Datasource " + datasourceId
					+ " Computer " + computerId + ".");
			result = false;
		}

		return result;
	}

	protected Long getComputer(long computerRemoteId) throws SlmException {
		// Returns null for a remote ID that has no internal computer, which validateRecord treats
		// as a record to skip.
		return computers.get(computerRemoteId);
	}

	protected Long getDatasourceSequence() throws SlmException {
		GetDatasourceSequenceAction seqAction = new GetDatasourceSequenceAction();
		seqAction.setDatasourceId(datasource.getDatasourceId());
		seqAction.execute();
		Long beginSequence = seqAction.getBeginSequence(className);
		// No stored sequence for this class means nothing has been processed yet, so reading
		// starts from 0.
		if (beginSequence == null) {
			beginSequence = 0L;
		}
		return beginSequence;
	}

	protected long getDatasourceId() {
		return datasource.getDatasourceId();
	}

	protected GetEtlSettingsAction getEtlSettings() throws SlmException {
		GetEtlSettingsAction etlSettingsAction = new GetEtlSettingsAction();
		etlSettingsAction.setDatasourceId(datasource.getDatasourceId());
		etlSettingsAction.execute();

		return etlSettingsAction;
	}

	/**
	 * Get stream of records (QuestionResultVO) for the current datasource, property
	 * and class.
	 * <p>
	 * Includes scoped ETL support -- filter results by appropriate Site, Analysis,
	 * Property and modified text.
	 * 
	 * @return
	 * @throws SlmException
	 */
	protected Stream<QuestionResultDAO.QuestionResultVO> getQuestionResultsStream() throws SlmException {
		final String METHOD = "getQuestionResultsStream";
		LT.enter(CLASSNAME, METHOD);

		LT.debug(CLASSNAME + "::" + METHOD + ": Loading ETL settings.");
		GetEtlSettingsAction etlSettings = getEtlSettings();
		// Scoped mode needs the flag, a resolved site and analysis, and a positive property ID;
		// otherwise the plain query below is used.
		boolean scopeEnabled = etlSettings.isScopedEtlEnabled();
		
		// Get Property data
		LT.debug(CLASSNAME + "::" + METHOD + ": Loading datasource properties.");
		GetDatasourcePropertiesAction properties = new GetDatasourcePropertiesAction(datasource.getDatasourceId(),
				siteName, propertyName);
		properties.execute();
		// If the property's analysis is not active for this datasource, an empty stream is
		// returned without querying the database.
		if (!(properties.isSuccess())) {
			LT.debug(CLASSNAME + "::" + METHOD + ": Property was not found.");
			return Stream.empty();
		}

		Stream<QuestionResultDAO.QuestionResultVO> qrStream = Stream.<QuestionResultDAO.QuestionResultVO>empty();
		QuestionResultDAO qrDAO = DAOFactory.getOrCreate(QuestionResultDAO.class);

		// Both branches use the same connection, starting sequence and property IDs. The scoped
		// call adds the configured site, analysis, property ID and match text as a further filter.
		if (scopeEnabled) {
			LT.debug(CLASSNAME + "::" + METHOD + ": Start streaming question results for scoped ETL.");
			qrStream = qrDAO.getQuestionResultsStream(datasource.getHost(), datasource.getDatabase(),
					datasource.getUsername(), datasource.getPassword(), datasource.getDatabaseType(),
					datasource.getPort(), datasource.isWindowsAuthenticated(), beginSequence,
					properties.getSiteRemoteId(), properties.getAnalysisRemoteId(), properties.getPropertyRemoteId(),
					etlSettings.getSiteRemoteId(), etlSettings.getAnalysisRemoteId(),
					etlSettings.getAnalysisPropertyId(), etlSettings.getResultsTextMatch());
		} else {
			LT.debug(CLASSNAME + "::" + METHOD + ": Start streaming question results.");
			qrStream = qrDAO.getQuestionResultsStream(datasource.getHost(), datasource.getDatabase(),
					datasource.getUsername(), datasource.getPassword(), datasource.getDatabaseType(),
					datasource.getPort(), datasource.isWindowsAuthenticated(), beginSequence,
					properties.getSiteRemoteId(), properties.getAnalysisRemoteId(), properties.getPropertyRemoteId());
		}
		
		LT.exit(CLASSNAME, METHOD);
		
		return qrStream;
	}

}
