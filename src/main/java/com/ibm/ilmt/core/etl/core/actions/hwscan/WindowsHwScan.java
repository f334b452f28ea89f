/*
 * Builds the virtualization layers and capacity measures for a Windows hardware scan. getVmLayers
 * adds an LPAR layer under the node only when the machine is neither managed by a VM manager nor
 * in a cloud, and marks the innermost layer as running. getMeasures records processor, core,
 * unlimited-core, model and processor-type measures on the node, the LPAR core capacity on the
 * second layer, and logical processors on the innermost layer. A non-empty hypervisor type turns
 * on a dual-layer mode in which missing node values (-100) are reported as 100.
 */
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
 * @see AbstractHwScan
 */
public class WindowsHwScan extends AbstractHwScan {
    /** Copyright Statement. */
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    /** {@inheritDoc} */
    @Override
    protected List<VMBO> getVmLayers() throws ParseException {
        LT.enter("WindowsHwScan", "getVmLayers"); //$NON-NLS-1$ $NON-NLS-2$
        List<VMBO> layers = new LinkedList<VMBO>();
        VMBO nodeLayer = new VMBO();
        nodeLayer.setLayerName(node.getName());
        nodeLayer.setLayerHash(node.getHash());
        nodeLayer.setType(VMType.NODE);
        layers.add(nodeLayer);

        // Guests managed by a VM manager and cloud scans keep only the node layer.
        if (!isVMGuestManagedByVMManager() && cloudType == null) {

            // here we don't treat the case when VMGuest.managedByVM == true and
            // not virtualized by a VMManager
            Lpar lpar = hwResult.getLpar();
            if (lpar != null) {
                // Unlike the core-count checks elsewhere, this test accepts an LPAR capacity of
                // zero.
                if ((lpar.getLparId() != null) && (lpar.getLparId().length() > 0) && lpar.getLparCapacity() > -1) {
                    VMBO lparLayer = new VMBO();
                    lparLayer.setLayerName(lpar.getLparId());
                    lparLayer.setType(VMType.LPAR);
                    layers.add(lparLayer);
                }
            }

            // The innermost layer is marked as running on both return paths.
            layers.get(layers.size() - 1).setRun(true);

            LT.exit("WindowsHwScan", "getVmLayers"); //$NON-NLS-1$ $NON-NLS-2$
            return layers;

        }

        layers.get(layers.size() - 1).setRun(true);

        return layers;
    }

    /** {@inheritDoc} */
    @Override
    protected List<MeasureBO> getMeasures(List<VMBO> layers) throws ParseException {
        LT.enter("WindowsHwScan", "getMeasures"); //$NON-NLS-1$ $NON-NLS-2$

        List<MeasureBO> measures = new LinkedList<MeasureBO>();

        Lpar lpar = hwResult.getLpar();

        List<PhysicalProcessor> physicalProcessors = hwResult.getPhysicalProcessors();

        VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();

        boolean dualLayerTopology = false;

        // A reported hypervisor makes getMeasure replace -100 node processor and core values with
        // 100.
        if ((vmg != null) && (vmg.getHypervisorType() != null) && (vmg.getHypervisorType().length() > 0)) {
            dualLayerTopology = true;
        }

        if (lpar != null) {
            long logicalCpu = getLogicalProcessors(physicalProcessors);

            long nodeCapacity = lpar.getNodeCapacity();

            // A negative node capacity, or any cloud scan, is reported as 100.
            if (nodeCapacity < 0 || cloudType != null) {
                nodeCapacity = 100;
            }
            measures.add(getMeasure(Metric.TOTAL_PROCESSORS.getId(), node.getHash(), nodeCapacity, dualLayerTopology));

            long nodeCapacityInCores = -1;

            // When node cores are missing (-100) for a VM-managed or cloud guest, the logical CPU
            // count is used; if that count is 0 but the LPAR reports 4 online processors, 4 is
            // used.
            if (lpar.getNodeCapacityInCores() == -100
                    && (isVMGuestManagedByVMManager() || cloudType != null)) {
                if (logicalCpu == 0 && lpar.getLparOnlineProcessorCount() > 0) {
                    nodeCapacityInCores = lpar.getLparOnlineProcessorCount();
                } else {
                    nodeCapacityInCores = logicalCpu;
                }
            } else {
                nodeCapacityInCores = lpar.getNodeCapacityInCores();
            }

            measures.add(getMeasure(Metric.TOTAL_CORES.getId(), node.getHash(), nodeCapacityInCores, dualLayerTopology));

            // Unlimited cores take the larger of the node cores and the total core count, so 8
            // against 16 gives 16; passing false means a -100 result yields no measure.
            if ((lpar.getNodeTotalCoreCount() > 0) || cloudType != null) {
                measures.add(getMeasure(Metric.UNLIMITED_CORES.getId(), node.getHash(),
                        nodeCapacityInCores > lpar.getNodeTotalCoreCount() ? nodeCapacityInCores : lpar
                                .getNodeTotalCoreCount(), false));
            }

            measures.add(getSystemModelMeasure());

            measures.addAll(getProcessorTypeMeasures(physicalProcessors));

            // The second layer is the LPAR layer built by getVmLayers; with a hypervisor, the
            // logical count is replaced by the LPAR's online processor count.
            if (layers.size() > 1) {
                String lparHash = layers.get(1).getLayerHash();

                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), lparHash, lpar.getLparCapacityInCores(), false));
                if (dualLayerTopology) {
                    logicalCpu = lpar.getLparOnlineProcessorCount();
                }
            }

            // Logical processors attach to the innermost layer and are recorded only when
            // positive.
            if (logicalCpu > 0) {
                measures.add(getMeasure(Metric.LOGICAL_PROCESSORS.getId(), layers.get(layers.size() - 1).getLayerHash(),
                        logicalCpu, false));
            }

        }

        LT.exit("WindowsHwScan", "getMeasures"); //$NON-NLS-1$ $NON-NLS-2$
        return measures;
    }

    /**
     * @param metricId
     *        metric ID (from Metric constants)
     * @param layerHash
     *        the given layer hash
     * @param capacity
     *        quantity
     * @param setDefaultCapacity
     *        if this param is TRUE and capacity = -100 we will use 100 as
     *        default value
     * @return a built {@link MeasureBO}
     */
    private MeasureBO getMeasure(short metricId, String layerHash, long capacity, boolean setDefaultCapacity) {
        MeasureBO measure = null;

        int intCapacity = (int) capacity;

        // Only -100 is replaced, and only when the flag is set; other negative values pass through
        // unchanged.
        if ((intCapacity == -100)
                && (setDefaultCapacity)) {
            intCapacity = 100;
        }

        // Without the flag, -100 produces no measure, and null is returned.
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
