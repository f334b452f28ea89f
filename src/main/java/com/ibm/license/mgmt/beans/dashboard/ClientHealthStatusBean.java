package com.ibm.license.mgmt.beans.dashboard;

import com.ibm.license.mgmt.beans.AbstractJsonBean;
import com.ibm.license.mgmt.pdf.Copyright;

import java.io.Serializable;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Represents class with data needed to build table in dashboard.
 */
public class ClientHealthStatusBean extends AbstractJsonBean implements Serializable, Comparable<ClientHealthStatusBean> {

	private static final long serialVersionUID = -2710468423380516268L;

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String STATUS = "status";
	public static final String QUANTITY = "quantity";
	public static final String PERCENT = "percent";

	/** status */
	private String status;
	/** computers count */
	private long quantity;
	/** graph percent */
	private short percent;
	/** clients count */
	private long clientsCount;

	/**
	 * Gets status
	 * 
	 * @return status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Sets status
	 * 
	 * @param status
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Gets count
	 * 
	 * @return quantity
	 */
	public long getQuantity() {
		return quantity;
	}

	/**
	 * Sets count
	 * 
	 * @param quantity
	 */
	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	/**
	 * Gets percent
	 * 
	 * @return percent
	 */
	public short getPercent() {
		return percent;
	}

	/**
	 * Sets percent.
	 * 
	 * @param percent
	 */
	public void setPercent(short percent) {
		this.percent = percent;
	}

	/**
	 * Gets the fractional part of the percentage left after truncating it to a whole number.
	 * 
	 * @return fractional part of the percentage
	 */
	public Double getPercentageMantissa() {
		// Returns the part of quantity * 100 / clientsCount lost when it is cast to short. For
		// example, quantity 1 and clientsCount 3 give 33.333... minus 33, which is 0.333.... A
		// clientsCount of zero yields 0 instead of dividing by zero.
		return ((clientsCount == 0) ? 0 : (((double) quantity * 100) / clientsCount)) - ((clientsCount == 0) ? (short) 0 : ((short) (100d * quantity / clientsCount)));
	}

	/**
	 * Sets total amount of clients
	 * 
	 * @param clientsCount
	 */
	public void setClientsCount(long clientsCount) {
		this.clientsCount = clientsCount;
	}

	public long getClientsCount() {
		return clientsCount;
	}

	@Override
	public Map<String, JsonField> toJsonReadyMap(ResourceBundle resourceBundle) {
		Map<String, JsonField> map = createEmptyJsonReadyMap();
		putJsonValueToMap(map, STATUS, status, false);
		putJsonValueToMap(map, QUANTITY, quantity, false, true);
		// The percent is whatever setPercent stored. It is not recomputed from quantity and
		// clientsCount here.
		putJsonValueToMap(map, PERCENT, percent, false, true);
		return map;
	}

	/**
	 * Compares by percentage mantissa, larger mantissa first.
	 * 
	 * @param clientHealthStatusBean
	 * @return int result of comparation
	 */
	@Override
	public int compareTo(ClientHealthStatusBean clientHealthStatusBean) {
		// The negation reverses the natural Double order, so sorting puts the largest fractional
		// remainder first. Beans with equal remainders compare as 0 even when their status
		// differs.
		return -this.getPercentageMantissa().compareTo(clientHealthStatusBean.getPercentageMantissa()); 
	}
}
