/*
 * Turns a parsed hardware scan of a mainframe Linux system into a node record, an ordered list of
 * virtualization layers and capacity measures for those layers. getNodeInfo names the node,
 * getVmLayers builds the chain node, optional shared pool, optional LPAR group, LPAR and then
 * guest layers, and getMeasures walks that same list to attach core counts, so it must get the
 * list getVmLayers returned. There are two data paths. When the component ID reports positive CPU
 * counts, the "new approach" reads the virtual layer records and a platform type picked by
 * fillPlatformType; otherwise the code relies on capacityBean and the plain virtual machine list.
 * The useNewApproach, platformType and isGuest fields are set during these calls and read by later
 * ones, including platformSpecificAdditionalTasks.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.bl.hwinventory.AgentVmRelBO;
import com.ibm.ilmt.core.bl.hwinventory.MeasureBO;
import com.ibm.ilmt.core.bl.hwinventory.NodeBO;
import com.ibm.ilmt.core.bl.hwinventory.VMBO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.ilmt.core.dao.hwinventory.VMDAO;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.ComponentID;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.Lpar;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.PhysicalProcessor;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.VirtualLayer;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.VirtualMachine;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.ZLinuxLayer;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZLinuxHwScan extends AbstractHwScan {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public final static String Z9_BRAND = "System z9, z990, S/390";
	public final static String Z10_BRAND = "System z10";
	public final static String Z114_BRAND = "zEnterprise z114";
	public final static String Z196_BRAND = "System z196";
	public final static String ZEC12_BRAND = "zEnterprise EC12";
	public final static String ZBC12_BRAND = "zEnterprise BC12";

	/**
	 * getMeasures recognises the LPAR group layer by this suffix among VIRTUAL_SHARED_POOL layers,
	 * so layer naming and lookup both depend on this one constant.
	 */
	private final static String LPARGroupVMLayerNameSuffix = ":LPARGroup";
	/**
	 * Appended to the node name on the ZCX platform, which also changes the node hash.
	 */
	private final static String ZCX_NODE_SUFIX = " for zCX";

	/**
	 * Set to true by getNodeInfo or getVmLayers when the component ID reports positive total or
	 * configured CPUs; nothing in this class sets it back to false.
	 */
	private boolean useNewApproach = false;
	/**
	 * Replaced by fillPlatformType; it selects which capacity fields are summed and forms the
	 * suffix of new-approach LPAR layer names.
	 */
	private PlatformType platformType = PlatformType.IFL;

	// By default is not GUEST
	private boolean isGuest = false;

	
	@Override
	protected String getPublicCloudNodeId() {
		// Joins the serial number, the LPAR id and the names of the sorted virtual layers
		// (KVM-hypervisor layers excluded), each followed by "-", then drops the trailing dash.
		// For example, serial "S1", LPAR "L2" and one layer "g" give "S1-L2-g".
		String id = "";
		if (hwResult.getComponentID().getSerialNumber() != null
				&& hwResult.getComponentID().getSerialNumber().length() > 0)
			id += hwResult.getComponentID().getSerialNumber() + "-";
		if (hwResult.getLpar().getLparId() != null
				&& hwResult.getLpar().getLparId().length() > 0)
			id += hwResult.getLpar().getLparId() + "-";
		List<VirtualLayer> vms = hwResult.getVirtualLayers();
		if (vms.size() > 0) {
			// Sorts the list held by hwResult in place, so later readers of getVirtualLayers see
			// this order.
			Collections.sort(vms);
			for (VirtualLayer vm : vms)
				if (!vm.getType().equals("KVM-hypervisor") && vm.getName() != null
						&& vm.getName().length() > 0)
					id += vm.getName() + "-";
		}
		if (id.length() > 0)
			id = id.substring(0, id.length() - "-".length());
		// Keeps only the last 192 characters, then overwrites the first three with "...", so the
		// result is still 192 long. A 200-character id loses its first 8 characters and then shows
		// "..." in place of the next 3.
		if (id.length() > 192) {
			id = id.substring(id.length() - 192, id
					.length());
			id = "..." + id.substring("...".length());
		}
		return id;
	}

	@Override
	protected NodeBO getNodeInfo() throws IBMSlmException, ParseException {
		// The node is renamed to the LPAR serial number, and the hash is recomputed from
		// getNodePart so that it matches the new name.
		NodeBO node = super.getNodeInfo();
		Lpar lpar = hwResult.getLpar(); 
		if (lpar!=null){
			node.setName(lpar.getSerialNumber());
			node.setHash(EncryptionUtils.generateHash(node.getNodePart()));
		}

		ComponentID compID = hwResult.getComponentID();
		// fillPlatformType(false) never consults the LPAR, so with no virtual layers platformType
		// keeps its current value here.
		if (compID != null && ((compID.getCpuTotal() > 0) || compID.getCpuConfigured() > 0) ) {
			useNewApproach = true;
			// Sets the platform type from the top virtual layer
			fillPlatformType(false);
		}

		// The hash is regenerated a second time because the suffix changes the name it is derived
		// from.
		if (platformType.equals(PlatformType.ZCX)) {
			node.setName(node.getName() + ZCX_NODE_SUFIX);
			node.setHash(EncryptionUtils.generateHash(node.getNodePart()));
		}

		return node;
	}

	@Override
	protected List<VMBO> getVmLayers() throws ParseException, IBMSlmException {
		LT.enter("ZLinuxHwScan", "getVmLayers");
		ComponentID compID = hwResult.getComponentID();
		// Repeated with checkLpar true, so that when there are no virtual layers the platform type
		// comes from the LPAR and stored VM records; that lookup reads node.getOid(), so the node
		// field must already be set.
		if (compID != null && ((compID.getCpuTotal() > 0) || compID.getCpuConfigured() > 0) ) {
			useNewApproach = true;
			// Sets the platform type, falling back to the LPAR when there are no virtual layers
			fillPlatformType(true);
		}
		List<VMBO> layers = new LinkedList<VMBO>();
		// The node layer is always first in the list and carries the node's name and hash.
		VMBO nodeLayer = new VMBO();
		nodeLayer.setLayerName(node.getName());
		nodeLayer.setLayerHash(node.getHash());
		nodeLayer.setType(VMType.NODE);
		layers.add(nodeLayer);

		// Cloud nodes get only the node layer, marked as the run layer.
		if (cloudType != null) {
			layers.get(layers.size() - 1).setRun(true);
			return layers;
		}

		// Without the new data and without a capacityBean reporting active processors, the scan is
		// rejected with CODIF8150E.
		if (!useNewApproach && (capacityBean == null || capacityBean.getSystemActiveProcessors() == 0)) {
			LT.warning("There is not enough data about zLinux topology: "
					+ "the subcapacity.cfg file is missing and the new zLinux API " +
							"is not available.. Discarting the capacity scan from agent with id : "
					+ computerHw.getOid());
			throw new IBMSlmException("CODIF8150E");
		}

		Lpar lpar = hwResult.getLpar();
		if (lpar != null) {
			if (useNewApproach) {
				// A shared pool layer is added only for shared LPARs on the CP or IFL platform,
				// and it is named after the platform, for example "IFL".
				if (lpar.isLparSharedType() && !platformType.equals(PlatformType.CPU)&&
						(!platformType.equals(PlatformType.ZCX))) {
					VMBO spLayer = new VMBO();
					spLayer.setLayerName(platformType.toString());
					spLayer.setType(VMType.SHARED_POOL);
					layers.add(spLayer);
				}
				// The LPAR group layer needs a non-empty group name and a positive capacity:
				// either the CP group capacity, or the zIIP capacity on ZCX, or the IFL capacity
				// otherwise. Group "G1" becomes layer "G1:LPARGroup".
				if (lpar.getGroupName() != null && lpar.getGroupName().length() > 0
						&& (lpar.getGroupCPCapacity() > 0
								|| platformType.equals(PlatformType.ZCX) && lpar.getGroupZiipCapacity() > 0
								|| !platformType.equals(PlatformType.ZCX) && lpar.getGroupIFLCapacity() > 0)) {
					VMBO spLayer = new VMBO();
					spLayer.setLayerName(lpar.getGroupName()
							+ LPARGroupVMLayerNameSuffix);
					spLayer.setType(VMType.VIRTUAL_SHARED_POOL);
					layers.add(spLayer);
				}
			} else {
				// On the old path the shared pool is named after capacityBean's processor type,
				// and it is added only when the pool capacity is positive.
				if (lpar.isLparSharedType()
						&& capacityBean != null
						&& capacityBean.getSharedPoolCapacity() > 0
						&& capacityBean.getProcessorType() != null) {
					VMBO spLayer = new VMBO();
					spLayer.setLayerName(capacityBean.getProcessorType());
					spLayer.setType(VMType.SHARED_POOL);
					layers.add(spLayer);
				}
			}
			if (lpar.getLparId() != null && lpar.getLparId().length() > 0) {
				VMBO lparLayer = new VMBO();
				// New-approach LPAR layers are named like "LP01:IFL"; fillPlatformType and
				// platformSpecificAdditionalTasks look layers up by this exact form.
				if (useNewApproach)
					lparLayer.setLayerName(lpar.getLparId() + ":" + platformType);
				else
					lparLayer.setLayerName(lpar.getLparId());
				lparLayer.setType(VMType.LPAR);
				layers.add(lparLayer);
			}
			if (useNewApproach) {
				List<VirtualLayer> vms = hwResult.getVirtualLayers();
				if (vms.size() > 0) {
					// After sorting, layers are appended in sorted order, and vmm ends up holding
					// the last non-hypervisor layer visited.
					Collections.sort(vms);
					VirtualLayer vmm = null;
					for (VirtualLayer vm : vms) {
						if (!vm.getType().equals("KVM-hypervisor")) {
							// Any non-hypervisor layer with no name or no ID rejects the whole
							// scan, not just that layer.
							if (useNewApproach
									&& (vm.getName() == null
											|| vm.getName().length() == 0 
											|| vm.getVirtualLayerID() == null 
											|| vm.getVirtualLayerID().length() == 0)) {
								LT.warning("VirtualMachine layer of type "
										+ vm.getType()
										+ " does not have valid name ("
										+ vm.getName()
										+ ") or the VirtualMachineID is not set ("
										+ vm.getVirtualLayerID()
										+ "). Discarting the capacity scan from agent with id : "
										+ computerHw.getOid());
								throw new IBMSlmException("CODIF8150E");
							}
							vmm = vm;
							VMBOforZVM vmLayer = new VMBOforZVM();
							vmLayer.setLayerName(vm.getName());
							vmLayer.setVirtualMachineID(vm.getVirtualLayerID());
							// CPU pools and tenant groups become virtual shared pool layers
							if (vm.getType() != null
									&& (vm.getType().equals("z/VM-CPU-pool") || (vm.getType()
											.equals("Tenant-Group")))) {
							    // A CPU pool or tenant group is kept only if its CP capped
							    // capacity is positive, or its zIIP capacity (ZCX) or IFL capacity
							    // (other platforms) is positive. Skipped pools still count as vmm.
							    if ((vm.getCpCappedCapacity() > 0) 
							    		|| (platformType.equals(PlatformType.ZCX) ? vm.getZiipCappedCapacity() > 0 : vm.getIflCappedCapacity() > 0)) {
							    	vmLayer.setType(VMType.VIRTUAL_SHARED_POOL);
							    	layers.add(vmLayer);
							    } else {
							        /**
							         * Skip pools whose capped capacity is negative or 0
							         */
							        continue;
							    }
							} else {
							    vmLayer.setType(VMType.VM);
							    layers.add(vmLayer);
							}
						}
					}
					// A top layer that is not a guest type is only logged; the scan continues.
					if (vmm != null
							&& (vmm.getType() == null
									|| (!vmm.getType().equals("z/VM-guest")
											&& !vmm.getType().equals("KVM-guest")
											&& !vmm.getType().equals("zCX-Server")))) {
						LT.info("The top level VirtualMachine from agent with id : "
								+ computerHw.getOid()
								+ " is not a guest type - it is possible only "
								+ "in case when QC_PRUNE_TO_HOST flag is set on host "
								+ "(e.g. for correct IBM Cloud Infrastructure Center licensing)");
					}
				}
			} else {
				// On the old path every reported virtual machine becomes a VM layer keyed by its
				// ID.
				List<VirtualMachine> vms = hwResult.getVirtualMachines();
				for (VirtualMachine vm : vms) {
					VMBOforZVM vmLayer = new VMBOforZVM();
					vmLayer.setVirtualMachineID(vm.getVirtualMachineID());
					vmLayer.setLayerName(vm.getName());
					vmLayer.setType(VMType.VM);
					layers.add(vmLayer);
				}
			}
		}
		// Only the last layer in the list is marked with setRun(true). When there is no LPAR, that
		// is the node layer itself.
		layers.get(layers.size() - 1).setRun(true);
		LT.exit("ZLinuxHwScan", "getVmLayers");
		return layers;
	}

    @Override
    protected void platformSpecificAdditionalTasks() throws IBMSlmException {
        Lpar lpar = hwResult.getLpar();
        if (lpar != null) {
        	// For an IFL guest, agents still recorded on this node's CP-suffixed LPAR layer are
        	// moved to the IFL-suffixed one, using the scan date as the move time.
        	if (isGuest && platformType.equals(PlatformType.IFL)) {
        		VMDAO.VMVO cpLparVM = VMBO.findByNodeIDTypeAndName(node.getOid(), VMType.LPAR, lpar.getLparId() + ":" + PlatformType.CP);
        		if (cpLparVM != null && cpLparVM.isPersistent()) {
        			List<Long> agentIds = AgentVmRelBO.findAllCurrentAgentIdsOnVM(cpLparVM.getOid());
        			// the IFL LPAR VM is looked up once and reused for every agent
            		VMDAO.VMVO iflLparVM = null;
                    // The IFL LPAR record is fetched at most once, and only if at least one agent
                    // needs moving.
                    for (Long agentId : agentIds) {
                    	// lazy loading
                    	if (iflLparVM == null) {
                    		iflLparVM = VMBO.findByNodeIDTypeAndName(node.getOid(), VMType.LPAR, lpar.getLparId() + ":" + PlatformType.IFL);
                    	}
                        VMBO.moveAgentToNewVMLayer(agentId, cpLparVM.getOid(), iflLparVM.getOid(), new Timestamp(scanDate.getTime()));
                    }
        		}
        	}
        }	
    }

    @Override
	protected List<MeasureBO> getMeasures(List<VMBO> layers) throws ParseException, IBMSlmException {
		LT.enter("ZLinuxHwScan", "getMeasures");
		List<MeasureBO> measures = new LinkedList<MeasureBO>();
		Lpar lpar = hwResult.getLpar();
		ComponentID compID = hwResult.getComponentID();
		List<PhysicalProcessor> physicalProcessors = hwResult.getPhysicalProcessors();
		// Without both a component ID and an LPAR, or without either capacityBean or the new
		// approach, the result is an empty list.
		if (compID != null && lpar != null && (capacityBean != null || useNewApproach)) {
			if (cloudType != null) {
				// cloud node gets a fixed processor capacity of 100
				long nodeCapacity = 100;
				measures.add(getMeasure(Metric.TOTAL_PROCESSORS.getId(), node
						.getHash(), nodeCapacity));
				List<VirtualLayer> vms = hwResult.getVirtualLayers();
				if (vms.size() > 0) {
					Collections.sort(vms);
					Long lastLayerCapacity = getTotalCoresFromZLinuxLayer(vms.get(vms.size() - 1));
					measures.add(getMeasure(Metric.TOTAL_CORES.getId(), node
							.getHash(), lastLayerCapacity));
				}  
				measures.addAll(getProcessorTypeMeasures(physicalProcessors));
				return measures;
			}

			long nodeCapacity = 0;
			if (useNewApproach) {
				nodeCapacity = this.getTotalCoresFromNodeLayer(compID);
			} else {
				// The old path counts 100 per active processor, so 3 active processors give 300.
				nodeCapacity = 100 * capacityBean.getSystemActiveProcessors();
			}
			if (nodeCapacity <= 0) {
				LT
						.warning("Node capacity is not present/null or negative value. Discarting the capacity scan from agent with id : "
								+ computerHw.getOid());
				throw new IBMSlmException("CODIF8150E");
			}

			String spHash = null, lparHash = null, lparGroupHash = null;
			int vmId = -1, index = 0;
			// Walks the layers in order and records the hashes of the LPAR, the shared pool and
			// the suffixed LPAR group layer. It stops at the first VM layer, whose index starts
			// the range measured per VM, and any pool layers after that index fall into this
			// range.
			for (VMBO layer : layers) {
				if (layer.getType() == VMType.LPAR.getId())
					lparHash = layer.getLayerHash();
				else if (layer.getType() == VMType.SHARED_POOL.getId())
					spHash = layer.getLayerHash();
				else if (layer.getType() == VMType.VIRTUAL_SHARED_POOL.getId() && layer.getLayerName().endsWith(LPARGroupVMLayerNameSuffix))
					lparGroupHash = layer.getLayerHash();
				else if (layer.getType() == VMType.VM.getId()) {
					vmId = index;
					break;
				}
				index++;
			}

			// The node gets the same value for both TOTAL_PROCESSORS and TOTAL_CORES.
			measures.add(getMeasure(Metric.TOTAL_PROCESSORS.getId(), node
					.getHash(), nodeCapacity));
			measures.add(getMeasure(Metric.TOTAL_CORES.getId(), node.getHash(),
					nodeCapacity));

			String family = null;

			if (useNewApproach) {
				// The new path falls back to the raw component type without a warning. The old
				// path tries capacityBean's machine type first, then the component type, and warns
				// only if both fail.
				family = getProcessorFamily(compID.getType(), false);
				if (family == null) {
					family = compID.getType();
				}
			} else {
				family = getProcessorFamily(capacityBean.getMachineType(), false);
				if (family == null) {
					family = getProcessorFamily(compID.getType(), true);
				}
			}

			// Set the family on every physical processor.
			for (PhysicalProcessor cpu : physicalProcessors)
				cpu.setFamily(family);
			measures.addAll(getProcessorTypeMeasures(physicalProcessors));

			if (spHash != null) {
				long spCapacity = 0;
				// With the new approach the CP platform uses the CP shared count, and every other
				// platform uses the IFL shared count.
				if (useNewApproach) {
					if (platformType.equals(PlatformType.CP))
						spCapacity = compID.getCpShared();
					else
						spCapacity = compID.getIflShared();
				}
				else
					spCapacity = 100 * capacityBean.getSharedPoolCapacity();
				if (spCapacity <= 0) {
					LT
							.warning("Shared pool capacity is not present/null or negative value. Discarding the capacity scan from agent with id : "
									+ computerHw.getOid());
					throw new IBMSlmException("CODIF8150E");
				}
				measures.add(getMeasure(Metric.TOTAL_CORES.getId(), spHash,
						spCapacity));
			}

			if (lparGroupHash != null) {
				long capacity = 0;
				// Adds the CP group capacity to the zIIP (ZCX) or IFL group capacity, counting
				// -100 as 0. For example, CP 200 and IFL -100 give 200.
				if (platformType.equals(PlatformType.ZCX)) {
					capacity += ((lpar.getGroupCPCapacity() == -100) ? 0 : lpar.getGroupCPCapacity());
					capacity += ((lpar.getGroupZiipCapacity() == -100) ? 0 : lpar.getGroupZiipCapacity());
				} else {
					capacity += ((lpar.getGroupCPCapacity() == -100) ? 0 : lpar.getGroupCPCapacity());
					capacity += ((lpar.getGroupIFLCapacity() == -100) ? 0 : lpar.getGroupIFLCapacity());
				}
				// A non-positive group capacity rejects the whole scan with CODIF8150E.
				if (capacity <= 0) {
					LT
							.warning("LPAR group capacity is not present/null or negative value. Ignoring the LPAR group layer and continue processing scan from agent with id : "
									+ computerHw.getOid());
					throw new IBMSlmException("CODIF8150E");
				}
				else
					measures.add(getMeasure(Metric.TOTAL_CORES.getId(),
							lparGroupHash, capacity));
			}

			if (lparHash != null) {
				long lparCapacity = 0;
				// The new path derives LPAR cores by platform; the old path takes the LPAR
				// capacity as reported.
				if (useNewApproach)
					lparCapacity = this.getTotalCoresFromLPARLayer(lpar);
				else
					lparCapacity = lpar.getLparCapacity();
				if (lparCapacity <= 0) {
					LT
							.warning("Lpar capacity is not present/null or negative value. Discarting the capacity scan from agent with id : "
									+ computerHw.getOid());
					throw new IBMSlmException("CODIF8150E");
				}
				measures.add(getMeasure(Metric.TOTAL_CORES.getId(), lparHash,
						lparCapacity));
			}

			if (vmId > -1) {
				Map<String, Long> vmsCapacities = null;
				if (useNewApproach) {
					vmsCapacities = getVmsCapacitiesFromVirtualLayers(hwResult.getVirtualLayers());
				} else {
					vmsCapacities = getVmsCapacitiesFromVirtualMachines(hwResult.getVirtualMachines());
				}
				// Each layer from vmId to the end is matched by its virtual machine ID in the
				// capacity map, and a missing or non-positive value rejects the scan. The cast
				// holds because getVmLayers creates every layer after the LPAR as a VMBOforZVM.
				for (int i = vmId; i < layers.size(); i++) {
					String vmHash = layers.get(i).getLayerHash();
					VMBOforZVM vmLayer = (VMBOforZVM) layers.get(i);
					Long vmCapacity = vmsCapacities.get(vmLayer
							.getVirtualMachineID());
					if (vmCapacity == null || vmCapacity <= 0) {
						LT
								.warning("VM capacity (name:"
										+ vmLayer.getLayerName() + ",id:"
										+ vmLayer.getVirtualMachineID()
										+ ") is not present/null or has negative value."
										+ "Discarting the capacity scan from agent with id : "
										+ computerHw.getOid());
						throw new IBMSlmException("CODIF8150E");
					}
					measures.add(getMeasure(Metric.TOTAL_CORES.getId(), vmHash,
							vmCapacity));
				}
			}
		}
		LT.exit("ZLinuxHwScan", "getMeasures");
		return measures;
	}

	/**
	 * The cache map is checked first, then the fixed short model names map to the brand constants;
	 * an unknown model yields null.
	 */
	private String getProcessorFamily(String model,
			boolean printMessageIfNotFound) {
		String family = null;
		if (cache.zLinuxMachinesTypesMap.get(model) != null) {
			family = cache.zLinuxMachinesTypesMap.get(model);
		} else if ("z114".equals(model)) {
			family = Z114_BRAND;
		} else if ("z196".equals(model)) {
			family = Z196_BRAND;
		} else if ("zEC12".equals(model)) {
			family = ZEC12_BRAND;
		} else if ("zBC12".equals(model)) {
			family = ZBC12_BRAND;
		} else if ("z9".equals(model)) {
			family = Z9_BRAND;
		} else if ("z10".equals(model)) {
			family = Z10_BRAND;
		} else {
			if (printMessageIfNotFound)
				LT
					.warning("getMeasures() Processor family cannot be retrieved for agent "
							+ computerHw.getOid() + ".");
		}

		return family;
	}

	/**
	 * Narrows the capacity to int and returns null when it equals -100; callers add whatever this
	 * returns straight to their measure list.
	 */
	protected MeasureBO getMeasure(short metricId, String layerHash,
			long capacity) {
		MeasureBO measure = null;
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

	/**
	 * Builds capacities keyed by virtual layer ID. Non-pool layers use
	 * getTotalCoresFromZLinuxLayer. On ZCX, pools sum their positive CP and zIIP capped
	 * capacities. Under CP, pools take the CP capped value if positive, else the IFL capped value.
	 * On other platforms they take the IFL capped value. A pool with no positive value gets no
	 * entry.
	 */
	private Map<String, Long> getVmsCapacitiesFromVirtualLayers(
			List<VirtualLayer> vms) throws ParseException {
		Map<String, Long> vmsCapacities = new HashMap<String, Long>();
		for (VirtualLayer vm : vms) {
			if (vm.getType() == null || 
					(!vm.getType().equals("z/VM-CPU-pool") && !vm.getType().equals("Tenant-Group"))) {
				vmsCapacities.put(vm.getVirtualLayerID(), getTotalCoresFromZLinuxLayer(vm));	
			} else {
				if (platformType.equals(PlatformType.ZCX)) {
					Long value = Long.valueOf(0L);
					if (vm.getCpCappedCapacity() > 0) 
						value += vm.getCpCappedCapacity();
					if (vm.getZiipCappedCapacity() > 0) 
						value += vm.getZiipCappedCapacity();
					if (value > 0)
						vmsCapacities.put(vm.getVirtualLayerID(), value);
				}
				else {
					if (platformType.equals(PlatformType.CP)  && vm.getCpCappedCapacity() > 0)
						vmsCapacities.put(vm.getVirtualLayerID(), vm.getCpCappedCapacity());
					else if (vm.getIflCappedCapacity() > 0) {	
						vmsCapacities.put(vm.getVirtualLayerID(), vm.getIflCappedCapacity());
					}
				}
			}
		}

		return vmsCapacities;
	}

	private Map<String, Long> getVmsCapacitiesFromVirtualMachines(
			List<VirtualMachine> vms) throws ParseException {
		Map<String, Long> vmsCapacities = new HashMap<String, Long>();
		for (VirtualMachine vm : vms) {
			// Maps each VM ID to its configured CPU count; if an ID appears twice, the later VM
			// wins.
			vmsCapacities.put(vm.getVirtualMachineID(), vm.getCpusConfigured());
		}
		return vmsCapacities;
	}

	/**
	 * toString returns the label that appears in layer names such as "LP01:CP".
	 */
	private enum PlatformType {
		CP("CP"), IFL("IFL"), CPU("CPU"), ZCX("ZCX");

		private String name;

		private PlatformType(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * CP uses cpTotal, or else CP shared plus dedicated; IFL works the same way with IFL fields;
	 * ZCX sums zIIP and CP totals; CPU computes nothing here. A non-positive result falls through
	 * to getTotalCoresFromZLinuxLayer. For example, IFL total -100, shared 2 and dedicated 1 give
	 * 3.
	 */
	private Long getTotalCoresFromLPARLayer(ZLinuxLayer layer)
			throws ParseException {
		long result = 0L;

		if (platformType.equals(PlatformType.CP)) {
			result = (layer.getCpTotal() == -100) ? 0 : layer.getCpTotal();
			if (result <= 0) {
				result = ((layer.getCpShared() == -100) ? 0 : layer.getCpShared())
						+ ((layer.getCpDedicated() == -100) ? 0 : layer.getCpDedicated());
			}
		} else if (platformType.equals(PlatformType.IFL)) {
			result = (layer.getIflTotal() == -100) ? 0 : layer.getIflTotal();
			if (result <= 0) {
				result = ((layer.getIflShared() == -100) ? 0 : layer.getIflShared())
						+ ((layer.getIflDedicated() == -100) ? 0 : layer.getIflDedicated());
			}
		} else if (platformType.equals(PlatformType.ZCX)) {
			result = ((layer.getZiipTotal() == -100) ? 0 : layer.getZiipTotal())
					+ ((layer.getCpTotal() == -100) ? 0 : layer.getCpTotal());
		}

		if (result <= 0)
			return getTotalCoresFromZLinuxLayer(layer);

		return result;
	}

	/**
	 * Tries sources in order until one is positive. ZCX tries zIIP plus CP totals, then zIIP and
	 * CP shared plus dedicated, then cpuTotal. Other platforms try cpuTotal, CPU dedicated plus
	 * shared, IFL plus CP totals, then IFL and CP shared plus dedicated. Both finish with
	 * cpuConfigured. -100 counts as 0 in each sum.
	 */
	private Long getTotalCoresFromZLinuxLayer(ZLinuxLayer layer)
			throws ParseException {
		long result = 0L;

		if (platformType.equals(PlatformType.ZCX)) {
			result = ((layer.getZiipTotal() == -100) ? 0 : layer.getZiipTotal())
					+ ((layer.getCpTotal() == -100) ? 0 : layer.getCpTotal());
			if (result <= 0) {
				result = (layer.getZiipShared() == -100 ? 0 : layer.getZiipShared())
						+ (layer.getZiipDedicated() == -100 ? 0 : layer.getZiipDedicated())
						+ (layer.getCpDedicated() == -100 ? 0 : layer.getCpDedicated())
						+ (layer.getCpShared() == -100 ? 0 : layer.getCpShared());
			}
			if (result <= 0) {
				result = layer.getCpuTotal();
			}
		} else {
			result = layer.getCpuTotal();
			if (result <= 0) {
				result = (layer.getCpuDedicated() == -100 ? 0 : layer.getCpuDedicated())
						+ (layer.getCpuShared() == -100 ? 0 : layer.getCpuShared());
			}
			if (result <= 0) {
				result = ((layer.getIflTotal() == -100) ? 0 : layer.getIflTotal())
						+ ((layer.getCpTotal() == -100) ? 0 : layer.getCpTotal());
			}
			if (result <= 0) {
				result = (layer.getIflShared() == -100 ? 0 : layer.getIflShared())
						+ (layer.getIflDedicated() == -100 ? 0 : layer.getIflDedicated())
						+ (layer.getCpDedicated() == -100 ? 0 : layer.getCpDedicated())
						+ (layer.getCpShared() == -100 ? 0 : layer.getCpShared());
			}
		}

		if (result <= 0) {
			result = layer.getCpuConfigured();
		}

		return result;
	}

	/**
	 * Same cascade idea for the node, but it starts from the zIIP (ZCX) or IFL totals plus CP
	 * totals, then the matching shared plus dedicated sums, then CPU dedicated plus shared,
	 * cpuTotal and cpuConfigured.
	 */
	private Long getTotalCoresFromNodeLayer(ZLinuxLayer layer) throws ParseException {
		long result = 0L;

		if (platformType.equals(PlatformType.ZCX)) {
			result = ((layer.getZiipTotal() == -100) ? 0 : layer.getZiipTotal())
					+ ((layer.getCpTotal() == -100) ? 0 : layer.getCpTotal());
			if (result <= 0) {
				result = (layer.getZiipShared() == -100 ? 0 : layer.getZiipShared())
						+ (layer.getZiipDedicated() == -100 ? 0 : layer.getZiipDedicated())
						+ (layer.getCpDedicated() == -100 ? 0 : layer.getCpDedicated())
						+ (layer.getCpShared() == -100 ? 0 : layer.getCpShared());
			}
		} else {
			result = ((layer.getIflTotal() == -100) ? 0 : layer.getIflTotal())
					+ ((layer.getCpTotal() == -100) ? 0 : layer.getCpTotal());
			if (result <= 0) {
				result = (layer.getIflShared() == -100 ? 0 : layer.getIflShared())
						+ (layer.getIflDedicated() == -100 ? 0 : layer.getIflDedicated())
						+ (layer.getCpDedicated() == -100 ? 0 : layer.getCpDedicated())
						+ (layer.getCpShared() == -100 ? 0 : layer.getCpShared());
			}
		}

		if (result <= 0) {
			result = (layer.getCpuDedicated() == -100 ? 0 : layer.getCpuDedicated())
					+ (layer.getCpuShared() == -100 ? 0 : layer.getCpuShared());
		}

		if (result <= 0) {
			result = layer.getCpuTotal();
		}

		if (result <= 0) {
			result = layer.getCpuConfigured();
		}
		return result;
	}

	/**
	 * Decides from the top layer after sorting. z/VM and KVM guests with IFL configured become CP
	 * if the IFL dispatch type is "0" and IFL otherwise. A z/VM guest without IFL is CP, while a
	 * KVM guest without IFL is CP if any CP is configured, else CPU. zCX-Server is ZCX. Non-guest
	 * tops follow the IFL rule and default to CP. isGuest is set only for the three guest types
	 * and is never cleared.
	 */
	private void fillPlatformType(boolean checkLpar) throws ParseException,
			IBMSlmException {
		if (hwResult.getVirtualLayers().size() > 0) {
			Collections.sort(hwResult.getVirtualLayers());
			VirtualLayer vm = hwResult.getVirtualLayers().get(
					hwResult.getVirtualLayers().size() - 1);
			if (vm.getType() != null
					&& vm.getType().equals("z/VM-guest")) {
				isGuest = true;
				if (vm.isAnyIflConfigured()) {
					if (vm.getIflDispatchType() != null && vm.getIflDispatchType().equals("0")) {
						platformType = PlatformType.CP;
					} else {
						platformType = PlatformType.IFL;
					}
				} else
					platformType = PlatformType.CP;
			} else if (vm.getType() != null
					&& vm.getType().equals("KVM-guest")) {
				isGuest = true;
				if (vm.isAnyIflConfigured()) {
					if (vm.getIflDispatchType() != null && vm.getIflDispatchType().equals("0")) {
						platformType = PlatformType.CP;
					} else {
						platformType = PlatformType.IFL;
					}
				} else if (vm.isAnyCpConfigured()) {
					platformType = PlatformType.CP;
				} else
					platformType = PlatformType.CPU;
			} else if (vm.getType() != null
					&& vm.getType().equals("zCX-Server")) {
				isGuest = true;
				platformType = PlatformType.ZCX;
			} else if (vm.isAnyIflConfigured()) {
				if (vm.getIflDispatchType() != null && vm.getIflDispatchType().equals("0")) {
					platformType = PlatformType.CP;
				} else {
					platformType = PlatformType.IFL;
				}
			} else
				platformType = PlatformType.CP;
		} else if (checkLpar) {
			// With no virtual layers, an LPAR with any CP configured stays IFL only if a persisted
			// IFL-suffixed LPAR layer already exists for this node, otherwise it becomes CP. An
			// LPAR without CP is IFL.
			Lpar lpar = hwResult.getLpar(); 
			if (lpar!=null){
				if (lpar.isAnyCpConfigured()) {
					VMDAO.VMVO tmp = VMBO.findByNodeIDTypeAndName(node.getOid(),
							VMType.LPAR, lpar.getLparId() + ":"
							+ PlatformType.IFL);
					if (tmp != null &&
							tmp.isPersistent())
						platformType = PlatformType.IFL;
					else
						platformType = PlatformType.CP;
				} else {
					platformType = PlatformType.IFL;
				}  
			}  
		}
		if (platformType == null)
			platformType = PlatformType.IFL;
	}

	/**
	 * Carries the virtual machine ID so getMeasures can match each VM layer to its entry in the
	 * capacity map.
	 */
	private class VMBOforZVM extends VMBO {
		private String virtualMachineID;

		public String getVirtualMachineID() {
			return virtualMachineID;
		}

		public void setVirtualMachineID(String virtualMachineID) {
			this.virtualMachineID = virtualMachineID;
		}

	}

}
