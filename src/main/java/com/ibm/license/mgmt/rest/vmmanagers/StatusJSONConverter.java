/*
 * Converts Resource beans to and from JSON. Each Resource has an id, an optional description, and
 * an array of actions that each carry a type, a status and an optional error. parseStatus reads a
 * whole response whose top-level "main_error" and "status" keys fill a Status. It turns each
 * element of the status array into a Resource through the inherited jsonArrayToList.
 */
package com.ibm.license.mgmt.rest.vmmanagers;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.license.mgmt.entities.ActionStatus;
import com.ibm.license.mgmt.entities.ActionType;
import com.ibm.license.mgmt.entities.Resource;
import com.ibm.license.mgmt.entities.ResourceAction;
import com.ibm.license.mgmt.entities.ResourceDescription;
import com.ibm.license.mgmt.entities.Status;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.rest.AbstractJSONConverter;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class StatusJSONConverter extends AbstractJSONConverter<Resource> {

    public static final String COPYRIGHT = Copyright.COPYRIGHT;

    private static final String ID = "Id".toLowerCase(Locale.US);
    private static final String ACTIONS = "Actions".toLowerCase(Locale.US);
    private static final String DESCRIPTION = "Description".toLowerCase(Locale.US);
    private static final String STATUS = "Status".toLowerCase(Locale.US);
    private static final String TYPE = "Type".toLowerCase(Locale.US);
    private static final String ERROR = "Error".toLowerCase(Locale.US);

    /**
     * These two top-level keys are used exactly as written rather than lower-cased like the
     * per-resource keys above.
     */
    private static final String MAIN_ERROR = "main_error";
    private static final String MAIN_STATUS = "status";

    @Override
    public JSONObject beanToJSONObject(Resource entity) {
        JSONObject json = new JSONObject();
        json.put(ID, entity.getId());
        if (entity.getDescription() != null) {
            json.put(DESCRIPTION, entity.getDescriptionJSON());
        }

        JSONArray array = new JSONArray();
        // getActions is iterated directly, so it must not return null. Type and status are written
        // by their toString, and the error key appears only when an error is set.
        for (ResourceAction action : entity.getActions()) {
            JSONObject actionJSON = new JSONObject();
            actionJSON.put(TYPE, action.getType().toString());
            actionJSON.put(STATUS, action.getStatus().toString());
            if (action.getError() != null) {
                actionJSON.put(ERROR, action.getError());
            }
            array.add(actionJSON);
        }
        json.put(ACTIONS, array);
        return json;
    }

    @Override
    public Resource jsonObjectToBean(JSONObject object) {
        Resource resource = new Resource();
        resource.setId(getLongFromObject(object.get(ID)));

        // A missing actions key leaves the resource with no actions rather than failing.
        JSONArray act = (JSONArray) object.get(ACTIONS);
        if (act != null) {
            for (int i = 0; i < act.size(); i++) {
                JSONObject actObj = (JSONObject) act.get(i);
                String type = getStringFromObject(actObj.get(TYPE));
                // Enum.valueOf requires an exact constant name; an unknown type or status throws
                // IllegalArgumentException and aborts the whole conversion.
                ActionType actionType = ActionType.valueOf(type);
                String stat = getStringFromObject(actObj.get(STATUS));
                ActionStatus actionStatus = ActionStatus.valueOf(stat);
                String error = getStringFromObject(actObj.get(ERROR));
                resource.addAction(actionType, actionStatus, error);
            }
        }
        // The description is parsed only when the key is present, matching beanToJSONObject, which
        // omits it when null.
        if (object.get(DESCRIPTION) != null) {
            JSONObject desc = (JSONObject) object.get(DESCRIPTION);
            resource.setDescription(ResourceDescription.parseDescription(desc));
        }
        return resource;
    }

    public Status parseStatus(String json) throws IOException {
        Status result = new Status();
        // Null or empty input returns an empty Status without parsing; a present but malformed
        // string makes parse throw IOException.
        if (json != null && json.length() > 0) {
            JSONObject jsObj = JSONObject.parse(json);
            if (jsObj.get(MAIN_ERROR) != null) {
                String error = getStringFromObject(jsObj.get(MAIN_ERROR));
                result.setMainError(error);
            }
            if (jsObj.get(MAIN_STATUS) != null) {
                JSONArray jsArray = (JSONArray) jsObj.get(MAIN_STATUS);
                List<Resource> resList = jsonArrayToList(jsArray);
                result.addAll(resList);
            }
        }
        return result;
    }
}
