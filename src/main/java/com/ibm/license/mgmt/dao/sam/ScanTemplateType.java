package com.ibm.license.mgmt.dao.sam;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Locale;

/**
 * Types of shared disks and of the scan templates made for them, with their database ids
 * (column <code>type</code> of sam.shared_disks_table and sam.scan_templates). The names are the
 * ones the shared disk lines and the scanned disks files give (case is ignored).
 */
public enum ScanTemplateType {
	/**
	 * The ids are stored in the type column; renumbering an entry changes how existing rows are
	 * read.
	 */
	NFS(1),
	CIFS(2);

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private final Integer id;

	private ScanTemplateType(int id) {
		this.id = id;
	}

	/**
	 * @return the database id of the type
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @return the type stored under the given database id
	 * @throws IllegalArgumentException when no type has this id
	 */
	public static ScanTemplateType getInstanceByValue(Integer id) {
		for (ScanTemplateType type : values()) {
			// Compared by value with equals, so a null id matches no type and ends in the
			// exception below.
			if (type.id.equals(id)) {
				return type;
			}
		}
		throw new IllegalArgumentException("There is no enum instance of ScanTemplateType with id: " + id);
	}

	/**
	 * @return the type of the given name, case ignored
	 * @throws IllegalArgumentException when the name is no supported type
	 */
	public static ScanTemplateType getInstanceByName(String name) {
		if (name != null) {
			// Trimmed and upper-cased with Locale.US, so " nfs " finds NFS whatever the default
			// locale's case rules are.
			String wanted = name.trim().toUpperCase(Locale.US);
			for (ScanTemplateType type : values()) {
				if (type.name().equals(wanted)) {
					return type;
				}
			}
		}
		// A null name also ends here rather than failing with a NullPointerException.
		throw new IllegalArgumentException("There is no enum instance of ScanTemplateType wrapping given name: " + name);
	}
}
