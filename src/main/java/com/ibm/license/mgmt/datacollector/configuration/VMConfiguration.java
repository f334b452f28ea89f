package com.ibm.license.mgmt.datacollector.configuration;

import com.ibm.ilmt.core.util.vmmanager.VMManagerConstants;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorSecurityException;
import com.ibm.license.mgmt.datacollector.security.impl.DataCollectorSecurityServiceImpl;
import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Configuration of one VM manager the collector reads (one vmmconf_*.properties file): its id, address,
 * credentials and type, whether its communication is locked, and whether it duplicates another
 * configuration. The password is kept encrypted; {@link #getPassword()} decrypts it.
 */
public class VMConfiguration {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private long id;
	private String fileName;
	private String url;
	private String login;
	private String encryptedPassword;
	private VMManagerConstants.VMManagerType managerType;
	private boolean clusterInfoWithSharedCredentials;
	private VMManagerConstants.VMManagerCommunicationInterface communicationInterface;
	private boolean communicationLocked;

	private boolean duplicate;
	private String duplicatedAddress;
	private String fileWithSameAddress;
	private boolean duplicatedID;
	private String fileWithSameID;

	/**
	 * Built only inside this package; the fields are filled through the package-private setters.
	 */
	VMConfiguration() {
	}

	/** The VM manager id, used in the names of its capacity reports. */
	public long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	/** Name of the configuration file (without folder). */
	public String getFileName() {
		return fileName;
	}

	void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * @return the password in plain text
	 * @throws IllegalStateException
	 *             when the stored password cannot be decrypted with the current encryption key
	 */
	public String getPassword() {
		try {
			// Decrypted on every call and never cached, so each call uses the encryption key
			// current at that time.
			return DataCollectorSecurityServiceImpl.getInstance().decrypt(encryptedPassword);
		} catch (DataCollectorSecurityException e) {
			// The checked security exception becomes unchecked, so callers need no throws clause.
			// The message names the file, not the password.
			throw new IllegalStateException("The password of " + fileName + " cannot be decrypted", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** The password as stored in the configuration file (encrypted). */
	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	/**
	 * @param encryptedPassword
	 *            the password as it is stored, that is encrypted by the security service
	 */
	public void setPassword(String encryptedPassword) {
		// Stored as given with no encryption here, so the caller must pass text already encrypted
		// by the security service.
		this.encryptedPassword = encryptedPassword;
	}

	public VMManagerConstants.VMManagerType getManagerType() {
		return managerType;
	}

	public void setManagerType(VMManagerConstants.VMManagerType managerType) {
		this.managerType = managerType;
	}

	/** Whether the hosts of a cluster are read with the credentials of the manager (Hyper-V). */
	public boolean isClusterInfoWithSharedCredentials() {
		return clusterInfoWithSharedCredentials;
	}

	void setClusterInfoWithSharedCredentials(boolean clusterInfoWithSharedCredentials) {
		this.clusterInfoWithSharedCredentials = clusterInfoWithSharedCredentials;
	}

	/** The interface a Hyper-V manager is queried through, <code>null</code> when none is configured. */
	public VMManagerConstants.VMManagerCommunicationInterface getCommunicationInterface() {
		return communicationInterface;
	}

	public void setCommunicationInterface(VMManagerConstants.VMManagerCommunicationInterface communicationInterface) {
		this.communicationInterface = communicationInterface;
	}

	/**
	 * Whether the manager is no longer contacted (after repeated invalid credentials or a hard timeout)
	 * until its password is set again.
	 */
	public boolean isCommunicationLocked() {
		return communicationLocked;
	}

	public void setCommunicationLocked(boolean communicationLocked) {
		this.communicationLocked = communicationLocked;
	}

	/** Whether another configuration reads the same VM manager address. */
	public boolean isDuplicate() {
		return duplicate;
	}

	/** The address shared with another configuration, when {@link #isDuplicate()}. */
	public String getDuplicatedAddress() {
		return duplicatedAddress;
	}

	/** Whether another configuration has the same id. */
	public boolean isDuplicatedID() {
		return duplicatedID;
	}

	/**
	 * @return the file of the configuration this one duplicates: the one with the same address, else the
	 *         one with the same id
	 */
	public String getFileNameOfDuplicatedConfig() {
		// When both marks are set, the file with the same address is returned, not the one with
		// the same id.
		return duplicate ? fileWithSameAddress : fileWithSameID;
	}

	/**
	 * The address mark and the id mark are independent; each has its own clear method, which is
	 * called before every check.
	 */
	void markDuplicate(String address, String originalFileName) {
		duplicate = true;
		duplicatedAddress = address;
		fileWithSameAddress = originalFileName;
	}

	void clearDuplicate() {
		duplicate = false;
		duplicatedAddress = null;
		fileWithSameAddress = null;
	}

	void markDuplicatedID(String originalFileName) {
		duplicatedID = true;
		fileWithSameID = originalFileName;
	}

	void clearDuplicatedID() {
		duplicatedID = false;
		fileWithSameID = null;
	}
}
