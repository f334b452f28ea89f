/*
 * Turns an AIX agent's hardware scan into the node, virtualization layers and capacity measures
 * that AbstractHwScan works with. getNodeInfo builds the node from the ComponentID group.
 * getVmLayers stacks layers from the node through shared pools, LPAR, RSET and WPAR, and flags the
 * innermost one as the run layer. getMeasures then attaches capacities to those layers through
 * their hashes. When cloudType is set, pool and RSET layers are left out, LPAR names gain the
 * serial number, and node capacities become Integer.MAX_VALUE; the value -100 marks a capacity
 * that is absent.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.bl.hwinventory.MeasureBO;
import com.ibm.ilmt.core.bl.hwinventory.NodeBO;
import com.ibm.ilmt.core.bl.hwinventory.VMBO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.PublicCloudType;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.ComponentID;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.Lpar;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.PhysicalProcessor;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.VirtualMachineGuest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AixHwScan extends AbstractHwScan {
    static final String COPYRIGHT = Copyright.COPYRIGHT;

    @Override
    protected String getPublicCloudNodeId() {
        // For example, a system model "M" yields the node id "All M LPARs".
        return "All " + getSystemModel() + " LPARs";
    }

    @Override
    protected List<MeasureBO> getProcessorTypeMeasuresForClouds(List<PhysicalProcessor> physicalProcessors) {
        List<MeasureBO> measures = new ArrayList<>(2);
        // The qualifier fields IBM, POWER and 0 are joined by the character with code 7, and a
        // trailing separator follows the last field.
        String separator = Character.toString((char) 7);
        StringBuilder qualifier = new StringBuilder();
        qualifier.append("IBM");
        qualifier.append(separator);
        qualifier.append("POWER");
        qualifier.append(separator);
        qualifier.append("0");
        qualifier.append(separator);
        // The qualifier never depends on physicalProcessors, so every public cloud node gets the
        // same processor type.
        measures.add(createMetric(Metric.PROCESSOR_TYPE.getId(), qualifier.toString()));
        measures.add(getProcessorBrandStringMeasure("Any " + PublicCloudType.IBM_POWER.toString() + " for " + getSystemModel()));
        return measures;
    }

    @Override
    protected NodeBO getNodeInfo() throws IBMSlmException {
        NodeBO node = new NodeBO();

        ComponentID compID = hwResult.getComponentID();

        // Both groups are required; if either is missing, the error code CODIF8150E is thrown
        // instead of returning a partial node.
        if (compID == null || hwResult.getOperatingSystem() == null) {
            LT.debug("getNodeInfo Error: ComponentID and OperatingSystem groups must always exists for AIX agents!");
            throw new IBMSlmException("CODIF8150E");
        }

        String model = compID.getProduct();
        String manufacturer = compID.getManufacturer();
        String type = compID.getType();
        String serialNumber = compID.getSerialNumber();
        // A null or empty model, manufacturer or type becomes "-", while serialNumber is used as
        // the node name as is, even when null.
        if (model == null || model.length() == 0) {
            model = "-";
        }
        if (manufacturer == null || manufacturer.length() == 0) {
            manufacturer = "-";
        }
        if (type == null || type.length() == 0) {
            type = "-";
        }

        node.setHardwareModel(model);
        node.setHardwareManufacturer(manufacturer);
        node.setHardwareType(type);
        node.setName(serialNumber);
        // The hash is taken from getNodePart at this point, after the name and hardware fields are
        // set; platform and times are set afterwards.
        node.setHash(EncryptionUtils.generateHash(node.getNodePart()));
        node.setPlatform(hwResult.getOperatingSystem().getOsArch());
        node.setPluginTime(computerHw.getLastSeen());
        node.setCreationTime(computerHw.getCreationTime());

        return node;
    }

    @Override
    protected List<VMBO> getVmLayers() throws ParseException {
        LT.enter("AixHwScan", "getVmLayers");
        List<VMBO> layers = new LinkedList<>();

        // The node layer is always added first, so the list is never empty when its last element
        // is taken below.
        VMBO nodeLayer = new VMBO();
        nodeLayer.setLayerName(node.getName());
        nodeLayer.setLayerHash(node.getHash());
        nodeLayer.setType(VMType.NODE);
        layers.add(nodeLayer);

        Lpar lpar = hwResult.getLpar();
        if (lpar != null) {
            // Pools are added only outside public clouds and only with a non-empty pool id and
            // positive pool capacity; the physical pool is always named "0" and the virtual pool
            // takes the pool id.
            if (lpar.getSharedPoolId() != null && lpar.getSharedPoolId().length() > 0 && lpar.getSharedPoolCapacityInCores() > 0L && cloudType == null) {
                VMBO spLayer = new VMBO();
                spLayer.setLayerName("0");
                spLayer.setType(VMType.SHARED_POOL);
                layers.add(spLayer);

                VMBO vspLayer = new VMBO();
                vspLayer.setLayerName(lpar.getSharedPoolId());
                vspLayer.setType(VMType.VIRTUAL_SHARED_POOL);
                layers.add(vspLayer);
            }

            if (lpar.getLparId() != null && lpar.getLparId().length() > 0 && lpar.getLparCapacityInCores() > 0L) {
                VMBO lparLayer = new VMBO();
                // In a cloud the name is serial and id joined by a colon, so serial "ABC" and id
                // "5" give "ABC:5".
                lparLayer.setLayerName(cloudType != null ? lpar.getSerialNumber() + ":" + lpar.getLparId() : lpar.getLparId());
                lparLayer.setType(VMType.LPAR);
                layers.add(lparLayer);
            }

            VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();
            // Any guest outside a cloud adds an RSET layer; a null or empty RSET id gives the name
            // "0", which rSetNotAssigned later reads as no RSET assigned.
            if (vmg != null && cloudType == null) {
                VMBO rsetLayer = new VMBO();
                rsetLayer.setType(VMType.RSET);

                if (vmg.getRsetID() != null && vmg.getRsetID().length() > 0) {
                    rsetLayer.setLayerName(vmg.getRsetID());
                } else {
                    rsetLayer.setLayerName("0");
                }

                layers.add(rsetLayer);

                // The WPAR layer, typed VM, needs a non-empty UUID and positive capacity, and is
                // only ever placed after an RSET layer.
                if (vmg.getUUID() != null && vmg.getUUID().length() > 0 && vmg.getCapacityInCores() > 0L) {
                    VMBO wparLayer = new VMBO();
                    wparLayer.setLayerName(vmg.getUUID());
                    wparLayer.setType(VMType.VM);
                    layers.add(wparLayer);
                }
            }
        }

        // Flags the deepest layer built: the WPAR if present, otherwise RSET, LPAR, virtual pool
        // or node.
        layers.get(layers.size() - 1).setRun(true);

        LT.exit("AixHwScan", "getVmLayers");
        return layers;
    }

    @Override
    protected List<MeasureBO> getMeasures(List<VMBO> layers) throws ParseException {
        LT.enter("AixHwScan", "getMeasures");
        List<MeasureBO> measures = new LinkedList<>();

        Lpar lpar = hwResult.getLpar();
        VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();
        List<PhysicalProcessor> physicalProcessors = hwResult.getPhysicalProcessors();
        if (lpar != null) {
            // These values from the LPAR are replaced by capacityBean when one is present.
            long nodeCapacity = lpar.getNodeCapacity();
            long nodeCapacityInCores = lpar.getNodeCapacityInCores();
            long logicalCpu = getLogicalProcessors(physicalProcessors);

            // Keyed by VMType id; a missing key means that layer is not in the list, and the
            // measure for it is skipped.
            Map<Short, String> layerHashes = getLayerHashes(layers);

            if (capacityBean != null) {
                nodeCapacity = capacityBean.getNodeCapacityInPackages();
                nodeCapacityInCores = capacityBean.getNodeCapacityInCores();
            }

            // Equal package and core counts are treated as packages not yet derived, so the first
            // processor's cores per package divides the value: 16 and 16 with "8" gives 2. A
            // non-numeric count, or "0" throwing ArithmeticException, leaves the value unchanged.
            if (nodeCapacity == nodeCapacityInCores && physicalProcessors.size() > 0 && physicalProcessors.get(0).getCorePerPackageCount() != null && physicalProcessors.get(0).getCorePerPackageCount().length() > 0) {
                try {
                    long coresPerPackage = Long.parseLong(physicalProcessors.get(0).getCorePerPackageCount());
                    nodeCapacity = nodeCapacity / coresPerPackage;
                } catch (Exception e) {
                    // Do nothing
                }
            }

            // In a cloud, all three node measures are set to Integer.MAX_VALUE instead of the
            // scanned counts.
            measures.add(getMeasure(Metric.TOTAL_PROCESSORS.getId(), layerHashes.get(VMType.NODE.getId()), cloudType == null ? nodeCapacity : Integer.MAX_VALUE));
            measures.add(getMeasure(Metric.TOTAL_CORES.getId(), layerHashes.get(VMType.NODE.getId()), cloudType == null ? nodeCapacityInCores : Integer.MAX_VALUE));
            measures.add(getMeasure(Metric.UNLIMITED_CORES.getId(), layerHashes.get(VMType.NODE.getId()), cloudType == null ? lpar.getNodeTotalCoreCount() : Integer.MAX_VALUE));
            measures.add(getSystemModelMeasure());
            measures.addAll(getProcessorTypeMeasures(physicalProcessors));

            if (layerHashes.get(VMType.SHARED_POOL.getId()) != null) {
                // The physical pool uses the physical shared pool capacity, whereas the virtual
                // pool below uses the LPAR's shared pool capacity.
                long pspCapInCores = lpar.getPhysicalSharedPoolCapacityInCores();
                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), layerHashes.get(VMType.SHARED_POOL.getId()), pspCapInCores));
            }

            if (layerHashes.get(VMType.VIRTUAL_SHARED_POOL.getId()) != null) {
                long vspCapInCores = lpar.getSharedPoolCapacityInCores();
                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), layerHashes.get(VMType.VIRTUAL_SHARED_POOL.getId()), vspCapInCores));
            }

            if (layerHashes.get(VMType.LPAR.getId()) != null) {
                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), layerHashes.get(VMType.LPAR.getId()), lpar.getLparCapacityInCores()));
            }

            if (layerHashes.get(VMType.RSET.getId()) != null) {
                long rsetCapInCores = -100L;

                // An RSET named "0" takes the LPAR capacity when an LPAR layer exists and the node
                // core count otherwise. An assigned RSET takes its CPU count, with non-positive
                // counts stored as 0.
                if (rSetNotAssigned(layers, VMType.RSET)) {
                    if (layerHashes.get(VMType.LPAR.getId()) != null) {
                        rsetCapInCores = lpar.getLparCapacityInCores();
                    } else {
                        rsetCapInCores = nodeCapacityInCores;
                    }
                } else {
                    rsetCapInCores = vmg.getRsetCpuCount() > 0L ? vmg.getRsetCpuCount() : 0L;
                }

                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), layerHashes.get(VMType.RSET.getId()), rsetCapInCores));
            }

            if (layerHashes.get(VMType.VM.getId()) != null) {
                long wparCapInCores = vmg.getCapacityInCores();
                measures.add(getMeasure(Metric.TOTAL_CORES.getId(), layerHashes.get(VMType.VM.getId()), wparCapInCores));
            }

            // This and the measures below attach to the last layer of the given list, which
            // getVmLayers flags as the run layer.
            if (logicalCpu > 0L) {
                measures.add(getMeasure(Metric.LOGICAL_PROCESSORS.getId(), layers.get(layers.size() - 1).getLayerHash(), logicalCpu));
            }

            // The boolean flags are stored as quantity 1 or 0.
            measures.add(getMeasure(Metric.IS_CAPPED.getId(), layers.get(layers.size() - 1).getLayerHash(), lpar.isLparCapped() ? 1 : 0));
            measures.add(getMeasure(Metric.IS_SHARED_TYPE.getId(), layers.get(layers.size() - 1).getLayerHash(), lpar.isLparSharedType() ? 1 : 0));

            // -100 marks an entitlement or VP count that was not reported, so no measure is added.
            if (lpar.getLparEntitlement() != -100L) {
                measures.add(getMeasure(Metric.ENTITLEMENT.getId(), layers.get(layers.size() - 1).getLayerHash(), lpar.getLparEntitlement()));
            }

            if (lpar.getLparOnlineVpCount() != -100L) {
                measures.add(getMeasure(Metric.ONLINE_VP_COUNT.getId(), layers.get(layers.size() - 1).getLayerHash(), lpar.getLparOnlineVpCount()));
            }
        }

        LT.exit("AixHwScan", "getMeasures");
        return measures;
    }

    protected MeasureBO getMeasure(short metricId, String layerHash, long capacity) {
        MeasureBO measure = null;
        // The capacity is narrowed to int before the check, so only values that narrow to -100 are
        // skipped; Integer.MAX_VALUE passes through unchanged.
        int intCapacity = (int) capacity;

        if (intCapacity != -100) {
            measure = new MeasureBO();
            measure.setAgentOid(computerHw.getOid());
            measure.setMetricId(metricId);
            measure.setQuantity(intCapacity);
            measure.setLayerHash(layerHash);
            measure.setScanDate(scanDate);
        }

        // Returns null for the -100 marker, and getMeasures adds the returned value to its list
        // without checking it.
        return measure;
    }

    /**
     * Looks only at the first layer of the given type and is true only when that layer is named
     * "0"; with no such layer the placeholder name makes it false.
     */
    private boolean rSetNotAssigned(List<VMBO> layers, VMType type) {
        final String layerName = layers.stream()
            .filter(l -> l.getType() == type.getId())
            .map(VMBO::getLayerName)
            .findFirst()
            .orElse("NonExisting");
        return layerName.equals("0");
    }
}
