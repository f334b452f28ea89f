package com.ibm.ilmt.core.etl.core.actions.vmman.utils;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.regex.Pattern;

/**
 * Conversions of the UUIDs of VMware guests. A VMware guest shows its UUID as the BIOS serial number
 * ("VMware-42 1a 2b 3c 4d 5e 6f 70-81 92 a3 b4 c5 d6 e7 f8") and, through SMBIOS, with the bytes of
 * the first three groups in the opposite order to the one vCenter reports.
 */
public class VirtualizationUtils {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** error code of a UUID or serial number that does not have the expected form */
	private static final String INVALID_UUID_CODE = "CODVN0001E";

	private static final String VMWARE_SERIAL_PREFIX = "VMware-";

	private static final Pattern UUID_PATTERN = Pattern
			.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	private static final Pattern HEX_32_PATTERN = Pattern.compile("[0-9a-fA-F]{32}");

	private VirtualizationUtils() {
	}

	/**
	 * Turns a VMware serial number ("VMware-42 1a ... 2b-81 92 ...") or a UUID written with or without
	 * separators into the 8-4-4-4-12 UUID form.
	 * 
	 * @throws IBMSlmException CODVN0001E when the value does not hold exactly 32 hexadecimal digits
	 */
	public static String transformVMWareUUIDToValidFormat(String serialNumber) throws IBMSlmException {
		if (serialNumber == null) {
			throw new IBMSlmException(INVALID_UUID_CODE);
		}
		String digits = serialNumber.trim();
		// The prefix is matched without regard to case, so "vmware-" is taken off too; only a
		// leading prefix is.
		if (digits.regionMatches(true, 0, VMWARE_SERIAL_PREFIX, 0, VMWARE_SERIAL_PREFIX.length())) {
			digits = digits.substring(VMWARE_SERIAL_PREFIX.length());
		}
		// Spaces and dashes are dropped wherever they stand, so the serial form and a UUID with or
		// without dashes reduce to the same digits.
		digits = digits.replace(" ", "").replace("-", "");
		if (!HEX_32_PATTERN.matcher(digits).matches()) {
			throw new IBMSlmException(INVALID_UUID_CODE);
		}
		// Example: "VMware-42 1a 2b 3c 4d 5e 6f 70-81 92 a3 b4 c5 d6 e7 f8" gives
		// "421a2b3c-4d5e-6f70-8192-a3b4c5d6e7f8"; the case of the digits is kept.
		return digits.substring(0, 8) + "-" + digits.substring(8, 12) + "-" + digits.substring(12, 16) + "-"
				+ digits.substring(16, 20) + "-" + digits.substring(20);
	}

	/**
	 * Converts a UUID between the vCenter and the SMBIOS byte order: the bytes of the first three
	 * groups are reversed, the last two groups stay. Applying it twice gives the UUID back.
	 * 
	 * @throws IBMSlmException CODVN0001E when the value is not an 8-4-4-4-12 UUID
	 */
	public static String revertVMWareUUID(String uuid) throws IBMSlmException {
		if (uuid == null || !UUID_PATTERN.matcher(uuid).matches()) {
			throw new IBMSlmException(INVALID_UUID_CODE);
		}
		// The pattern has checked the form, so the split gives exactly five groups and the first
		// three have an even length.
		String[] groups = uuid.split("-");
		// Example: "421a2b3c-4d5e-6f70-8192-a3b4c5d6e7f8" becomes
		// "3c2b1a42-5e4d-706f-8192-a3b4c5d6e7f8".
		return reverseBytes(groups[0]) + "-" + reverseBytes(groups[1]) + "-" + reverseBytes(groups[2]) + "-" + groups[3]
				+ "-" + groups[4];
	}

	/**
	 * Reverses the order of the two-digit bytes and keeps the digits within each byte in order, so
	 * the length must be even.
	 */
	private static String reverseBytes(String hex) {
		StringBuilder reversed = new StringBuilder(hex.length());
		for (int i = hex.length() - 2; i >= 0; i -= 2) {
			reversed.append(hex, i, i + 2);
		}
		return reversed.toString();
	}
}
