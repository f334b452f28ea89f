package com.ibm.ilmt.core.etl.core.actions.vmman.algorithm;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

/**
 * Merges a whole capacity report: its clusters with their hosts, then its standalone hosts, each
 * host with its guests. The strategies of the levels are handed in, linked here and given the
 * report, its VM manager and the reporting computer.
 */
public class MergeRootStrategy extends AbstractMergingStrategy {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = MergeRootStrategy.class.getSimpleName();

	protected MergeClusterStrategy clusterStrategy;

	protected MergeHostStrategy hostStrategy;

	protected MergeGuestStrategy guestStrategy;

	public MergeRootStrategy(MergeClusterStrategy clusterStrategy, MergeHostStrategy hostStrategy,
			MergeGuestStrategy guestStrategy) {
		this.clusterStrategy = clusterStrategy;
		this.hostStrategy = hostStrategy;
		this.guestStrategy = guestStrategy;
		// Linked here so the cluster strategy reaches the host strategy and the host strategy
		// reaches the guest strategy.
		clusterStrategy.setHostStrategy(hostStrategy);
		hostStrategy.setGuestStrategy(guestStrategy);
	}

	/**
	 * Merges the report and commits.
	 */
	public void process() throws IBMSlmException {
		// Every level gets the same report, manager and computer, which must be set on this
		// strategy before process is called.
		for (AbstractMergingStrategy strategy : new AbstractMergingStrategy[] { clusterStrategy, hostStrategy,
				guestStrategy }) {
			strategy.setRoot(root);
			strategy.setVMManager(manager);
			strategy.setComputerId(computerId);
		}
		LT.debug(CLASSNAME, "process", String.format(
				"Merging the scan of VM manager %s (id %d) from %s sent by computer %d: %d clusters, %d standalone hosts",
				manager.getHostName(), manager.getOid(), root.getTimestampAsDate(), computerId,
				root.getClusterLayer().size(), root.getHostLayer().size()));
		clusterStrategy.process(root.getClusterLayer());
		// Clears the cluster left over from the cluster merge, so standalone hosts are removed
		// from clusters rather than added to the last one.
		hostStrategy.reset();
		hostStrategy.process(root.getHostLayer());
		// Commits what is left after the last host.
		commitData();
	}
}
