/*
 * Holds everything parsed from one hardware scan: a single component ID, LPAR, operating system,
 * VM guest and public cloud guest record, plus lists of physical processors, virtual machines,
 * virtual layers and active logical domains. The parser fills it through the setters and add
 * methods as each group's closing tag is read. Single-valued groups stay null if the scan has no
 * such group, while the lists start empty. isHwScanDataConsistent is meant to be called once
 * parsing is done, to decide whether the collected data can be used.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class HwResultInfo {
	static final String COPYRIGHT = Copyright.COPYRIGHT;
	private ComponentID componentID;
	private List<PhysicalProcessor> physicalProcessors;
	private List<VirtualMachine> virtualMachines;
	private List<VirtualLayer> virtualLayers;
	private List<LogicalDomain> logicalDomains;
	private Lpar lpar;
	private OperatingSystem operatingSystem;
	private VirtualMachineGuest virtualMachineGuest;
	private PublicCloudGuest publicCloudGuest;

	public HwResultInfo() {
		this.componentID = null;
		this.physicalProcessors = null;
		this.virtualMachines = null;
		this.virtualLayers = null;	
		this.logicalDomains = null;
		this.lpar = null;
		this.operatingSystem = null;
		this.virtualMachineGuest =null;	
		this.publicCloudGuest = null;

		// The lists are created here, replacing the nulls above, so the add methods can append
		// without null checks and the list getters return an empty list when nothing was parsed.
		physicalProcessors = new LinkedList<PhysicalProcessor>();
		virtualMachines = new LinkedList<VirtualMachine>();
		virtualLayers = new LinkedList<VirtualLayer>();
		logicalDomains = new LinkedList<LogicalDomain>(); 
	}

	public ComponentID getComponentID() {
		return componentID;
	}

	public void setComponentID(ComponentID componentID) {
		this.componentID = componentID;
	}

	public void addPhysicalProcessor(PhysicalProcessor processor) {
		this.physicalProcessors.add(processor);
	}

	public void addVirtualMachine(VirtualMachine vm) {
		this.virtualMachines.add(vm);
	}

	public void addVirtualLayer(VirtualLayer vl) {
		this.virtualLayers.add(vl); 
		// Re-sorting after every insertion keeps the list in VirtualLayer's natural order at all
		// times, so readers never need to sort it; the cost is one sort per added layer.
		Collections.sort(virtualLayers);
	}

	public Lpar getLpar() {
		return lpar;
	}

	public void setLpar(Lpar lpar) {
		this.lpar = lpar;
	}

	public OperatingSystem getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(OperatingSystem operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	public VirtualMachineGuest getVirtualMachineGuest() {
		return virtualMachineGuest;
	}

	public void setVirtualMachineGuest(VirtualMachineGuest virtualMachineGuest) {
		this.virtualMachineGuest = virtualMachineGuest;
	}

	public PublicCloudGuest getPublicCloudGuest() {
		return publicCloudGuest;
	}

	public void setPublicCloudGuest(PublicCloudGuest publicCloudGuest) {
		this.publicCloudGuest = publicCloudGuest;
	}

	public List<PhysicalProcessor> getPhysicalProcessors() {
		return physicalProcessors;
	}

	public List<VirtualMachine> getVirtualMachines() {
		return virtualMachines;
	}

	public List<VirtualLayer> getVirtualLayers() {
		return virtualLayers;
	}

	public List<LogicalDomain> getLogicalDomains() {
		return logicalDomains;
	}

	public boolean addLogicalDomain(LogicalDomain ldom){
		// Only active domains are stored; a false return tells the caller the domain was dropped,
		// and the parser logs it.
		if (ldom.isLdomActive()) {
			return logicalDomains.add(ldom);
		}
		return false;
	}


	/**
	 * Checks that the parsed hardware data is complete and consistent
	 * 
	 * @return true - the parsing is consistent 
	 */
	public boolean isHwScanDataConsistent(){	
		// A scan without an LPAR group, or with one that fails its own check, is never treated as
		// consistent.
		if (lpar == null) {
			return false;
		} else if (!lpar.isConsistent()) {
			return false;
		}

		for (LogicalDomain ldom : logicalDomains) {
			// A domain fails the scan only when it is both inconsistent and active.
			if (!ldom.isConsistent() && ldom.isLdomActive()) {
				return false;
			}

		}
		// Processors are required unless the OS type contains "os400", matched case-insensitively
		// with US rules. getType is called on the operating system group here, so that group must
		// have been parsed.
		if (!operatingSystem.getType().toLowerCase(Locale.US).contains("os400") && (physicalProcessors == null || physicalProcessors.size() == 0))
			return false;
		return true;
	}
}
