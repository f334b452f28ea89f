/*
 * Process-wide counters for scan template imports, held in static fields that every task shares:
 * files processed, templates inserted and templates updated. The increments and the reset are
 * synchronized so that parallel tasks can add to them, while the getters and printStatistics read
 * without locking. Totals keep growing until resetStaticstics sets them back to zero.
 */
package com.ibm.license.mgmt.etl.core.actions.scantemplate;

import com.ibm.license.mgmt.util.logging.LT;

public class ScanTempleteStatistics {
    private static long fileProcessed = 0;
    private static long newScanTemplates = 0;
    private static long updatedScanTemplates = 0;

    public static synchronized void resetStaticstics() {
        fileProcessed = 0;
        newScanTemplates = 0;
        updatedScanTemplates = 0;
    }
    
    public static synchronized void increaseNumberOfProcessedFiles() {
    	ScanTempleteStatistics.fileProcessed++;
    }
    
    /**
     * Adds the size of each insert batch, which can be zero.
     */
    public static synchronized void increaseNumberOfNewScanTemplates(long number) {
    	ScanTempleteStatistics.newScanTemplates += number;
    }
    
    /**
     * Counts every row sent to update, including templates that were only marked deleted.
     */
    public static synchronized void increaseNumberOfNewUpdatedTemplates(long number) {
    	ScanTempleteStatistics.updatedScanTemplates += number;
    }
    
    public static long getFileProcessed() {
		return fileProcessed;
	}

	public static long getNewScanTemplates() {
		return newScanTemplates;
	}

	public static long getUpdatedScanTemplates() {
		return updatedScanTemplates;
	}
	
	public static void printStatistics() {
	    LT.info("ScanTempleteStatistics", "printStatistics", "STATISTICS: "
	            + "Number of processed files: " + fileProcessed + ". "
	            + "New scan templates: " + newScanTemplates + ", "
	            + "updated scan templates: " + updatedScanTemplates);
	}
}
