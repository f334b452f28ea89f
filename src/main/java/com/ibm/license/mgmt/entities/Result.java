/*
 * Collects instances keyed by id for XML output under a Result root element, creating entries on
 * demand so rebundle outcomes can be recorded for ids that were never added.
 */
package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Result")
@XmlType(name = "ResultType")
public class Result {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private Map<Long, Instance> instances = new HashMap<>();
	
	/**
	 * A later instance whose id is already present replaces the earlier one.
	 */
	public void addAll(Collection<Instance> instances) {
		for (Instance i : instances) {
			this.instances.put(i.getId(), i);
		}
	}

	
	public Instance getOrCreateInstance(long id) {
		Instance i = instances.get(id);
		if (i == null) {
			i = new Instance();
			i.setId(id);
			instances.put(id, i);
		}
		return i;
	}
	
	public void setRebundleStatus(long id, boolean status, String error) {
		Instance i = getOrCreateInstance(id);
		i.setRebundled(status);
		i.setRebundledError(error);
	}
	
	/**
	 * Returns the map's live values view, so the order is not defined and later additions show up
	 * in it.
	 */
	@XmlElement(name = "Instance")
	public Collection<Instance> getInstances() {
		return instances.values();
	}


}
