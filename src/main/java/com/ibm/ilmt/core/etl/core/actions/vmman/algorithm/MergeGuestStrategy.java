/*
 * Merges the guests that a VM manager reports under one host into the agent VM hierarchy and the
 * guests' processor measures. process removes duplicates by lower-cased UUID through static maps
 * and calls populateGuestData on each first occurrence. It commits every bunch of guests counted
 * as done and rolls back when a guest throws. populateGuestData matches the guest UUID, or for
 * vSphere an alternative form, against VirtualUUIDsCache. When the cached node already matches, it
 * only refreshes measures. Otherwise it finds the agent-VM relationship, moves the agent to the
 * current node, inserts a new VM layer, writes measures and refreshes the cache. The caller sets
 * nodeLayer, node and host before process; guest and guestUUIDToSearch hold per-guest state.
 */
package com.ibm.ilmt.core.etl.core.actions.vmman.algorithm;

import com.ibm.license.mgmt.util.StringUtil;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.bl.hwinventory.AgentVmRelBO;
import com.ibm.ilmt.core.bl.hwinventory.ComputerHwBO;
import com.ibm.ilmt.core.bl.hwinventory.MeasureBO;
import com.ibm.ilmt.core.bl.hwinventory.NodeBO;
import com.ibm.ilmt.core.bl.hwinventory.VMBO;
import com.ibm.ilmt.core.dao.constants.Metric;
import com.ibm.ilmt.core.dao.constants.VMType;
import com.ibm.ilmt.core.dao.hwinventory.VMDAO;
import com.ibm.ilmt.core.datacollector.dto.model.GuestLayer;
import com.ibm.ilmt.core.datacollector.dto.model.HostLayer;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.VirtualUUIDsCache;
import com.ibm.ilmt.core.etl.core.actions.vmman.utils.VirtualizationUtils;
import com.ibm.ilmt.core.util.vmmanager.GlobalVirtualizationType;
import com.ibm.ilmt.core.util.vmmanager.model.Guest;
import com.ibm.ilmt.core.util.vmmanager.model.VirtualizationType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MergeGuestStrategy extends AbstractMergingStrategy  {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Its node oid decides whether a guest's VM has moved, and it is hashed together with the new
	 * VM layer.
	 */
	protected VMBO nodeLayer; 
	/**
	 * Agents are reassigned to this node's oid, and its creation time can be moved earlier in
	 * postprocessGuest.
	 */
	protected NodeBO node; 
	/**
	 * Supplies the host name for the duplicate records and logs, and the CPU model for the metric
	 * choice.
	 */
	protected HostLayer host;
	protected GuestLayer guest;
	/**
	 * Reset to the guest's raw UUID for each guest, and possibly replaced by
	 * isAgentDeployedOnGuest. It is the key for the cache and the relationship lookup, and the
	 * name of the new VM layer.
	 */
	protected String guestUUIDToSearch = null;
	
	
	/**
	 * All counters are static, so they add up across instances and process calls until reset
	 * through their setters.
	 */
	private static long numberOfProcessedGuests = 0;
	private static long numberOfProcessedGuestsWithoutVMHierarchyChanges = 0;
	private static long numberOfProcessedGuestsWithoutAnyChanges = 0;
	private static long numberOfSkippedGuests = 0;
	private static long numberOfDuplicatedGuests = 0;
	
	/**
	 * Collects the agent oid of every merged guest. The getter returns this same set and this
	 * class never clears it, so it keeps growing across process calls.
	 */
	protected Set<Long> agentIdToUpdateLastManagedTime = new HashSet<Long>();
	
	private final int BUNCH_SIZE = 128; // define the amount for committing data into database, once reach here it would commit data
	
	/**
	 * Recomputed for each guest in populateGuestData, then read by postprocessGuest and passed to
	 * runOptionalProcessing.
	 */
	private boolean deleteIncompleteHierarchy = false;
	
	protected Date lastAllowedDate = null;

	/**
	 * Class constructor
	 * @param lastAllowedDate Relationships starting at or after this date with an incomplete hierarchy are deleted
	 */
    public MergeGuestStrategy(Date lastAllowedDate){
    	this.lastAllowedDate = lastAllowedDate;
	}

	public Set<Long> getAgentIdToUpdateLastManagedTime(){
		return this.agentIdToUpdateLastManagedTime;
	}

	public void setNodeLayer(VMBO nodeLayer){
		this.nodeLayer = nodeLayer;
	}

	public void setNode(NodeBO node){
		this.node = node;
	}

	public void setHost(HostLayer host){
		this.host = host;
	}


	/**
	 * Maps each lower-cased UUID to a description of where it was first seen, for the duplicate
	 * warning. The per-manager map below lets one manager's UUIDs be removed on their own.
	 */
	private static Map<String,String> processedUUIDs = new HashMap<String,String>();
	private static Map<Long,Set<String>> processedUUIDsPerVMManagerId = new HashMap<Long,Set<String>>();

	/**
	 * Add the specified guest UUID from the specified VM manager instance to the cache of those that have already been processed.
	 * This method ensures that multiple guests with the same guest UUID cannot be added.
	 * @param vmManagerId The VM manager instance id
	 * @param uuid The guest UUID
	 * @param hostname The guest hostname
	 * @param host The host name
	 * @return <code>true</code> if the guest has been added to the cache; <code>false</code> if it has not been cached because an entry
	 * already exists in the cache with the same guest UUID.
	 */
	private static boolean addProcessingGuest(Long vmManagerId, String uuid, String hostname, String host){
		synchronized(processedUUIDs){
			if(!processedUUIDs.containsKey(uuid)){
				// Example: hostname "g1" on host "h1" is stored as "on guest g1 on host h1"; a
				// blank hostname gives "on host h1".
				processedUUIDs.put(uuid, (StringUtil.isNotBlank(hostname) ? "on guest "+hostname+" " :"") + "on host "+ host);
				if(processedUUIDsPerVMManagerId.containsKey(vmManagerId)){
					processedUUIDsPerVMManagerId.get(vmManagerId).add(uuid);
				}else{
					Set<String> tmp = new HashSet<String>();
					tmp.add(uuid);
					processedUUIDsPerVMManagerId.put(vmManagerId, tmp);
				}
				return true;
			}
			else{
				return false;
			}
		}
	}


	/**
	 * Remove all guests for the specified VM manager instance from the cache of those guests that have been previously processed.
	 * @param vmManagerId The VM manager instance id
	 */
	public static void  removeProcessedGuestForVMManager(Long vmManagerId){
		synchronized(processedUUIDs){
			if(processedUUIDsPerVMManagerId.get(vmManagerId) != null){
				// Removes only this manager's UUIDs from the shared map, so UUIDs cached for other
				// managers keep blocking duplicates.
				processedUUIDs.keySet().removeAll(processedUUIDsPerVMManagerId.get(vmManagerId));
				processedUUIDsPerVMManagerId.remove(vmManagerId);
			}
		}
	}
	
	/**
	 * Clear the cache of all guests processed for all VM manager instances
	 */
	public static void cleanSynchronizedCollections (){
		// Replaces both maps with new empty ones rather than clearing the existing objects.
		processedUUIDs = new HashMap<String,String>();
		processedUUIDsPerVMManagerId = new HashMap<Long,Set<String>>();
		
	}

	public void process(Collection<GuestLayer> guests) throws IBMSlmException {
		// Counts only guests for which populateGuestData returns true. Starting at 1, the 127th
		// such guest makes it 128, and 128 % 128 == 0 triggers a commit and a reset to 1, so
		// commits come every 127 counted guests.
		int guestIndex = 1;
		for (GuestLayer guest : guests) {
			// Lower-casing with Locale.US makes case variants of one UUID duplicates. Keying by
			// root.getId() files the UUID under the current manager so it can be removed later.
			if(addProcessingGuest(root.getId(), guest.getUuid().toLowerCase(Locale.US),guest.getHostname(),host.getName())){
				// First occurrence of this guest UUID
				this.guest = guest;
				// Uses the raw UUID, not the lower-cased key. This must be set before
				// populateGuestData, which may swap in the alternative form.
				guestUUIDToSearch = guest.getUuid();
				try{
					if (populateGuestData()){
						guestIndex++;
					}
					if(guestIndex % this.getBunchSize() == 0) {
						guestIndex = 1;
						commitData();
					}
				}
				catch (Exception e){
					StringWriter sw = new StringWriter(); 
					e.printStackTrace(new PrintWriter(sw)); 
					String msg = sw.toString(); 
					LT.warning("Some problem occured when processing part of vm manager data for guest with UUID  '"+guest.getUuid()+"'. " +
					"Ignore and continue the process for the rest of guests - it will be processed during next import. For details check tema.log.");
					LT.infoIntoApplicationLogs("MergeGuestStrategy ERROR when processing guest with UUID  '"+guest.getUuid()+". Stack trace:"+"\n"+msg);
					rollbackData();
				}
			}else{
				// The warning shows both the first location, read from processedUUIDs, and this
				// duplicate's location.
				numberOfDuplicatedGuests ++;
				LT.warning(MergeGuestStrategy.class.getSimpleName(), "process", 
						"UUID:" +guest.getUuid().toLowerCase() + System.getProperty("line.separator")
						+" was found: "+ System.getProperty("line.separator")
						+processedUUIDs.get(guest.getUuid().toLowerCase(Locale.US)) + " (PROCESSED)"+ System.getProperty("line.separator")
						+( StringUtil.isNotBlank(guest.getHostname()) ? "on guest "+guest.getHostname() +" "  : "") + "on host "+ host.getName() +" (DUPLICATE)"+ System.getProperty("line.separator") 
						+"skipping processing of duplicated guest from vm manager ("+ root.getUrl() +")");
				
			}
		}
		
	}


	// control the BUNCH_SIZE for commitData to database
	protected int getBunchSize(){
		return BUNCH_SIZE;
	}

	/**
	 * Returns true when the guest was merged, already up to date, or older than its cached
	 * relationship. Returns false when no agent is known, the UUID format is invalid, or no usable
	 * relationship exists. Only true advances the batch counter in process.
	 */
	public boolean populateGuestData() throws IBMSlmException{
		// Works on a copy, so the Date objects handed to measures and relationships are not root's
		// own.
		Date correctedScanTime = (Date)root.getTimestampAsDate().clone();

		if(!isAgentDeployedOnGuest(guest)){
			LT.debug(MergeGuestStrategy.class.getSimpleName(),"process", String.format("There is no agent installed on guest. Skipping processing of the guest %s", guest.getUuid()));
			numberOfSkippedGuests++;
			return false;
		}

		//Check if cpu data is available 
		if(Guest.GUEST_CPU_CORES_NOT_AVAILABLE.intValue() == guest.getVpCount()) {
			// The guest object itself is changed, so every later step and the measure use 1,
			// giving quantity 100.
			guest.setVpCount(1); //Assigning default 1 core
			LT.debug("constructProcessorMeasures","The total number of cores for guest + "+ guest.getUuid() +" is unkown assigning default 1 core");
		}

		VMDAO.VMCacheData cacheData = getVMCacheData();

		// Fast path: complete cache data on the same node means the VM hierarchy is unchanged.
		if (cacheData.hasCompleteData() && (cacheData.getNodeId() == nodeLayer.getNodeOid())){
			if (cacheData.getCoresCount().equals(guest.getVpCount())){
				numberOfProcessedGuestsWithoutAnyChanges++;
				LT.debug(MergeGuestStrategy.class.getSimpleName(), "process", 
						String.format("Guest %s on host %s under NodeId %s is already managed by Agent %s", 
								guest.getUuid(), host.getName(), cacheData.getNodeId(), cacheData.getAgentId()));
			}else{
				// Cores changed, so a measure targeting the cached VM id is written and the cache
				// gets the new count.
				updateVmMeasures(cacheData.getAgentId(), cacheData.isSolaris(), cacheData.getVmId(), guest.getVpCount(), correctedScanTime);

				cacheData.setCoresCount(guest.getVpCount());
				cacheData.setNodeId(nodeLayer.getNodeOid());

				VirtualUUIDsCache.updateVMCacheData(guestUUIDToSearch, cacheData);
				numberOfProcessedGuestsWithoutVMHierarchyChanges++;
			}

			agentIdToUpdateLastManagedTime.add(cacheData.getAgentId());
			return true;
		}else{
			// A cached relationship that starts after this scan makes the scan outdated. The guest
			// is counted as skipped but returns true.
			if ((cacheData.getRelStart() != 0) && (cacheData.getRelStart() > correctedScanTime.getTime())){
				numberOfSkippedGuests++;
				return true;
			}
		}

		// Reset because the field outlives each guest.
		deleteIncompleteHierarchy = false;

		AgentVmRelBO agentVmRel = null;

		try {
			agentVmRel = findAgentVMRelationship (correctedScanTime);
		} catch (IBMSlmException e){
			// Only this exact message is treated as an invalid UUID format; any other exception
			// propagates to the catch in process.
			if ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage().equals("CODVN0001E"))) {
				LT.warning("Skipping guest of type "+guest.getVirtualTechnology().getText()+" with extId: '"+guest.getUuid()+"' from merge because of invalid UUID/serialNumber format");
				return false;
			} else
				throw e;
		}

		// A relationship starting after the scan cannot be placed under this scan's hierarchy.
		if(agentVmRel == null || (agentVmRel.getStartTime().getTime() > correctedScanTime.getTime())){
			numberOfSkippedGuests++;
			LT.debug("process","Agent installed on VM not attached to server or agent relationship is after the vm manager scan time - not processing VM wit VM ext_id: "+guest.getUuid());
			return false;
		}

		VMBO oldVmLayer = VMBO.findByID(agentVmRel.getVmOid());
		ComputerHwBO agent = new ComputerHwBO().findByID(agentVmRel.getAgentOid());

		// The VM is already under this node but the cache did not say so: measures are refreshed
		// on the existing VM oid and the cache is filled, with no new layer.
		if(oldVmLayer.getNodeOid() == nodeLayer.getNodeOid()){
			LT.debug("processHost",
					String.format("Agent installed on VM %s on host %s on layerWithHash %s is already managed or there is nothing to be done for that agent, but it should be processed ealier using cache data." 
							, guest.getUuid(), host.getUuid(), oldVmLayer.getLayerHash()));

			updateVmMeasures(agent.getOid(),
					isSolaris(agent),
					oldVmLayer.getOid(),
					(int)guest.getVpCount(),
					correctedScanTime);

			agentIdToUpdateLastManagedTime.add(agent.getOid());

			cacheData.setCoresCount(guest.getVpCount());
			cacheData.setAgentId(agentVmRel.getAgentOid());
			cacheData.setNodeId(nodeLayer.getNodeOid());
			cacheData.setVmId(agentVmRel.getVmOid());

			VirtualUUIDsCache.updateVMCacheData(guestUUIDToSearch, cacheData);

			numberOfProcessedGuestsWithoutVMHierarchyChanges++;

			return true;
		}

		// An old layer named with this prefix and a relationship starting on or after
		// lastAllowedDate flags the relationship for deletion. The new hierarchy is then dated
		// from the relationship start instead of the scan time.
		if(oldVmLayer.getLayerName().startsWith("TLM_VM_") && !agentVmRel.getStartTime().before(lastAllowedDate)){
			deleteIncompleteHierarchy = true;
			correctedScanTime = agentVmRel.getStartTime();
		}

		//Move the agent to the current node if it is not already assigned to it
		Long oldNodeId = agent.getNodeOid();
		// The agent is saved only when its node is missing or differs.
		if(oldNodeId == null || node.getOid() != oldNodeId.longValue()){
			agent.setNodeOid(node.getOid());
			agent.save();
		}

		VMBO newVmLayer = createVMLayer(guestUUIDToSearch);

		// A LinkedList allows removal, and the loop below drops every null entry before hashing.
		List<VMBO> layers = new LinkedList<VMBO>(Arrays.asList(nodeLayer,newVmLayer));

		while (layers.remove(null));

		// Must run before newVmLayer.getLayerHash() is read for the measure.
		VMBO.recalculateLayerHashes(layers);

		LT.debug("process", String.format("Agent with id=%d is to have hierarchy retrieved from VM manager identified by hostname=%s", agent.getOid(), manager.getHostName()));

		// The returned VM's oid goes into the cache below.
		VMBO newVO = VMBO.insertVMForVmMangers(agentVmRel, correctedScanTime.getTime(),newVmLayer,nodeLayer);

		updateVmMeasures(agent.getOid(),
				isSolaris(agent),
				newVmLayer.getLayerHash(),
				(int)guest.getVpCount(),
				correctedScanTime);

		agentIdToUpdateLastManagedTime.add(agent.getOid());

		// Runs after the measures are written, and acts only when deleteIncompleteHierarchy is
		// set.
		postprocessGuest(newVmLayer, oldVmLayer, agentVmRel, agent, correctedScanTime);

		cacheData.setAgentId(agentVmRel.getAgentOid());
		cacheData.setCoresCount(guest.getVpCount());
		cacheData.setNodeId(nodeLayer.getNodeOid());
		cacheData.setVmId(newVO.getOid());
		// Storing the start time lets a later scan older than this one be skipped by the relStart
		// check.
		cacheData.setRelStart(new Timestamp(correctedScanTime.getTime()));
		VirtualUUIDsCache.updateVMCacheData(guestUUIDToSearch, cacheData);

		numberOfProcessedGuests++;

		// Gets a fresh copy of the root timestamp, not correctedScanTime, so it sees the scan time
		// even when it was replaced.
		runOptionalProcessing((Date)root.getTimestampAsDate().clone(), oldVmLayer, newVO, deleteIncompleteHierarchy);

		return true;
	}

	private boolean isSolaris(ComputerHwBO agent){
		// Exact, case-sensitive match; a null OS name gives false.
		return (agent.getOsNameFull() != null && agent.getOsNameFull().equals("Solaris_x86"));
	}
	
	/**
	 * Hook run after each hierarchy change; it does nothing here.
	 */
	protected void runOptionalProcessing(Date scanTime, VMBO oldVmLayer, VMBO newVO, boolean deleteIncompleteHierarchy
			)throws IBMSlmException {

	}

	protected VMDAO.VMCacheData getVMCacheData() throws IBMSlmException {
		return VirtualUUIDsCache.getVMCacheData(guestUUIDToSearch);
	}

	/**
	 * The raw UUID is tried first. Only vSphere guests get a second try with the alternative form,
	 * and a hit switches guestUUIDToSearch so later lookups use the form the cache holds.
	 */
	public boolean isAgentDeployedOnGuest(GuestLayer guest) throws IBMSlmException{
		try {
			if(VirtualUUIDsCache.isUUIDPresent(guest.getUuid())){
				return true;
			}else{
				if(!isAlternativeUUIDFormatSupported(guest)){
					return false;
				}

				String alternativeUUID = getAlternativeUUIDFormat(guest.getUuid());

				if(!VirtualUUIDsCache.isUUIDPresent(alternativeUUID)){
					return false;
				}
				guestUUIDToSearch = alternativeUUID;
				return true;
			}
		} catch (IBMSlmException e){
			if ((e.getLocalizedMessage() != null) && (e.getLocalizedMessage().equals("CODVN0001E"))) {
				LT.warning("Skipping guest of type "+guest.getVirtualTechnology().getText()+" with extId: '"+guest.getUuid()+"' from merge because of invalid UUID/serialNumber format");
				return false;
			} else
				throw e;
		}
	}

	private boolean isAlternativeUUIDFormatSupported(GuestLayer guest) {
		if(guest != null && guest.getVirtualTechnology() != null){
			return guest.getVirtualTechnology().equals(VirtualizationType.VMWARE_V_SPHERE);
		}
		return false;
	}

	private String getAlternativeUUIDFormat(String uuid) throws IBMSlmException{
		// Lower-cased with Locale.US before conversion.
		return VirtualizationUtils.revertVMWareUUID(uuid.toLowerCase(Locale.US));
	}

	private void postprocessGuest(VMBO newLayer, VMBO oldLayer, AgentVmRelBO agentVmRel, ComputerHwBO agent, Date scanTime) throws IBMSlmException{
		if(deleteIncompleteHierarchy){
			agentVmRel.delete();
			// Only moves the node's creation time earlier, never later.
			if(node.getCreationTime().getTime() > scanTime.getTime()){
				node.setCreationTime(scanTime);
				node.save();
			}

		}
	}

	protected AgentVmRelBO findAgentVMRelationship(Date scanTime) throws IBMSlmException{
		// Protected so subclasses can change how the relationship is found at scanTime.
		return AgentVmRelBO.findLayerNameEndsWith(guestUUIDToSearch, scanTime);
	}

	private VMBO createVMLayer(String uuid) throws IBMSlmException{
		// Depth 1, VM-type layer named by the UUID under nodeLayer's node; it is not saved here.
		VMBO vmLayer = new VMBO();
		vmLayer.setDepth((short)1);
		vmLayer.setLayerName(uuid);
		vmLayer.setNodeOid(nodeLayer.getNodeOid());
		vmLayer.setRun(true);
		vmLayer.setType(VMType.VM);
		return vmLayer;
	}

	/**
	 * Targets an existing VM by oid; the overload below targets a new layer by its hash.
	 */
	private void updateVmMeasures(Long agentId, boolean isSolaris, Long targetId, int vpCount, Date scanTime) throws IBMSlmException{
		MeasureBO newMeasure = new MeasureBO();
		newMeasure.setTargetId(targetId);

		updateVmMeasuresCommon(newMeasure, agentId, isSolaris, vpCount, scanTime);
	}

	private void updateVmMeasures(Long agentId, boolean isSolaris, String layerHash, int vpCount, Date scanTime) throws IBMSlmException{
		MeasureBO newMeasure = new MeasureBO();
		newMeasure.setLayerHash(layerHash);

		updateVmMeasuresCommon(newMeasure, agentId, isSolaris, vpCount, scanTime);
	}	

	private void updateVmMeasuresCommon(MeasureBO newMeasure, Long agentId, boolean isSolaris, int vpCount, Date scanTime) throws IBMSlmException{

		newMeasure.setAgentOid( agentId );

		//Default metric should be logical processors
		// For kvm , metric should be total cores if type is PPC
		// For manager type 6, metric should be total cores on power hosts
		if((manager.getType() == 99 && manager.getTypeString().equals(GlobalVirtualizationType.KVM_PPC.getName())) || 
				(manager.getType() == 6 && host.getCpuModel().toLowerCase().contains("power"))){
			newMeasure.setMetricId(Metric.TOTAL_CORES.getId());
		}else{ 
			newMeasure.setMetricId( getDefaultGuestMetricTypeId());
		}      

		// Scaled by 100: for example, 4 virtual processors give quantity 400.
		newMeasure.setQuantity(100 * vpCount);
		newMeasure.setScanDate(scanTime);

		if (newMeasure != null) 
		if (isSolaris && newMeasure.getMetricId() == getDefaultGuestMetricTypeId()) {
			MeasureBO newMeasureForSolaris = new MeasureBO();
			newMeasureForSolaris.setAgentOid( agentId );
			newMeasureForSolaris.setTargetId(newMeasure.getTargetId());
			newMeasureForSolaris.setLayerHash(newMeasure.getLayerHash());
			newMeasureForSolaris.setMetricId(Metric.TOTAL_CORES.getId());
			newMeasureForSolaris.setQuantity(newMeasure.getQuantity());
			newMeasureForSolaris.setScanDate(newMeasure.getScanDate());
			MeasureBO.process(Arrays.asList(newMeasure, newMeasureForSolaris));
		} else {
			MeasureBO.process(Arrays.asList(newMeasure));
		}
	}

	/**
	 * Subclasses override this to change the default metric used above.
	 */
	protected short getDefaultGuestMetricTypeId(){
		return Metric.LOGICAL_PROCESSORS.getId();
	}

	public static long getNumberOfProcessedGuests() {
		return numberOfProcessedGuests;
	}

	public static void setNumberOfProcessedGuests(long numberOfProcessedGuests) {
		MergeGuestStrategy.numberOfProcessedGuests = numberOfProcessedGuests;
	}

	public static long getNumberOfProcessedGuestsWithoutVMHierarchyChanges() {
		return numberOfProcessedGuestsWithoutVMHierarchyChanges;
	}

	public static void setNumberOfProcessedGuestsWithoutVMHierarchyChanges(
			long numberOfProcessedGuestsWithoutVMHierarchyChanges) {
		MergeGuestStrategy.numberOfProcessedGuestsWithoutVMHierarchyChanges = numberOfProcessedGuestsWithoutVMHierarchyChanges;
	}

	public static long getNumberOfProcessedGuestsWithoutAnyChanges() {
		return numberOfProcessedGuestsWithoutAnyChanges;
	}

	public static void setNumberOfProcessedGuestsWithoutAnyChanges(
			long numberOfProcessedGuestsWithoutAnyChanges) {
		MergeGuestStrategy.numberOfProcessedGuestsWithoutAnyChanges = numberOfProcessedGuestsWithoutAnyChanges;
	}

	public static long getNumberOfSkippedGuests() {
		return numberOfSkippedGuests;
	}

	public static void setNumberOfSkippedGuests(long numberOfSkippedGuests) {
		MergeGuestStrategy.numberOfSkippedGuests = numberOfSkippedGuests;
	}

	public static long getNumberOfDuplicatedGuests() {
		return numberOfDuplicatedGuests;
	}

	public static void setNumberOfDuplicatedGuests(long numberOfDuplicatedGuests) {
		MergeGuestStrategy.numberOfDuplicatedGuests = numberOfDuplicatedGuests;
	}
}
