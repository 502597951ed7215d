/*
 * Wraps one app entry from JSON for the list Parent builds when the menu is off, keeping the name
 * as answerText and the id as appId while the other fields keep their list defaults.
 */
package com.evrelio.nswcaravan.enterprise;

import com.evrelio.nswcaravan.content.AppDetails;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

// Stores one app entry and registers it in AppDetails.allAppListItems
public class AppListItem implements Serializable {

    public String answerText;
    public String appId;
    public String questionText = "";
    public String cellImage;
    public String additionalText = "";
    public Boolean isApp = true;
    public Boolean isQuestion = false;
    public Boolean isAnswer = true;
    public String mappingId = "000";
    public String parentMapId = "000";

    /**
     * A missing key gives a null name or id; each construction adds another entry to the shared
     * list, even for the same JSON.
     */
    public AppListItem(JSONObject jsIn) throws JSONException {
        this.answerText = (jsIn.has("applicationName")) ? jsIn.getString("applicationName") : null;
        this.appId = (jsIn.has("applicationId")) ? jsIn.getString("applicationId") : null;
        this.cellImage = null;
        AppDetails.allAppListItems.add(this);
    }
}
