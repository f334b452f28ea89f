/*
 * Converts SoftwareInstance beans to and from JSON objects whose keys are lower-cased field names,
 * and reads a stream of such objects from a Scanner. beanToJSONObject writes every field, while
 * beansToJSONArray writes a smaller set per element. jsonObjectToBeanAll reads exactly that
 * smaller set back, and jsonObjectToBean reads a subset of it. The last-modified value travels as
 * a UTC "yyyy-MM-dd HH:mm:ss.SSS" string through one SimpleDateFormat held by each converter.
 * Because SimpleDateFormat is not synchronized, one converter instance should not format or parse
 * on several threads at once.
 */
package com.ibm.license.mgmt.rest.swinstances;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.entities.SoftwareInstance;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

public class SoftwareInstanceJSONConverter extends AbstractJSONConverter<SoftwareInstance> {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String PROD_INV_ID = "SoftwareInstanceId".toLowerCase(Locale.US);
    private static final String COMPUTER_ID = "ComputerId".toLowerCase(Locale.US);
    private static final String REMOTE_COMPUTER_ID = "RemoteComputerId".toLowerCase(Locale.US);
    private static final String COMPONENT_ID = "ComponentId".toLowerCase(Locale.US);
    private static final String RELEASE_ID = "ReleaseId".toLowerCase(Locale.US);
    private static final String COMPONENT_GUID = "ComponentGuid".toLowerCase(Locale.US);
    private static final String COMPONENT_VENDOR = "ComponentVendor".toLowerCase(Locale.US); 
    private static final String COMPONENT_NAME = "ComponentName".toLowerCase(Locale.US);
    private static final String COMPONENT_VERSION = "ComponentVersion".toLowerCase(Locale.US);
    private static final String HOSTNAME = "HostName".toLowerCase(Locale.US);
    private static final String NODE_TAG = "ServerName".toLowerCase(Locale.US);
    private static final String INSTALL_PATH = "InstallPath".toLowerCase(Locale.US);
    private static final String START_TIME = "DiscoveryStartTime".toLowerCase(Locale.US);
    private static final String END_TIME = "DiscoveryEndTime".toLowerCase(Locale.US);
    private static final String CONFIDENCE_LEVEL = "ConfidenceLevel".toLowerCase(Locale.US);
    private static final String CONFIRMED = "Confirmed".toLowerCase(Locale.US);
    private static final String RELEASE_GUID = "ReleaseGuid".toLowerCase(Locale.US);
    private static final String RELEASE_VENDOR = "ReleaseVendor".toLowerCase(Locale.US);
    private static final String RELEASE_NAME = "ReleaseName".toLowerCase(Locale.US);
    private static final String RELEASE_VERSION = "ReleaseVersion".toLowerCase(Locale.US);
    private static final String LAST_MODIFIED = "LastModified".toLowerCase(Locale.US);
    private static final String OVERWRITE = "Overwrite".toLowerCase(Locale.US);
    private static final String EXCLUDED = "Excluded".toLowerCase(Locale.US);
    private static final String EXCLUSION_REASON = "ExclusionReason".toLowerCase(Locale.US);
    private static final String EXCLUSION_COMMENT = "ExclusionComment".toLowerCase(Locale.US);

    /**
     * This pattern is used both to write and to parse last-modified, so a JSON string must match
     * it exactly, milliseconds included, to parse back.
     */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final TimeZone TZ = TimeZone.getTimeZone("UTC");
    
    private SimpleDateFormat dateFormatUTC;
    
    /**
     * Setting a UTC GregorianCalendar on the formatter makes format and parse read wall-clock
     * fields as UTC rather than in the JVM default zone.
     */
    public SoftwareInstanceJSONConverter() {
    	dateFormatUTC = new SimpleDateFormat(SoftwareInstanceJSONConverter.FORMAT);
    	dateFormatUTC.setCalendar(new GregorianCalendar(SoftwareInstanceJSONConverter.TZ));
    }
    
    @Override
    public JSONObject beanToJSONObject(SoftwareInstance si) {		
		JSONObject jo = new JSONObject();
		jo.put(PROD_INV_ID, si.getId());
		jo.put(COMPUTER_ID, si.getComputerId());
		jo.put(REMOTE_COMPUTER_ID, si.getRemoteComputerId());
		jo.put(COMPONENT_GUID, si.getComponentGuid());
		jo.put(COMPONENT_ID, si.getComponentId());
		jo.put(RELEASE_GUID, si.getReleaseGuid());
		jo.put(RELEASE_ID, si.getReleaseId());
		jo.put(COMPONENT_VENDOR, si.getComponentVendor());
		jo.put(COMPONENT_NAME, si.getComponentName());
		jo.put(COMPONENT_VERSION, si.getComponentVersion());
		jo.put(HOSTNAME, si.getHostname());
		jo.put(NODE_TAG, si.getNodeTag());
		jo.put(INSTALL_PATH, si.getInstallPath());
		// Start and end times are written with Date.toString, which uses the JVM default zone and
		// a different layout from LAST_MODIFIED; a null time is written as null.
		jo.put(START_TIME, si.getStartTime() == null ? null : new Date(si.getStartTime().getTime()).toString());
		jo.put(END_TIME, si.getEndTime() == null ? null : new Date(si.getEndTime().getTime()).toString());
		jo.put(CONFIRMED, si.getConfirmed());
		jo.put(CONFIDENCE_LEVEL, si.getConfidenceLevel());
		jo.put(RELEASE_VENDOR, si.getReleaseVendor());
		jo.put(RELEASE_NAME, si.getReleaseName());
		jo.put(RELEASE_VERSION, si.getReleaseVersion());
		jo.put(EXCLUDED, si.isExcluded());
		jo.put(EXCLUSION_REASON, si.getExclusionReason());
		jo.put(EXCLUSION_COMMENT, si.getExclusionComment());
		// The formatter receives getLastModified directly, so every instance passed in must have a
		// non-null last-modified date.
		jo.put(LAST_MODIFIED, dateFormatUTC.format(si.getLastModified()));
		jo.put(OVERWRITE, si.isOverwrite());

		return jo;
    }
    
    /**
     * Builds each element inline with only the id, remote computer id, GUIDs, install path,
     * confirmation, exclusion fields, last-modified and overwrite. An empty list yields an empty
     * array.
     */
    public JSONArray beansToJSONArray(List<SoftwareInstance> softwareInstancesList) {		
    	JSONArray jarr = new JSONArray();		
		for (SoftwareInstance si : softwareInstancesList) {
    		JSONObject jo = new JSONObject();		
    		jo.put(PROD_INV_ID, si.getId());
    		jo.put(REMOTE_COMPUTER_ID, si.getRemoteComputerId());
    		jo.put(COMPONENT_GUID, si.getComponentGuid());
    		jo.put(RELEASE_GUID, si.getReleaseGuid());
    		jo.put(INSTALL_PATH, si.getInstallPath());
    		jo.put(CONFIRMED, si.getConfirmed());  
    		jo.put(EXCLUDED, si.isExcluded());
    		jo.put(EXCLUSION_REASON, si.getExclusionReason());
    		jo.put(EXCLUSION_COMMENT, si.getExclusionComment());
      		jo.put(LAST_MODIFIED, dateFormatUTC.format(si.getLastModified()));
      		jo.put(OVERWRITE, si.isOverwrite());  
    		jarr.add(jo);
    	}

    	return jarr;
    }

    /**
     * Reads only the id, release GUID, confirmation, last-modified, overwrite and exclusion
     * fields, so all other bean fields keep the values a new SoftwareInstance starts with.
     */
    @Override
    public SoftwareInstance jsonObjectToBean(JSONObject jo) {
    	SoftwareInstance si = new SoftwareInstance();
    	
    	si.setId(getLongFromObject(jo.get(PROD_INV_ID)));
		si.setReleaseGuid(getStringFromObject(jo.get(RELEASE_GUID)));
		si.setConfirmed(getStringFromObject(jo.get(CONFIRMED))); 	
		
		String lastModified = getStringFromObject(jo.get(LAST_MODIFIED));
		Date lastModifiedDate = null;
		// A missing key or a string that does not match FORMAT both leave last-modified null; the
		// ParseException is dropped without a trace.
		try {
			if (lastModified != null) {
				lastModifiedDate = dateFormatUTC.parse(lastModified);
			}
		} catch (ParseException e) { 
		}
		
		si.setLastModified(lastModifiedDate);
		si.setOverwrite(getBooleanFromObject(jo.get(OVERWRITE))); 	

		boolean excluded = getBooleanFromObject(jo.get(EXCLUDED));
    	si.setExcluded(excluded);
    	// Reason and comment are read only for excluded instances; otherwise the bean keeps its
    	// unset values for them.
    	if (excluded) {
    		si.setExclusionReason(getIntegerFromObject(jo.get(EXCLUSION_REASON)));
    		si.setExclusionComment(getStringFromObject(jo.get(EXCLUSION_COMMENT)));
    	}
    	
		// Writes the bean's reason and comment back into the caller's JSON object, so for a
		// non-excluded instance any incoming values in jo are replaced by values that were never
		// read from it.
		jo.put(EXCLUSION_REASON, si.getExclusionReason());
		jo.put(EXCLUSION_COMMENT, si.getExclusionComment());

    	return si;    
    }
    
    /**
     * Reads the same keys that beansToJSONArray writes, adding component GUID, install path and
     * remote computer id to what jsonObjectToBean reads, so that array's elements convert back
     * field for field.
     */
    public SoftwareInstance jsonObjectToBeanAll(JSONObject jo) {
    	SoftwareInstance si = new SoftwareInstance();
    	
    	si.setId(getLongFromObject(jo.get(PROD_INV_ID)));
		si.setReleaseGuid(getStringFromObject(jo.get(RELEASE_GUID)));
		si.setComponentGuid(getStringFromObject(jo.get(COMPONENT_GUID)));
		si.setConfirmed(getStringFromObject(jo.get(CONFIRMED))); 	
		si.setInstallPath(getStringFromObject(jo.get(INSTALL_PATH)));
		si.setRemoteComputerId(getLongFromObject(jo.get(REMOTE_COMPUTER_ID)));
		
		String lastModified = getStringFromObject(jo.get(LAST_MODIFIED));
		Date lastModifiedDate = null;
		try {
			if (lastModified != null) {
				lastModifiedDate = dateFormatUTC.parse(lastModified);
			}
		} catch (ParseException e) { 
		}
		
		si.setLastModified(lastModifiedDate);
		si.setOverwrite(getBooleanFromObject(jo.get(OVERWRITE))); 	

		boolean excluded = getBooleanFromObject(jo.get(EXCLUDED));
    	si.setExcluded(excluded);
    	if (excluded) {
    		si.setExclusionReason(getIntegerFromObject(jo.get(EXCLUSION_REASON)));
    		si.setExclusionComment(getStringFromObject(jo.get(EXCLUSION_COMMENT)));
    	}
    	
		// As in jsonObjectToBean, this mutates the input object with the bean's reason and
		// comment.
		jo.put(EXCLUSION_REASON, si.getExclusionReason());
		jo.put(EXCLUSION_COMMENT, si.getExclusionComment());

    	return si;    
    }
    
    /**
     * Each Scanner token must hold one object, split by the caller's delimiter. A leading "[" and
     * trailing "]" are stripped, then missing braces are restored. For example, splitting
     * [{"a":1},{"b":2}] on "},{" gives [{"a":1 which becomes {"a":1}, and "b":2}] which becomes
     * {"b":2}.
     */
    public List<SoftwareInstance> getInstancesFromJSON(Scanner scanner, int maxCount) throws IOException {
    	// maxCount is also the initial capacity, so a negative value throws
    	// IllegalArgumentException here. With maxCount 0 the loop still adds one object before its
    	// size check of 1 >= 0 stops it.
    	List<SoftwareInstance> result = new ArrayList<SoftwareInstance>(maxCount);
    	// Parsing goes through a fresh converter with its own formatter, not through this
    	// instance.
    	SoftwareInstanceJSONConverter converter = new SoftwareInstanceJSONConverter();

        while(scanner.hasNext()) {
        	String strObj = scanner.next();
        	
        	if (strObj.startsWith("[")) {
        		strObj = strObj.substring(1);
        	}
        	if (strObj.endsWith("]")) {
        		strObj = strObj.substring(0, strObj.length() - 1);
        	}
        	
        	if (!strObj.startsWith("{")) {
        		strObj = "{" + strObj;
        	}
        	if (!strObj.endsWith("}")) {
        		strObj = strObj + "}";
        	}
        	
        	// A malformed token makes parse throw IOException, which propagates and discards every
        	// instance read so far.
        	JSONObject jsonObject = JSONObject.parse(strObj);
        	SoftwareInstance si = converter.jsonObjectToBeanAll(jsonObject);
        	
        	result.add(si);
        	if (result.size() >= maxCount) { //stop once maxCount objects have been read
        		break;
        	}
        }
       
        return result;        
    }    
           
    /**
     * Same token handling as the bounded variant, but reads until the scanner has no more tokens.
     */
    public List<SoftwareInstance> getInstancesFromJSON(Scanner scanner) throws IOException {
    	List<SoftwareInstance> result = new ArrayList<SoftwareInstance>();
    	SoftwareInstanceJSONConverter converter = new SoftwareInstanceJSONConverter();

        while(scanner.hasNext()) {
        	String strObj = scanner.next();
        	
        	if (strObj.startsWith("[")) {
        		strObj = strObj.substring(1);
        	}
        	if (strObj.endsWith("]")) {
        		strObj = strObj.substring(0, strObj.length() - 1);
        	}
        	
        	if (!strObj.startsWith("{")) {
        		strObj = "{" + strObj;
        	}
        	if (!strObj.endsWith("}")) {
        		strObj = strObj + "}";
        	}
        	
        	JSONObject jsonObject = JSONObject.parse(strObj);
        	SoftwareInstance si = converter.jsonObjectToBeanAll(jsonObject);
        	
        	result.add(si);
        }  
       
        return result;        
    }    
}
