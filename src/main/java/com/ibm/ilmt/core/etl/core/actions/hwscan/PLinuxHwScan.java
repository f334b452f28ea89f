/*
 * Turns a parsed Linux-on-Power hardware scan into a stack of virtualization layers and the
 * capacity measures attached to them. getVmLayers builds the node layer, then optional shared
 * pool, virtual shared pool and LPAR layers from the scan's Lpar record, and marks the innermost
 * layer as the one that runs. getMeasures reads those layers back by position to find each layer's
 * hash, fills in missing node capacities for KVM-on-Power and Nutanix guests, and emits processor,
 * core and model measures. When cloudType is set, fixed model and processor-type values and
 * maximum-int capacities replace the scanned figures.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.bl.hwinventory.MeasureBO;
import com.ibm.ilmt.core.bl.hwinventory.VMBO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.PublicCloudType;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.Lpar;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.PhysicalProcessor;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.VirtualMachineGuest;
import com.ibm.ilmt.core.util.vmmanager.GlobalVirtualizationType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * @see AbstractHwScan
 */
public class PLinuxHwScan extends AbstractHwScan {

    /**
     * Copyright statement
     */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /**
     * The different family for power5 computer:
     * <ul>
     * <li>POWER5QCM_PROPER_FAMILY : proper family string representing POWER5+
     * QCM</li>
     * <li>POWER5QCM_CIT_REPORTED_FAMILY : reported family string for POWER5+
     * QCM</li>
     * <li>POWER5QCM_TYPE: fixed processor type value for POWER5+ QCM</li>
     * </ul>
     */
    public static final String POWER5QCM_PROPER_FAMILY = "POWER5+ QCM";
    /**
     * Family string that getMeasures replaces with POWER5QCM_PROPER_FAMILY when the capacity bean
     * reports a POWER5+ QCM machine.
     */
    public static final String POWER5QCM_CIT_REPORTED_FAMILY = "POWER5+";
    public static final int POWER5QCM_TYPE = 4;

    @Override
    protected String getPublicCloudNodeId() {
        // Returns the same fixed label for every scan handled by this class.
        return "All Linux LPARs";
    }

    @Override
    protected String getSystemModel() {
    	// A cloud scan reports a fixed model string instead of the scanned one.
    	if (cloudType != null) {
    		return "Linux on Power"; //$NON-NLS-1$
    	}
    	return super.getSystemModel();
    }
    
    @Override
    protected List<MeasureBO> getProcessorTypeMeasuresForClouds(List<PhysicalProcessor> physicalProcessors) {
		// Builds exactly two measures: a processor type and a processor brand string.
		List<MeasureBO> measures = new ArrayList<MeasureBO>(2);
		// The BEL character (code 7) separates the qualifier fields, so the qualifier is IBM,
		// POWER and 0, each followed by a separator, including a trailing one.
		String separator = Character.toString((char) 7);
		StringBuilder qualifier = new StringBuilder();
		qualifier.append("IBM").append(separator).append("POWER")
				.append(separator).append("0").append(separator);
		measures.add(createMetric(Metric.PROCESSOR_TYPE.getId(), qualifier
				.toString()));
		// When cloudType is set, getSystemModel returns "Linux on Power", so the brand reads "Any
		// <IBM_POWER name> for Linux on Power".
		measures.add(getProcessorBrandStringMeasure("Any " //$NON-NLS-1$
				+ PublicCloudType.IBM_POWER.toString() + " for " //$NON-NLS-1$
				+ getSystemModel()));

    	return measures;
    }

    @Override
    protected List<VMBO> getVmLayers() throws ParseException {
        LT.enter("PLinuxHwScan", "getVmLayers"); //$NON-NLS-1$ $NON-NLS-2$
        List<VMBO> layers = new LinkedList<VMBO>();
        VMBO nodeLayer = new VMBO();
        nodeLayer.setLayerName(node.getName());
        nodeLayer.setLayerHash(node.getHash());
        nodeLayer.setType(VMType.NODE);

        layers.add(nodeLayer);
        // A guest managed by a VM manager gets only the node layer, marked as running, and the
        // LPAR topology is not examined.
        if (isVMGuestManagedByVMManager()) {
            layers.get(layers.size() - 1).setRun(true);
            return layers;
        }

        Lpar lpar = hwResult.getLpar();

        if (lpar != null) {

            // A shared pool layer is added only outside clouds, and only when the pool id is
            // non-empty and the pool capacity in cores is positive.
            if ((lpar.getSharedPoolId() != null) && (lpar.getSharedPoolId().length() > 0)
                    && lpar.getSharedPoolCapacityInCores() > 0 && cloudType == null) {
                VMBO spLayer = new VMBO();
                // If a physical shared pool capacity exists, the outer pool layer is named "0" and
                // the pool id moves to a virtual shared pool layer beneath it; otherwise the pool
                // layer carries the pool id itself.
                spLayer.setLayerName(lpar.getPhysicalSharedPoolCapacityInCores() > 0 ? "0" : lpar.getSharedPoolId()); //$NON-NLS-1$
                spLayer.setType(VMType.SHARED_POOL);
                layers.add(spLayer);

                if (lpar.getPhysicalSharedPoolCapacityInCores() > 0) {
                    VMBO vspLayer = new VMBO();
                    vspLayer.setLayerName(lpar.getSharedPoolId());
                    vspLayer.setType(VMType.VIRTUAL_SHARED_POOL);
                    layers.add(vspLayer);
                }

            }

            // An LPAR layer needs a non-empty id and a positive core capacity; in a cloud its name
            // is prefixed with the serial number, so serial 1234 and LPAR id 7 give "1234:7".
            if ((lpar.getLparId() != null) && (lpar.getLparId().length() > 0) && lpar.getLparCapacityInCores() > 0) {
                VMBO lparLayer = new VMBO();
                lparLayer.setLayerName(cloudType != null ? lpar.getSerialNumber() + ":" + lpar.getLparId() : lpar //$NON-NLS-1$
                        .getLparId());
                lparLayer.setType(VMType.LPAR);
                layers.add(lparLayer);
            }
        }

        // The last layer added is the innermost one, so exactly one layer of the 1 to 4 built is
        // marked as running.
        layers.get(layers.size() - 1).setRun(true);

        LT.exit("PLinuxHwScan", "getVmLayers"); //$NON-NLS-1$ $NON-NLS-2$
        return layers;
    }

    @Override
    protected List<MeasureBO> getMeasures(List<VMBO> layers) throws ParseException {
        LT.enter("PLinuxHwScan", "getMeasures"); //$NON-NLS-1$ $NON-NLS-2$

        List<MeasureBO> measures = new LinkedList<MeasureBO>();

        Lpar lpar = hwResult.getLpar();

        List<PhysicalProcessor> physicalProcessors = hwResult.getPhysicalProcessors();

        VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();
        String hypervisorType = null;
        if (vmg != null) {
            hypervisorType = vmg.getHypervisorType();
        }

        if (lpar != null) {
            long nodeCapacity = lpar.getNodeCapacity();

            long nodeCapacityInCores = lpar.getNodeCapacityInCores();

            long lparCapacityInCores = lpar.getLparCapacityInCores();

            long vspCapacityInCores = lpar.getSharedPoolCapacityInCores();

            long spCapacityInCores = lpar.getPhysicalSharedPoolCapacityInCores();

            String spHash = null;
            String vspHash = null;
            String lparHash = null;

            // Hashes are read by position in the order getVmLayers adds layers: with 2 layers the
            // second is taken as the LPAR, with 3 it is node, pool, LPAR, and with 4 it is node,
            // pool, virtual pool, LPAR; a single node layer leaves all three null.
            if (layers.size() == 2) {
                lparHash = layers.get(1).getLayerHash();
            } else if (layers.size() == 3) {
                spHash = layers.get(1).getLayerHash();
                lparHash = layers.get(2).getLayerHash();
            } else if (layers.size() == 4) {
                spHash = layers.get(1).getLayerHash();
                vspHash = layers.get(2).getLayerHash();
                lparHash = layers.get(3).getLayerHash();
            }

            Integer corePerSocket = null;
            // Only on POWER5+ QCM hardware are families relabelled, forced to 4 cores per package,
            // and corePerSocket derived; elsewhere corePerSocket stays null.
            if ((capacityBean != null) && (capacityBean.isRunningOnPower5QCM())) {
				for (PhysicalProcessor cpu : physicalProcessors) {
                    // check if PHYSICALCPU.FAMILY == "POWER5+"
					if (cpu.getFamily().equals(PLinuxHwScan.POWER5QCM_CIT_REPORTED_FAMILY)) {
                        cpu.setFamily(PLinuxHwScan.POWER5QCM_PROPER_FAMILY);
                        cpu.setCorePerPackageCount("4");
                    }
                    // take the cores-per-socket value from the first CPU that reports a usable one
                    if (corePerSocket == null && cpu.getCorePerPackageCount() != null
                            && cpu.getCorePerPackageCount().length() > 0
                            && !cpu.getCorePerPackageCount().equals("Unknown")) {
                        try {
                            // If parsing fails, corePerSocket stays null, so the next CPU's value
                            // is tried.
                            corePerSocket = Integer.parseInt(cpu.getCorePerPackageCount());
                        } catch (Exception e) {
                            // unparsable value, ignored
                        }
                    }
                }
            }

            measures.addAll(getProcessorTypeMeasures(physicalProcessors));

            // For non-cloud KVM-on-Power or Nutanix guests, negative node capacities are filled
            // in; these values are scaled by 100, so 100 stands for one unit.
            if (cloudType == null && hypervisorType != null
                    && (hypervisorType.equals(GlobalVirtualizationType.KVM_PPC.getName()) || hypervisorType
                            .equals(GlobalVirtualizationType.NUTANIX.getName()))) {

                long lparVpCount = lpar.getLparOnlineVpCount();

                // A missing core count falls back to the online virtual processor count, or to 100
                // (one core) when that is not positive.
                if (nodeCapacityInCores < 0) {
                    if (lparVpCount > 0) {
                        nodeCapacityInCores = lparVpCount;
                    } else {
                        nodeCapacityInCores = 100;
                    }
                }

                if (nodeCapacity < 0) {

                    if (corePerSocket != null) {

                        // Converts cores to sockets, rounding up: 600 (6 cores) with 4 cores per
                        // socket gives 6/4 = 1, so 100, and the remainder 2 adds 100, giving 200.
                        nodeCapacity = ((nodeCapacityInCores / 100) / corePerSocket) * 100;
                        // Round up to the nearest socket count
                        if ((nodeCapacityInCores / 100) % corePerSocket != 0) {
                            nodeCapacity += 100;
                        }

                    } else {
                        // Without a cores-per-socket value, one socket is assumed.
                        nodeCapacity = 100;
                    }
                }
            }

            // Cloud scans report 2147483647, which is Integer.MAX_VALUE and survives the int cast
            // in getMeasure.
            measures.add(getMeasure(Metric.TOTAL_PROCESSORS.getId(), node.getHash(),
                    cloudType == null ? nodeCapacity : 2147483647L));

            measures.add(getMeasure(Metric.TOTAL_CORES.getId(), node.getHash(), cloudType == null ? nodeCapacityInCores
                    : 2147483647L));

            measures.add(getMeasure(Metric.UNLIMITED_CORES.getId(), node.getHash(),
                    cloudType == null ? lpar.getNodeTotalCoreCount() : 2147483647L));

            measures.add(getSystemModelMeasure());

            if (spHash != null) {
                // The pool layer takes the virtual pool capacity when no virtual pool layer
                // exists; otherwise it takes the physical pool capacity, and the virtual pool
                // capacity goes to the layer below.
                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), spHash, vspHash == null ? vspCapacityInCores
                        : spCapacityInCores));
            }

            if (vspHash != null) {
                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), vspHash, vspCapacityInCores));
            }

            if (lparHash != null) {
                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), lparHash, lparCapacityInCores));
            }

        }

        LT.exit("PLinuxHwScan", "getMeasures"); //$NON-NLS-1$ $NON-NLS-2$
        return measures;
    }

    /**
     * Create a MeasureBO bean.
     *
     * @param metricId
     *        metric ID (from Metric constants)
     * @param layerHash
     *        the given layer hash
     * @param capacity
     *        quantity
     * @return a built {@link MeasureBO}
     */
    protected MeasureBO getMeasure(short metricId, String layerHash, long capacity) {
        MeasureBO measure = null;

        // The narrowing cast keeps the low 32 bits; a value of -100 means "no value", so no
        // measure is built and null is returned.
        int intCapacity = (int) capacity;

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
