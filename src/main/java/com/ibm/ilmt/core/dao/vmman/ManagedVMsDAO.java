package com.ibm.ilmt.core.dao.vmman;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.datacollector.dto.model.GuestLayer;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.license.mgmt.dao.util.transform.DBUtility;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.EqualsUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All the guests (virtual machines) each VM manager reported last, with or without an agent
 * (adm.managed_vms: VM manager, guest UUID in lower case, host name, virtual processors and
 * virtualization technology). Kept when the setting storeDataAboutAllManagedVMs is on.
 */
public class ManagedVMsDAO extends HwInventoryDAO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String TABLE_NAME = "adm.managed_vms";

	private static final String SQL_FIND_BY_VM_MANAGER = "select uuid, hostname, vp_count, virtual_technology from "
			+ TABLE_NAME + " where vm_manager_id = ?";

	private static final String SQL_INSERT = "insert into " + TABLE_NAME
			+ " (vm_manager_id, uuid, hostname, vp_count, virtual_technology) values (?, ?, ?, ?, ?)";

	private static final String SQL_UPDATE = "update " + TABLE_NAME
			+ " set hostname = ?, vp_count = ?, virtual_technology = ? where vm_manager_id = ? and uuid = ?";

	private static final String SQL_DELETE = "delete from " + TABLE_NAME + " where vm_manager_id = ? and uuid = ?";

	/** a stored guest */
	private static final class ManagedVM {
		private String uuid;
		private String hostname;
		private int vpCount;
		private String virtualTechnology;

		private boolean sameAs(ManagedVM other) {
			return EqualsUtil.areEqual(hostname, other.hostname) && vpCount == other.vpCount
					&& EqualsUtil.areEqual(virtualTechnology, other.virtualTechnology);
		}
	}

	private static final RowMapper<ManagedVM> MAPPER = new RowMapper<ManagedVM>() {
		public ManagedVM map(ResultSet rs) throws SQLException {
			ManagedVM vm = new ManagedVM();
			vm.uuid = DBUtility.getString(rs, 1);
			vm.hostname = DBUtility.getOptString(rs, 2);
			vm.vpCount = DBUtility.getInteger(rs, 3);
			vm.virtualTechnology = DBUtility.getOptString(rs, 4);
			return vm;
		}
	};

	/**
	 * Makes the stored guests of the VM manager the given ones: new guests are added, changed ones
	 * updated and those no longer reported removed. Of guests with the same UUID the first counts.
	 */
	public void mergeGuests(List<GuestLayer> guests, Long vmManagerId) throws IBMSlmException {
		// The stored UUIDs are lower case, as every insert lower-cases them.
		Map<String, ManagedVM> stored = new HashMap<String, ManagedVM>();
		for (ManagedVM vm : query(SQL_FIND_BY_VM_MANAGER, MAPPER, vmManagerId)) {
			stored.put(vm.uuid, vm);
		}
		Map<String, ManagedVM> reported = new LinkedHashMap<String, ManagedVM>();
		for (GuestLayer guest : guests) {
			ManagedVM vm = new ManagedVM();
			// Locale.US keeps the lower-casing independent of the default locale, so "ABC" and
			// "abc" match one stored row. A guest without a UUID fails here with a
			// NullPointerException.
			vm.uuid = guest.getUuid().toLowerCase(Locale.US);
			vm.hostname = guest.getHostname();
			vm.vpCount = guest.getVpCount();
			vm.virtualTechnology = guest.getVirtualTechnology() == null ? null : guest.getVirtualTechnology().getText();
			// The LinkedHashMap keeps the reported order for the inserts and updates.
			if (!reported.containsKey(vm.uuid)) {
				reported.put(vm.uuid, vm);
			}
		}
		for (ManagedVM vm : reported.values()) {
			// Removing matched guests leaves in stored only those that were not reported.
			ManagedVM old = stored.remove(vm.uuid);
			if (old == null) {
				execute(SQL_INSERT, vmManagerId, vm.uuid, text(vm.hostname), Integer.valueOf(vm.vpCount),
						text(vm.virtualTechnology));
			} else if (!old.sameAs(vm)) {
				execute(SQL_UPDATE, text(vm.hostname), Integer.valueOf(vm.vpCount), text(vm.virtualTechnology),
						vmManagerId, vm.uuid);
			}
		}
		// An empty guest list deletes every stored guest of the VM manager.
		for (String uuid : stored.keySet()) {
			execute(SQL_DELETE, vmManagerId, uuid);
		}
	}

	private static Object text(String value) {
		return value == null ? nullOf(Types.VARCHAR) : value;
	}
}
