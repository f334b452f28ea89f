package com.ibm.license.mgmt.vmmanager.preprocessing;

import com.ibm.ilmt.core.util.vmmanager.model.Cluster;
import com.ibm.ilmt.core.util.vmmanager.model.Guest;
import com.ibm.ilmt.core.util.vmmanager.model.Host;
import com.ibm.ilmt.core.util.vmmanager.model.Root;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.TextTools;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Preprocessing of a retrieved hierarchy before it is reported. A UUID that more than one host, or
 * more than one guest, reports (cloned machines, hardware with a placeholder UUID) can't tell them
 * apart, so all of them are discarded: the hosts with their guests, then the guests. A cluster left
 * without hosts is dropped.
 */
public class PreprocessorUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = PreprocessorUtil.class.getName();

	private PreprocessorUtil() {
	}

	/**
	 * @param root a hierarchy on which {@link Root#rebuild()} was called; it is rebuilt again after
	 *        the changes
	 * @param details receives the discarded UUIDs and the host names of the discarded guests
	 */
	public static void applyPreprocessors(Root root, PreprocessingDetails details) {
		long startTime = System.currentTimeMillis();

		// Hosts go first, so the guests of a discarded host leave with it instead of being
		// reported among the guest duplicates.
		for (Map.Entry<String, List<Host>> duplicates : duplicates(root.getAllHosts(), Host::getExtId).entrySet()) {
			details.addDuplicatedHostUUID(duplicates.getKey());
			for (Host host : duplicates.getValue()) {
				Cluster cluster = host.getCluster();
				// A host outside any cluster hangs directly under the root.
				if (cluster == null) {
					root.remove(host);
				} else {
					cluster.remove(host);
					// A cluster emptied here is dropped as well, as the class comment states.
					if (cluster.getHosts().isEmpty()) {
						root.remove(cluster);
					}
				}
				LT.debug(CLASS_NAME, "applyPreprocessors()", "discarded host with duplicated UUID " + host.getExtId()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Rebuilt before the guests are read, so the guest lookup works on the hierarchy without
		// the hosts just removed.
		root.rebuild();

		for (Map.Entry<String, List<Guest>> duplicates : duplicates(root.getAllGuests(), Guest::getExtId).entrySet()) {
			details.addDuplicatedGuestUUID(duplicates.getKey());
			for (Guest guest : duplicates.getValue()) {
				guest.getHost().remove(guest);
				// Only non-empty host names are reported in the details.
				if (guest.getHostname() != null && !guest.getHostname().isEmpty()) {
					details.addDuplicatedGuestHostname(guest.getHostname());
				}
				LT.debug(CLASS_NAME, "applyPreprocessors()", "discarded guest with duplicated UUID " + guest.getExtId()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		root.rebuild();

		LT.debug(CLASS_NAME, "applyPreprocessors()", "Preprocessing finished, time: " + (System.currentTimeMillis() - startTime) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * @return the elements whose UUID, normalized, is that of another element, by UUID as first seen;
	 *         elements without UUID are never duplicates
	 */
	private static <T> Map<String, List<T>> duplicates(List<T> elements, Function<T, String> uuid) {
		// Linked maps keep the groups in the order their UUID first appears.
		Map<String, List<T>> byUuid = new LinkedHashMap<String, List<T>>();
		Map<String, String> firstSeen = new LinkedHashMap<String, String>();
		for (T element : elements) {
			String extId = uuid.apply(element);
			String key = TextTools.normalizeUUID(extId);
			if (key.isEmpty()) {
				continue;
			}
			// The group is reported under the UUID as the first element wrote it, so several
			// spellings merged by normalization show up once.
			firstSeen.putIfAbsent(key, extId);
			byUuid.computeIfAbsent(key, k -> new ArrayList<T>()).add(element);
		}
		Map<String, List<T>> result = new LinkedHashMap<String, List<T>>();
		for (Map.Entry<String, List<T>> entry : byUuid.entrySet()) {
			// A UUID reported by a single element is no duplicate.
			if (entry.getValue().size() > 1) {
				result.put(firstSeen.get(entry.getKey()), entry.getValue());
			}
		}
		return result;
	}
}
