/*
 * Builds the dashboard's client health breakdown for a computer group. It reads whether the last
 * import only partly succeeded, asks the hardware inventory DAO for a count per status code, and
 * turns codes 1 to 5 into beans carrying a quantity and a percentage of the total. Those beans are
 * rebalanced so their percentages reach 100 and then sorted by status key. The outdated-scan entry
 * for code 10 is appended last, outside both steps.
 */
package com.ibm.license.mgmt.core.actions.dashboard;

import com.ibm.license.mgmt.beans.dashboard.ClientHealthStatusBean;
import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.dbo.ImportsDAO;
import com.ibm.license.mgmt.dao.hwinventory.HardwareInventoryDAO;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GetClientHealthStatusAction extends AbstractAction {

	public static final String STATUS_OK = "client_health_status_ok";
	public static final String STATUS_MISSING_HOST_SCAN = "client_health_status_missing_host_scan";
	public static final String STATUS_MISSING_VM_MANAGER = "client_health_status_missing_vm_manager";
	public static final String STATUS_MISSING_SCAN = "client_health_status_missing_scan";
	public static final String STATUS_OUTDATED_VM_MANAGER = "client_health_status_outdated_vm_manager";
	public static final String STATUS_OUTDATED_SCAN = "client_health_status_outdated_scan";

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String CLASSNAME = GetClientHealthStatusAction.class.getName();

	private List<ClientHealthStatusBean> clientHealthStatus = new ArrayList<>();
	private Long computerGroupId;
	
	public List<ClientHealthStatusBean> getClientHealthStatus() {
		return clientHealthStatus;
	}

	@Override
	protected void doAction() throws SlmException {

		LT.enter(CLASSNAME, "doAction");

		final ImportsDAO importsDAO = (ImportsDAO)DAOFactory.getOrCreate(ImportsDAO.class);
		final ImportsDAO.ImportsVO vo = importsDAO.loadLast();

		HardwareInventoryDAO dao = DAOFactory.getOrCreate(HardwareInventoryDAO.class);

		// When no import has been recorded yet, the query runs as if the last import was not
		// partly successful.
		final Map<Integer, Integer> statusMap = dao.getAgentHealthStatus(vo == null ? false : vo.isPartiallySuccess(), computerGroupId);

		// status 10 (outdated scan) is not counted into the total of clients
		long clientsCount = 0;
		// Codes that get no bean below, other than 10, still add to this total.
		for(Map.Entry<Integer, Integer> e : statusMap.entrySet()) {
			if(e.getKey() != 10) {
				clientsCount += e.getValue();
			}
		}

		if(statusMap.containsKey(1)) {
			fillBeanFieldsAndAddToList(new ClientHealthStatusBean(), clientsCount, statusMap.get(1), STATUS_OK);
		}

		if(statusMap.containsKey(3)) {
			fillBeanFieldsAndAddToList(new ClientHealthStatusBean(), clientsCount, statusMap.get(3), STATUS_MISSING_HOST_SCAN);
		}

		if(statusMap.containsKey(2)) {
			fillBeanFieldsAndAddToList(new ClientHealthStatusBean(), clientsCount, statusMap.get(2), STATUS_MISSING_SCAN);
		}

		if(statusMap.containsKey(4)) {
			fillBeanFieldsAndAddToList(new ClientHealthStatusBean(), clientsCount, statusMap.get(4), STATUS_MISSING_VM_MANAGER);
		}

		if(statusMap.containsKey(5)) {
			fillBeanFieldsAndAddToList(new ClientHealthStatusBean(), clientsCount, statusMap.get(5), STATUS_OUTDATED_VM_MANAGER);
		}

		// Rebalancing sorts the list by the bean's own ordering, so the sort by status key must
		// come after it.
		calculatePercentage(clientsCount);

		Collections.sort(clientHealthStatus, new Comparator<ClientHealthStatusBean>() {
			@Override
			public int compare(ClientHealthStatusBean o1, ClientHealthStatusBean o2) {
				return o1.getStatus().compareTo(o2.getStatus());
			}
		});

		// This entry is added after rebalancing and sorting so that it stays last. Its percentage,
		// still taken against a total that excludes it, is not adjusted.
		if(statusMap.containsKey(10)) {
			fillBeanFieldsAndAddToList(new ClientHealthStatusBean(), clientsCount, statusMap.get(10), STATUS_OUTDATED_SCAN);
		}

		LT.exit(CLASSNAME, "doAction");
	}

	/**
	 * Rebalancing percentages so the total will always be 100.
	 */
	private void calculatePercentage(long clientsCount) {

		// Adds one point to each bean in turn, from the front of the sorted list, until the sum is
		// 100. For example, three beans of 1 client out of 3 each get 33, summing to 99, so the
		// first becomes 34. No bean gains more than one point, and a zero sum leaves everything
		// untouched.
		int sumOfEntiers = 0;
		for(ClientHealthStatusBean b: clientHealthStatus ) {
			sumOfEntiers += b.getPercent();
		}
		if(sumOfEntiers != 0) {
			int i = 0;
			Collections.sort(clientHealthStatus);
			while(sumOfEntiers != 100 && i < clientHealthStatus.size()) {
				clientHealthStatus.get(i).setPercent((short)(clientHealthStatus.get(i).getPercent() + 1));
				sumOfEntiers++;
				i++;
			}
		}

	}

	private void fillBeanFieldsAndAddToList(ClientHealthStatusBean clientHealthStatusBean,
			long clientsCount, Integer clientsSubcount, String status) {

		// A null count from the map is reported as zero clients.
		if(clientsSubcount == null) clientsSubcount = 0;

		clientHealthStatusBean.setStatus(status);
		clientHealthStatusBean.setQuantity(clientsSubcount);
		clientHealthStatusBean.setClientsCount(clientsCount);
		// The cast truncates: 2 of 3 clients gives 66.67, which becomes 66. This is why the sum
		// can fall short of 100.
		clientHealthStatusBean.setPercent(clientsCount == 0 ? 0 : (short)(100.0 * clientsSubcount/clientsCount));
		clientHealthStatus.add(clientHealthStatusBean);
	}


	public void setComputerGroupId(Long computerGroupId) {
		this.computerGroupId = computerGroupId;
	}

}
