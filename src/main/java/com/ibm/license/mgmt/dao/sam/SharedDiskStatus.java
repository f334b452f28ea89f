package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.List;

/**
 * Life cycle states of a shared disk (column <code>status</code> of sam.shared_disks_table), with
 * their database ids.
 * <p>
 * A disk starts as NEW (the column default: new disks are stored without a status). A disk with a
 * parent disk becomes a CHILD, one without a parent a root waiting for a computer to scan it
 * (ROOT_PENDING). A chosen computer makes it ROOT_ENDPOINT_CHOOSEN and, once the scan template of
 * that computer is found, ROOT_OPERATIONAL. The ROOT_NEW_* states are the same steps while another
 * computer replaces the designated one. A root that gains a parent is marked CHILD_TO_RESET until
 * its scanning is stopped.
 */
public enum SharedDiskStatus {
	/**
	 * The ids are the stored status values; NEW must stay 0 because it is the column default.
	 */
	NEW(0),
	CHILD(1),
	ROOT_PENDING(2),
	ROOT_ENDPOINT_CHOOSEN(3),
	ROOT_OPERATIONAL(4),
	ROOT_NEW_PENDING(5),
	ROOT_NEW_ENDPOINT_CHOOSEN(6),
	CHILD_TO_RESET(7);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final Integer id;

	private SharedDiskStatus(int id) {
		this.id = id;
	}

	/**
	 * @return the database id of the status
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @return the status stored under the given database id
	 * @throws IllegalArgumentException when no status has this id
	 */
	public static SharedDiskStatus getInstanceByValue(Integer id) {
		for (SharedDiskStatus status : values()) {
			// A null id matches no status and throws like an unknown one.
			if (status.id.equals(id)) {
				return status;
			}
		}
		throw new IllegalArgumentException("There is no enum instance of SharedDiskStatus with id: " + id);
	}

	/**
	 * @return the database ids of the root states in which a computer is being chosen, is
	 *         designated or scans the disk
	 */
	public static List<Integer> getWorkingStatuses() {
		// A new list on every call, so callers may change it freely.
		List<Integer> result = new ArrayList<Integer>();
		// NEW, CHILD and CHILD_TO_RESET are left out: those disks have no computer working on
		// them.
		for (SharedDiskStatus status : new SharedDiskStatus[] { ROOT_PENDING, ROOT_ENDPOINT_CHOOSEN, ROOT_OPERATIONAL,
				ROOT_NEW_PENDING, ROOT_NEW_ENDPOINT_CHOOSEN }) {
			result.add(status.id);
		}
		return result;
	}
}
