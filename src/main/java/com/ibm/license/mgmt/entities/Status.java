/*
 * Collects resource outcomes for XML output under a Status root element. Resources with a positive
 * id are kept in a map by id, and all others in a map by their description string. Each
 * getOrCreateInstance overload looks up or adds in its own map, and getResources joins both maps
 * into a fresh list with the id-keyed resources first.
 */
package com.ibm.license.mgmt.entities;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "Status")
@XmlType(name = "StatusType")
public class Status {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	public static final String MAIN_ERROR = "main_error";
	public static final String STATUS = "status";
	
	private Map<Long, Resource> resources = new HashMap<>();
	private Map<String, Resource> resourcesWithNoID = new HashMap<>();
	
	private String mainError = null;
	
	/**
	 * An id of zero or less sends the resource to the description map, where a later resource with
	 * the same description text replaces an earlier one.
	 */
	public void addAll(Collection<Resource> instances) {
		for (Resource i : instances) {
			if (i.getId()>0) {
				resources.put(i.getId(), i);
			} else { 
				resourcesWithNoID.put(i.getDescription(), i);
			}
		}
	}

	
	public Resource getOrCreateInstance(long id) {
		Resource i = resources.get(id);
		if (i == null) {
			i = new Resource();
			i.setId(id);
			resources.put(id, i);
		}
		return i;
	}
	
	/**
	 * The key is the JSON text from getDescription, so two descriptions match only when their
	 * serialized text is identical.
	 */
	public Resource getOrCreateInstance(ResourceDescription description) {
		Resource i = resourcesWithNoID.get(description.getDescription());
		if (i == null) {
			i = new Resource();
			i.setDescription(description);
			resourcesWithNoID.put(description.getDescription(), i);
		}
		return i;
	}
	
	
	
	@XmlElement(name = "Resource")
	public List<Resource> getResources() {
		List<Resource> res = new ArrayList<>(resources.size() + resourcesWithNoID.size());
		res.addAll(resources.values());
		res.addAll(resourcesWithNoID.values());
		return res;
	}


	public String getMainError() {
		return mainError;
	}


	public void setMainError(String mainError) {
		this.mainError = mainError;
	}
}
