/*
 * Creates a new custom field or removes an existing one through AggrMetricCustomFieldsDAO, with
 * the toDelete flag choosing which. Callers set the fields through setters before the action runs.
 * After a create, getId returns the id that createCustomField produced.
 */
package com.ibm.license.mgmt.core.actions.report;

import com.ibm.license.mgmt.dao.DAOFactory;
import com.ibm.license.mgmt.dao.sam.AggrMetricCustomFieldsDAO;
import com.ibm.license.mgmt.dao.sam.CustomFieldType;
import com.ibm.license.mgmt.etl.core.actions.AbstractAction;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

public class AddOrDeleteCustomFieldAction extends AbstractAction {

	public static final String COPYRIGHT = Copyright.COPYRIGHT;

	private Long id = null;

	private String name = null;

	private CustomFieldType type = null;

	private boolean toDelete = false;

	/**
	 * Only createCustomField receives this flag; a removal ignores it.
	 */
	private boolean updateMetricsCustomFieldsTable = false;

	@Override
	protected void doAction() throws SlmException {

		// A removal needs an id, so toDelete without an id fails before the DAO is looked up. A
		// create ignores any id set earlier and overwrites it with the returned one.
		if (toDelete && id == null) {
			LT.error("AddOrDeleteCustomFieldAction - Invalid arguments");
			throw new SlmException("Cannot remove custom filed witohut ID");
		}

		AggrMetricCustomFieldsDAO dao = DAOFactory.getOrCreate(AggrMetricCustomFieldsDAO.class);

		if (toDelete) {
			dao.removeCustomField(id);
		} else {
			id = dao.createCustomField(name, type, updateMetricsCustomFieldsTable);
		}

	}

	public void setUpdateMetricsCustomFieldsTable(boolean value) {
		updateMetricsCustomFieldsTable = value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(CustomFieldType type) {
		this.type = type;
	}

	public void setToDelete(boolean toDelete) {
		this.toDelete = toDelete;
	}

}
