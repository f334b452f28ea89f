package com.ibm.license.mgmt.rest.processor;

import com.ibm.license.mgmt.core.actions.hwinv.UpdateCustomPvuPerCoreValueAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class ProcessorContainerResource {
  public static final String COPYRIGHT = Copyright.COPYRIGHT;
  
  public static final String CLASSNAME = ProcessorContainerResource.class.getName();

  /** 
   * Updates the custom PVU value for a single processor
   * @param userId - the ID of the user who initiated this action
   * @param reason - The reason for updating the custom PVU per core value.
   * @param nodeId - The ID of the node containing the processor in the component tree.
   * @param nodeName - the name of the node.
   * @param newPvu - The new PVU per core value we are setting to the given processor.
   * @returns true if we were able to update the processor, false otherwise.   
   */
  public static boolean updateCustomPvuPerCoreValue(Long userId, String reason, Long nodeId, String nodeName, Integer newPvu) {
    // Only SlmException is caught here. The failure is logged and turned into false. Any other
    // exception from the action reaches the caller.
    try {
      UpdateCustomPvuPerCoreValueAction action = new UpdateCustomPvuPerCoreValueAction();
      action.setUserId(userId);
      action.setReason(reason);
      action.setNodeId(nodeId);
      action.setNodeName(nodeName);
      action.setNewPvu(newPvu);
      // Reaching the return means execute() completed without throwing, which is the only case
      // that yields true.
      action.execute();
      return true;
    } catch (SlmException e) {
      LT.error(CLASSNAME, "updateCustomPvuPerCoreValue", e);
      return false;
    }
  }
}
