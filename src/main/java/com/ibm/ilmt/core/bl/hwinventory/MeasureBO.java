package com.ibm.ilmt.core.bl.hwinventory;

import com.ibm.ilmt.common.util.exceptions.IBMSlmException;
import com.ibm.ilmt.common.util.exceptions.TestException;
import com.ibm.ilmt.core.dao.hwinventory.HwInventoryDAO;
import com.ibm.ilmt.core.dao.hwinventory.MeasureDAO;
import com.ibm.ilmt.core.dao.hwinventory.VMDAO;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * A value an agent's scan measured for a metric (Metric) of a layer, identified by the layer id
 * (target id) or the layer hash: a quantity (capacities in hundredths) and, for text metrics, a
 * qualifier. It holds from the scan date until the next change (adm.measure).
 */
public class MeasureBO {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = MeasureBO.class.getName();

	private Long agentOid;
	private Long targetId;
	/**
	 * Left unset the metric id is 0, which is still passed on to the store.
	 */
	private short metricId;
	private String layerHash;
	private String qualifier;
	private Integer quantity;
	private Date scanDate;

	/**
	 * Stores the measures: each becomes the value of its layer's metric from its scan date on.
	 * 
	 * @throws TestException CODIF8150E when a measure names by its hash a layer that is not stored
	 *             (the layers must be stored first)
	 */
	public static void process(List<MeasureBO> measures) throws IBMSlmException {
		VMDAO vmDao = HwInventoryDAO.get(VMDAO.class);
		MeasureDAO measureDao = HwInventoryDAO.get(MeasureDAO.class);
		for (MeasureBO measure : measures) {
			long targetOid;
			// The target id wins when both it and the layer hash are set; the hash is looked up
			// only without an id.
			if (measure.targetId != null) {
				targetOid = measure.targetId.longValue();
			} else {
				// A measure with neither an id nor a hash fails the same way as one whose hash is
				// not stored.
				VMDAO.VMVO layer = measure.layerHash == null ? null : vmDao.findByLayerHash(measure.layerHash);
				if (layer == null) {
					LT.warning(CLASSNAME, "process", "The layer of the measure " + measure + " is not stored");
					// The loop stops here, and the measures before this one in the list have
					// already been passed to setValueFrom.
					throw new TestException("CODIF8150E");
				}
				targetOid = layer.getOid();
			}
			// The scan date must be set or this throws a NullPointerException. The quantity is
			// null only when setQuantity was never called.
			measureDao.setValueFrom(targetOid, measure.metricId, measure.quantity, measure.qualifier,
					measure.agentOid, new Timestamp(measure.scanDate.getTime()));
		}
	}

	/**
	 * @return the current qualifier of the metric (a text metric) on the node layer of the node, null
	 *         when it has none
	 */
	public static String findCurrentNodeQualifier(long nodeOid, short metricId) throws IBMSlmException {
		return HwInventoryDAO.get(MeasureDAO.class).findCurrentNodeQualifier(nodeOid, metricId);
	}

	/** @param agentOid the agent whose scan measured the value */
	public void setAgentOid(Long agentOid) {
		this.agentOid = agentOid;
	}

	/** @return the id of the layer, null when the measure names it by its hash */
	public Long getTargetId() {
		return targetId;
	}

	/** @param targetId the id of the layer (adm.vm) */
	public void setTargetId(Long targetId) {
		this.targetId = targetId;
	}

	/** @return the metric id (Metric) */
	public short getMetricId() {
		return metricId;
	}

	public void setMetricId(short metricId) {
		this.metricId = metricId;
	}

	public String getLayerHash() {
		return layerHash;
	}

	public void setLayerHash(String layerHash) {
		this.layerHash = layerHash;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public Integer getQuantity() {
		return quantity;
	}

	/**
	 * Takes an int, so once set the quantity can never go back to null.
	 */
	public void setQuantity(int quantity) {
		this.quantity = Integer.valueOf(quantity);
	}

	public Date getScanDate() {
		return scanDate;
	}

	public void setScanDate(Date scanDate) {
		this.scanDate = scanDate;
	}

	@Override
	public String toString() {
		// The BEL characters separating the qualifier's fields are shown as | so the log line
		// stays readable.
		return "MeasureBO [agentId=" + agentOid + ", metricId=" + metricId + ", targetId=" + targetId + ", layerHash=" + layerHash + ", quantity="
				+ quantity + ", qualifier=" + (qualifier == null ? null : qualifier.replace((char) 7, '|'))
				+ ", scanDate=" + scanDate + "]";
	}
}
