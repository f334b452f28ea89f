package com.ibm.license.mgmt.vmmanager.preprocessing;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Set;
import java.util.TreeSet;

/**
 * What the preprocessing of a retrieved hierarchy found: whether the data was read only partially,
 * the hosts without a serial number, and the duplicated host and guest UUIDs it discarded with the
 * host names of the discarded guests.
 */
public class PreprocessingDetails {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private boolean processedPartially;

	private int numberOfHostWithoutSerialNumber;

	/**
	 * The TreeSets keep each value once and in sorted order, so the joined strings list duplicates
	 * alphabetically whatever order they were found in. Adding a null would throw.
	 */
	private final Set<String> duplicatedHostUUIDs = new TreeSet<String>();

	private final Set<String> duplicatedGuestUUIDs = new TreeSet<String>();

	private final Set<String> duplicatedGuestHostnames = new TreeSet<String>();

	public boolean isProcessedPartially() {
		return processedPartially;
	}

	public void setProcessedPartially(boolean processedPartially) {
		this.processedPartially = processedPartially;
	}

	public void increaseNumberOfHostWithoutSerialNumber() {
		numberOfHostWithoutSerialNumber++;
	}

	/**
	 * Boxed from an int that starts at 0, so this never returns null.
	 */
	public Integer getNumberOfHostWithoutSerialNumber() {
		return numberOfHostWithoutSerialNumber;
	}

	/**
	 * These adders are package-private, so only the preprocessing package records discarded
	 * values.
	 */
	void addDuplicatedHostUUID(String uuid) {
		duplicatedHostUUIDs.add(uuid);
	}

	void addDuplicatedGuestUUID(String uuid) {
		duplicatedGuestUUIDs.add(uuid);
	}

	void addDuplicatedGuestHostname(String hostname) {
		duplicatedGuestHostnames.add(hostname);
	}

	public boolean isDuplicatedHostUUIDs() {
		return !duplicatedHostUUIDs.isEmpty();
	}

	public boolean isDuplicatedGuestUUIDs() {
		return !duplicatedGuestUUIDs.isEmpty();
	}

	public boolean isDuplicatedGuestHostnames() {
		return !duplicatedGuestHostnames.isEmpty();
	}

	/**
	 * @return the discarded host UUIDs, separated by commas
	 */
	public String getDuplicatedHostUUIDs() {
		// This gives an empty string when nothing has been recorded.
		return String.join(", ", duplicatedHostUUIDs); //$NON-NLS-1$
	}

	/**
	 * @return the discarded guest UUIDs, separated by commas
	 */
	public String getDuplicatedGuestUUIDs() {
		return String.join(", ", duplicatedGuestUUIDs); //$NON-NLS-1$
	}

	/**
	 * @return a sentence, on a line of its own, naming the host names of the discarded guests
	 */
	public String getDuplicatedGuestHostnames() {
		// The platform line separator in front puts the sentence on a line of its own after the
		// preceding text. With no host names recorded, it still yields the sentence with an empty
		// list.
		return System.getProperty("line.separator") + "Host names of the discarded guests: " //$NON-NLS-1$ //$NON-NLS-2$
				+ String.join(", ", duplicatedGuestHostnames) + "."; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
