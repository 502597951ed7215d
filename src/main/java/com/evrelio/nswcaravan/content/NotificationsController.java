/*
 * Turns a notification's action into app navigation by recording what to open in static fields
 * that the rest of the app reads later, and registers the device token with the server. loadAction
 * maps the action type to an action name through setAction, then calls openContent or openUrl,
 * which set flags on AppDetails and drive the base view controller. The paths that hand work to
 * the views set actionInProgress, which stays set until setActionAsComplete clears it. The getters
 * and reset methods let later screens read and then clear the pending section, article and child.
 * updateGCMdata builds the endpoint URL and hands it to GCMUpdater, which posts the token on a
 * background thread.
 */
package com.evrelio.nswcaravan.content;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsController {
    /**
     * Pending-navigation state is static, so every instance of this controller reads and writes
     * the same values; a new NotificationsController can query state that was set through another
     * one.
     */
    static Boolean loadStandardSection = false;
    static String standardSectionToBeLoaded = "";
    static Boolean loadStandardArticle = false;
    static String standardArticleToBeLoaded = "";
    public static String childToBeOpened = "";
    static Boolean loadChildSection = false;
    static String childSectionToBeLoaded = "";

    /**
     * Holds the name set by setAction, such as openArticle, and is the empty string until the
     * first notification is handled; openContent compares against it to choose its path.
     */
    static String currentAction = "";

    /**
     * True from the moment a notification action hands work to the views until setActionAsComplete
     * is called; isLastActionComplete returns its negation.
     */
    static Boolean actionInProgress = false;

    /**
     * setAction runs before opening content because openContent reads currentAction to decide
     * between only reporting the last app and loading a child. For example actionTypeIn "child"
     * sets openChild and opens childIdIn with an empty section and article. An unknown type leaves
     * currentAction and all pending fields unchanged.
     */
    public void loadAction(String actionTypeIn, String appIdIn, String childIdIn, String sectionIdIn, String articleIdIn, String urlIn) {

        // Check action in detail

        switch(actionTypeIn) {
            case "article":
                setAction(0);
                openContent(appIdIn,sectionIdIn,articleIdIn);
                break;
            // Section notifications pass the child id and the section but no article.
            case "section":
                setAction(1);
                openContent(childIdIn,sectionIdIn,"");
                break;
            case "child":
                setAction(4);
                openContent(childIdIn, "","");
                break;
            case "url":
                setAction(2);
                openUrl(urlIn);
                break;
            // App notifications pass empty ids, so openContent takes its openApp branch only when
            // no earlier action is still running.
            case "app":
                setAction(3);
                openContent("","","");
                break;
            default:
                break;
        }

    }

    private  static void openContent(String appIdIn, String sectionIn, String articleIn) {
        AppDetails.setLoadFromNotify(true);

        // With openApp and no action running, the method returns here before any section or
        // article is stored; if an action is still in progress, an openApp request falls through
        // to the normal loading path below.
        if( currentAction.contentEquals("openApp") && isLastActionComplete()) {
            Log.d("Opening:", "Last App");
            actionInProgress = true;
            // The toast appears only when the last opened type is parent, child or standard, but
            // the action is marked in progress either way.
            if(AppDetails.lastTypeOpened != null) {
                if((AppDetails.lastTypeOpened.contentEquals("parent")
                        || AppDetails.lastTypeOpened.contentEquals("child")
                        || AppDetails.lastTypeOpened.contentEquals("standard")))
                 {
                Toast.makeText(AppDetails.appContext, R.string.opening_app, Toast.LENGTH_LONG).show();
                 }
            }
            return;
        }

        String msg = "DATA MISSING";
        // Section and article are stored before the data check, so they stay pending even when the
        // method returns early for missing data, and are read later through getSectionToOpen and
        // getArticleToOpen.
        loadStandardSection = true;
        standardSectionToBeLoaded = sectionIn;
        loadStandardArticle = true;
        standardArticleToBeLoaded = articleIn;

        // Without loaded apps or design profiles the app form is shown instead, and
        // actionInProgress is left as it was.
        if(AppDetails.allLoadedApps == null || AppDetails.designProfiles == null) {
            AppDetails.baseViewController.showAppForm();
            Toast.makeText(AppDetails.appContext, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // The three mode checks are separate ifs; they never both run only because currentMode
        // holds one value at a time. From child mode the parent is restored before the splash
        // screen is shown, and the pending child id plus loadChildFromNotification are left for
        // later code to read.
        if(AppDetails.currentMode.contentEquals("child")) {
            // Are we in Child mode?
            childToBeOpened = appIdIn;
            AppDetails.fromParentApp = true;
            AppDetails.baseViewController.restoreParent();
            AppDetails.baseViewController.showSplashScreen(true);
            actionInProgress = true;
            AppDetails.loadChildFromNotification = true;
        }

        // In parent mode the parent view is asked to load the notification child directly, without
        // restoring first.
        if(AppDetails.currentMode.contentEquals("parent")) {
            // Are we in parent mode?
            childToBeOpened = appIdIn;
            AppDetails.fromParentApp = true;
            AppDetails.baseViewController.parentAppView.loadNotificationChild();
            AppDetails.baseViewController.showSplashScreen(true);
            actionInProgress = true;
            AppDetails.loadChildFromNotification = true;
        }

        // When nothing is loaded yet, only section and child actions record the child id and no
        // views are touched; an article action in this mode keeps just the section and article
        // stored above.
        if(AppDetails.currentMode.contentEquals("unloaded")
                && (currentAction.contentEquals("openSection")
                    || currentAction.contentEquals("openChild"))) {
            childToBeOpened = appIdIn;
            actionInProgress = true;
            AppDetails.loadChildFromNotification = true;
        }
    }

    /**
     * The URL is shown in a standalone web view at once, except when the last opened type is
     * parent or child and currentMode is unloaded, where it is kept in openWebViewTarget instead.
     * Every branch marks the action in progress.
     */
    private static void openUrl(String urlIn) {
        Toast.makeText(AppDetails.appContext, R.string.opening_url, Toast.LENGTH_LONG).show();

        if(AppDetails.lastTypeOpened != null && (AppDetails.lastTypeOpened.contentEquals("parent") || AppDetails.lastTypeOpened.contentEquals("child"))) {
            if(!AppDetails.currentMode.contentEquals("unloaded")) {

                AppDetails.baseViewController.showStandaloneWebView(urlIn);
                actionInProgress = true;
            } else {

                AppDetails.openWebViewTarget = urlIn;
                actionInProgress = true;
            }

        } else {

            AppDetails.baseViewController.showStandaloneWebView(urlIn);
            actionInProgress = true;
        }


    }

    /**
     * Repeats openContent's child-mode steps for callers outside this class; only appIdIn is used,
     * and it replaces any pending child id.
     */
    public static void openChild(String appIdIn, String sectionIn, String articleIn) {
        // Section and article are not used here
        childToBeOpened = appIdIn;
        AppDetails.fromParentApp = true;
        AppDetails.baseViewController.restoreParent();
        AppDetails.baseViewController.showSplashScreen(true);
        actionInProgress = true;
        AppDetails.loadChildFromNotification = true;
    }

    // Checkers
    public  String getChildSectionToOpen() {
        // Returns the pending child section, or the empty string when it is null or empty; a
        // non-empty result also sets loadChildSection.
        String secName = "";
        if(childSectionToBeLoaded != null && !childSectionToBeLoaded.contentEquals("")) {
            loadChildSection = true;
            secName = childSectionToBeLoaded;
        }
        return secName;
    }

    public String getSectionToOpen() {
        // Returns the empty string until openContent has set loadStandardSection; that flag is not
        // cleared in this class, so afterwards the stored name is returned until
        // resetStandardSectionToOpen empties it.
        String secName = "";
        if(loadStandardSection) {
            secName = standardSectionToBeLoaded;
        }
        return secName;
    }

    public String getArticleToOpen() {
        // Same rule as getSectionToOpen, using loadStandardArticle and resetArticleToOpen.
        String artName = "";
        if(loadStandardArticle) {
            artName = standardArticleToBeLoaded;
        }
        return artName;
    }

    public static void setActionAsComplete() {
        // Clearing only when set logs one line per finished action; calling it with nothing in
        // progress does nothing.
        if(actionInProgress) {
            actionInProgress = false;
            Log.d("Notification action: ", "Complete");
        }
    }

    public static boolean isLastActionComplete() {
        return !actionInProgress;
    }

    public  String getChildToOpen() {
        return childToBeOpened;
    }

    public static void setChildToReopen(String childIn) {
        childToBeOpened = childIn;
    }

    // reset methods
    public void resetArticleToOpen() {
        // The resets clear only the stored names, not the load flags, so the getters then return
        // the empty string.
        standardArticleToBeLoaded = "";
    }
    public void resetChildToOpen() {
        childToBeOpened = "";
    }
    public void resetStandardSectionToOpen() {
        standardSectionToBeLoaded = "";
    }
    public void resetChildSectionToOpen() {
        childSectionToBeLoaded = "";
    }

    // Setters
    public static String getAction() {
        return currentAction;
    }

    /**
     * Maps the codes used by loadAction to names: 0 article, 1 section, 2 url, 3 app, 4 child. Any
     * other code leaves currentAction unchanged.
     */
    public void setAction(int actionIn) {
        switch(actionIn) {
            case 0:
                currentAction = "openArticle";
                break;
            case 1:
                currentAction = "openSection";
                break;
            case 2:
                currentAction = "openUrl";
                break;
            case 3:
               currentAction = "openApp";
                break;
            case 4:
                currentAction = "openChild";
                break;
        }
    }

    /**
     * Registers the device token for this app in the background. In preview builds the app id
     * comes from currentNotificationID; this build is the production app 2380.
     */
    public static void updateGCMdata() {

        // The host depends only on useDevEnv while path and query are the same in both branches;
        // with the fixed id the URL ends in app/2380?apiKey= followed by the key.
        String apiKey = AppDetails.apiKey();
        String appId = "2380";

        if(AppDetails.isAppPreview()) {
            appId = AppDetails.currentNotificationID;
        }

        String restURLpart1 = "";
        String restURLpart2 = "";
        if(AppDetails.useDevEnv) {
            restURLpart1 = "https://preview-api.example/rest/devicetoken/createOrUpdate/app/";
            restURLpart2 = "" + appId + "?apiKey=" + apiKey;
        } else {
            restURLpart1 = "https://api.example/rest/devicetoken/createOrUpdate/app/";
            restURLpart2 = "" + appId + "?apiKey=" + apiKey;
        }

        String completeURL = restURLpart1 + restURLpart2;

        URL reqUrl = null;
        // If the URL cannot be parsed the exception is printed and execution continues on to start
        // the task.
        try {
            reqUrl = new URL(completeURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // execute runs doInBackground off the main thread and returns at once, so this method does
        // not wait for the server's reply.
        GCMUpdater gcmSender = new GCMUpdater();
        gcmSender.execute(reqUrl);
    }

    /**
     * Posts the device token and, in parent and child modes, the ids of apps allowing
     * notifications; returns the response body on HTTP 200 and null on any other code or an
     * IOException.
     */
    private static class GCMUpdater extends AsyncTask<URL, Boolean, String> {

        @Override
        protected String doInBackground(URL... params) {
            URL url = null;
            HttpURLConnection conn = null;

            try {
                try {
                    url = new URL(params[0].toString());
                    conn = (HttpURLConnection) url.openConnection();
                    // Timeouts are in milliseconds: 15 seconds to connect and 10 seconds between
                    // reads.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestMethod("POST");
                    // build JSONObject to post

                    Boolean isPreview = AppDetails.isAppPreview();

                    // create array of Preview apps to parse
                    // exclude standard app in this list
                    JSONArray pnApps = new JSONArray();

                    // Collects the id of every app allowing notifications unless the mode is
                    // standard.
                    if (!AppDetails.currentMode.contentEquals("standard")) {
                        for (int i = 0; i < AppDetails.appsAllowingNotifications.size(); i++) {
                            pnApps.put(AppDetails.appsAllowingNotifications.get(i).getId());
                        }
                    }

                    // The body always has token and preview, and gains the applications array only
                    // in child or parent mode, as in
                    // {"token":…,"preview":false,"applications":[…]}.
                    JSONObject parameters = new JSONObject();
                    try {
                        parameters.put("token", AppDetails.currentGCMToken);
                        parameters.put("preview",isPreview);
                        if(AppDetails.currentMode.contentEquals("child") || AppDetails.currentMode.contentEquals("parent")) {
                            parameters.put("applications", pnApps);
                        }
                    } catch (JSONException e) {
                        // A JSONException is printed and the keys already put are still sent.
                        e.printStackTrace();
                    }


                    // Closing the writer flushes the UTF-8 body; getResponseCode then waits for
                    // the server's reply.
                    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

                    writer.write(parameters.toString());
                    writer.close();
                    out.close();

                    int responseCode = conn.getResponseCode();

                    System.out.println("responseCode" + responseCode);

                    // Only 200 reads the body; other codes fall through to the final return null,
                    // and the finally block disconnects in every case.
                    switch (responseCode) {
                        case 200:
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(conn.getInputStream()));
                            StringBuffer response = new StringBuffer();
                            String inputLine;

                            // readLine drops line breaks, so a multi-line body comes back joined
                            // into one string.
                            while ((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            in.close();

                            return response.toString();
                        default:

                    }
                } catch (IOException e) {
                    e.printStackTrace();

                }
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return null;
        }
    }
}
