/*
 * Streams BigFix property results (computer id, result text, plural and failure flags) straight
 * from a BigFix database. The caller passes the connection details and database type. Each query
 * fetches rows for one site, analysis and property whose sequence is above a starting sequence,
 * and it skips computers flagged IsDeleted. The scoped variant also keeps only computers whose
 * result for a second property contains a given text. Before execution, each query's markers are
 * replaced with database-specific text. The query then runs through streamQuery, and every row is
 * mapped by createVOFromResultSet.
 */
package com.ibm.license.mgmt.dao.bigfix;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.stream.Stream;

public class QuestionResultDAO extends DAO implements IBigFixDAO
{
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Markers in the SQL text are replaced before execution with text from withUrBigFixDB2 and
	 * withUrBigFixMSSQL for the given dbType. The MSSQL marker follows each joined table name; the
	 * DB2 marker ends the statement.
	 */
	private static final String WITH_UR_DB2_PLACEHOLDER = "%WITH_UR_DB2%";
	private static final String WITH_UR_MSSQL_PLACEHOLDER = "%WITH_UR_MSSQL%";

	
	private static final String SQL_GET_DATASOURCE_RESULTS = 
		  " SELECT"
		+ "    p.ComputerID AS computer_remote_id,"
		+ "    p.ResultsText AS value,"
		+ "    p.IsPlural AS plural,"
		+ "    p.IsFailure AS failure"
		+ "  FROM dss.property_results_unicode p"
		+ "  JOIN dbo.COMPUTERS c %WITH_UR_MSSQL% ON p.ComputerID = c.ComputerID"
		+ "  WHERE"
		+ "    p.SiteID = ? AND"
		+ "    p.AnalysisID = ? AND"
		+ "    p.PropertyID = ? AND"
		+ "    p.Sequence > ? AND"
		+ "    c.IsDeleted = 0 %WITH_UR_DB2%";
	
	
	public Stream<QuestionResultVO> getQuestionResultsStream(String host, String database, String user, String pass, 
			DatasourceDatabaseType dbType, Long port, boolean windowsAuthenticated,
			Long beginSequence, long siteId, long analysisId, long propertyId) throws SlmException
	{
		// replaceAll treats the marker as a regular expression. % has no special meaning there, so
		// the marker is matched literally, and every occurrence of the MSSQL marker is replaced.
		String sql = SQL_GET_DATASOURCE_RESULTS
				.replaceAll(WITH_UR_DB2_PLACEHOLDER, withUrBigFixDB2(dbType))
				.replaceAll(WITH_UR_MSSQL_PLACEHOLDER, withUrBigFixMSSQL(dbType));
		
		// streamQuery receives the BigFix connection, the finished SQL, a binder for the four
		// placeholders and a mapper that turns each row into a QuestionResultVO.
		return streamQuery(getConnectionToBigFixDB(host, database, user, pass, dbType, port, windowsAuthenticated),
				sql,
				(PreparedStatement stmt) -> {
					int i = 1;
					DBUtility.setLong(stmt, i++, siteId);
					DBUtility.setLong(stmt, i++, analysisId);
					DBUtility.setLong(stmt, i++, propertyId);
					DBUtility.setLong(stmt, i++, beginSequence);
				},
				(ResultSet rs) -> 
					(QuestionResultVO) createVOFromResultSet(rs));
	}
	
	
	/**
	 * Returns the same columns as the unscoped query, limited to computers whose result for a
	 * scoping property contains a text. The first branch matches that text in QUESTIONRESULTS. The
	 * second matches it in LONGQUESTIONRESULTS, but only where the QUESTIONRESULTS row with the
	 * same site, analysis, property and computer has a null ResultsText. A row qualifies if either
	 * sequence is above the start. UNION ALL keeps any duplicates between the branches.
	 */
	private static final String SQL_GET_DATASOURCE_RESULTS_FOR_SCOPED_ETL = 
		  " SELECT"
		+ "    p.ComputerID AS computer_remote_id,"
		+ "    p.ResultsText AS value,"
		+ "    p.IsPlural AS plural,"
		+ "    p.IsFailure AS failure"
		+ "  FROM dss.property_results_unicode p"
		+ "  JOIN dbo.COMPUTERS c %WITH_UR_MSSQL% ON p.ComputerID = c.ComputerID"
		+ "  JOIN dbo.QUESTIONRESULTS r %WITH_UR_MSSQL% ON c.ComputerID = r.ComputerID"
		+ "  WHERE"
		+ "    p.SiteID = ? AND"
		+ "    p.AnalysisID = ? AND"
		+ "    p.PropertyID = ? AND"
		+ "    (p.Sequence > ? OR r.Sequence > ?) AND"
		+ "    c.IsDeleted = 0 AND"
		+ "    r.SiteID = ? AND"
		+ "    r.AnalysisID = ? AND"
		+ "    r.PropertyID = ? AND"
		+ "    r.ResultsText LIKE ?"
		+ "  UNION ALL"
		+ "  SELECT"
		+ "    p.ComputerID AS computer_remote_id,"
		+ "    p.ResultsText AS value,"
		+ "    p.IsPlural AS plural,"
		+ "    p.IsFailure AS failure"
		+ "  FROM dss.property_results_unicode p"
		+ "  JOIN dbo.COMPUTERS c %WITH_UR_MSSQL% ON p.ComputerID = c.ComputerID"
		+ "  JOIN dbo.LONGQUESTIONRESULTS r %WITH_UR_MSSQL% ON c.ComputerID = r.ComputerID"
		+ "  JOIN dbo.QUESTIONRESULTS qr %WITH_UR_MSSQL% ON"
		+ "    r.SiteID = qr.SiteID AND"
		+ "    qr.ResultsText IS NULL AND"
		+ "    r.AnalysisID = qr.AnalysisID AND"
		+ "    r.PropertyID = qr.PropertyID AND"
		+ "    r.ComputerID = qr.ComputerID"
		+ "  WHERE"
		+ "    p.SiteID = ? AND"
		+ "    p.AnalysisID = ? AND"
		+ "    p.PropertyID = ? AND"
		+ "    (p.Sequence > ? OR qr.Sequence > ?) AND"
		+ "    c.IsDeleted = 0 AND"
		+ "    r.SiteID = ? AND"
		+ "    r.AnalysisID = ? AND"
		+ "    r.PropertyID = ? AND"
		+ "    r.ResultsText LIKE ? %WITH_UR_DB2%";
	
	
	/**
	 * Binds eighteen placeholders, nine per branch in identical order: site, analysis, property,
	 * the starting sequence twice, the three scoping ids, then the text pattern.
	 */
	public Stream<QuestionResultVO> getQuestionResultsStream(String host, String database, String user, String pass, 
			DatasourceDatabaseType dbType, Long port, boolean windowsAuthenticated,
			Long beginSequence, long siteId, long analysisId, long propertyId, 
			long scopedEtlSiteRemoteId, long scopedEtlAnalysisRemoteId, long scopedEtlAnalysisPropertyId,
			String scopedEtlResultsTextMatch) throws SlmException
	{
		String sql = SQL_GET_DATASOURCE_RESULTS_FOR_SCOPED_ETL
				.replaceAll(WITH_UR_DB2_PLACEHOLDER, withUrBigFixDB2(dbType))
				.replaceAll(WITH_UR_MSSQL_PLACEHOLDER, withUrBigFixMSSQL(dbType));
		
		return streamQuery(getConnectionToBigFixDB(host, database, user, pass, dbType, port, windowsAuthenticated),
				sql,
				(PreparedStatement stmt) -> {
					int i = 1;
					DBUtility.setLong(stmt, i++, siteId);
					DBUtility.setLong(stmt, i++, analysisId);
					DBUtility.setLong(stmt, i++, propertyId);
					// Bound twice because the OR compares the same start value with both the
					// property sequence and the scoping result sequence.
					DBUtility.setLong(stmt, i++, beginSequence);
					DBUtility.setLong(stmt, i++, beginSequence);
					DBUtility.setLong(stmt, i++, scopedEtlSiteRemoteId);
					DBUtility.setLong(stmt, i++, scopedEtlAnalysisRemoteId);
					DBUtility.setLong(stmt, i++, scopedEtlAnalysisPropertyId);
					// Wrapping the match text in % lets LIKE find it anywhere; for example "abc"
					// becomes "%abc%". DB2 gets a plain string, and other database types get a
					// national-character string through setNString.
					if (dbType == DatasourceDatabaseType.db2)
					{
						stmt.setString(i++, "%" + scopedEtlResultsTextMatch + "%");
					}
					else
					{
						stmt.setNString(i++, "%" + scopedEtlResultsTextMatch + "%");
					}
					// The second branch repeats the same nine values in the same order.
					DBUtility.setLong(stmt, i++, siteId);
					DBUtility.setLong(stmt, i++, analysisId);
					DBUtility.setLong(stmt, i++, propertyId);
					DBUtility.setLong(stmt, i++, beginSequence);
					DBUtility.setLong(stmt, i++, beginSequence);
					DBUtility.setLong(stmt, i++, scopedEtlSiteRemoteId);
					DBUtility.setLong(stmt, i++, scopedEtlAnalysisRemoteId);
					DBUtility.setLong(stmt, i++, scopedEtlAnalysisPropertyId);
					if (dbType == DatasourceDatabaseType.db2)
					{
						stmt.setString(i++, "%" + scopedEtlResultsTextMatch + "%");
					}
					else
					{
						stmt.setNString(i++, "%" + scopedEtlResultsTextMatch + "%");
					}
				},
				(ResultSet rs) -> 
					(QuestionResultVO) createVOFromResultSet(rs));
	}
	
	
	/**
	 * Reads the four columns by position, so both queries must keep the computer id, value, plural
	 * and failure columns in this order.
	 */
	@Override
	protected PersistentVO createVOFromResultSet(ResultSet rs) throws SQLException 
	{
		QuestionResultVO vo = new QuestionResultVO();
		int i = 1;
		vo.setComputerRemoteId(DBUtility.getLong(rs, i++));
		vo.setValue(DBUtility.getString(rs, i++));
		vo.setPlural(DBUtility.getBoolean(rs, i++));
		vo.setFailure(DBUtility.getBoolean(rs, i++));
		
		return vo;
	}

	
	/**
	 * Holds one property result for one computer. The two-argument constructor leaves plural and
	 * failure false.
	 */
	public static class QuestionResultVO extends PersistentVO
	{
		private long computerRemoteId;
		private String value;
		private boolean plural;
		private boolean failure;
		
		public QuestionResultVO() {}
		
		public QuestionResultVO(long computerRemoteId, String value)
		{
			this.computerRemoteId = computerRemoteId;
			this.value = value;
		}
		
		public long getComputerRemoteId()
		{
			return computerRemoteId;
		}
		public void setComputerRemoteId(long computerRemoteId)
		{
			this.computerRemoteId = computerRemoteId;
		}
		public String getValue()
		{
			return value;
		}
		public void setValue(String value)
		{
			this.value = value;
		}
		public boolean isPlural()
		{
			return plural;
		}
		public void setPlural(boolean plural)
		{
			this.plural = plural;
		}
		public boolean isFailure()
		{
			return failure;
		}
		public void setFailure(boolean failure)
		{
			this.failure = failure;
		}

		@Override
		public String toString()
		{
			return "QuestionResultVO [computerRemoteId=" + computerRemoteId + ", value=" + value + ", plural=" + plural
					+ ", failure=" + failure + "]";
		}
		
		
	}
}
