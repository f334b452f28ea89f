package com.ibm.ilmt.core.etl.core.actions.hwscan;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.bl.hwinventory.MeasureBO;
import com.ibm.ilmt.core.bl.hwinventory.VMBO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.Lpar;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.PhysicalProcessor;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.VirtualMachineGuest;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Extract Hardware data from hw_scan file for Linux agents
 * <br>Analyze virtual layers: LPAR / shared pool
 *
 */
public class XLinuxHwScan extends AbstractHwScan {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
	 * Create Virtual Machine List
	 * 
	 * @return the list of layers
	 * @throws ParseException
	 */
	protected List<VMBO> getVmLayers () throws ParseException {
		// Builds the layers in the order node, then shared pool, then LPAR. The last layer in the
		// list is flagged as run. getMeasures reads the hashes by these positions.
		LT.enter("XLinuxHwScan","getVmLayers");
		List<VMBO> layers = new LinkedList<VMBO>();

		// 1. Add the node layer
		VMBO nodeLayer = new VMBO();
		nodeLayer.setLayerName(node.getName());
		nodeLayer.setLayerHash(node.getHash());
		nodeLayer.setType(VMType.NODE);
		layers.add(nodeLayer);
		// LPAR and shared pool layers are added only when no VM manager manages the guest and no
		// cloud type is set. Otherwise the list holds just the node layer.
		if(!isVMGuestManagedByVMManager() && this.cloudType == null){
			// 2. Add the LPAR and shared pool layer if any  
			Lpar lpar = hwResult.getLpar();
	
			if(lpar !=null ) {
				// A shared pool with an empty id or a capacity that is not positive is skipped. It
				// is added before the LPAR so that it sits at position 1.
				if((lpar.getSharedPoolId() != null) && (lpar.getSharedPoolId().length() > 0) && (lpar.getSharedPoolCapacityInCores() > 0)) {
					// Shared pool layer 
					VMBO spLayer = new VMBO();
					spLayer.setLayerName(lpar.getSharedPoolId());
					spLayer.setType(VMType.SHARED_POOL);
					layers.add(spLayer);
				}
				if((lpar.getLparId() != null) && (lpar.getLparId().length()>0) && (lpar.getLparCapacityInCores() > 0)) {
					//LPAR layer
					VMBO lparLayer = new VMBO();
					lparLayer.setLayerName(lpar.getLparId());
					lparLayer.setType(VMType.LPAR);
					layers.add(lparLayer);
				}
			}
		/** Set the last layer to "run"
		 */
			layers.get(layers.size()-1).setRun(true);
			LT.exit("XLinuxHwScan","getVmLayers");
			return layers;
		}
		// Only the node layer is present on this path, so the node itself is marked run.
		layers.get(layers.size()-1).setRun(true);
		return layers;
	}

	/**
	 * Create Measures with layers
	 * 
	 * @param layers
	 * @return
	 * @throws ParseException
	 */
	protected List<MeasureBO> getMeasures (List<VMBO> layers) throws ParseException {
		// Measures are produced only when the scan has an Lpar group. Without one, the list comes
		// back empty.
		LT.enter("XLinuxHwScan","getMeasures");
		List<MeasureBO> measures = new LinkedList<MeasureBO>();
		Lpar lpar = hwResult.getLpar();		
		List<PhysicalProcessor> physicalProcessors = hwResult.getPhysicalProcessors();
		VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();
		String hypervisorType = null;
		if(vmg != null){
			hypervisorType = vmg.getHypervisorType();
		}
		
		if (lpar != null )  {
			long nodeCapacity = lpar.getNodeCapacity();					// Node Capacity
			long nodeCapacityInCores = lpar.getNodeCapacityInCores();	// Node Capacity Cores
			long lparCapacityInCores = lpar.getLparCapacityInCores();	// LPAR Capacity Cores
			long spCapacityInCores = lpar.getSharedPoolCapacityInCores(); // Shared Pool Cores
			long logicalCpu = getLogicalProcessors(physicalProcessors);			// Logical processors
			String spHash = null;
			String lparHash = null;

			// Set Layer hash
			if(layers.size() == 2)
				lparHash = layers.get(1).getLayerHash();
			else if (layers.size() == 3){
				spHash = layers.get(1).getLayerHash();
				lparHash = layers.get(2).getLayerHash();
			}

			// Cloud guests always report 100, whatever capacity the scan carries.
			if(nodeCapacity<0 || this.cloudType != null)	// If node capacity is not defined, set the value to 100
				nodeCapacity = 100;

			// Managed and cloud guests fall back to the LPAR online processor count when no
			// logical processors were counted. Otherwise they use the logical count.
			if(nodeCapacityInCores<0){					// If node capacity in cores is not defined
				if((!isVMGuestManagedByVMManager()) && (this.cloudType == null)){
					nodeCapacityInCores = 100;
				}
				else if(logicalCpu == 0 && lpar.getLparOnlineProcessorCount() >0)
					nodeCapacityInCores = lpar.getLparOnlineProcessorCount();
				else
					nodeCapacityInCores = logicalCpu;
			}

			// Add total processor measures
			measures.add(getSystemModelMeasure());
			measures.add(getMeasure(Metric.TOTAL_PROCESSORS.getId(), node.getHash(), nodeCapacity));
			measures.add(getMeasure(Metric.TOTAL_CORES.getId(), node.getHash(), nodeCapacityInCores));
			// TOTAL_CORES_UNLIMITED
			if((lpar.getNodeTotalCoreCount() > 0 || this.cloudType != null)){
				// This takes the larger of the resolved node cores and the node total core count.
				// For example, 400 and 800 give 800. A cloud guest with no total count gets
				// nodeCapacityInCores.
				measures.add(getMeasure(Metric.UNLIMITED_CORES.getId(), node.getHash(), nodeCapacityInCores > lpar.getNodeTotalCoreCount() ? nodeCapacityInCores : lpar.getNodeTotalCoreCount()));
			}
			
			// Add processor Type measure
			measures.addAll(getProcessorTypeMeasures(physicalProcessors));
			
			if(spHash != null)	// Shared Pool Cores
				measures.add(getMeasure(Metric.TOTAL_CORES.getId(), spHash, spCapacityInCores));

			if(lparHash !=null){	// LPAR Cores
				measures.add(getMeasure(Metric.TOTAL_CORES.getId(), lparHash, lparCapacityInCores));
				// When a hypervisor type is reported, the LPAR online processor count replaces the
				// counted logical processors.
				if(hypervisorType != null && hypervisorType.length()>0)
					logicalCpu = lpar.getLparOnlineProcessorCount();		// Logical processors
			}

			// The count is attached to the last layer, which is the run layer. A count of zero
			// adds no measure.
			if (logicalCpu > 0) 
				measures.add(getMeasure(Metric.LOGICAL_PROCESSORS.getId(), layers.get(layers.size()-1).getLayerHash(), logicalCpu));
		}
		LT.exit("XLinuxHwScan","getMeasures");
		return measures;
	}

	/**
	 * Creates a measure for the given layer, or null if the capacity is undefined (-100)
	 */
	protected MeasureBO getMeasure(short metricId, String layerHash, long capacity) {
		// Null is returned for -100, and the callers above add the result unchecked. The measure
		// list can therefore hold null entries.
		MeasureBO measure = null;
		// The cast keeps only the low 32 bits, so capacities beyond the int range wrap around.
		int intCapacity = (int)capacity;
		if (intCapacity != -100) {
			measure = new MeasureBO();
			measure.setAgentOid(computerHw.getOid());
			measure.setMetricId(metricId);
			measure.setQuantity(intCapacity);
			measure.setLayerHash(layerHash);
			measure.setScanDate(scanDate);
		}
	return measure;
	}
}
