/*
 * Parses one node of a menu tree from JSON and recursively builds its children. An answer node's
 * first child is read as its question, whose children become this node's children and take the
 * question's menu style when they have none of their own. Every node, at any depth, is appended to
 * AppDetails.allChildren while it is parsed, and app nodes take their id from appId.
 */
package com.evrelio.nswcaravan.enterprise;

import com.evrelio.nswcaravan.content.AppDetails;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Child implements Serializable {
    public String mappingId;
    public String parentMapId;
    public String answerText;
    public String additionalText;
    private ParentAppStyle style;
    public String cellImage;
    public String appId;
    public Boolean isQuestion;
    public Boolean isAnswer;
    public Boolean isApp;
    public String questionText;
    public ArrayList<Child> children;
    public String menuStyle;

    public Child(JSONObject jsIn) throws JSONException {

        // Missing flags default to false and missing strings to null; a JSONException from a value
        // that cannot be read propagates to the caller.
        this.isApp = (jsIn.has("isApplication")) ? jsIn.getBoolean("isApplication") : false;
        this.isQuestion = (jsIn.has("isQuestion")) ? jsIn.getBoolean("isQuestion") : false;
        this.isAnswer = (jsIn.has("isAnswer")) ? jsIn.getBoolean("isAnswer") : false;
        this.mappingId = (jsIn.has("mappingId")) ? jsIn.getString("mappingId") : null;
        this.parentMapId = (jsIn.has("parentMappingId")) ? jsIn.getString("parentMappingId") : null;
        this.answerText = (jsIn.has("displayLabel")) ? jsIn.getString("displayLabel") : null;
        this.additionalText = (jsIn.has("additionalText1")) ? jsIn.getString("additionalText1") : null;

        // Basic url
        String basicURL = (jsIn.has("imageUrl")) ? jsIn.getString("imageUrl") : null;

        // Encoded URL
        String scaleUrl = "";
        // The image URL is percent-encoded so it can travel as the scaler's src parameter; without
        // imageUrl, src is empty but cellImage is still built.
        if (basicURL != null) {
            try {
                scaleUrl = URLEncoder.encode(basicURL,"utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The timestamp follows its own ampersand, giving a URL of the form
        // …?src=<encoded>&w=150&<timestamp>.
        String ts = "&" + AppDetails.getTimeStamp();
        this.cellImage = "http://img-scaler.example/imagescaler.php?src=" + scaleUrl + "&w=150" + ts;

        // Registered before any nested children are parsed, so a node appears in allChildren ahead
        // of its descendants.
        AppDetails.allChildren.add(this);

        // id is the default appId; app nodes then replace it with appId, or with null if that key
        // is missing.
        this.appId = (jsIn.has("id")) ? jsIn.getString("id") : null;

        if (isApp) {
            this.appId = (jsIn.has("appId")) ? jsIn.getString("appId") : null;
        } else if (isAnswer) {
            // Only answer nodes get a children list; app nodes and other nodes leave it null.
            this.children = new ArrayList < Child > ();
            if (jsIn.has("children") && !jsIn.isNull("children")) {

                // Only the first element of children is read, as the question. Its mappingId
                // overwrites this node's, so the style below is created with the question's
                // mappingId.
                JSONObject question = jsIn.getJSONArray("children").getJSONObject(0);

                this.questionText = (question.has("displayLabel")) ? question.getString("displayLabel") : null;
                this.mappingId = (question.has("mappingId")) ? question.getString("mappingId") : null;
                this.parentMapId = (jsIn.has("parentMappingId")) ? jsIn.getString("parentMappingId") : null;

                if (!question.isNull("children")) {
                    JSONArray jListB = question.getJSONArray("children");
                    // Add menuStyle into object in question
                    if (question.has("menuStyle")) {
                        if (!question.isNull("menuStyle")) {
                            JSONObject jMs = null;
                            jMs = question.getJSONObject("menuStyle");
                            ParentAppStyle jPas = new ParentAppStyle(jMs, this.mappingId);
                            this.menuStyle = jPas.id;
                        }
                    } else {
                        this.menuStyle = "";
                    }

                    // Parse through candidates
                    if (jListB != null) {
                        for (int i = 0; i < jListB.length(); i++) {
                            JSONObject obj = jListB.getJSONObject(i);
                            Child tempChild = new Child(obj);
                            // A child whose own parse set a non-empty style keeps it, so the
                            // nearest question with a style wins over outer ones.
                            if (tempChild.menuStyle == null || tempChild.menuStyle.equalsIgnoreCase("")) {
                                tempChild.menuStyle = this.menuStyle;
                            }
                            this.children.add(tempChild);
                        }
                    }
                }
            }
        }
    }

    public ParentAppStyle getStyle() {
        return this.style;
    }

    /**
     * True for a child parsed with isApplication true that has an appId.
     */
    public Boolean isApp() {
        // The isApp field alone is not enough: an application node whose appId key was missing
        // gives false here.
        Boolean isAppResult = false;
        if (this.isApp) {
            if (this.appId != null) {
                isAppResult = true;
            }
        }
        return isAppResult;
    }
}
