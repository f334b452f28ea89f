package com.ibm.license.mgmt.datacollector.status.impl;

import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.status.model.VMStatus;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Keeps the statuses of the VM manager configurations in the status file (cache/status.xml), so that the
 * status command and the next runs see them. The file is rewritten whole on every change, through a
 * temporary file.
 */
public class XmlPersistenceStatusManager {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = XmlPersistenceStatusManager.class.getName();

	/** Statuses by configuration file name. */
	private static final Map<String, VMStatus> STATUSES = new LinkedHashMap<String, VMStatus>();

	/**
	 * Built on first use by context(). Only the synchronized static methods reach it, so it is
	 * created once and then reused.
	 */
	private static JAXBContext context;

	/** The root element of the status file. */
	@XmlRootElement(name = "statuses")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Statuses {
		/**
		 * Each status becomes one vmmanager element under statuses, in the insertion order of the
		 * map.
		 */
		@XmlElement(name = "vmmanager")
		List<VMStatus> list = new ArrayList<VMStatus>();
	}

	private XmlPersistenceStatusManager() {
	}

	/**
	 * Reads the status file; without one (or when it cannot be read) every configuration starts without status.
	 */
	public static synchronized void init() {
		// Cleared first, so a missing or unreadable file leaves nothing from an earlier read.
		STATUSES.clear();
		File file = new File(ConfigurationHelper.getStatusFilePath());
		if (!file.isFile()) {
			LT.info(CLASS_NAME, "init()", "No status file yet: " + file.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			Statuses statuses = (Statuses) context().createUnmarshaller().unmarshal(file);
			for (VMStatus status : statuses.list) {
				// When two entries have the same file name, the later one wins.
				STATUSES.put(status.getFileName(), status);
			}
		} catch (JAXBException | RuntimeException e) {
			LT.warning(CLASS_NAME, "init()", "The status file " + file.getPath() + " cannot be read, statuses start anew."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			LT.error(CLASS_NAME, "init()", e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the status of the configuration file, <code>null</code> when it has none
	 */
	public static synchronized VMStatus getVMStatus(String fileName) {
		return STATUSES.get(fileName);
	}

	/**
	 * Records the status and writes the status file.
	 * 
	 * @throws DataCollectorException
	 *             CODSV0027E when the status file cannot be written
	 */
	public static synchronized void persist(VMStatus status) throws DataCollectorException {
		// The map changes before the write. When the write fails, getVMStatus already returns the
		// new status while the file keeps the old ones.
		STATUSES.put(status.getFileName(), status);
		Statuses statuses = new Statuses();
		statuses.list.addAll(STATUSES.values());
		Path target = new File(ConfigurationHelper.getStatusFilePath()).getAbsoluteFile().toPath();
		try {
			Files.createDirectories(target.getParent());
			// The temporary file is in the target's own directory, so the move stays on one file
			// system and can replace the target atomically.
			Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp"); //$NON-NLS-1$
			try {
				Marshaller marshaller = context().createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				try (OutputStream out = Files.newOutputStream(temporary)) {
					marshaller.marshal(statuses, out);
				}
				try {
					// Readers see either the old file or the whole new one, never a partly written
					// one.
					Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
				} catch (AtomicMoveNotSupportedException e) {
					// Where the file system has no atomic move, a plain replacing move is used.
					Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				// After a successful move the temporary file is gone. After a failure this removes
				// the leftover.
				Files.deleteIfExists(temporary);
			}
		} catch (IOException | JAXBException e) {
			throw new DataCollectorException("CODSV0027E", e, target.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Callers hold the class lock, so the null check and the assignment cannot race.
	 */
	private static JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(Statuses.class);
		}
		return context;
	}
}
