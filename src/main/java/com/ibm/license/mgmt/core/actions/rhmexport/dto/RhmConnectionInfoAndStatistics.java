/*
 * Carries the settings for reaching the metering endpoint and tuning the export, and gathers
 * counters and error details while the export runs. Settings are plain fields set before use.
 * Counters are raised through synchronized methods so several threads can report into one
 * instance, and the result is read back as counts and a success percentage.
 */
package com.ibm.license.mgmt.core.actions.rhmexport.dto;

public class RhmConnectionInfoAndStatistics {

	// Connection info
	private String pullSecret;
	private String rhmMeteringURL;
	private String proxyAddress;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private String ilmtInstanceIdentifier;
	private int connectionTimeout;
	private int readTimeout;
	private boolean exportOnlyCalculatedProducts = true;

	// Parameters
	private int numberOfThreads;
	private boolean verifyProcessingStatus;
	private int maxNumberOfRetries;

	// Statistics
	private int numberOfProcessedRequests = 0;
	private int numberOfFailedRequests = 0;
	private int numberOfProcessedEvents = 0;
	private int numberOfFailedEvents = 0;
	/**
	 * Once setAnyDuplicatedEventFound runs, this stays true, since no method clears it.
	 */
	private boolean anyDuplicatedEventFound = false;
	private String lastErrorMessage;
	/**
	 * Integer, so it stays null until setLastErrorCode records a code.
	 */
	private Integer lastErrorCode;
	/**
	 * Set only through setTimeoutOccured, which never clears it, so it stays true for this
	 * instance after the first timeout.
	 */
	private boolean timeoutOccured = false;

	public void setAnyDuplicatedEventFound() {
		anyDuplicatedEventFound = true;
	}

	public boolean isAnyDuplicatedEventFound() {
		return anyDuplicatedEventFound;
	}

	/**
	 * Synchronized on this instance because += is a read-modify-write; without the lock,
	 * increments from concurrent threads could be lost.
	 */
	public synchronized void increaseNumberOfProcessedRequests() {
		numberOfProcessedRequests += 1;
	}

	public synchronized void increaseNumberOfFailedRequests() {
		numberOfFailedRequests += 1;
	}

	/**
	 * Uses the same monitor as the request counters and adds the whole given count in one step, so
	 * 3 then 4 leaves the total 7 higher.
	 */
	public synchronized void increaseNumberOfProcessedEvents(int number) {
		numberOfProcessedEvents += number;
	}

	public synchronized void increaseNumberOfFailedEvents(int number) {
		numberOfFailedEvents += number;
	}

	public int getNumberOfProcessedRequests() {
		return numberOfProcessedRequests;
	}

	/**
	 * Returns the floored share of processed events among processed plus failed, as text. 45
	 * processed and 5 failed give 4500.0 / 50 = 90, so "90"; 2 and 1 give 66.67, floored to "66".
	 * With no events at all, 0.0 / 0 is NaN and the int cast turns it into "0".
	 */
	public String getPercentageOfCorrectlyProcessedData() {
		return "" + (int) Math.floor((numberOfProcessedEvents * 100.0) / (numberOfFailedEvents + numberOfProcessedEvents));
	}

	public int getNumberOfFailedRequests() {
		return numberOfFailedRequests;
	}

	public int getNumberOfProcessedEvents() {
		return numberOfProcessedEvents;
	}

	public int getNumberOfFailedEvents() {
		return numberOfFailedEvents;
	}

	public String getPullSecret() {
		return pullSecret;
	}

	public void setPullSecret(String pullSecret) {
		this.pullSecret = pullSecret;
	}

	public String getRhmMeteringURL() {
		return rhmMeteringURL;
	}

	public void setRhmMeteringURL(String rhmMeteringURL) {
		this.rhmMeteringURL = rhmMeteringURL;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getIlmtInstanceIdentifier() {
		return ilmtInstanceIdentifier;
	}

	public void setIlmtInstanceIdentifier(String ilmtInstanceIdentifier) {
		this.ilmtInstanceIdentifier = ilmtInstanceIdentifier;
	}

	public boolean isExportOnlyCalculatedProducts() {
		return exportOnlyCalculatedProducts;
	}

	public void setExportOnlyCalculatedProducts(boolean exportOnlyCalculatedProducts) {
		this.exportOnlyCalculatedProducts = exportOnlyCalculatedProducts;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isVerifyProcessingStatus() {
		return verifyProcessingStatus;
	}

	public void setVerifyProcessingStatus(boolean verifyProcessingStatus) {
		this.verifyProcessingStatus = verifyProcessingStatus;
	}

	public int getMaxNumberOfRetries() {
		return maxNumberOfRetries;
	}

	public void setMaxNumberOfRetries(int maxNumberOfRetries) {
		this.maxNumberOfRetries = maxNumberOfRetries;
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	/**
	 * Written under the instance lock, like the counters, since several threads may record an
	 * error.
	 */
	public synchronized void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public Integer getLastErrorCode() {
		return lastErrorCode;
	}

	/**
	 * Same lock as setLastErrorMessage, so a code and a message set from different threads do not
	 * write at the same time.
	 */
	public synchronized void setLastErrorCode(Integer lastErrorCode) {
		this.lastErrorCode = lastErrorCode;
	}

	public void setTimeoutOccured() {
		timeoutOccured = true;
	}

	public boolean isTimeoutOccured() {
		return timeoutOccured;
	}

}
