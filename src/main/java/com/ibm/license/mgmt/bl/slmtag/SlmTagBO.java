package com.ibm.license.mgmt.bl.slmtag;

import com.ibm.license.mgmt.bl.BO;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagData;
import com.ibm.license.mgmt.dao.slmtag.SlmTagFactWithData;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagFactVO;
import com.ibm.license.mgmt.dao.slmtag.SlmTagsDAO.SlmTagValueVO;
import com.ibm.license.mgmt.dao.slmtag.SoftwareUsersDAO;
import com.ibm.license.mgmt.dao.slmtag.SoftwareUsersDAO.SoftwareUserVO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stores the SLM tag (resource utilization) data of the computers: the facts (one metric of one
 * software instance on a computer, sam.expanded_usage_facts) with their names, types and instance
 * links, the values of the facts over time (sam.expanded_usage_values), the users of the software
 * (sam.software_users_per_facts), and the charts and rollups shown for each fact
 * (sam.expanded_usage_rollups).
 */
public class SlmTagBO extends BO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SlmTagBO.class.getName();

	/** days (up to today) that the chart of a fact covers */
	static final int CHART_DAYS = 90;

	private final SlmTagsDAO slmTagsDao;

	private final SoftwareUsersDAO softwareUsersDao;

	public SlmTagBO() throws SlmException {
		slmTagsDao = DAOFactory.getOrCreate(SlmTagsDAO.class);
		softwareUsersDao = DAOFactory.getOrCreate(SoftwareUsersDAO.class);
	}

	/**
	 * @return the stored facts of the computer, each with its values that end on or after the day it
	 *         was last seen (null when there are none) and its current users by user key (null when
	 *         there are none)
	 */
	public HashMap<SlmTagFactVO, SlmTagFactWithData> getSlmFactsForComputer(Long computerId) throws SlmException {
		// Values and users are keyed by fact id. A fact with no entry gets null rather than an
		// empty set, so readers must check for null.
		List<SlmTagFactVO> facts = slmTagsDao.getSlmFactsForComputer(computerId);
		HashMap<Long, TreeSet<SlmTagValueVO>> values = slmTagsDao.getLastValuesForComputerFacts(computerId);
		HashMap<Long, HashMap<String, SoftwareUserVO>> users = softwareUsersDao.getLastUsersForComputer(computerId);

		HashMap<SlmTagFactVO, SlmTagFactWithData> result = new HashMap<>();
		for (SlmTagFactVO fact : facts) {
			SlmTagFactWithData data = new SlmTagFactWithData();
			data.setFact(fact);
			data.setValues(values.get(fact.getId()));
			data.setUsers(users.get(fact.getId()));
			result.put(fact, data);
		}
		return result;
	}

	/**
	 * Stores processed facts of the computer: new facts are inserted and known ones updated (name,
	 * last seen, medium sums), the values that are not stored yet are inserted, and the users are
	 * stored as users of the fact from their start time on.
	 */
	public void processNewDataForComputer(Long computerId, Date importTime, HashMap<SlmTagFactVO, SlmTagData> facts)
			throws SlmException {
		final String METHOD = "processNewDataForComputer";
		for (Map.Entry<SlmTagFactVO, SlmTagData> entry : facts.entrySet()) {
			SlmTagFactVO fact = entry.getKey();
			SlmTagData data = entry.getValue();

			// The type, link and name rows are resolved before the fact is stored because the fact
			// refers to their ids.
			fact.setTypeId(slmTagsDao.getOrInsertType(fact.getType(), fact.getSubType()));
			fact.setLinkId(slmTagsDao.getOrInsertLink(fact.getInstanceId(), hash(fact.getInstanceId())));
			// The hash joins its parts with '|', so ("a|b", "c", v) and ("a", "b|c", v) give the
			// same hash.
			fact.setNameId(slmTagsDao.getOrInsertName(fact.getPublisher(), fact.getName(), fact.getVersion(),
					hash(fact.getPublisher(), fact.getName(), fact.getVersion())));

			// A null id marks a fact that is not stored yet. Its first and last seen fall back to
			// the first and last value in the TreeSet's order, and stay null when there are no
			// values.
			if (fact.getId() == null) {
				if (fact.getFirstSeen() == null && !data.getValues().isEmpty()) {
					fact.setFirstSeen(data.getValues().first().getStartTime());
				}
				if (fact.getLastSeen() == null && !data.getValues().isEmpty()) {
					fact.setLastSeen(data.getValues().last().getEndTime());
				}
				// fact.getId() must be set after this call, because the values and users below are
				// stored under it.
				slmTagsDao.getOrInsertFact(fact, importTime);
			} else {
				slmTagsDao.updateFact(fact);
			}

			// Only values not stored yet are inserted here. Stored values that changed go through
			// updateValues.
			TreeSet<SlmTagValueVO> newValues = new TreeSet<>();
			for (SlmTagValueVO value : data.getValues()) {
				if (!value.isPersistent()) {
					// parts split off stored values (-1L) are new rows as well
					value.setId(null);
					newValues.add(value);
				}
			}
			slmTagsDao.insertValues(fact.getId(), newValues);

			Set<SoftwareUserVO> users = data.getUsers();
			// users may be null, and in that case nothing is stored for them.
			if (users != null && !users.isEmpty()) {
				for (SoftwareUserVO user : users) {
					Long uniqueNameId = softwareUsersDao.getOrInsertUniqueName(user.getUserUniqueName());
					// A user without an alternative name gets a null id, not a row for an empty
					// name.
					Long alternativeNameId = user.getUserAlternativeName() == null ? null
							: softwareUsersDao.getOrInsertAlternativeName(user.getUserAlternativeName());
					Long groupNameId = softwareUsersDao.getOrInsertGroupName(user.getUserGroupName());
					user.setId(softwareUsersDao.getOrInsertDetails(uniqueNameId, alternativeNameId, groupNameId));
					user.setFactId(fact.getId());
					user.setComputerId(computerId);
				}
				// All users of the fact are inserted in one call, after their ids and fact have
				// been set.
				softwareUsersDao.insertUsersPerFact(users);
			}
		}
		if (LT.isDebugLoggingMode()) {
			LT.debug(CLASSNAME, METHOD, facts.size() + " SLM tag fact(s) stored for computer " + computerId);
		}
	}

	public void deleteValuesByIDs(Set<Long> valueIds) throws SlmException {
		slmTagsDao.deleteValuesByIDs(valueIds);
	}

	/** Writes the changed value, start and end time of stored values. */
	public void updateValues(Collection<SlmTagValueVO> values) throws SlmException {
		slmTagsDao.updateValues(values);
	}

	/** Writes the end time of stored users of facts. */
	public void updateUsers(List<SoftwareUserVO> users) throws SlmException {
		softwareUsersDao.updateUsers(users);
	}

	/**
	 * Rebuilds the charts of all facts: the highest value of each fact on each day of the last
	 * {@value #CHART_DAYS} days (GMT, not before the pruning limit when values are pruned), into the
	 * charts table that the rollups are made of. Facts with no value in that time get no chart.
	 *
	 * @return the number of facts whose charts were rebuilt
	 */
	public long updateCharts() throws SlmException {
		final String METHOD = "updateCharts";
		// Days are counted in UTC so that a chart day does not depend on the server's time zone.
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		LocalDate day = today.minusDays(CHART_DAYS - 1L);
		// When values before minValueDate were pruned, the chart starts at that day instead. A
		// limit earlier than the first chart day changes nothing.
		if (SlmTagsDAO.minValueDate != null) {
			LocalDate pruningLimit = SlmTagsDAO.minValueDate.toInstant().atZone(ZoneOffset.UTC).toLocalDate();
			if (pruningLimit.isAfter(day)) {
				day = pruningLimit;
			}
		}

		// The temp table must be prepared before the loop fills it day by day.
		slmTagsDao.prepareChartsTempTable();
		long facts = 0;
		// The loop includes today, so it runs 90 times when nothing is pruned.
		for (; !day.isAfter(today); day = day.plusDays(1)) {
			// A fact counts again on every day it has a value, so the maximum is taken, not the
			// sum. The result is the largest number of facts charted on any one day.
			facts = Math.max(facts, slmTagsDao.insertChartDataForFacts(Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant())));
		}
		// This runs after all days are in, so that only facts with no value on any day are
		// removed.
		slmTagsDao.removeRecordsForFactsWithoutAnyValues();
		LT.debug(CLASSNAME, METHOD, "Charts rebuilt for " + facts + " SLM tag fact(s)");
		return facts;
	}

	/**
	 * Makes the rollups of all facts (highest value and chart) of the charts, marked with the import
	 * time; the rollups of the last successful import stay for the views until this import
	 * succeeds, older ones are deleted.
	 *
	 * @return the number of rollups made
	 */
	public long updateRollups(Date importTime) throws SlmException {
		ImportsDAO importsDao = DAOFactory.getOrCreate(ImportsDAO.class);
		// The last successful import decides which older rollups stay for the views while this
		// import's rollups are made.
		Date lastSuccessfulImport = importsDao.getLastSuccessfulImportTime();
		return slmTagsDao.updateRollupForFacts(lastSuccessfulImport, importTime);
	}

	/**
	 * @return the SHA-1 (hex) of the parts joined by '|', a null part counting as empty
	 */
	private static String hash(String... parts) throws SlmException {
		StringBuilder text = new StringBuilder();
		// For example, the parts "a", null, "1" give the text "a||1".
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				text.append('|');
			}
			text.append(parts[i] == null ? "" : parts[i]);
		}
		try {
			// UTF-8 is fixed so the hash doesn't depend on the platform's default charset.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The mask keeps a negative byte's sign bits out of the high digit. Each byte
				// gives two lowercase digits, so the result is always 40 characters long.
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run. It
			// still ends in an SlmException like the other failures.
			LT.error(CLASSNAME, "hash", e);
			throw new SlmException("CODDB2102E");
		}
	}
}
