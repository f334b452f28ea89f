package com.ibm.license.mgmt.dao.autobundling;

import com.ibm.license.mgmt.dao.DAO;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * DAO for rule exclusions.
 */
public class RuleColocationExcludeDAO extends DAO {

	/** Copyright information */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Table name */
	private static final String TABLE_NAME = "adm.rule_coloc_exclude";

	/** Fields retrieved by the SQL_ALL string */
	private static final String SQL_ALL = "type, rule_type, reg_ex "; //$NON-NLS-1$
	
	/**
	 * The type of exclusion - the database contains the value of one the fields.
	 */
	public enum ColocationExcludeType {
		/**
		 * MATCHES always returns false here. Its test uses the pattern compiled once in
		 * ColocationExcludeVO, and isExcludeApplicableToComponentName never calls this method for
		 * MATCHES.
		 */
		MATCHES((short)1) {			
			@Override
			public boolean isExcludeApplicableToExpression(final String expression, final String argument) {
				// Note that this method should not be used for MATCH
				return false;
			}
		}, 
		/**
		 * STARTS_WITH, CONTAINS and EQUALS compare the stored expression as literal,
		 * case-sensitive text against the component name. No regular expression is involved.
		 */
		STARTS_WITH((short)2) {
			@Override
			public boolean isExcludeApplicableToExpression(final String expression, final String argument) {
				return argument.startsWith(expression);
			}
		},
		CONTAINS((short)3) {
			@Override
			public boolean isExcludeApplicableToExpression(final String expression, final String argument) {
				return argument.contains(expression);
			}
		}, 
		EQUALS((short)4) {
			@Override
			public boolean isExcludeApplicableToExpression(final String expression, final String argument) {
				return argument.equals(expression);
			}
		};
		
		/**
		 * This is the short stored in the type column. It must stay in step with the cases in
		 * getEnumByValue.
		 */
		private short dbValue;
		
		private ColocationExcludeType(short dbValue) {
			this.dbValue = dbValue;
		}
		
		/**
		 * Get the value for storing this enum type in the database.
		 * @return the database value
		 */
		public short getDbValue() {
			return dbValue;
		}
		
		/**
		 * Tests if the given exclude expression is applicable to the given component name.
		 * Note that this method cannot be used if the type of this exclude is MATCHES because this uses
		 * a compiled pattern in ColocationExcludeVO.isExcludeApplicableToComponentName(componentName);
		 * @param expression the expression of this exclude
		 * @param componentName the given component name
		 * @return true if the given exclude expression is applicable to the given component name
		 */
		public abstract boolean isExcludeApplicableToExpression(final String expression, final String componentName);
		
		/**
		 * Get the enum for a value from the database
		 * @param value The value retrieved from the database
		 * @return An enum for the colocation rule exclude type. If value is invalid, will default     
		 *         to EQUALS.
		 */
		public static ColocationExcludeType getEnumByValue(short value) {
			// Unknown stored values fall back to EQUALS, so an unrecognised row becomes an
			// exact-match exclude instead of failing the read. When adding a constant, add its
			// value here too.
			switch(value) {
				case 1: return MATCHES;
				case 2: return STARTS_WITH;
				case 3: return CONTAINS;
				case 4: return EQUALS;
				default: return EQUALS;
			}
		}
	}
	
	/**
	 * The type of rule
	 */
	public enum ColocationExcludeRuleType {
		/**
		 * Rows with rule type ALL are returned for every requested rule type, because
		 * SQL_GET_EXCLUDES_BY_RULE_TYPE builds ALL's value (1) into the query text.
		 */
		ALL                 ((short)1),
		COLOCATION_AGENT    ((short)2),
		COLOCATION_SYSTEM   ((short)3);
				
		private short dbValue;
		
		private ColocationExcludeRuleType(short dbValue) {
			this.dbValue = dbValue;
		}
		
		/**
		 * Get the value for storing this enum type in the database.
		 * @return the database value
		 */
		public short getDbValue() {
			return dbValue;
		}
		
		/**
		 * Get the enum for a value from the database
		 * @param value The value retrieved from the database
		 * @return An enum for the colocation rule exclude rule type. If value is invalid, will default     
		 *         to ALL.
		 */
		public static ColocationExcludeRuleType getEnumByValue(short value) {
			// Unknown stored values fall back to ALL, so such an exclude applies to every rule
			// type.
			switch(value) {
				case 1: return ALL;
				case 2: return COLOCATION_AGENT;
				case 3: return COLOCATION_SYSTEM;	
				default: return ALL;
			}
		}
	}
	
	/**
	 * One exclude row. Fields are fixed at construction, and the pattern is compiled at most once
	 * here and reused for every component name tested. The pattern stays null for non-MATCHES
	 * types and for a regex that fails to compile.
	 */
	public static class ColocationExcludeVO {		
		private final ColocationExcludeRuleType ruleType;
		private final ColocationExcludeType type;
		private final String regEx;
		private Pattern pattern;
		
		public ColocationExcludeVO(final ColocationExcludeRuleType ruleType, final ColocationExcludeType type, final String regEx) {
			this.ruleType = ruleType;
			this.type = type;
			this.regEx = regEx;
			// Only MATCHES compiles a pattern. A syntax error is logged and swallowed so one bad
			// row does not stop the other excludes from loading. That exclude then matches
			// nothing.
			if(ColocationExcludeType.MATCHES.equals(type)) {
				try {
					pattern = Pattern.compile(regEx); // Note that a compilation is slow; try to only compile once.
				} catch (PatternSyntaxException pse) {
					LT.trace(this.getClass().getName(), "ColocationExcludeVO", //$NON-NLS-1$
							"WARNING - Pattern Syntax error in colocation exclude for regex:" + regEx + ". Exception message:" + pse.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
	
			}
		}
		
		/**
		 * Create a description for this colocation exclude
		 */
		public String toString() {
			final StringBuilder sb = new StringBuilder("ColocationExcludeVO"); //$NON-NLS-1$
			sb.append(" type="); //$NON-NLS-1$
			sb.append(type);
			sb.append(" ruleType="); //$NON-NLS-1$
			sb.append(ruleType);
			sb.append(" regEx=");  //$NON-NLS-1$
			sb.append(regEx);
			return sb.toString();
		}
		
		/**
		 * Tests if this colocation exclude is applicable to the given component name.
		 * This method may be faster because it does not need to compile a pattern.
		 * @param componentName the given component name
		 * @return true if this exclude is applicable to the given component name
		 */
		public boolean isExcludeApplicableToComponentName(final String componentName) {
			// A null component name is never excluded.
			boolean result = false;
			if(componentName != null) {
				if(ColocationExcludeType.MATCHES.equals(type)) {
					if(pattern != null) { // Note: after a PatternSyntaxException, the pattern will be null.
						final Matcher matcher = pattern.matcher(componentName);
						result = matcher.matches();  // This _matches_ method forces the whole input sequence to be matched against the pattern
					}
				} else {
					// For non-regex types, regEx is used as plain text rather than as a pattern.
					result = type.isExcludeApplicableToExpression(regEx, componentName);
				}
			}
			return result; 
		}
		
		/**
		 * Get the ruleType the colocation exclude is applied for
		 * @return the ruletype
		 */
		public ColocationExcludeRuleType getRuleType() {
			return ruleType;
		}
		
		/**
		 * Get the type of the colocation exclude
		 * @return the type of the colocation exclude
		 */
		public ColocationExcludeType getType() {
			return type;
		}
		
		/**
		 * The regular expression to test for exclusion applicability 
		 * @return  The regular expression to test for exclusion applicability 
		 */
		public String getRegEx() {
			return regEx;
		}
		
		/**
		 * Lightweight compilation of the the regular expression to test for exclusion applicability
		 * @return  Lightweight compilation of the the regular expression to test for exclusion applicability
		 */
		public Pattern getPattern() {
			return pattern;
		}
	}

	/** Retrieve the colocation exclusion rules defined in adm.rule_coloc_exclude table for ALL and a given rule type */
	private static final String SQL_GET_EXCLUDES_BY_RULE_TYPE = "select " + SQL_ALL
			+ " from " + TABLE_NAME + " "
			+ "where rule_type = " + ColocationExcludeRuleType.ALL.getDbValue() + " or rule_type = ? "
			;
	
	/**
	 * Gets all the exclude rules for a particular rule type
	 * @param ruleTypeArg the rule type the exclude is applicable to
	 * @return List of ColocationExcludeVO where the type has been determined by reading the appropriate 
	 *         table
	 */
	public List<ColocationExcludeVO> getExcludesForRule(final ColocationExcludeRuleType ruleTypeArg) throws SlmException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<ColocationExcludeVO> result = new ArrayList<ColocationExcludeVO>();
		// A null rule type returns an empty list without querying the database.
		if(ruleTypeArg == null) {
			return result;
		}
		try {
			connection = getConnection();
			stmt = connection.prepareStatement(SQL_GET_EXCLUDES_BY_RULE_TYPE); 
			// Binds the requested rule type. Rows for ALL come back as well, so passing ALL
			// returns only the ALL rows.
			DBUtility.setShort(stmt, 1, ruleTypeArg.getDbValue());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are read by position in SQL_ALL order: type, rule_type, reg_ex.
				final short type = DBUtility.getShort(rs, 1);
				final short ruleType = DBUtility.getShort(rs, 2);
				final String regEx = DBUtility.getString(rs, 3);						
				// Stored shorts go through getEnumByValue, so out-of-range values default instead
				// of throwing.
				result.add(new ColocationExcludeVO(ColocationExcludeRuleType.getEnumByValue(ruleType), 
						ColocationExcludeType.getEnumByValue(type), 
						regEx));
			}
		} catch (SQLException e) {
			// Any SQL failure is rethrown as SlmException, and rows read so far are discarded.
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(stmt);
			DBUtility.close(rs);
		}
		return result;

	}	

}
