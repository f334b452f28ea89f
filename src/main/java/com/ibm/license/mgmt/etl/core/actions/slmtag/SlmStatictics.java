/*
 * Keeps process-wide counters for an SLM tag import run in static fields. They are read and
 * written only through static synchronized methods, so every access shares the class lock and
 * worker threads can update them concurrently. The file, archive and processed-computer counters
 * only grow through their increase methods. The totals for computers, scan files, threads and
 * updates are assigned outright by their setters. Calling resetStaticstics between runs zeroes the
 * counters it lists, so earlier counts do not carry into the next run.
 */
package com.ibm.license.mgmt.etl.core.actions.slmtag;

public class SlmStatictics {

	/**
	 * Total number of computers, supplied by the caller through setNumberOfComputers. Compare
	 * numberOfProcessedComputers, which SlmTagsComputerTask raises only after a computer's
	 * transaction has committed.
	 */
	private static long numberOfComputers = 0;
	
	private static long numberOfProcessedComputers = 0;
	
	private static long numberOfGoodFiles = 0;
	
	private static long numberOfSkippedFiles = 0;
	
	/**
	 * Raised by SlmTagsScanFileHandler for each entry inside an archive that has an invalid name
	 * or fails to parse, and once for an archive that has no list.txt.
	 */
	private static long numberOfBadFiles = 0;
	
	/**
	 * Archive counters count one per downloaded compressed file. An archive is good once it is
	 * parsed and its last-imported record is saved, and bad when its name cannot be parsed or
	 * handling it throws.
	 */
	private static long numberOfGoodArchives = 0;
	
	private static long numberOfBadArchives = 0;
	
	private static long numberOfScanFiles = 0;

	private static long numberOfThreads = 0;
	
	private static long numberOfUpdatedMetricLastSeenTimes = 0;
	
	private static long numberOfUpdatedMetricFirstSeenTimes = 0;
	
	private static long numberOfUpdatedRollups = 0;
	
	private static long numberOfUpdatedCharts = 0;
	
	/**
	 * Zeroes the counters below under the class lock, so a reader on another thread never sees a
	 * half-reset set of values.
	 */
	public static synchronized void resetStaticstics(){
		numberOfComputers = 0;
		numberOfGoodFiles = 0;
		numberOfSkippedFiles = 0;
		numberOfBadFiles = 0;
		numberOfGoodArchives = 0;
		numberOfBadArchives = 0;
		numberOfScanFiles = 0;
		numberOfThreads = 0;
		numberOfProcessedComputers = 0;
		numberOfUpdatedMetricLastSeenTimes = 0;
		numberOfUpdatedRollups = 0;
		numberOfUpdatedCharts = 0;
	}
	
	/**
	 * Synchronized because long ++ is a read-modify-write, and unsynchronized threads could
	 * interleave and lose increments.
	 */
	public static synchronized void increaseNumberOfSkippedFiles(){
		numberOfSkippedFiles++;
	}
	
	public static synchronized void increaseNumberOfGoodFiles(){
		numberOfGoodFiles++;
	}
	
	public static synchronized void increaseNumberOfBadFiles(){
		numberOfBadFiles++;
	}
	
	public static synchronized void increaseNumberOfGoodArchives(){
		numberOfGoodArchives++;
	}
	
	public static synchronized void increaseNumberOfBadArchives(){
		numberOfBadArchives++;
	}
	
	public static synchronized void increaseNumberOfProcessedComputers(){
		numberOfProcessedComputers++;
	}

	/**
	 * Getters also take the class lock, so a reader sees the latest value; plain reads of a
	 * non-volatile long are not guaranteed atomic in Java.
	 */
	public static synchronized long getNumberOfComputers() {
		return numberOfComputers;
	}

	/**
	 * Setters replace the stored value rather than add to it, so callers must pass a final total,
	 * not a delta.
	 */
	public static synchronized void setNumberOfComputers(long numberOfComputers) {
		SlmStatictics.numberOfComputers = numberOfComputers;
	}

	public static synchronized long getNumberOfGoodFiles() {
		return numberOfGoodFiles;
	}

	public static synchronized long getNumberOfSkippedFiles() {
		return numberOfSkippedFiles;
	}
	
	public static synchronized long getNumberOfBadFiles() {
		return numberOfBadFiles;
	}

	public static synchronized long getNumberOfGoodArchives() {
		return numberOfGoodArchives;
	}

	public static synchronized long getNumberOfBadArchives() {
		return numberOfBadArchives;
	}

	public static synchronized long getNumberOfScanFiles() {
		return numberOfScanFiles;
	}

	public static synchronized void setNumberOfScanFiles(long numberOfScanFiles) {
		SlmStatictics.numberOfScanFiles = numberOfScanFiles;
	}

	public static synchronized long getNumberOfThreads() {
		return numberOfThreads;
	}

	public static synchronized void setNumberOfThreads(long numberOfThreads) {
		SlmStatictics.numberOfThreads = numberOfThreads;
	}

	public static synchronized long getNumberOfProcessedComputers() {
		return numberOfProcessedComputers;
	}

	public static synchronized long getNumberOfUpdatedMetricLastSeenTimes() {
		return numberOfUpdatedMetricLastSeenTimes;
	}

	public static synchronized void setNumberOfUpdatedMetricLastSeenTimes(
			long numberOfUpdatedMetricLastSeenTimes) {
		SlmStatictics.numberOfUpdatedMetricLastSeenTimes = numberOfUpdatedMetricLastSeenTimes;
	}

	public static synchronized long getNumberOfUpdatedMetricFirstSeenTimes() {
		return numberOfUpdatedMetricFirstSeenTimes;
	}

	public static synchronized void setNumberOfUpdatedMetricFirstSeenTimes(
			long numberOfUpdatedMetricFirstSeenTimes) {
		SlmStatictics.numberOfUpdatedMetricFirstSeenTimes = numberOfUpdatedMetricFirstSeenTimes;
	}
	
	public static synchronized long getNumberOfUpdatedRollups() {
		return numberOfUpdatedRollups;
	}

	public static synchronized void setNumberOfUpdatedRollups(
			long numberOfUpdatedRollups) {
		SlmStatictics.numberOfUpdatedRollups = numberOfUpdatedRollups;
	}

	public static synchronized long getNumberOfUpdatedCharts() {
		return numberOfUpdatedCharts;
	}

	public static synchronized void setNumberOfUpdatedCharts(
			long numberOfUpdatedCharts) {
		SlmStatictics.numberOfUpdatedCharts = numberOfUpdatedCharts;
	}	
}
