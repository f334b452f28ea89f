/*
 * Keeps process-wide counters for one disconnected scan import: imported files, files skipped
 * because newer data exists, invalid, too old and out-of-sync files. DisconnectedScannerStep
 * resets them before submitting import tasks and prints them after waiting for all tasks. The
 * increments are synchronized on the class, so concurrent tasks do not lose counts. The reset and
 * the getters take no lock and are only called before or after the tasks run.
 */
package com.ibm.license.mgmt.etl.core.actions.disconnected;

import com.ibm.license.mgmt.util.logging.LT;

/**
 * This is a simple container class for holding collected statistics for
 * DisconnectedScannerProcessing
 */
public class DisconnectedScannerProcessingStatistics {

    // Static counters shared by all import threads
    private static long numberOfImportedFiles = 0;

    private static long numberSkippedFiles = 0;

    private static long numberOfInvalidFiles = 0;

    private static long numberTooOldFiles = 0;

    private static long numberOutOfSyncFiles = 0;

    /**
     * The fields are static, so without this reset counts from an earlier import would carry over
     * into the next one.
     */
    public static void cleanupStatistics() {
        numberOfImportedFiles = 0;
        numberSkippedFiles = 0;
        numberOfInvalidFiles = 0;
        numberTooOldFiles = 0;
        numberOutOfSyncFiles = 0;
    }

    /**
     * A static synchronized method locks the class object; a long increment is not atomic, so the
     * lock is needed when several tasks count at once.
     */
    public static synchronized void increaseNumberOfImportedFiles() {
        numberOfImportedFiles++;
    }

    public static synchronized void increaseNumberSkippedFiles() {
        numberSkippedFiles++;
    }

    public static synchronized void increaseNumberOfInvalidFiles() {
        numberOfInvalidFiles++;
    }

    public static synchronized void increaseTooOldFiles() {
        numberTooOldFiles++;
    }

    public static synchronized void increaseNumberOutOfSyncFiles() {
        numberOutOfSyncFiles++;
    }

    public static long getNumberOfImportedFiles() {
        return numberOfImportedFiles;
    }

    public static long getNumberSkippedFiles() {
        return numberSkippedFiles;
    }

    public static long getNumberOfInvalidFiles() {
        return numberOfInvalidFiles;
    }

    public static long getNumberTooOldFiles() {
        return numberTooOldFiles;
    }

    public static long getNumberOutOfSyncFiles() {
        return numberOutOfSyncFiles;
    }

    /**
     * Reads the counters without a lock, so the figures are complete only once every import task
     * has ended.
     */
    public static void printStatistics() {
        LT.info("DisconnectedScannerProcessingStatistics", "printStatistics",
                "STATISTICS: Number of sucessfully processed files: " + numberOfImportedFiles + ". Number of skipped files (newer data available): "
                        + numberSkippedFiles + ". Number of invalid files: " + numberOfInvalidFiles + ". Number of too old files: " + numberTooOldFiles
                        + ". Number of out of synch files: " + numberOutOfSyncFiles + ".");
    }
}
