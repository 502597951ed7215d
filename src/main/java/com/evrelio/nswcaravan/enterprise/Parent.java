/*
 * Builds the top of the menu from JSON in one of two ways chosen by AppDetails.isMenuEnabled. With
 * the menu on, the object supplies the question label and ids, and each element of its children
 * becomes a Child that inherits this menuStyle when it has none. With the menu off, the array is
 * walked instead and each element becomes an AppListItem, while the Parent itself gets only the
 * 000 mapping ids and an empty children list.
 */
package com.evrelio.nswcaravan.enterprise;

import com.evrelio.nswcaravan.content.AppDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parent {
    
    public String mappingId;
    public String parentMapId;
    public String question;
    public String id;
    public ArrayList<Child> children;
    public String menuStyle;

    public Parent(JSONObject jsObIn, JSONArray jsArrIn) throws JSONException {
        this.children = new ArrayList<Child>();
        if (AppDetails.isMenuEnabled) {
            if (jsObIn.has("id")) {
                // get(...).toString() accepts a numeric id as well as a string.
                this.id = jsObIn.get("id").toString();
            }
            if (jsObIn.has("mappingId")) {
                this.mappingId = jsObIn.getString("mappingId");
            }
            if (jsObIn.has("parentMappingId")) {
                this.parentMapId = jsObIn.getString("parentMappingId");
            }
            if (jsObIn.has("displayLabel")) {
                this.question = jsObIn.getString("displayLabel");
            }
            // Without children, menuStyle stays null and no Child is created.
            if (jsObIn.has("children") && !jsObIn.isNull("children")) {
                JSONArray list = jsObIn.getJSONArray("children");

                // Add menuStyle into object in question
                if (jsObIn.has("menuStyle")) {
                    if (!jsObIn.isNull("menuStyle")) {
                        JSONObject jMs = null;
                        jMs = jsObIn.getJSONObject("menuStyle");
                        ParentAppStyle jPas = new ParentAppStyle(jMs, this.mappingId);
                        this.menuStyle = jPas.id;
                    }
                } else
                {
                    menuStyle = "";
                }

                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    Child tempChild = new Child(obj);
                    if (tempChild.menuStyle == null || tempChild.menuStyle.equalsIgnoreCase("")) {
                        tempChild.menuStyle = this.menuStyle;
                    }
                    this.children.add(tempChild);
                }
            }
        } else
        {
            // jsObIn is not read on this branch and jsArrIn is not read on the other, so callers
            // need to supply only the one the current menu setting uses.
            mappingId = "000";
            parentMapId = "000";
            // Each item registers itself in AppDetails.allAppListItems
            for (int i = 0; i < jsArrIn.length(); i++) {
                JSONObject obj = jsArrIn.getJSONObject(i);
                new AppListItem(obj);
            }
        }
    }

}
