package com.ibm.ilmt.core;

import com.ibm.ilmt.common.util.constants.ProcessorTypeValues;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.DbAccess;
import com.ibm.license.mgmt.dao.aggregation.AggregationGroup;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.SqlUtility;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings of the import core. SlmSystem hands on the system properties the core reads
 * (ILMTCorePropertyNames), the number of database cores and the day the database was created;
 * the core reads them here. The server tag templates and the default PVU rate are applied to the
 * servers stored in the database.
 */
public class ILMTCoreSettings extends DbAccess {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = ILMTCoreSettings.class.getName();

	/**
	 * Eagerly built singleton; the constructor is private.
	 */
	private static final ILMTCoreSettings INSTANCE = new ILMTCoreSettings();

	/** template of the tags of the servers reported by a VM manager */
	private static final String MANAGED_SERVER_TAG_TEMPLATE = "managedServerTagTemplate";

	/** template of the tags of the servers not reported by a VM manager */
	private static final String STANDALONE_SERVER_TAG_TEMPLATE = "standaloneServerTagTemplate";

	/** placeholder of the serial number of the server (adm.node.name); every template holds it */
	private static final String SERVER_NAME_PLACEHOLDER = "{name}";

	/** placeholders of a server tag template and the adm.node columns they stand for */
	private static final Map<String, String> SERVER_TAG_PLACEHOLDERS = new HashMap<String, String>();
	static {
		// Keys are matched exactly, so "{Name}" is an unknown placeholder and the template is
		// rejected.
		SERVER_TAG_PLACEHOLDERS.put(SERVER_NAME_PLACEHOLDER, "name");
		SERVER_TAG_PLACEHOLDERS.put("{manufacturer}", "hardware_manufacturer");
		SERVER_TAG_PLACEHOLDERS.put("{model}", "hardware_model");
		SERVER_TAG_PLACEHOLDERS.put("{type}", "hardware_type");
	}

	/**
	 * A brace pair with no brace inside: in "{{name}}" only "{name}" matches, and the outer braces
	 * stay literal text.
	 */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{[^{}]*\\}");

	/** %TAG% is the tag built from the template, %KIND% selects managed or standalone servers */
	private static final String SQL_UPDATE_SERVER_TAGS = "update adm.node set tag = %TAG% "
			+ " where name not like 'TLM_%' and vm_manager_id %KIND% "
			+ " and (tag is null or tag <> %TAG%) ";

	/** id of the unknown processor type (ibm.processor_type) */
	private static final long UNKNOWN_PROCESSOR_TYPE_ID = 1L;

	/** %TODAY% is today's date in UTC, in the dialect of the database */
	private static final String SQL_GET_DEFAULT_PVU_RATE = "select value_units from ibm.vut "
			+ " where processor_type_id = ? and start_date <= %TODAY% and end_date > %TODAY% ";

	/**
	 * The rate is bound twice, once for set and once for the comparison, so unchanged rows are not
	 * rewritten.
	 */
	private static final String SQL_UPDATE_DEFAULT_PVU_RATE = "update adm.server_coretype_rel_current "
			+ " set pvu = ? where processor_type_id = ? and (pvu is null or pvu <> ?) ";

	/** system properties handed on by SlmSystem */
	private final Map<String, String> settings = new HashMap<String, String>();

	/**
	 * 1 until SlmSystem hands on the real count.
	 */
	private volatile int numberOfDatabaseCores = 1;

	private volatile Date dbCreationDay;

	private ILMTCoreSettings() {
	}

	public static ILMTCoreSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * Replaces all settings with the given ones.
	 */
	public void setupConfig(Map<String, String> config) {
		// clear and putAll happen under one lock, so a reader never sees half-replaced settings. A
		// null config leaves no settings at all.
		synchronized (settings) {
			settings.clear();
			if (config != null) {
				settings.putAll(config);
			}
		}
	}

	/**
	 * Sets one setting, after the system property has been changed.
	 */
	public void updateILMTCoreSetting(String name, String value) {
		synchronized (settings) {
			settings.put(name, value);
		}
	}

	/**
	 * @return the value of the setting, null if it is not set
	 */
	public String getProperty(String name) {
		synchronized (settings) {
			return settings.get(name);
		}
	}

	/**
	 * @return the value of the setting, defaultValue if it is not set or not a number
	 */
	public int getProperty(String name, int defaultValue) {
		String value = getProperty(name);
		if (value != null) {
			try {
				// Surrounding blanks are allowed (" 5 " gives 5). A non-number gives the default
				// and is logged only at debug level.
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				LT.debug(CLASSNAME, "getProperty", "Setting " + name + " is not a number: " + value);
			}
		}
		return defaultValue;
	}

	/**
	 * @return the value of the setting, defaultValue if it is not set
	 */
	public boolean getProperty(String name, boolean defaultValue) {
		String value = getProperty(name);
		// Unlike the int variant, a set value that is not "true" (any case) gives false, not the
		// default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public void setNumberOfDatabaseCores(int numberOfDatabaseCores) {
		this.numberOfDatabaseCores = numberOfDatabaseCores;
	}

	public void setDbCreationDay(Date dbCreationDay) {
		// Date is mutable, so it is copied on the way in and on the way out.
		this.dbCreationDay = dbCreationDay == null ? null : new Date(dbCreationDay.getTime());
	}

	/**
	 * @return a copy of the day the database was created, null if SlmSystem has not handed it on
	 */
	public Date getDbCreationDay() {
		Date day = dbCreationDay;
		return day == null ? null : new Date(day.getTime());
	}

	/**
	 * Tells whether the aggregation output tables of the computer group exist: the group has
	 * aggregation enabled and its tables were created (the All Computers group always has them).
	 * Runs in the current transaction, or in its own one when there is none.
	 */
	public boolean isAggregationOutputTableCreatedForComputerGroup(Long computerGroupId) throws IBMSlmException {
		final String METHOD = "isAggregationOutputTableCreatedForComputerGroup";
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = tx_mgr.getTransaction();
		try {
			// The method joins the caller's transaction when one exists and only begins, commits,
			// rolls back and ends a transaction it began itself.
			if (tr == null) {
				tx_mgr.begin();
			}
			boolean created = false;
			for (AggregationGroup group : DAOFactory.getOrCreate(ComputerGroupDAO.class).getAggregationEnabledGroups()) {
				// A null id, or a group that is not aggregation-enabled, gives false.
				if (computerGroupId != null && group.getComputerGroupId() == computerGroupId.longValue()) {
					created = group.isOutputCreated();
					break;
				}
			}
			if (tr == null) {
				tx_mgr.commit();
			}
			return created;
		} catch (SlmException e) {
			if (tr == null) {
				tx_mgr.rollback();
			}
			LT.error(CLASSNAME, METHOD, e);
			throw toIBMSlmException(e);
		} catch (TransactionException e) {
			if (tr == null) {
				tx_mgr.rollback();
			}
			LT.error(CLASSNAME, METHOD, e);
			throw new IBMSlmException(e.getErrorCode());
		} finally {
			if (tr == null) {
				tx_mgr.end();
			}
		}
	}

	/**
	 * Gives the servers with the unknown processor type the default PVU rate: the PVUs per core
	 * that the PVU table in force today gives the unknown processor type, or
	 * ProcessorTypeValues.UNK_PVU_PER_CORE when the table has none. Servers keep a custom PVU
	 * value (node_custom) apart from this. Runs in the caller's transaction.
	 */
	public void changeDefaultPVURate() throws SlmException {
		int rate = ProcessorTypeValues.UNK_PVU_PER_CORE.intValue();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// %TODAY% is put into the SQL as text. Start is inclusive and end exclusive, so a
			// table ending today is no longer in force.
			stmt = getConnection().prepareStatement(SQL_GET_DEFAULT_PVU_RATE.replace("%TODAY%", currentUTCDate()));
			stmt.setLong(1, UNKNOWN_PROCESSOR_TYPE_ID);
			rs = stmt.executeQuery();
			// Only the first row is read. A null value_units keeps the default of 100.
			if (rs.next()) {
				Integer valueUnits = DBUtility.getOptInteger(rs, 1);
				if (valueUnits != null) {
					rate = valueUnits.intValue();
				}
			}
		} catch (SQLException e) {
			LT.error(CLASSNAME, "changeDefaultPVURate", e);
			throw SqlUtility.sqlToSlmException(e);
		} finally {
			DBUtility.close(rs);
			DBUtility.close(stmt);
		}
		int count = executeUpdate(SQL_UPDATE_DEFAULT_PVU_RATE, Long.valueOf(rate), Long.valueOf(UNKNOWN_PROCESSOR_TYPE_ID),
				Long.valueOf(rate));
		LT.debug(CLASSNAME, "changeDefaultPVURate", "Default PVU rate " + rate + " set for " + count
				+ " servers with unknown processor type");
	}

	/**
	 * Applies the changed server tag template (standaloneServerTagTemplate or
	 * managedServerTagTemplate) to the stored servers of its kind and keeps it as setting. A
	 * blank template leaves the tags as they are. Runs in the caller's transaction.
	 * 
	 * @throws IBMSlmException CODIF2017E when the name is not a template or the template is not
	 *             valid: it must hold {name} and no placeholders but {name}, {manufacturer},
	 *             {model}, {type}
	 */
	public void updateServerTagTemplate(String name, String template) throws IBMSlmException {
		String templateName = null;
		// Matched case-insensitively but kept under the canonical name, so the setting key is
		// always exact.
		if (MANAGED_SERVER_TAG_TEMPLATE.equalsIgnoreCase(name)) {
			templateName = MANAGED_SERVER_TAG_TEMPLATE;
		} else if (STANDALONE_SERVER_TAG_TEMPLATE.equalsIgnoreCase(name)) {
			templateName = STANDALONE_SERVER_TAG_TEMPLATE;
		} else {
			LT.error(CLASSNAME, "updateServerTagTemplate", name + " is not a server tag template");
			throw new IBMSlmException("CODIF2017E", new Object[] { name, template });
		}
		// Applied before it is stored, so a rejected template never becomes the setting.
		applyServerTagTemplate(templateName, template);
		updateILMTCoreSetting(templateName, template);
	}

	/**
	 * Applies the server tag templates found in the given settings to the stored servers. Runs in
	 * the caller's transaction.
	 */
	public void updateServerTagTemplates(Map<String, String> templates) throws IBMSlmException {
		if (templates == null) {
			return;
		}
		// Keys must match exactly. The two kinds touch disjoint servers (vm_manager_id null or
		// not), so order matters only in that a rejected standalone template stops the managed
		// one.
		for (String templateName : new String[] { STANDALONE_SERVER_TAG_TEMPLATE, MANAGED_SERVER_TAG_TEMPLATE }) {
			if (templates.containsKey(templateName)) {
				updateServerTagTemplate(templateName, templates.get(templateName));
			}
		}
	}

	/**
	 * Sets the tag of each server of the template's kind (servers with a VM manager for
	 * managedServerTagTemplate, the others for standaloneServerTagTemplate) to the template
	 * filled with the server's values. Servers still named TLM_... (host not known yet) keep
	 * their tag.
	 */
	private void applyServerTagTemplate(String templateName, String template) throws IBMSlmException {
		final String METHOD = "applyServerTagTemplate";
		// A blank template returns before any check, so it is accepted and stored while tags stay
		// unchanged.
		if (template == null || template.trim().length() == 0) {
			return;
		}
		// A plain text check; the placeholder loop below still rejects unknown placeholders.
		if (!template.contains(SERVER_NAME_PLACEHOLDER)) {
			LT.error(CLASSNAME, METHOD, "Server tag template " + templateName + " must contain " + SERVER_NAME_PLACEHOLDER
					+ ": " + template);
			throw new IBMSlmException("CODIF2017E", new Object[] { templateName, template });
		}

		// the tag expression: literal parts as parameters, placeholders as columns
		List<String> literals = new ArrayList<String>();
		StringBuilder tag = new StringBuilder();
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
		int start = 0;
		while (matcher.find()) {
			String column = SERVER_TAG_PLACEHOLDERS.get(matcher.group());
			if (column == null) {
				LT.error(CLASSNAME, METHOD, "Unknown placeholder " + matcher.group() + " in server tag template "
						+ templateName + ": " + template);
				throw new IBMSlmException("CODIF2017E", new Object[] { templateName, template });
			}
			// The text before the placeholder; empty text adds no part.
			appendLiteral(tag, literals, template.substring(start, matcher.start()));
			appendPart(tag, "coalesce(" + column + ", '')");
			start = matcher.end();
		}
		// The text after the last placeholder. For "{name}-{model}" the parts are coalesce(name,
		// ''), a parameter "-" and coalesce(hardware_model, ''), with literals ["-"].
		appendLiteral(tag, literals, template.substring(start));

		String sql = SQL_UPDATE_SERVER_TAGS.replace("%TAG%", tag.toString()).replace("%KIND%",
				MANAGED_SERVER_TAG_TEMPLATE.equals(templateName) ? "is not null" : "is null");
		List<Object> params = new ArrayList<Object>(literals);
		// The tag expression appears twice in the statement (set and where), so its literals are
		// bound twice, in the same order.
		params.addAll(literals);
		try {
			int count = executeUpdate(sql, params.toArray());
			LT.debug(CLASSNAME, METHOD, "Server tag template " + templateName + "='" + template + "' applied to "
					+ count + " servers");
		} catch (SlmException e) {
			LT.error(CLASSNAME, METHOD, e);
			throw toIBMSlmException(e);
		}
	}

	private static void appendLiteral(StringBuilder tag, List<String> literals, String literal) {
		// Skipping empty text avoids a parameter part, e.g. for a template that starts or ends
		// with a placeholder.
		if (literal.length() > 0) {
			literals.add(literal);
			// The cast gives the parameter marker a type of its own inside the concatenation.
			appendPart(tag, "cast(? as" + varchar255() + ")");
		}
	}

	private static void appendPart(StringBuilder tag, String part) {
		// The separator goes only between parts, never before the first.
		if (tag.length() > 0) {
			tag.append(concat());
		}
		tag.append(part);
	}

	private static IBMSlmException toIBMSlmException(SlmException e) {
		IBMSlmException exception = new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		exception.initCause(e);
		return exception;
	}
}
