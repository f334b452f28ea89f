/*
 * Uploads one parsed hardware scan for one endpoint computer. Before upload() is called, the
 * setters must supply the scan result, computer record, scan date, cache, OS name and DSD flag.
 * upload() first resolves a node: a preset node, a public cloud node, or one built from the
 * component and virtual machine guest data. It then locks on that node's hash, saves the node and
 * agent, and asks the subclass for the virtualization layers and measures. Next it hashes the
 * layers, validates everything and inserts layers and measures. Finally it refreshes the server
 * core type relation, runs the platform hook and commits. All steps share state through the
 * protected fields.
 */
package com.ibm.ilmt.core.etl.core.actions.hwscan;

import com.ibm.license.mgmt.dao.util.TransactionManagerFactory;
import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.util.EqualsUtil;
import com.ibm.ilmt.common.util.ProcessorValue;
import com.ibm.license.mgmt.util.StringUtil;
import com.ibm.ilmt.common.util.constants.ProcessorTypeValues;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.common.util.exceptions.TestException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.beans.CapacityBean;
import com.ibm.ilmt.core.bl.hwinventory.ComputerHwBO;
import com.ibm.ilmt.core.bl.hwinventory.MeasureBO;
import com.ibm.ilmt.core.bl.hwinventory.NodeBO;
import com.ibm.ilmt.core.bl.hwinventory.ProcessorTypeBO;
import com.ibm.ilmt.core.bl.hwinventory.ServerCoreTypeRelCurrentBO;
import com.ibm.ilmt.core.bl.hwinventory.VMBO;
import com.ibm.ilmt.core.bl.vut.IPLAValueUnitsAlgorithm;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.PublicCloudType;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.CapacityScanCache;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.ComponentID;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.HwResultInfo;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.PhysicalProcessor;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.PublicCloudGuest;
import com.ibm.ilmt.core.etl.core.actions.hwscan.utils.parser.VirtualMachineGuest;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.VirtualizationUtils;
import com.ibm.ilmt.core.util.vmmanager.GlobalVirtualizationType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract for the platform specific hwscan action classes.
 */
public abstract class AbstractHwScan
{
	final static String COPYRIGHT = Copyright.COPYRIGHT;
	
    public static final String SLM_RSET_NOT_ASSIGNED_VALUE       = "0";  
    public static final String LAYER_SEPARATOR_CHAR              = "-";
    public static final int    ADM_NODE_NAME_FIELD_SIZE          = 192; /* max. nodes.name field size */
	
    
	/**
	 * Parsed scan content, read when the node is derived, when UUIDs are corrected and when the
	 * system model is built.
	 */
	protected HwResultInfo hwResult=null;
    protected CapacityBean capacityBean = null;
    protected Date scanDate = null;
    /**
     * Endpoint record: its oid becomes the agent oid of measures built here, and saveAgent writes
     * the node oid, full OS name and DSD flag back to it.
     */
    protected ComputerHwBO computerHw = null;
    /**
     * If preset through setNode, getNode returns it unchanged. saveNode replaces it with the
     * stored row, so from then on its oid is the one used for layers and the core type relation.
     */
    protected NodeBO node = null;
	/**
	 * Filled in upload by getVmLayers; element 0 is treated as the node layer by uploadVmLayers.
	 */
	protected List<VMBO> layers = null;
	/**
	 * Null-free list built in upload from getMeasures through removeNullMeasures.
	 */
	protected List<MeasureBO> measures = null;
	/**
	 * Supplies the value units table for the scan date in updateServerCoreTypeRel.
	 */
	protected CapacityScanCache cache=null;
	/**
	 * Set as a side effect of getPublicCloudNode. A non-null value switches processor type
	 * measures to the cloud form and forces updateComputersWhichAreInClouds to clear the last
	 * managed update.
	 */
	protected PublicCloudType cloudType = null;
	
	/**
	 * Must be set before upload: saveAgent and getPublicCloudNode call equals on it, so a null
	 * value raises NullPointerException once one of those checks is reached.
	 */
	private String osName = null;
	private boolean dsdEnabled = false;
	
	/**
	 * Must return the layers ordered from the node layer at index 0 towards the leaves; upload
	 * computes their hashes right after this call.
	 */
	protected abstract List<VMBO> getVmLayers()  throws ParseException, IBMSlmException ;
	/**
	 * Called after calculateLayerHashes, so the layers passed in already carry their hashes. Null
	 * entries in the result are allowed and are dropped by upload.
	 */
	protected abstract List<MeasureBO> getMeasures(List<VMBO> layers) throws ParseException, IBMSlmException ;
    
    public void setHwResult(HwResultInfo hwResult) {
		this.hwResult = hwResult;
	}
    
    public void setCapacityBean(CapacityBean bean) {
		this.capacityBean = bean;
	}
    
    public void setComputerHw(ComputerHwBO computerHw) {
		this.computerHw = computerHw;
	}

	public void setScanDate(Date scanDate) {
		this.scanDate = scanDate;
	}
	
	public void setCapacitScanCache(CapacityScanCache cache) {
		this.cache = cache;
	}
		
	/**
	 * A node given here short-circuits getNode, so neither public cloud detection nor getNodeInfo
	 * runs.
	 */
	public void setNode(NodeBO node) {
		this.node = node;		
	}
	
	
    /** Map holding objects for synchronization. */
    public static Map<String, Object> mapToSynchronized = new HashMap<String, Object>();

	/** Uploads the hardware scan results.
	 * @return 0 on success or skipped scan, otherwise the first non-zero return code
	 * @throws IBMSlmException
	 */
	public int upload() throws IBMSlmException
	{
		LT.enter("AbstractHwScan", "upload");
		int code = 0;
		// don't process the results for host computer on virtual technology
        if (computerHw.isVTechHost()) {
			LT.debug("Skipping processing of the capacity scan because it is a VTech host. Skipped scan from endpoint: " + computerHw.toString() + "");
            return code;
        }

		try {
			// don't process for managed vm manager backend
			if (isManagedAndTheSameUUID()) {
				LT.debug("Skipping processing of the capacity scan because it is a scan from managed vm manager guest. Skipped scan from endpoint: " + computerHw.toString() + "");
				return code;
			}
			
			// get nodeBO for synchronized
			NodeBO nodeBo = getNode();
			// get synchronized object
			synchronized (getSynchronizedObjectFromMap(nodeBo.getHash()))
			{
				// insert/update node for computer
				code = saveNode(nodeBo);
				if (code != 0) {
					return code;
				}
				saveAgent();
				layers = getVmLayers();
				calculateLayerHashes();
				// The order is fixed: layers first, then their hashes, then measures that
				// reference those hashes.
				measures = removeNullMeasures(getMeasures(layers));
				// Validation throws before any layer or measure is written. This method then
				// returns without reaching commit.
				validateHwScanDataConsistency();
				// A non-zero code, currently -3 for an unknown node, returns early without calling
				// updateServerCoreTypeRel or commit.
				code = uploadVmLayers();
				if (code != 0) {
					return code;
				}
				
				try
				{
					uploadMeasures();
				} catch (TestException e)
				{
					// include some printout info into the warning
					StringBuffer sb = new StringBuffer();
					sb.append("Unexcepted issue occured !!!\n");
					sb.append(e.getLocalizedMessage());
					sb.append("Node info:\n" + nodeBo.toString());
					sb.append("Computer info:\n" + (computerHw == null ? "null" : computerHw.toString()));
					StringBuffer layerssb = new StringBuffer();
					if (layers != null)
					{
						for (VMBO bo : layers)
						{
							layerssb.append("\n");
							layerssb.append(bo.toString());
						}
					}
					sb.append("Virtualization hierarchy: " + layerssb.toString());
					
					layerssb = new StringBuffer();
					if (measures != null)
					{
						for (MeasureBO bo : measures)
						{
							layerssb.append("\n");
							layerssb.append(bo.toString());
						}
					}
					
					sb.append("Measures to be processed: " + layerssb.toString());
					
					layerssb = new StringBuffer();
					if (measures != null)
					{
						for (MeasureBO bo : measures)
						{
							layerssb.append("\n");
							layerssb.append(bo.toString());
						}
					}
					
					LT.warning(sb.toString());
					
					// rethrow the exception
					throw e;
				}
				// This runs after measures are stored and reads the in-memory measures list, not
				// the database.
				updateServerCoreTypeRel();
				platformSpecificAdditionalTasks();
				// Commit happens only on the full success path, still inside the per-node lock.
				commit();	
			}
		} catch (ParseException e)
		{
			// Only ParseException is turned into the return code -999; an IBMSlmException or a
			// runtime exception propagates.
			LT.debug("doAction", e);
			code = -999;
		}
			
		LT.exit("AbstractHWScan", "upload");
		return code;		
	}
	
	protected void commit()
	{
		try
		{
			// Any commit failure is logged and rethrown unchecked, so upload cannot return
			// normally after a failed commit.
			TransactionManagerFactory.getTransactionManager().commit();
		} catch (Exception e)
		{
			LT.warning("commit - Transaction commit failed: " + e.getLocalizedMessage());
			throw new RuntimeException(e);
		}
	}
	
	
	
	/**
	 * Corrects uuid for VMWare hosts.
	 * @param vmgUUID 
	 * 		uuid of the virtual machine guest, may be null
	 * @return the corrected uuid
	 * @throws IBMSlmException
	 */
    private String correctVMWareUUID(String vmgUUID) throws IBMSlmException {
        // Order of preference: first the component serial number transformed to 8-4-4-4-12 lower
        // case; if that transform fails, the method falls through. Next the given UUID or, when
        // that is null, the component UUID. When neither exists, CODIF8150E is thrown.
        ComponentID cid = hwResult.getComponentID();
        
		if (cid != null) {
			String compSerialNumber = cid.getSerialNumber();
			if (compSerialNumber != null) { 
				try {
					// transform to uuid 8-4-4-4-12 format
					return VirtualizationUtils.transformVMWareUUIDToValidFormat(compSerialNumber).toLowerCase(Locale.US);
				}
				// values without patter '-'
				catch (IBMSlmException e) {}
			}

			// get the uuid from container
			if (vmgUUID == null){
				vmgUUID = cid.getUUID();
			}
		}
		
		if (vmgUUID != null) {
			// Only UUIDs that start with this prefix are transformed; a transform failure on them
			// becomes CODIF8150E instead of falling through.
			if (vmgUUID.startsWith("VMware-")) {
				try {
					return VirtualizationUtils.transformVMWareUUIDToValidFormat(vmgUUID).toLowerCase(Locale.US);
				} catch (IBMSlmException e) {
					throw new IBMSlmException("CODIF8150E");
				}
			} else if (cid != null && isVirtualizedManufacturer(cid.getManufacturer())) {
				// The revert is applied only when the component manufacturer matches; otherwise
				// the UUID is returned unchanged, including its case.
				return VirtualizationUtils.revertVMWareUUID(vmgUUID.toLowerCase(Locale.US));
			} else {
				return vmgUUID;
			}
		} else {
			throw new IBMSlmException("CODIF8150E");
		}		
	}
    
	public void setLayers(List<VMBO> layers) {
		this.layers = layers;
	}

    
    private boolean isVirtualizedManufacturer(String manufacturer) {
        // The substring match ignores case; a null manufacturer yields false.
        return manufacturer != null && manufacturer.toLowerCase().contains("VMware".toLowerCase());
    }
    
    /**
     * Checks whether the computer is managed by a VM manager and the scanned guest uuid matches the computer uuid.
     * @return true if the scan comes from a managed vm manager guest
     * @throws IBMSlmException
     */
    private boolean isManagedAndTheSameUUID() throws IBMSlmException {
    	// Only the five hypervisor types listed below, plus VM_WARE, yield a UUID; any other type
    	// leaves it null, so the method returns false.
    	String uuid = null;
    	VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();
    	String hypervisorType = null;
    	if (vmg != null)
    	{
    		hypervisorType = vmg.getHypervisorType();
    	}
    	
    	if (hypervisorType!=null)
    	{
    		if (hypervisorType.equals(GlobalVirtualizationType.KVM.getName()) || hypervisorType.equals(GlobalVirtualizationType.KVM_PPC.getName()) || hypervisorType.equals(GlobalVirtualizationType.XEN.getName())
        			|| hypervisorType.equals(GlobalVirtualizationType.HYPER_V.getName()) || hypervisorType.equals(GlobalVirtualizationType.NUTANIX.getName()))
    		{
    			if (vmg.getUUID() != null)
    			{
    				uuid = vmg.getUUID().toLowerCase(Locale.US);
    			}
    		} else if (hypervisorType.equals(GlobalVirtualizationType.VM_WARE.getName()))
    		{
    			uuid = correctVMWareUUID(vmg.getUUID());
    		}
    	}
    	
    	// All conditions must hold: managed flag, a derived UUID, the same UUID on the computer
    	// ignoring case, and a node oid that is present and non-zero.
    	return computerHw.isManagedByManager() && uuid != null && computerHw.getUuid()!= null 
				&& computerHw.getUuid().toLowerCase(Locale.US).equals(uuid) && computerHw.getNodeOid() != null && computerHw.getNodeOid().longValue() != 0;
    }
    
	/**
	 * Returns mutex object for synchronization.
	 * 
	 * @param sychronizedString
	 *            - Synchronized element
	 * @return Lock object for synchronization, e.g. object can be any new Object
	 *         For the first time key sychronizedString is used the record is
	 *         inserted and a new object is assigned, otherwise the object
	 *         (mutex) is returned from the map based on the key.
	 */
    protected Object getSynchronizedObjectFromMap(String sychronizedString)
	{
		// Locking the map itself makes the lookup and the insert atomic, so two threads asking for
		// the same new key get one shared lock object.
		synchronized (mapToSynchronized)
		{
			if (mapToSynchronized.containsKey(sychronizedString))
			{
				return mapToSynchronized.get(sychronizedString);
			} else
			{
				Object o = new Object();
				mapToSynchronized.put(sychronizedString, o);
				return o;
			}
		}
	}
    
    /**
     * Update computer server core type relation
     * @throws IBMSlmException 
     */
	protected void updateServerCoreTypeRel() throws IBMSlmException 
	{
		LT.enter("AbstractHwScan", "updateServerCoreTypeRel");

		// Without a node there is no oid to key the relation row, so nothing is written.
		if (node == null)
		{
			return;
		}

		VMBO nodeLayer = null;

		// find the node layer
		for (VMBO layer : layers)
		{
			if (layer.getType() == VMType.NODE.getId())
			{
				nodeLayer = layer;
				break;
			}
		}
		if (nodeLayer == null || nodeLayer.getLayerHash() == null)
		{
			return;
		}

		// get type metrics from the latest scan
		MeasureBO procTypeMVal = null;
		MeasureBO systemModel = null;
		MeasureBO totProcsMVal = null;
		MeasureBO unlimitedCores = null;
		
		// If a metric appears more than once on the node layer, the last matching measure wins.
		for (MeasureBO measure : measures)
		{
			if (measure.getLayerHash() != null
							&& nodeLayer.getLayerHash().equals(measure.getLayerHash()))
			{
				if (measure.getMetricId() == Metric.PROCESSOR_TYPE.getId())
				{
					procTypeMVal = measure;
				}
				else if (measure.getMetricId() == Metric.SYSTEM_MODEL.getId())
				{
					systemModel = measure;
				}
				else if (measure.getMetricId() == Metric.TOTAL_PROCESSORS.getId())
				{
					totProcsMVal = measure;
				}
				else if (measure.getMetricId() == Metric.UNLIMITED_CORES.getId()) 
				{
					unlimitedCores = measure;	
				}
			}
		}

		if (procTypeMVal != null)
		{
			// The value units table is chosen by scan date, which is passed as a new Date copy.
			// The last argument is true when the node layer name has the prefix that getNodeInfo
			// gives to several virtual guests, for example a layer named TLM_VM_42.
			ProcessorValue processorValue = IPLAValueUnitsAlgorithm.
					getProcessorValue(cache.getValueUnitsTableHandlerForDate(new Date(scanDate.getTime())), 
									procTypeMVal == null ? null : procTypeMVal.getQualifier(),
									systemModel == null ? null : systemModel.getQualifier(),
									totProcsMVal == null ? null : totProcsMVal.getQuantity(),
									unlimitedCores == null ? null : unlimitedCores.getQuantity(),
									nodeLayer.getLayerName().startsWith("TLM_VM_"));
			insertOrUpdateServerCoreTypeRelCurrent(node.getOid(), processorValue);
			updateComputersWhichAreInClouds(processorValue);

		}
		else
		{
			// Without a processor type measure, an existing relation row is left as it is, and a
			// row with the unknown type is added only when none exists.
			insertUnknownServerCoreTypeRelCurrentIfNotExist(node.getOid());
		}
		LT.exit("AbstractHWScan", "updateServerCoreTypeRel");
	}

	
	private void updateComputersWhichAreInClouds(ProcessorValue processorValue)
			throws IBMSlmException {
		 
		// A save happens when a cloud type was detected, or when a last managed update is set and
		// the processor brand is a public cloud name or contains that phrase. The stored last
		// managed update is then cleared.
		if ( (computerHw.getLastManagedUpdate() != null && 
					 (PublicCloudType.getNamesSet().contains(processorValue.getBrand()) 
						 || processorValue.getBrand().contains("Public Cloud")
					 )
				 ) || this.cloudType != null) {
			computerHw.setLastManagedUpdate(null);
			computerHw.save();
		}
	 
	}
	
	protected void insertOrUpdateServerCoreTypeRelCurrent(Long id, ProcessorValue processorValue) throws IBMSlmException
	{
		ServerCoreTypeRelCurrentBO newCoreTypeRelRecord = null;
		String cpuName = null;
		
		// With a processor value whose oid is not 1, the display name is built from that loaded
		// processor type. Otherwise the unknown type supplies the name and, without a processor
		// value, its oid and the default value units per core.
		if (processorValue != null && (processorValue.getOid()!= 1) && (processorValue.getOid() != 1))
		{
			// construct cpu name of the known processor type
			ProcessorTypeBO cputype = new ProcessorTypeBO();
			cputype.load(processorValue.getOid());
			cpuName = cputype.getVendorDisplayValue() + " " + cputype.getBrandDisplayValue() + " " + cputype.getTypeDisplayValue() + " " + cputype.getModelDisplayValue();
			newCoreTypeRelRecord = new ServerCoreTypeRelCurrentBO(id, processorValue.getOid(), cpuName, processorValue.getValueUnits().longValue());
		}
		else
		{
			ProcessorTypeBO unknown = ProcessorTypeBO.loadUnknown();
			cpuName= unknown.getVendorDisplayValue() + " " + unknown.getBrandDisplayValue() + " " + unknown.getTypeDisplayValue() + " " + unknown.getModelDisplayValue();
			newCoreTypeRelRecord = new ServerCoreTypeRelCurrentBO(id, (processorValue == null ? unknown.getOid(): processorValue.getOid() ),
							cpuName, (processorValue == null ? ProcessorTypeValues.UNK_PVU_PER_CORE : processorValue.getValueUnits()).longValue());
		}

		// A row is written only when none exists or when its processor type relation id differs. A
		// changed value units figure alone with the same id causes no update.
		ServerCoreTypeRelCurrentBO oldCoreTypeRelRecord = ServerCoreTypeRelCurrentBO.load(id);

		// insert new one
		if (oldCoreTypeRelRecord == null)
		{
			newCoreTypeRelRecord.insert();
		} 
		// or update existing
		else if (oldCoreTypeRelRecord.getProcessorTypeRelId() != newCoreTypeRelRecord.getProcessorTypeRelId())
		{
			newCoreTypeRelRecord.update();
		}	
	}


	protected void insertUnknownServerCoreTypeRelCurrentIfNotExist(Long id) throws IBMSlmException
	{
		// An existing row, whatever its type, is never overwritten here.
		ServerCoreTypeRelCurrentBO oldCoreTypeRelRecord = ServerCoreTypeRelCurrentBO.load(id);
		ServerCoreTypeRelCurrentBO newCoreTypeRelRecord = null;
		
		// insert unknown one
		if (oldCoreTypeRelRecord == null)
		{
			ProcessorTypeBO unknown = ProcessorTypeBO.loadUnknown();
			String cpuName= unknown.getVendorDisplayValue() + " " + unknown.getBrandDisplayValue() + " " + unknown.getTypeDisplayValue() + " " + unknown.getModelDisplayValue();
			newCoreTypeRelRecord = new ServerCoreTypeRelCurrentBO(id, unknown.getOid(), cpuName, ProcessorTypeValues.UNK_PVU_PER_CORE.longValue());
			newCoreTypeRelRecord.insert();
		}	
	}
		
    

	
	
	/*
	 * Before adding any information into database check if HW scan contain only
	 * consistent data - layers have names and measures have nonzero quantity
	 */
	protected void validateHwScanDataConsistency() throws IBMSlmException {

		// Layer names feed node naming and matching, so an empty hierarchy or any unnamed layer
		// rejects the whole scan.
		if (layers == null || layers.size() == 0) {
			LT.warning("validateHwScanDataConsistency - Error: no layers! - HW scan data will be discarded");
			throw new IBMSlmException("CODIF8150E");
		}
		for (VMBO layer : layers) {
			if (layer.getLayerName() == null || layer.getLayerName().length() == 0) {
				LT.warning("validateHwScanDataConsistency Error: layer with hash " + layer.getLayerHash()
						+ " has no name! - HW scan data will be discarded");
				throw new IBMSlmException("CODIF8150E");
			}
		}

		// Only the four count metrics must be positive. For example, TOTAL_CORES with quantity 0
		// throws, while qualifier-only metrics built by createMetric with quantity 0 pass.
		for (MeasureBO measure : measures) {
			long measureId = measure.getMetricId();
			if ((measureId == Metric.UNLIMITED_CORES.getId() || measureId == Metric.LOGICAL_PROCESSORS.getId()
					|| measureId == Metric.TOTAL_CORES.getId() || measureId == Metric.TOTAL_PROCESSORS.getId())) {
				if (measure.getQuantity().intValue() <= 0) {
					LT.warning("validateHwScanDataConsistency Error: metric " + measureId + " has quantity <= 0 ("
							+ measure.getQuantity() + ") - HW scan data will be discarded");
					throw new IBMSlmException("CODIF8150E");
				}
			}
		}

	}

	protected void calculateLayerHashes()
	{
		// Must run after saveNode so that the hashes derive from the stored node.
		VMBO.calculateLayerHashes(layers, node);
	}

	/**
	 * Creates the processor type and processor brand string measures.
	 * @param physicalProcessors
	 * @return list of processor measures
	 * @throws ParseException
	 */
	protected List<MeasureBO> getProcessorTypeMeasures(List<PhysicalProcessor> physicalProcessors) throws ParseException
	{
	    // When a cloud type was detected, the processor type comes from the cloud type rather than
	    // from the scanned CPUs.
	    if (cloudType != null) {
			return getProcessorTypeMeasuresForClouds(physicalProcessors);
		}
		
		// With an empty processor list the result is an empty list, and no processor type measure
		// is produced.
		List<MeasureBO> measures = new ArrayList<MeasureBO>(physicalProcessors.size() > 0 ? 2 : 1);
		
		if (physicalProcessors.size() > 0) {
			//all Physical Processors on the platform, should have the same Processor Type
			PhysicalProcessor cpu = physicalProcessors.get(0);	
		    // Only the first processor is read, on the assumption stated above that all processors
		    // share one type.
		    MeasureBO processorTypeMeasure = getProcessorTypeMeassure(cpu);
		    measures.add(processorTypeMeasure);
		    
		    String brandString = cpu.getBrandname();
		    if (processorBrandStringDefined(brandString)) {
		        MeasureBO processorBrandStringMeasure = getProcessorBrandStringMeasure(brandString);
				measures.add(processorBrandStringMeasure);
		    }
		}
		return measures;		
	}
	
	protected List<MeasureBO> getProcessorTypeMeasuresForClouds(List<PhysicalProcessor> physicalProcessors) 
	{
		List<MeasureBO> measures = new ArrayList<MeasureBO>(physicalProcessors.size() > 0 ? 2 : 1);
		// The qualifier joins vendor, cloud name, the literal "1" and a tenancy label, separated
		// by the control character 0x07.
		String separator = Character.toString((char) 0x07);
		StringBuilder qualifier = new StringBuilder();
		qualifier.append(cloudType.getVendor());
		qualifier.append(separator);
		qualifier.append(cloudType.getName());
		qualifier.append(separator);
		qualifier.append("1");
		qualifier.append(separator);
		
		// AMAZON_EC2 and IBM_SOFTLAYER get Multi-Tenant; every other cloud type gets All Existing.
		if (cloudType.equals(PublicCloudType.AMAZON_EC2) || cloudType.equals(PublicCloudType.IBM_SOFTLAYER)) {
			qualifier.append("Multi-Tenant");
		}
		else {
			qualifier.append("All Existing");
		}
			
		// Unlike the non-cloud path, the processor type measure is added even when no processors
		// were scanned.
		measures.add(createMetric(Metric.PROCESSOR_TYPE.getId(), qualifier.toString()));
		
		if (physicalProcessors.size() > 0) {
			
			PhysicalProcessor cpu = physicalProcessors.get(0);	
		    String brandString = cpu.getBrandname();
		    if (processorBrandStringDefined(brandString)) {
		        MeasureBO processorBrandStringMeasure = getProcessorBrandStringMeasure(brandString);
				measures.add(processorBrandStringMeasure);
		    }
		}
		return measures;		
	}	
	
	protected MeasureBO getProcessorBrandStringMeasure(String brandString) {
		short metricID = Metric.PROCESSOR_BRAND_STRING.getId();
		
		// Whitespace is trimmed and runs of spaces are collapsed before the length limit is
		// applied.
		String processorBrandString = StringUtil.trimAndRemoveDuplicatedSpaces(brandString);
		
		final int maxBrandStringLength = 100;
		// Longer strings are cut, not rejected; a 130-character brand keeps its first 100
		// characters.
		if (processorBrandString.length() > maxBrandStringLength) {
			processorBrandString = processorBrandString.substring(0, maxBrandStringLength);
		}

		return createMetric(metricID, processorBrandString);
	}
	
	private MeasureBO getProcessorTypeMeassure(PhysicalProcessor cpu)
	{
	    short metricID = Metric.PROCESSOR_TYPE.getId();
	    String processorType = cpu.getProcessorTypeQualifier();
	    return createMetric(metricID, processorType);
	}


	/**
	 * Creates MeasureBO with default properties set
	 * 
	 * @param metricID
	 * @param qualifier
	 * @return MeasureBO
	 */
	protected MeasureBO createMetric(short metricID, String qualifier) {
		// Every measure is attached to the node layer hash, with quantity 0 and the scan date. The
		// node and computer fields must already be set.
		MeasureBO measure = new MeasureBO();
		measure.setAgentOid(computerHw.getOid());		
		measure.setMetricId(metricID);
		measure.setLayerHash(node.getHash());
		measure.setQualifier(qualifier);
		measure.setQuantity(0);
		measure.setScanDate(scanDate);
		return measure;
	}
	
	
	protected boolean processorBrandStringDefined(String brandString)
	{
	    return StringUtil.isNotBlank(brandString);        
	}
	
    /**
     * Trims first so that leading spaces cannot hide the vendor prefix tested below; the prefix
     * match ignores case. A missing component ID yields null.
     */
    protected String getSystemModel() {
    	String qualifier = hwResult.getComponentID() != null ? hwResult.getComponentID().getProduct() : null;
    	if (qualifier != null) {
            qualifier = qualifier.trim();
    		// remove "IBM," prefix
    		if (qualifier.toUpperCase(Locale.US).startsWith("IBM,")) {
    			qualifier = qualifier.substring("IBM,".length());
    		}
    	}
        return qualifier;
    }
    
    
    /**
     * Returns null when no model is known; upload drops such nulls through removeNullMeasures.
     * Unlike createMetric, the quantity here is 1.
     */
    protected MeasureBO getSystemModelMeasure() {
        MeasureBO measure = null;
        
        String systemModel = getSystemModel();
        
        if (systemModel != null) {
            measure = new MeasureBO();
            measure.setAgentOid(computerHw.getOid());
            measure.setMetricId(Metric.SYSTEM_MODEL.getId());
            measure.setLayerHash(node.getHash());
            measure.setQualifier(systemModel);
            measure.setQuantity(1);
            measure.setScanDate(scanDate);
        }
        
        return measure;
    }


    /** Returns the number of logical processors (active cpus *100). Only when manufacturer, family, type and corePerPackageCount are different NULL
     * @param physicalProcessors
     * @return the number of logical processors (active cpus *100)
     */
	protected int getLogicalProcessors(List<PhysicalProcessor> physicalProcessors)
	{
		int logicalCpu = 0;
		for (PhysicalProcessor cpu : physicalProcessors)
		{
			//when manufacturer, family, type and corePerPackageCount are NULL ignore the cpu
			if (cpu.getManufacturer() != null 
					&& cpu.getFamily() != null 
					&& cpu.getType() != null
					&& cpu.getCorePerPackageCount() != null) 
			{
					
				String cpuCountStr = cpu.getActiveProcessorCount();
				if (cpuCountStr != null && cpuCountStr.length() > 0)
				{
					// A count that is not numeric throws NumberFormatException, which is not
					// caught here.
					logicalCpu += Integer.parseInt(cpuCountStr) * 100;
				} 
			}
		}
		return logicalCpu;
	}
	

	protected NodeBO getNodeInfo() throws IBMSlmException, ParseException
	{
		NodeBO node = new NodeBO();

		VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();
		
		// we must distinguish which type of node it is
		String hypervisorType = null; // virtual/non-virtual

		if (vmg != null)
		{
			hypervisorType = vmg.getHypervisorType(); // virtual/non-virtual
		}

		ComponentID compID = hwResult.getComponentID();
		
		String model = null;
		String manufacturer = null;
		String type = null;
		String serialNumber = null;

		// On physical hardware all four node attributes come from the component ID. For virtual
		// guests, model, manufacturer and type stay unset and fall back to "-" below.
		if (hypervisorType == null)
		{
			// non-virtual: ComponentID group is mandatory
			if (compID == null) {
				LT.debug("getNodeInfo Error: ComponentID group must exists when there is no hypervisorType defined!");
				throw new IBMSlmException("CODIF8150E");
			}
			model = compID.getProduct();
			manufacturer = compID.getManufacturer();
			type = compID.getType();
			serialNumber = compID.getSerialNumber();
		}
		else
		{
			
			// obtain vm uuid
			if (serialNumber == null || serialNumber.length()==0)
			{
				if (hypervisorType.equals(GlobalVirtualizationType.MSVS.getName())) {
					// Names here derive from the computer oid, for example oid 42 gives TLM_VM_42,
					// or TLM_42 on the next branch.
					serialNumber = "TLM_VM_" + computerHw.getOid();
				} else if (hypervisorType.equals(GlobalVirtualizationType.INTEGRITY_VM.getName())) {
					serialNumber = "TLM_" + computerHw.getOid();
				} else if (hypervisorType.equals(GlobalVirtualizationType.KVM.getName()) || hypervisorType.equals(GlobalVirtualizationType.XEN.getName())
						|| hypervisorType.equals(GlobalVirtualizationType.KVM_PPC.getName())
						|| hypervisorType.equals(GlobalVirtualizationType.NUTANIX.getName())) {
					if (vmg.getUUID() == null)
					{
						LT.debug("getNodeInfo Error: VirtualMachine UUID cannot be NULL for " + hypervisorType + " VirtualizationType!");
						throw new IBMSlmException("CODIF8150E");
					}
					// The KVM UUID pattern checks all four hypervisor types in this branch; the
					// UUID is lower-cased before the match and before it is used in the name.
					Pattern pattern = Pattern.compile(GlobalVirtualizationType.KVM.getUUIDRegex());
					Matcher matcher = pattern.matcher(vmg.getUUID().toLowerCase(Locale.US));
					if (!matcher.matches())
					{
						LT.debug("getNodeInfo Error: " + hypervisorType + " VirtualMachine UUID (" + vmg.getUUID() + ") do not match with the UUID pattern!");
						throw new IBMSlmException("CODIF8150E");
					}
					serialNumber = "TLM_VM_" + vmg.getUUID().toLowerCase(Locale.US);
				} else if (hypervisorType.equals(GlobalVirtualizationType.HYPER_V.getName())) {
					// only check if we have UUID
					if (vmg.getUUID() == null)
					{
						LT.debug("getNodeInfo Error: VirtualMachine UUID cannot be NULL for Hyper-V VirtualizationType!");
						throw new IBMSlmException("CODIF8150E");
					}
					Pattern pattern = Pattern.compile(GlobalVirtualizationType.HYPER_V.getUUIDRegex());
					Matcher matcher = pattern.matcher(vmg.getUUID().toLowerCase(Locale.US));
					if (!matcher.matches())
					{
						LT.debug("getNodeInfo Error: Hyper-V VirtualMachine UUID (" + vmg.getUUID() + ") do not match with the UUID pattern!");
						throw new IBMSlmException("CODIF8150E");
					}
					serialNumber = "TLM_VM_" + vmg.getUUID().toLowerCase(Locale.US);
				} else if (hypervisorType.equals(GlobalVirtualizationType.VM_WARE.getName())) {
					serialNumber = "TLM_VM_" + correctVMWareUUID(vmg.getUUID());
				} else {
					// For any other hypervisor type the guest UUID is preferred, and the component
					// serial number is the fallback.
					if (vmg.getUUID() != null)
					{
						serialNumber = "TLM_" + vmg.getUUID().toLowerCase(Locale.US);
					} else {
						if (compID == null) {
							LT.debug("getNodeInfo Error: ComponentID group must exists if CIT enabled was not run and the VirtualizationType is not MSVS or Integrity VM");
							throw new IBMSlmException("CODIF8150E");
						}
						serialNumber = "TLM_" + compID.getSerialNumber();
					}
				}
			}
		}
		
		// Blank attributes become "-" so that the node part hashed below is always built from
		// non-empty values.
		if (model==null || model.length()==0)
		{
			model = "-"; // default value
		}

		if (manufacturer==null || manufacturer.length()==0)
		{
			manufacturer = "-"; // default value
		}

		if (type==null || type.length()==0)
		{
			type = "-"; // default value
		}

		node.setHardwareModel(model);
		node.setHardwareManufacturer(manufacturer);
		node.setHardwareType(type);
		node.setName(serialNumber);
		// The hash is computed after every attribute and the name are set; any later change to
		// those values leaves the hash out of step.
		node.setHash(EncryptionUtils.generateHash(node.getNodePart()));

		node.setPlatform(hwResult.getOperatingSystem() == null ? null : hwResult.getOperatingSystem().getOsArch());
		
		// do not use scan date, rather the last seen time to store nodes.plugin_time
		node.setPluginTime(computerHw.getLastSeen());
		node.setCreationTime(computerHw.getCreationTime());
		return node;
	}

	/** Removes null measures from list.
	 * @param measures
	 * @return new list without null measures
	 */
	protected List<MeasureBO> removeNullMeasures(List<MeasureBO> measures) {
		// Returns a new list in the original order; the input list is left unmodified.
		List<MeasureBO> newMeasures = new LinkedList<MeasureBO>();
		for (MeasureBO measure : measures) {
			if (measure != null) {
				newMeasures.add(measure);
			}
		}
		return newMeasures;
	}

	protected Map<Short, String> getLayerHashes(List<VMBO> layers)
	{
		// Keyed by the layer hash type; if two layers share a type, the later one overwrites the
		// earlier.
		Map<Short, String> hashes = new HashMap<Short, String>();
		for (VMBO layer : layers)
		{
			hashes.put(layer.getTypeForHash(), layer.getLayerHash());
		}
		return hashes;
	}

	
	protected void saveAgent() throws IBMSlmException
	{
		LT.enter("AbstractHwScan",  "saveAgent");
		// A write happens only when the node oid, OS name or DSD flag differs from the stored
		// values; saveNode must already have set the node.
		if (computerHw.getNodeOid().longValue() != node.getOid()
			 || !osName.equals(computerHw.getOsNameFull())
			 || computerHw.isDsdEnabled() != dsdEnabled)
		{
			computerHw.setNodeOid(node.getOid());
			computerHw.setOsNameFull(osName);
			computerHw.setDsdEnabled(dsdEnabled);
			computerHw.save();
		}
		LT.exit("AbstractHWScan", "saveAgent()");
	}
	
	
	
	protected NodeBO getNode() throws IBMSlmException, ParseException
	{
		LT.debug("getNode");
		// A preset node wins over cloud detection, so cloudType stays unset in that case.
		if (node != null)
		{
			return node;
		}
		
		// When the scan is not from a public cloud, this assigns null to the field; the node then
		// built by getNodeInfo is stored only later, in saveNode.
		node = getPublicCloudNode();
		if (node != null)
		{
			return node;
		}
		
		return getNodeInfo();
	}

	protected String getPublicCloudNodeId()
	{
		// Assumes a component ID is present; getPublicCloudNode checks for one before it calls
		// this.
		return hwResult.getComponentID().getSerialNumber();
	}

	private NodeBO getPublicCloudNode() throws IBMSlmException
	{
		NodeBO node = null;
		PublicCloudGuest cloudGuest = hwResult.getPublicCloudGuest();

		// check cloud guest tag PublicCloudGuest
		if (cloudGuest != null && cloudGuest.getCloudName() != null)
		{
			// An unknown cloud name leaves cloudType null and the method returns null, so the
			// caller falls back to getNodeInfo.
			cloudType = PublicCloudType.getTypeByPublicCloudGuestCloudName(cloudGuest.getCloudName());

			if (cloudType != null)
			{
				// validate x86 cloud on Windows and Linux x86
				// validate Power cloud on AIX and Linux on Power
				// validate IBM Cloud LinuxONE on Linux Z
				
				if (PublicCloudType.getNamesSetX86().contains(cloudType.getName()) 
								&& !(osName.equals("Windows") 
												|| osName.equals("Linux_x86")))
				{
					LT.debug(String.format("getPublicCloudNode Error: x86 Cloud '%s' is valid only on Windows and Linux x86!", cloudGuest.getCloudName()));
					throw new IBMSlmException("CODIF8150E");
				}
				
				if (cloudType.equals(PublicCloudType.IBM_POWER)
								&& !(osName.equals("Linux_PPC") 
												|| osName.equals("AIX")))
				{
					LT.debug("getPublicCloudNode Error: Power Cloud is valid only on AIX and Linux on Power!");
					throw new IBMSlmException("CODIF8150E");
				}
				
				if (cloudType.equals(PublicCloudType.IBM_CLOUD_LINUXONE)
								&& !(osName.equals("Linux_390")))
				{
					LT.debug("getPublicCloudNode Error: IBM Cloud LinuxONE is valid only on Linux Z!");
					throw new IBMSlmException("CODIF8150E");
				}
				
				
				node = new NodeBO();
				ComponentID compID = hwResult.getComponentID();
				if (compID == null || hwResult.getOperatingSystem() == null)
				{
					LT.debug("getPublicCloudNode Error: ComponentID and OperatingSystem groups must exist for public cloud computers!");
					throw new IBMSlmException("CODIF8150E");
				}

				// Manufacturer and type come from the cloud type, not from the component ID; only
				// the model is read from the scan.
				node.setHardwareManufacturer(cloudType.getVendor());
				node.setHardwareType(cloudType.getName());

				String model = compID.getProduct(); // cloud may bring model

				if (model == null || model.length() == 0)
				{
					model = "-"; // default value
				}

				node.setHardwareModel(model);
				node.setPlatform(hwResult.getOperatingSystem() == null ? null : hwResult.getOperatingSystem().getOsArch());

				node.setName(getPublicCloudNodeId());
				node.setHash(EncryptionUtils.generateHash(node.getNodePart()));

				// do not use scan date, rather the last seen time to store nodes.plugin_time
				node.setPluginTime(computerHw.getLastSeen());
				node.setCreationTime(computerHw.getCreationTime());
			}
		}
		return node;
	}

	protected int saveNode(NodeBO nodeInfo) throws IBMSlmException {
		NodeBO dbNode = NodeBO.findByHash(nodeInfo.getHash());

		boolean saveNode = true;
		// A blank name rejects the scan, because the name identifies the node.
		if (nodeInfo.getName() == null || nodeInfo.getName().trim().length() == 0) {
			LT.warning("The HW scan file received from agent does not contain SerialNumber field in ComponentID group, or the field has empty value.");
			throw new IBMSlmException("CODIF8150E");
		} else {

			if (dbNode != null) {
				// we just update attributes according to received values
				saveNode = !(EqualsUtil.areEqual(nodeInfo.getPlatform(), dbNode.getPlatform())
						&& EqualsUtil.areEqual(nodeInfo.getName(), dbNode.getName())
						&& EqualsUtil.areEqual(nodeInfo.getHardwareModel(), dbNode.getHardwareModel())
						&& EqualsUtil.areEqual(nodeInfo.getHardwareManufacturer(), dbNode.getHardwareManufacturer())
						&& EqualsUtil.areEqual(nodeInfo.getHardwareType(), dbNode.getHardwareType())
						&& EqualsUtil.areEqual(nodeInfo.getHash(), dbNode.getHash()));

				dbNode.setPluginTime(nodeInfo.getPluginTime());
				dbNode.setPlatform(nodeInfo.getPlatform());
				dbNode.setName(nodeInfo.getName());
				dbNode.setHardwareModel(nodeInfo.getHardwareModel());
				dbNode.setHardwareManufacturer(nodeInfo.getHardwareManufacturer());
				dbNode.setHardwareType(nodeInfo.getHardwareType());
				dbNode.setHash(nodeInfo.getHash());
			} else {
				// A new node is taken as it is; VM rows are re-hashed with its oid and node part
				// before it is saved.
				dbNode = nodeInfo;
				// update hash for vm rows
				VMBO.updateVmHash(dbNode.getOid(), dbNode.getNodePart());

				saveNode = true;
			}
			if (saveNode) {
				LT.debug("saveNode " + dbNode.toString());
				dbNode.save();
			}
			// From here on the field holds the stored row used by later steps; the method returns
			// 0 or throws.
			node = dbNode;
		}
		LT.debug("saveNode - Node (" + dbNode.getOid() + ") successfully saved");
		return 0;
	}
	
	
	protected int uploadVmLayers() throws IBMSlmException
	{	
		return uploadVmLayers(layers, computerHw.getOid().longValue(), node, scanDate);
	}
	
	/**
	 * 
	 * @param layers list of the virtualization layers from root (node) to leaves (application)
	 * @param computerOid
	 * @param node
	 * @param scanDate
	 * @return 0 on success, -3 for an unknown node
	 * @throws IBMSlmException 
	 */
	protected int uploadVmLayers(List<VMBO> layers, long computerOid, NodeBO node, Date scanDate) throws IBMSlmException
	{
		LT.enter("AbstractHwScan", "uploadVmLayers");
		if (layers != null && layers.size() > 0)
		{
			LT.debug("uploadVmLayers - There are vm hierarchy samples to insert..");
			try
			{
				VMBO nodeLayer = layers.get(0);
				
				// A node layer whose name carries the virtual guest prefix renames the node in
				// memory. That rename is not saved by this method.
				if (nodeLayer.getLayerName().startsWith("TLM_VM_") && !node.getName().equals(nodeLayer.getLayerName())) {
					node.setName(nodeLayer.getLayerName());
				}
				
				nodeLayer.setNodeOid(node.getOid());
				LT.debug("uploadVmLayers - Adding vm info: " + layers);
				VMBO.insertVMTotal(layers, computerOid, scanDate.getTime());
			}
			catch (IBMSlmException e)
			{
				// CODDB2002E means the node is unknown and becomes return code -3; any other
				// database error is rethrown.
				if (e.getErrorCode().equals("CODDB2002E")) {
					int returnCode = -3;
					LT.warning("uploadVmLayers - Unknown node: " + returnCode);
					return returnCode;
				} else {
					throw e;
				}
			}
		} else {
			LT.debug("uploadVmLayers - Null or empty list passed.. nothing to update");
		}
		LT.exit("AbstractHWScan", "uploadVmLayers");
		return 0;
	}


	/** Saves all measures to the database. The TransactionManager is expected to be prepared by caller and committed when needed. */
	protected void uploadMeasures() throws IBMSlmException {
		uploadMeasures(measures);
	}
	
	protected void uploadMeasures(List<MeasureBO> measures) throws IBMSlmException {
		while (measures.remove(null));//really removes the nulls
		
		LT.enter("AbstractHwScan", "uploadMeasures");
		LT.debug("uploadMeasures - Processing measures...");
		MeasureBO.process(measures);
		LT.exit("AbstractHWScan", "uploadMeasures");
	}	
	
	/**
	 * Checks via VirtualizationType in vmg element whether the node is running under a VM manager
	 * 
	 * @return true if virtualization type in vmg element is KVM, HYPER_V, XEN or VM_WARE
	 */
	protected boolean isVMGuestManagedByVMManager() {
		VirtualMachineGuest vmg = hwResult.getVirtualMachineGuest();
		if (vmg != null) {
			String hypervisorType = vmg.getHypervisorType();
			// The four types accepted here differ from the set checked in isManagedAndTheSameUUID,
			// which also covers KVM_PPC and NUTANIX.
			if (hypervisorType != null 
					&& (hypervisorType.equals(GlobalVirtualizationType.KVM.getName()) || hypervisorType.equals(GlobalVirtualizationType.HYPER_V.getName())
							|| hypervisorType.equals(GlobalVirtualizationType.XEN.getName()) || hypervisorType.equals(GlobalVirtualizationType.VM_WARE.getName()))) {
				return true;
			}
		}

		return false;
	}
	
	
	/**
	 * Performs additional platform specific tasks at the end of upload procedure.
	 * 
	 * @throws IBMSlmException
	 */
	protected void platformSpecificAdditionalTasks()  throws IBMSlmException {
		
	}
	
	
	public void setOsName(String osName)
	{
		this.osName = osName;
	}
	
	/**
	 * The flag saveAgent compares with the computer record and writes back on change.
	 */
	public void setDsdEnabled(boolean dsdEnabled)
	{
		this.dsdEnabled = dsdEnabled;
	}

}
