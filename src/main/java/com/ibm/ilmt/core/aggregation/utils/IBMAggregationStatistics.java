package com.ibm.ilmt.core.aggregation.utils;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.util.aggregation.AggregationType;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ComputerGroupDAO;
import com.ibm.license.mgmt.dao.util.ITransaction;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.exceptions.TransactionException;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * What an aggregation or reaggregation run calculated: per computer group and aggregation type,
 * the days calculated and the time it took.
 */
public class IBMAggregationStatistics {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** group id -> type -> {days, milliseconds} */
	private final Map<Long, Map<AggregationType, long[]>> groups = new TreeMap<Long, Map<AggregationType, long[]>>();

	/**
	 * Counts days of the type calculated for the group, in the given time.
	 */
	public synchronized void addDays(long computerGroupId, AggregationType type, long days, long millis) {
		// Counts add up over repeated calls for the same group and type.
		long[] counts = groups.computeIfAbsent(computerGroupId, k -> new EnumMap<AggregationType, long[]>(AggregationType.class))
				.computeIfAbsent(type, k -> new long[2]);
		counts[0] += days;
		counts[1] += millis;
	}

	/**
	 * @return the days calculated, each group and aggregation type counting its own days
	 */
	public synchronized long getDaysToAggregate() {
		long days = 0;
		for (Map<AggregationType, long[]> types : groups.values()) {
			for (long[] counts : types.values()) {
				days += counts[0];
			}
		}
		return days;
	}

	/**
	 * @param withTimes
	 *            whether to tell the time each aggregation type took
	 * @return one line per computer group (by name) with the days calculated per aggregation type,
	 *         and the total
	 * @throws IBMSlmException
	 *             when the names of the computer groups cannot be read
	 */
	public synchronized String printStats(boolean withTimes) throws IBMSlmException {
		// A group without a name is printed by its id only.
		Map<Long, String> names = readGroupNames();
		StringBuilder sb = new StringBuilder();
		long totalMillis = 0;
		for (Map.Entry<Long, Map<AggregationType, long[]>> group : groups.entrySet()) {
			String name = names.get(group.getKey());
			// Example line: computer group (id 3): PVU 2 days in 40 ms, OTHER 5 days in 90 ms.
			sb.append("\n  computer group ").append(name == null ? "" : "'" + name + "' ").append("(id ")
					.append(group.getKey()).append("):");
			String separator = " ";
			for (Map.Entry<AggregationType, long[]> type : group.getValue().entrySet()) {
				sb.append(separator).append(type.getKey()).append(' ').append(type.getValue()[0]).append(" days");
				if (withTimes) {
					sb.append(" in ").append(type.getValue()[1]).append(" ms");
				}
				separator = ", ";
				totalMillis += type.getValue()[1];
			}
		}
		// Sums all groups and types; 2 PVU days and 5 OTHER days give 7.
		sb.append("\n  total: ").append(getDaysToAggregate()).append(" days of aggregation types");
		if (withTimes) {
			sb.append(" in ").append(totalMillis).append(" ms");
		}
		return sb.toString();
	}

	private Map<Long, String> readGroupNames() throws IBMSlmException {
		// Begins, commits and ends a transaction only when none is current; it never rolls back.
		ITransactionManager txMgr = TransactionManagerFactory.getTransactionManager();
		ITransaction tr = txMgr.getTransaction();
		try {
			if (tr == null) {
				txMgr.begin();
			}
			Map<Long, String> names = DAOFactory.getOrCreate(ComputerGroupDAO.class).getComputerGroupNames(groups.keySet());
			if (tr == null) {
				txMgr.commit();
			}
			return names;
		} catch (SlmException e) {
			throw new IBMSlmException(e.getErrorCode(), e.getTextParameters());
		} catch (TransactionException e) {
			throw new IBMSlmException(e.getErrorCode());
		} finally {
			if (tr == null) {
				txMgr.end();
			}
		}
	}
}
