/*
 * Models a typed resource description that turns into a JSON object with a type string and a
 * description object supplied by the subclass, and rebuilds subclasses from such objects.
 * getDescriptionJSON wraps the output of the abstract getResourceDescription under two keys, and
 * getDescription turns that object into a string. parseDescription reverses this by choosing a
 * subclass from the type value. Equality checks only the concrete class and the type, and hashing
 * uses only the type.
 */
package com.ibm.license.mgmt.entities;

import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.pdf.Copyright;

//base class for all the resources in the system
public abstract class ResourceDescription {

	static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Key names shared by getDescriptionJSON and parseDescription; both sides must use the same
	 * keys for a round trip to work.
	 */
	static public String TYPE = "type";
	static public String DESCRIPTION = "description";

	
	protected final String type;
	
	/************************************************
	 * 
	 * Constructors
	 * 
	 ***********************************************/
	
	protected ResourceDescription(String type) { 
		this.type = type; 
	}

	/************************************************
	 * 
	 * Public methods
	 * 
	 ***********************************************/
	
	protected abstract JSONObject getResourceDescription();
	
	public String getDescription() {
		return getDescriptionJSON().toString();
	}

	public JSONObject getDescriptionJSON() {
		JSONObject obj = new JSONObject();
		obj.put(TYPE, type);
		obj.put(DESCRIPTION, getResourceDescription());
		return obj;
	}
	
	/**
	 * An unrecognized or missing type yields null, so callers must check the result. If the
	 * description value is present but is not a JSONObject, the cast throws ClassCastException.
	 */
	public static ResourceDescription parseDescription(JSONObject object) {
		ResourceDescription description=null;
		if ("VMMAN".equals(object.get(TYPE))) {
			JSONObject desc = (JSONObject) object.get(DESCRIPTION);
			description = VMDescription.getInstance(desc);
		} else if ("USER".equals(object.get(TYPE))) {					
			JSONObject desc = (JSONObject) object.get(DESCRIPTION);
			description = UserDescription.getInstance(desc);
		} else if ("CUSTOM_CATALOG".equals(object.get(TYPE))) {					
			JSONObject desc = (JSONObject) object.get(DESCRIPTION);
			description = CustomSignatureDescription.getInstance(desc);
		} else if ("COMPUTER_GROUP".equals(object.get(TYPE))) {					
			JSONObject desc = (JSONObject) object.get(DESCRIPTION);
			description = ComputerGroupDescription.getInstance(desc);
		} else if ("CONTRACT_CUSTOM_FIELD".equals(object.get(TYPE))) {					
			JSONObject desc = (JSONObject) object.get(DESCRIPTION);
			description = ContractCustomFieldDescription.getInstance(desc);
		} else if ("CONTRACTS".equals(object.get(TYPE))) {
            JSONObject desc = (JSONObject) object.get(DESCRIPTION);
            description = ContractDescription.getInstance(desc);
        }
		return description;
	}
	
	public String getType() {
		return type;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResourceDescription other = (ResourceDescription) obj;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

	
}
