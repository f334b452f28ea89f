/*
 * Carries one uploaded capacity scan file for one computer as a scheduler task that runs without a
 * transaction. processTask hands the agent id, content, extension and sha1 to a
 * CapacityScanFileHandlerAction, sets the disconnected flag on it and executes it. freeMemory then
 * lets go of the file data. The no-argument constructor leaves every field unset.
 */
package com.ibm.license.mgmt.etl.core.actions.hwscan;

import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CapacityScanFileHandlerAction;
import com.ibm.license.mgmt.scheduler.parallel.tasks.AbstractNoTransactionTask;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

public class CapacityScanFileHandlerTask extends AbstractNoTransactionTask {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    public static final String CLASSNAME = "CapacityScanFileHandler";

    /**
     * Boxed so that freeMemory can set it to null, even though the constructor takes a primitive
     * long.
     */
    private Long agentId;
    private boolean isDisconnected;
    private byte[] fileContent;
    private String extension;
    private String sha1;
    
    
    public CapacityScanFileHandlerTask(long agentId, boolean isDisconnected, byte[] fileContent, String extension, String sha1) {
        this.agentId = agentId;
        this.isDisconnected = isDisconnected;

        this.fileContent = fileContent;
        this.extension = extension;
        this.sha1 = sha1;
    }
    
    public CapacityScanFileHandlerTask() { }
    
    @Override
    protected void freeMemory() {
        // isDisconnected is a primitive and is not cleared. After this runs, getName reports the
        // computerId as null.
        fileContent = null;
        extension = null;
        agentId = null;
        sha1 = null;
    }
    
    public String getName() {
        return "Capacity upload for the computerId: " + agentId;
    }
    
    @Override
    protected void processTask() throws Exception {
        final String METHOD = "processTask";
        LT.enter(CLASSNAME, METHOD);
        CapacityScanFileHandlerAction capacityScanFileHandlerAction =
            new CapacityScanFileHandlerAction(agentId, fileContent, extension, sha1);
        // The flag must be set before execute, since the action is built without it.
        capacityScanFileHandlerAction.setDisconnected(isDisconnected);
        capacityScanFileHandlerAction.execute();
        LT.exit(CLASSNAME, METHOD);
    }
    
}
