package com.ibm.ilmt.core.util.vmmanager;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Constants of the VM managers: their types, the communication interfaces and the connection statuses
 * that a connection attempt ends with.
 */
public interface VMManagerConstants {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Types of VM managers (sam.vm_managers.type, vmm_type of a VM manager configuration).
	 */
	enum VMManagerType {
		/**
		 * The numbers are stored in sam.vm_managers.type and must keep their values;
		 * VirtualizationType uses 99 for a technology not listed here.
		 */
		VMWARE_VSPHERE((short) 1),
		MICROSOFT_HYPER_V((short) 2),
		KVM_RHEV_M((short) 3),
		XEN_MANAGER((short) 4);

		private final short num;

		private VMManagerType(short num) {
			this.num = num;
		}

		public short getNum() {
			return num;
		}

		/**
		 * @throws IllegalArgumentException when no type has that number
		 */
		public static VMManagerType findByNum(short num) {
			for (VMManagerType type : values()) {
				if (type.num == num) {
					return type;
				}
			}
			throw new IllegalArgumentException("Unknown VM manager type: " + num);
		}
	}

	/**
	 * Interfaces through which a Microsoft Hyper-V manager is queried (sam.vm_managers.protocol).
	 */
	enum VMManagerCommunicationInterface {
		/**
		 * The numbers are stored in sam.vm_managers.protocol and must keep their values.
		 */
		WMI((short) 1),
		POWERSHELL((short) 2);

		private final short num;

		private VMManagerCommunicationInterface(short num) {
			this.num = num;
		}

		public short getNum() {
			return num;
		}

		/**
		 * @throws IllegalArgumentException when no interface has that number
		 */
		public static VMManagerCommunicationInterface findByNum(short num) {
			for (VMManagerCommunicationInterface ci : values()) {
				if (ci.num == num) {
					return ci;
				}
			}
			throw new IllegalArgumentException("Unknown VM manager communication interface: " + num);
		}
	}

	/**
	 * How far a connection attempt to a VM manager got. The ordinal is the exit code of a failed
	 * 'test connection by id' command, so ordinal 0 (CONNECTED) is kept for success, which exits with 0 too.
	 * The wage grows the further the attempt got: a change of the connection parameters that raises it
	 * has corrected something (name resolution, then the port, TLS, the HTTP service, the credentials).
	 */
	enum ConnectionStatus {
		/**
		 * The ordinals are exit codes, so constants must not be reordered and new ones go at the
		 * end. CONNECTED has the highest wage. Example: UNKNOWN_HOST (1) followed by
		 * CONNECTION_REFUSED (2) means the name now resolves.
		 */
		CONNECTED(8),
		UNKNOWN(0),
		CONNECTION_FAILED(0),
		UNKNOWN_HOST(1),
		CONNECTION_TIMEOUT(2),
		/**
		 * Equal wages rank as equally far, so a move between two of them corrects nothing.
		 */
		CONNECTION_REFUSED(2),
		UNEXPECTED_END(3),
		SSLTLS_ERROR(3),
		HTTP_REDIRECT(4),
		BAD_CERTIFICATE(4),
		SERVICE_UNAVAILABLE(5),
		HTTP_NOT_FOUND(5),
		HTTP_BAD_REQUEST(5),
		AUTHENTICATION_ERROR(6),
		INVALID_CREDENTIALS(7);

		public final int wage;

		private ConnectionStatus(int wage) {
			this.wage = wage;
		}
	}
}
