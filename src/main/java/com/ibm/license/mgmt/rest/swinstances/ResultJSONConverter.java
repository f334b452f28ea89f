/*
 * Turns a Result's instances into a JSON object holding one array under the "instance" key. Each
 * array element is a flat object with the instance id and its three flags, plus an error string
 * for each flag only when that error is non-null. beanToJSONObject is the public entry point, the
 * private helper builds the array, and no state is kept between calls.
 */
package com.ibm.license.mgmt.rest.swinstances;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.entities.Instance;
import com.ibm.license.mgmt.entities.Result;
import com.ibm.license.mgmt.pdf.Copyright;

import java.util.Collection;
import java.util.Locale;

public class ResultJSONConverter {
	public static final String COPYRIGHT = Copyright.COPYRIGHT;
	
	/**
	 * Lowercasing with Locale.US keeps the keys the same under any default locale, so
	 * "ConfirmedError" always becomes "confirmederror".
	 */
	private static  final String ID 				= "Id".toLowerCase(Locale.US);
	private static  final String CONFIRMED 			= "Confirmed".toLowerCase(Locale.US);
	private static  final String CONFIRMED_ERROR	= "ConfirmedError".toLowerCase(Locale.US);	
	private static  final String REBUNDLED			= "Rebundled".toLowerCase(Locale.US);
	private static  final String REBUNDLED_ERROR	= "RebundledError".toLowerCase(Locale.US);
	private static  final String EXCLUDED			= "Excluded".toLowerCase(Locale.US);
	private static  final String EXCLUDED_ERROR		= "ExcludedError".toLowerCase(Locale.US);	

	// Constants
    private static final String TYPE_INSTANCE = "instance";
    
    /**
     * Converts the instances of the given result into a JSON object
     * holding them as an array under the "instance" key.
     * @param si the result to convert
     * @return the JSON representation of the result
     */
    public JSONObject beanToJSONObject(Result si)	{
    	JSONObject resultOjb = new JSONObject();
    	// An empty instance collection yields an empty array, not a missing key.
    	JSONArray instanceObj = instancesToBean(si.getInstances());
    	resultOjb.put(TYPE_INSTANCE, instanceObj);
    	return resultOjb;
    }
	
    private JSONArray instancesToBean(Collection<Instance> instances)	{
    	JSONArray array = new JSONArray();
    	for(Instance inst : instances)	{
    		JSONObject obj = new JSONObject();    		
    		obj.put(ID, inst.getId());    		
    		obj.put(CONFIRMED, inst.isConfirmed());
    		// A null error leaves the key out entirely; String.valueOf stores the error's text
    		// form.
    		if(inst.getConfirmedError()!= null)	{
    			obj.put(CONFIRMED_ERROR, String.valueOf(inst.getConfirmedError()));
    		}
    		obj.put(REBUNDLED, inst.isRebundled());
    		if(inst.getRebundledError() != null)	{
    			obj.put(REBUNDLED_ERROR, String.valueOf(inst.getRebundledError()));
    		}
    		obj.put(EXCLUDED, inst.isExcluded());
    		if(inst.getExcludedError() != null)	{
    			obj.put(EXCLUDED_ERROR, String.valueOf(inst.getExcludedError()));
    		}  
    		// Array order follows the collection's iteration order.
    		array.add(obj);
    	}
    	return array;
    }
}
