/*
 * Keeps, for each fact id, the relation records whose install path is a prefix of, or is prefixed
 * by, the fact's tags path or link path. Records are grouped into runs of equal fact id, and
 * getBestMatches filters each run.
 */
package com.ibm.license.mgmt.etl.inventory.builder.util.slmtag.util;

import com.ibm.license.mgmt.dao.slmtag.ExpandedUsageFactDAO.ExpandedUsageInventoryRelVO;
import com.ibm.license.mgmt.etl.inventory.builder.util.slmtag.PathNormalizer;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.ArrayList;
import java.util.List;

public class SlmTagPathMatcher {

	/**
	 * Records must arrive ordered by fact id, because only adjacent records form a group. For
	 * example, with ids 5,5,7 and the flag off, the two 5s are filtered, while the lone 7 is kept
	 * without any path check.
	 */
	public static List<ExpandedUsageInventoryRelVO> chooseTheClosestInstances(List<ExpandedUsageInventoryRelVO> records, boolean isForReadinessTeam)
			throws SlmException {
		List<ExpandedUsageInventoryRelVO> result = new ArrayList<ExpandedUsageInventoryRelVO>();
		int fromIndex = 0;
		int toIndex = 0;
		long currentId = -1;
		for (int i = 0; i < records.size(); i++) {
			if (currentId == -1) {
				currentId = records.get(i).getFactId();
			}
			toIndex++;
			if (toIndex == records.size() || currentId != records.get(toIndex).getFactId()) {
				if (toIndex - fromIndex == 1 && !isForReadinessTeam) {
					result.add(records.get(fromIndex));
					fromIndex++;
				} else if (toIndex - fromIndex == 1 && isForReadinessTeam || toIndex - fromIndex > 0) {
					result.addAll(getBestMatches(records.subList(fromIndex, toIndex)));
					fromIndex = toIndex;
				}
				currentId = -1;
			}
		}
		return result;
	}

	private static List<ExpandedUsageInventoryRelVO> getBestMatches(List<ExpandedUsageInventoryRelVO> records) {
		List<ExpandedUsageInventoryRelVO> bestMatches = new ArrayList<ExpandedUsageInventoryRelVO>();
		ExpandedUsageInventoryRelVO first = records.get(0);
		String tagsPath = first.getTagsPath();
		// The tags path and link path are taken from the first record of the group only; with no
		// tags path, the whole group is dropped.
		if (tagsPath == null) {
			return bestMatches;
		}
		String linkValue;
		int fromIndex;
		int toIndex;
		String linkPath = null;
		String installPath;
		if ((linkValue = first.getLinkValue()) != null) {
			fromIndex = linkValue.indexOf("/");
			toIndex = linkValue.indexOf("?");
			// The link path is the text from the first slash up to the first question mark, so
			// 'a/opt/x?b' gives '/opt/x'.
			if (fromIndex >= 0 && fromIndex < toIndex && toIndex > 0) {
				linkPath = linkValue.substring(fromIndex, toIndex).replaceAll("%3F", "?");
			}
		}
		for (ExpandedUsageInventoryRelVO rel : records) {
			if ((installPath = rel.getInstallPath()) == null) {
				continue;
			}
			// An install path that does not start with a slash is treated as Windows. The slash
			// conversions below also change tagsPath and linkPath for every later record in this
			// loop.
			boolean isWindows = !installPath.startsWith("/");
			installPath = PathNormalizer.normalize(installPath, isWindows);
			if (isWindows) {
				installPath = installPath.replaceAll("\\\\", "/");
				if (tagsPath.contains("\\")) {
					tagsPath = tagsPath.replaceAll("\\\\", "/");
				}
				if (linkPath != null && linkPath.startsWith("/")) {
					linkPath = linkPath.substring(1);
				}
			}
			if (tagsPath.startsWith(installPath) || installPath.startsWith(tagsPath) || (linkPath != null && (linkPath.startsWith(installPath) || installPath.startsWith(linkPath))))
				bestMatches.add(rel);
		}
		return bestMatches;
	}

}
