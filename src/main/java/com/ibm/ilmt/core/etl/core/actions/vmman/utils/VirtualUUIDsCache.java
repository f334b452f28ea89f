package com.ibm.ilmt.core.etl.core.actions.vmman.utils;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.VMDAO;
import com.ibm.license.mgmt.dao.util.ITransactionManager;
import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.TransactionException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The guests that agents run on, by guest UUID, as the VM manager import knows them: read once when
 * the import starts (VMDAO.findAgentsOnGuestLayers) and kept up to date by the merge threads, so
 * that a guest a VM manager reports is matched with its agent without a query.
 */
public final class VirtualUUIDsCache {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = VirtualUUIDsCache.class.getName();

	/** error code of a UUID that does not have the 8-4-4-4-12 form */
	private static final String INVALID_UUID_CODE = "CODVN0001E";

	private static final Pattern UUID_PATTERN = Pattern
			.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

	/**
	 * Volatile because initCache and cleanupCache replace the whole map; a concurrent map because
	 * merge threads read and update it at once.
	 */
	private static volatile Map<String, VMDAO.VMCacheData> cache = new ConcurrentHashMap<String, VMDAO.VMCacheData>();

	private VirtualUUIDsCache() {
	}

	/**
	 * Reads the guests that agents currently run on, in the current transaction or, when there is
	 * none, in one of its own.
	 * 
	 * @throws IBMSlmException CODDB2005E when the transaction fails
	 */
	public static void initCache() throws IBMSlmException {
		ITransactionManager tx_mgr = TransactionManagerFactory.getTransactionManager();
		// Joins the caller's transaction when there is one; only its own transaction is begun,
		// committed, rolled back and ended here.
		boolean ownTransaction = tx_mgr.getTransaction() == null;
		try {
			if (ownTransaction) {
				tx_mgr.begin();
			}
			Map<String, VMDAO.VMCacheData> guests = HwInventoryDAO.get(VMDAO.class).findAgentsOnGuestLayers();
			if (ownTransaction) {
				tx_mgr.commit();
			}
			// Swapped in only after a successful read, so a failed read keeps the previous cache.
			cache = new ConcurrentHashMap<String, VMDAO.VMCacheData>(guests);
			LT.debug(CLASSNAME, "initCache", guests.size() + " guests with agents cached");
		} catch (TransactionException e) {
			if (ownTransaction) {
				tx_mgr.rollback();
			}
			LT.error(CLASSNAME, "initCache", e);
			throw new IBMSlmException("CODDB2005E");
		} finally {
			if (ownTransaction) {
				tx_mgr.end();
			}
		}
	}

	/**
	 * Forgets all guests.
	 */
	public static void cleanupCache() {
		// A new empty map rather than clear(), matching how initCache replaces the cache.
		cache = new ConcurrentHashMap<String, VMDAO.VMCacheData>();
	}

	/**
	 * @return whether an agent runs on the guest with the UUID (case is ignored)
	 * @throws IBMSlmException CODVN0001E when the UUID is not an 8-4-4-4-12 UUID
	 */
	public static boolean isUUIDPresent(String uuid) throws IBMSlmException {
		// Throws for a malformed UUID rather than returning false.
		return cache.containsKey(key(uuid));
	}

	/**
	 * @return what is known of the agent on the guest with the UUID, null when no agent runs on it
	 * @throws IBMSlmException CODVN0001E when the UUID is not an 8-4-4-4-12 UUID
	 */
	public static VMDAO.VMCacheData getVMCacheData(String uuid) throws IBMSlmException {
		return cache.get(key(uuid));
	}

	/**
	 * Keeps what the merge found out about the agent on the guest with the UUID.
	 * 
	 * @throws IBMSlmException CODVN0001E when the UUID is not an 8-4-4-4-12 UUID
	 */
	public static void updateVMCacheData(String uuid, VMDAO.VMCacheData data) throws IBMSlmException {
		cache.put(key(uuid), data);
	}

	private static String key(String uuid) throws IBMSlmException {
		// A null UUID fails the pattern and is rejected like any malformed one.
		String key = uuid == null ? "" : uuid.trim().toLowerCase(Locale.US);
		// Checked after trimming and lower-casing: " ABCDEF01-2345-6789-ABCD-EF0123456789" passes,
		// but a braced UUID or one without hyphens is rejected.
		if (!UUID_PATTERN.matcher(key).matches()) {
			throw new IBMSlmException(INVALID_UUID_CODE);
		}
		return key;
	}
}
