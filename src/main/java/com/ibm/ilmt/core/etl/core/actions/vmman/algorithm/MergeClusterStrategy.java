/*
 * Merges a collection of VM manager cluster layers into stored clusters and hands each cluster's
 * hosts to a shared MergeHostStrategy. A cluster is processed only when storing hardware data for
 * all VM manager nodes is enabled, or when the host strategy reports an agent on some guest of one
 * of its hosts. Otherwise it is logged and counted as skipped. setHostStrategy must be called
 * before process.
 */
package com.ibm.ilmt.core.etl.core.actions.vmman.algorithm;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.util.logging.LT;
import com.ibm.ilmt.core.bl.vmman.ClusterBO;
import com.ibm.ilmt.core.datacollector.dto.model.ClusterLayer;
import com.ibm.ilmt.core.datacollector.dto.model.HostLayer;

import java.util.Collection;

public class MergeClusterStrategy extends AbstractMergingStrategy {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * A single instance serves every cluster: it answers the agent check and is reset and given
	 * the cluster's ClusterBO before each cluster's hosts.
	 */
	protected MergeHostStrategy hostStrategy;

	/**
	 * Static, so the counts add up across all instances and calls until they are set back through
	 * the setters.
	 */
	private static long numberOfProcessedClusters = 0;
	private static long numberOfSkippedClusters = 0;
	
	public void process(Collection<ClusterLayer> clusters) throws IBMSlmException{
		for(ClusterLayer cluster : clusters){
			// The || short-circuits, so the per-host agent scan runs only when the store-all
			// setting is off.
			if(isStoreHwDataForAllVMManagerNodesEnabled() || isAnyAgentDeployedInTheClusterScope(cluster) ){
				ClusterBO clusterBO = retrieveCluster(cluster);
				
				// Reset comes before setClusterBO, so per-cluster state from the previous cluster
				// is cleared before the new cluster is attached.
				hostStrategy.reset();
				hostStrategy.setClusterBO(clusterBO);
				hostStrategy.process(cluster.getHostLayer());
				
				// Data is committed once per processed cluster, after all of its hosts are merged.
				commitData();
				numberOfProcessedClusters ++;
			}else{
				LT.debug("process", String.format("There is no agent installed on any virtual machines running on the cluster hosts.Skipping processing of the cluster %s", cluster.getId()));
				numberOfSkippedClusters ++;
			}
		}
	}
	
	private boolean isAnyAgentDeployedInTheClusterScope(ClusterLayer cluster) throws IBMSlmException{
		for(HostLayer host : cluster.getHostLayer()){
			// Returns at the first host with an agent on a guest; a cluster with no hosts gives
			// false.
			if(hostStrategy.isAnyAgentDeployedOnAnyHostGuests(host)){
				return true;
			}
		}
		return false;
	}
	
	protected void setHostStrategy(MergeHostStrategy hostStrategy){
		this.hostStrategy = hostStrategy;
	}
	
	protected ClusterBO retrieveCluster(ClusterLayer cluster) throws IBMSlmException{
		// The class-level lock lets only one caller at a time run the lookup-then-insert for a
		// name and manager id.
		synchronized(MergeClusterStrategy.class){
			ClusterBO clusterBO = ClusterBO.findByNameAndVmManagerId(cluster.getName(), manager.getOid());
			if(clusterBO == null){
				clusterBO = new ClusterBO();
				clusterBO.setName(cluster.getName());
				clusterBO.setVmManagerId(manager.getOid());
				clusterBO.save();
				// The new cluster is committed before the lock is released.
				commitData();
			}
			return clusterBO;
		}
	}
	public static long getNumberOfProcessedClusters() {
		return numberOfProcessedClusters;
	}

	public static void setNumberOfProcessedClusters(
			long numberOfProcessedClusters) {
		MergeClusterStrategy.numberOfProcessedClusters = numberOfProcessedClusters;
	}

	public static long getNumberOfSkippedClusters() {
		return numberOfSkippedClusters;
	}

	public static void setNumberOfSkippedClusters(long numberOfSkippedClusters) {
		MergeClusterStrategy.numberOfSkippedClusters = numberOfSkippedClusters;
	}
}
