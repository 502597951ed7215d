/*
 * Loads either the menu mapping or the sub-app list for a master app from the apps endpoint, then
 * hands the result to the base view controller. requestList picks one of four REST paths from the
 * preview and menu flags. With a network it starts HttpGetter; with none it rebuilds jParent from
 * the last cached data. HttpGetter stores the raw body in retrievedData and, from its
 * onPostExecute, starts ListMaker, which parses that body into jParent and shows the parent view.
 * retrievedData, loadingListURL and jParent are static, so every instance and both tasks share
 * them, and each new load overwrites what the last one left.
 */
package com.evrelio.nswcaravan.enterprise;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentAppController implements Serializable {
	ParentAppStyle pas = new ParentAppStyle();
	public List<ParentAppStyle> parentAppStyles = new ArrayList<ParentAppStyle>();

	/**
	 * Parsed result of the latest load, read by the view that is shown afterwards; ListMaker sets
	 * it to null at the start of each parse and replaces it only when the response yields data.
	 */
	public static Parent jParent;

	/**
	 * URL of the latest request; ListMaker reads it only after HttpGetter has finished.
	 */
	static String loadingListURL = "";
	/**
	 * Raw response body, emptied at the start of each fetch and filled only on HTTP 200.
	 */
	static String retrievedData = "";
	/**
	 * Menu mode asks the masterAppMapping path and marks the app as a list, otherwise the
	 * subApplications path is used; preview mode appends the current pin to the previewCode path,
	 * normal mode appends a fixed id to the id path, e.g. endpoint +
	 * "rest/app/subApplications/id/" + "2380" + "?apiKey=" + key.
	 */
	public static void requestList() throws URISyntaxException {
		String requestAdr = "";
		String apiKey = AppDetails.apiKey();
		if(AppDetails.isAppPreview()){
			if(AppDetails.isMenuEnabled){
				requestAdr = AppDetails.appsEndpoint() + "rest/app/masterAppMapping/previewCode/";
				AppDetails.isAppList = true;
			}else{
				requestAdr = AppDetails.appsEndpoint() + "rest/app/subApplications/previewCode/";
			}
		}else{
			if(AppDetails.isMenuEnabled){
				requestAdr = AppDetails.appsEndpoint() + "rest/app/masterAppMapping/id/";
				AppDetails.isAppList = true;
			}else{
				requestAdr = AppDetails.appsEndpoint() + "rest/app/subApplications/id/";
			}
		}
		String masterAppId = "";
		if(AppDetails.isAppPreview()){
			masterAppId = AppDetails.pinID;
		}else{
			masterAppId = "2380";
		}

		// Records the current pin even in normal mode, where the fixed id is sent instead.
		AppDetails.lastParentPin = AppDetails.pinID;
		String jsonUrl = requestAdr + masterAppId + "?apiKey=" + apiKey;

		Log.i("App requestUrl", jsonUrl);

		//check network connection
		if(AppDetails.isNetworkAvailable(AppDetails.appContext)){
			if(jsonUrl != ""){
				parseAEJSon(jsonUrl);
			}
		} else {
			if(AppDetails.loadOfflineApp){
				try {
					if(AppDetails.isMenuEnabled){
						if(AppDetails.lastLoadParentMenuData != null){
							jParent = new Parent(AppDetails.lastLoadParentMenuData, null);
						}
					}else{
						if(AppDetails.lastLoadParentListData != null){
							jParent = new Parent(null, AppDetails.lastLoadParentListData);
						}
					}
					// In list mode the view is shown even with no cached list; in menu mode only
					// when a Parent exists.
					if(jParent != null || !AppDetails.isMenuEnabled){
						AppDetails.baseViewController.showParentAppView();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Returns as soon as the GET is started off the main thread; the result arrives later through
	 * HttpGetter and then ListMaker.
	 */
	private static void parseAEJSon(String jsnUrl) throws URISyntaxException{
		URL url = null;
		try {
			url = new URL(jsnUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		HttpGetter getter = new HttpGetter();
		getter.execute(url);
		loadingListURL = jsnUrl;
	}

	/**
	 * Instance entry point to the static request; the instance's own fields play no part in it.
	 */
	public void init() throws URISyntaxException {
		requestList();
	}

	/**
	 * Only an HTTP 200 fills retrievedData. Any other outcome leaves it empty, and onPostExecute
	 * shows the server's message, if any, and starts ListMaker either way.
	 */
	private static class HttpGetter extends AsyncTask<URL, Boolean, Void> {

		/** The message for a failed answer, shown on the main thread; 0 for none. */
		private int failMessage = 0;

		@Override
		protected Void doInBackground(URL... params) {

			URL completeURL = params[0];
			// Cleared first so a failed request leaves an empty body, not the previous response,
			// for ListMaker to parse.
			retrievedData = "";
			try {
				HttpURLConnection connection = (HttpURLConnection) completeURL.openConnection();
				StringBuilder stringbuilder = new StringBuilder();
				connection.setRequestProperty("User-Agent", "");
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();

				int response = connection.getResponseCode();

				if (response == HttpURLConnection.HTTP_OK) {
					// The file URL is legit

					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line;

					// Lines are joined without separators, which a JSON body tolerates because
					// newlines between its tokens are only whitespace.
					while ((line = reader.readLine()) != null)
						stringbuilder.append(line);

					retrievedData = stringbuilder.toString();
					connection.disconnect();
					Log.v("Getter", "Your data: " + stringbuilder.toString());
				} else if(response == 403){
					failMessage = R.string.invalid_server_response;
					Log.e("Server Response", "403");
					connection.disconnect();
				} else if(response == 503){
					failMessage = R.string.server_maintenance;
					Log.e("Server Response", "503");
					connection.disconnect();
				} else if(response == 504){
					failMessage = R.string.server_unavailable;
					Log.e("Server Response", "504");
					connection.disconnect();
				} else {
					Log.e("Getter", "Failed to download file");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch(Exception e){
				Log.e("bad url", params[0].toString());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (failMessage != 0) {
				Toast toast = Toast.makeText(AppDetails.appContext, failMessage, Toast.LENGTH_LONG);
				toast.show();
			}
			try {
				ListMaker listMaker = new ListMaker();
				listMaker.execute();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses retrievedData into jParent on a worker thread, then decides on the main thread
	 * whether to show the parent view.
	 */
	private static class ListMaker extends AsyncTask<String, String, Void>{

		@Override
		protected Void doInBackground(String... params) {
			// An earlier load's jParent must not stand for this one when this one fails to parse.
			jParent = null;
			try {

				// Menu mode expects "data" as an object, list mode as an array; each successful
				// parse is also cached in AppDetails for requestList's offline path.
				if(AppDetails.isMenuEnabled){
					JSONObject data = createListFromJSON(retrievedData, loadingListURL);
					if(data != null){
						jParent = new Parent(data, null);
						AppDetails.lastLoadParentMenuData = data;
					}
				}else{
					JSONArray data = createAppListFromJSON(retrievedData, loadingListURL);
					if(data != null){
						jParent = new Parent(null, data);
						AppDetails.lastLoadParentListData = data;
					}
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				//if there's no jParent and it is supposed to have data, it means that the json parsing failed, display error and don't retry
				if(jParent == null && AppDetails.isMenuEnabled){
					Toast toast = Toast.makeText(AppDetails.appContext, R.string.invalid_server_response, Toast.LENGTH_LONG);
					toast.show();
				} else if(jParent == null && !AppDetails.isMenuEnabled){
					launchParentView();
				}
				else {
					launchParentView();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}


		private void launchParentView() {
			AppDetails.baseViewController.showParentAppView();
		}

		/**
		 * The raw text must contain "success":true with no space before true:
		 * {"success":true,"data":{...}} yields the data object, while {"success": true,...} or an
		 * empty body yields null. A "data" value that is not an object makes getJSONObject throw,
		 * which doInBackground catches, leaving jParent null.
		 */
		private JSONObject createListFromJSON(
				String retreivedData, String loadingListURL)
						throws JSONException {

			JSONObject list = null;

			if(retreivedData != null){
				if (retreivedData.contains("\"success\":true")){
					JSONObject jsonParser = new JSONObject(retreivedData);
					if(jsonParser.has("data")){
						list = jsonParser.getJSONObject("data");
						Log.d("", "");

					}
				}
			}


			return list;
		}

		/**
		 * Same checks as createListFromJSON, but "data" must be an array, otherwise getJSONArray
		 * throws.
		 */
		private JSONArray createAppListFromJSON(
				String retreivedData, String loadingListURL)
						throws JSONException {

			JSONArray list = null;

			if(retreivedData != null){
				if (retreivedData.contains("\"success\":true")){
					JSONObject jsonParser = new JSONObject(retreivedData);
					if(jsonParser.has("data")){
						list = jsonParser.getJSONArray("data");
						Log.d("", "");

					}
				}
			}


			return list;
		}
	}

}
