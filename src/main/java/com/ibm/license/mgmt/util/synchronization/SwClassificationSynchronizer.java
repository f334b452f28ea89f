package com.ibm.license.mgmt.util.synchronization;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.function.LmtSupplier;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps two software classification changes (confirm, reassign, share, exclude, suppress, tag...)
 * from working on the same software instances at the same time. A change holds the ids of the
 * instances (ADM.PROD_INV.ID) it works on while its work runs; another change asking for any of
 * them meanwhile is refused. Work of the same change (same session key) may hold an instance more
 * than once, for instance when its steps nest.
 */
public final class SwClassificationSynchronizer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SwClassificationSynchronizer.class.getName();

	/**
	 * The one instance whose monitor guards the held map; acquire and release both lock it.
	 */
	private static final SwClassificationSynchronizer INSTANCE = new SwClassificationSynchronizer();

	/** Instance id -> the change holding it. */
	private final Map<Long, Holder> held = new HashMap<Long, Holder>();

	private static final class Holder {
		final long sessionKey;
		int count;

		Holder(long sessionKey) {
			this.sessionKey = sessionKey;
		}
	}

	private SwClassificationSynchronizer() {
	}

	public static SwClassificationSynchronizer getInstance() {
		return INSTANCE;
	}

	/**
	 * Runs the work while holding the given instances for the change of the given session key.
	 *
	 * @param prodInvIds the instances the work changes
	 * @param sessionKey the change the work belongs to
	 * @param work the work; its result is handed back
	 * @return the result of the work (the callers: the number of instances processed)
	 * @throws SlmException CODDB3020E when another change holds some of the instances, or what the
	 *         work throws
	 */
	public int synchronize(Set<Long> prodInvIds, long sessionKey, LmtSupplier<Integer> work) throws SlmException {
		final String METHOD = "synchronize";
		// the work may change the caller's set: release what was taken
		Set<Long> ids = new HashSet<Long>(prodInvIds);
		// Taken before the try: when it is refused, nothing was taken, so release must not run, or
		// it would lower another change's counts.
		acquire(ids, sessionKey);
		// Only the bookkeeping is locked; the work runs outside the monitor, so changes on
		// disjoint instances run at the same time.
		try {
			Integer result = work.get();
			// A null result counts as 0 instances processed.
			return result == null ? 0 : result.intValue();
		} finally {
			release(ids);
			LT.debug(CLASSNAME, METHOD, "Released " + ids.size() + " instances of session " + sessionKey);
		}
	}

	/**
	 * Everything is checked before anything is taken, so a refusal leaves nothing held. An empty
	 * set takes nothing and is never refused.
	 */
	private synchronized void acquire(Set<Long> prodInvIds, long sessionKey) throws SlmException {
		// Sorted, so the message lists the busy ids in order.
		Set<Long> busy = new TreeSet<Long>();
		for (Long id : prodInvIds) {
			Holder holder = held.get(id);
			if (holder != null && holder.sessionKey != sessionKey) {
				busy.add(id);
			}
		}
		if (!busy.isEmpty()) {
			LT.warning(CLASSNAME, "acquire", "The instances " + busy + " are being changed by another operation.");
			throw new SlmException("CODDB3020E", new Object[] { "prodInv", busy.toString() });
		}
		for (Long id : prodInvIds) {
			Holder holder = held.get(id);
			if (holder == null) {
				holder = new Holder(sessionKey);
				held.put(id, holder);
			}
			// One count per hold: when a session nests twice on an instance, the count is 2, and
			// the first release leaves it held at 1.
			holder.count++;
		}
	}

	private synchronized void release(Set<Long> prodInvIds) {
		for (Long id : prodInvIds) {
			Holder holder = held.get(id);
			// Ids that are not held are skipped. At zero the entry is removed, so another session
			// can take the instance.
			if (holder != null && --holder.count == 0) {
				held.remove(id);
			}
		}
	}
}
