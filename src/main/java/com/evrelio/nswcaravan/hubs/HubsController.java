/*
 * Fetches a publication's hub JSON over HTTP and turns each category into a HubsSection in
 * currentCategories. It routes items to their sections and applies the layout's menu colours to
 * shared AppDetails fields. Each added category triggers a Java-serialized save to a cache file,
 * so loadCategoriesForOfflinePub can rebuild the list without the network. When article
 * prefetching is on, the first articles of each section are queued in offlineArts as request URLs.
 * getCategoryAtIndex tracks the current section and resets the one it leaves.
 */
package com.evrelio.nswcaravan.hubs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.ImageDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubsController implements Serializable{
	private static final long serialVersionUID = -6956573061050881612L;
	/**
	 * Filled by preCacheArticlesForCategory and only appended to there; each entry pairs a
	 * sectionId_articleId name with its request URL.
	 */
	public ArrayList<OfflineArticle> offlineArts = new ArrayList<OfflineArticle>();
	private String hubsUrl;
	private String hubsId;
	public ArrayList<HubsSection> currentCategories = new ArrayList<HubsSection>();
	/**
	 * -1 until getCategoryAtIndex is first called.
	 */
	private int currentCat = -1;
	private Boolean working;
	private ImageDownloader imgDownloader;
	private static final String TAG = "HubController";


	public HubsController(String urlIn, String id_in){
		hubsUrl = urlIn;
		this.hubsId = id_in;

		this.working = false;
	
	}
	
	/**
	 * A null flag reads as false.
	 */
	public Boolean isWorking(){
		return this.working == null ? false : this.working;	
	}
	
	/**
	 * An inner, non-static class, so each instance refers to its HubsController, which Java
	 * serialization writes out along with it.
	 */
	public class OfflineArticle implements Serializable{
		private static final long serialVersionUID = -1592203533936355612L;
		private String name;
		private String req;
		public OfflineArticle(String nameIn, String reqIn){
			name = nameIn;
			req = reqIn;
		}
		public String getName(){
			return name;
		}
		public String getReq(){
			return req;
		}
	}

	/**
	 * Blocks on network I/O. Returns 1 when the hub loads and -3 when the connection is refused. A
	 * status outside 200 to 399 is returned as is, for example 404. It returns -2 when no
	 * connection could be made, when the JSON lacks categories, or when anything throws. That
	 * includes a missing layout object after categories and items have already been applied.
	 */
	public Integer loadCategoriesForPublication(String id_in){
		int PUB_LOADED = 1;
		int UNHANDLED_ERROR = -2;
		int RETRIEVE_FAILED = -3;
		Integer resultCode;
		
		this.hubsId = id_in;
		this.working = true;
		
		//construct the url from the api endpoint and the given publication id
		String url = AppDetails.hubsEndpoint();
		String appkey = "?appkey=" + AppDetails.appkey;
		String timestamp = "";
		// In preview mode the current time in seconds is appended, so requests made in different
		// seconds use different URLs.
		if (AppDetails.isAppPreview()){
			Long tsLong = System.currentTimeMillis()/1000;
			timestamp = "&t=" + tsLong.toString();
		}
		String urlString = url + hubsId + appkey + timestamp;
		
		Log.i(TAG, "Loading hub at Url: "+url + hubsId);
		
		try{
			//create connection
			HttpURLConnection urlConnection = null;
			try {
				URL completeURL = new URL(urlString);
				urlConnection = (HttpURLConnection)completeURL.openConnection();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			//call web api and retrieve the hub data
			if (urlConnection != null){
				StringBuilder stringbuilder = new StringBuilder();

				
				//set the connection headers
				urlConnection.setRequestProperty("User-Agent", "3dissue-hubs-app");
				urlConnection.setRequestProperty("Accept", "application/json");
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				
				try {
					urlConnection.connect();
				}catch (ConnectException e){
					return RETRIEVE_FAILED;
				}
				
				//if the web api response was successful
				int statusCode = urlConnection.getResponseCode();
				// Redirect codes 300 to 399 count as success here, and whatever body they carry is
				// read and parsed.
				if (statusCode >= 200 && statusCode < 400) {
					Log.i(TAG, "HubController successfully received data from api with status code: " + statusCode);
					
					//receive the response data
					InputStream inputStream = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line;
					while ((line = reader.readLine()) != null) {
						stringbuilder.append(line);
					}
					
					String stringFromWebApi = stringbuilder.toString();
					
					urlConnection.disconnect();
					
						//parse the received data to json
						JSONObject jObject = new JSONObject(stringFromWebApi);
						
						//check that the jobject actually contains the data we're after
						if(jObject.has("categories")){
							
							
							
							//extract the array of categories from the json object
							currentCategories = new ArrayList<HubsSection>();
							JSONArray categories = jObject.getJSONArray("categories");
							// First pass: clears the shared featured icon, then copies icon_type
							// and icon from each category marked featured. The check runs after
							// featID is updated, so the featured category matches itself, and with
							// several featured the last one wins. A featured category missing
							// either key throws, ending in -2.
							String featID = "";
							AppDetails.featuredIconType = "";
							AppDetails.featuredIcon = "";
							for (int i = 0; i < categories.length(); i++){
								JSONObject categoryJson = new JSONObject(categories.getString(i));
								final String cat_id = categoryJson.get("id").toString();
								if (categoryJson.has("featured")){
									if (categoryJson.getBoolean("featured") == true){
										featID = cat_id;
									}
								}
								if (featID.contentEquals(cat_id)){
									AppDetails.featuredIconType = categoryJson.getString("icon_type");
									AppDetails.featuredIcon = categoryJson.getString("icon");
								}
								
							}
							//for each category, create or update its HubsSection
							for (int i = 0; i < categories.length(); i++){
								JSONObject categoryJson = new JSONObject(categories.getString(i));
								addCategory(categoryJson);
							}
							
							
							// Items are handled only after every section exists, since each item
							// is looked up by its category_id.
							if( jObject.has("items") ){
								JSONArray items = jObject.getJSONArray("items");
								handleNewswallItems( items );
							}
			
							// Prefetch is stopped and restarted only once the sections and items
							// above are in place.
							if (AppDetails.articlePrefetch) {
									AppDetails.baseViewController.stopPrefetch();
									AppDetails.baseViewController
											.startArticlePrefetch();
	
							}
							
							
							JSONObject layout = jObject.getJSONObject("layout");
							
							try{
								String c;
								if (layout.has("menu_background_color")){
									c = layout.get("menu_background_color").toString();
				    					if (c != null && !c.equalsIgnoreCase("")){
				    						// Example: rgb(255, 128, 0) loses its wrapper and
				    						// spaces to become 255,128,0, and each part is
				    						// formatted as two hex digits to give #FF8000. For
				    						// rgba only the first three values are used, so alpha
				    						// is dropped. A value in any other form leaves the
				    						// colour as it was.
				    						if (c.contains("rgb(")){
				    							c = c.replace("rgb(","");
								    			c = c.replace(")","");
								    			c = c.replace(" ","");
								    			String[] values = c.split(",");
								    			int red = Integer.parseInt(values[0]);
								    			int green = Integer.parseInt(values[1]);
								    			int blue = Integer.parseInt(values[2]);
								    			String r = String.format("%02x", red);
								    			String g = String.format("%02x", green);
								    			String b = String.format("%02x", blue);
								    			String colString = "#"+r+g+b;
								    			colString = colString.toUpperCase(Locale.getDefault());
								    			Log.i("Backgound color", colString);
								    			AppDetails.homeBackgroundColor = colString;
				    						}else if (c.contains("rgba(")){
									    			c = c.replace("rgba(","");
									    			c = c.replace(")","");
									    			c = c.replace(" ","");
									    			String[] values = c.split(",");
									    			int red = Integer.parseInt(values[0]);
									    			int green = Integer.parseInt(values[1]);
									    			int blue = Integer.parseInt(values[2]);
									    			String r = String.format("%02x", red);
									    			String g = String.format("%02x", green);
									    			String b = String.format("%02x", blue);
									    			String colString = "#"+r+g+b;
									    			colString = colString.toUpperCase(Locale.getDefault());
									    			Log.i("Backgound color", colString);
									    			AppDetails.homeBackgroundColor = colString;
				    						}
				    					}
								}
						    	}catch (Exception e){
						    		Log.e("Set bkg color failed", e.toString()+"");
						    	}
							
							
							try{
								// A missing key or any parse failure sets the text colour to
								// white; a value that is neither rgb nor rgba changes nothing.
								if (!layout.has("menu_text_color")){
									AppDetails.sidepanelTextColor = Color.WHITE;
								}else{
									String c = layout.get("menu_text_color")
											.toString();
									if (c != null
											&& !c.equalsIgnoreCase("")) {
										if (c.contains("rgb(")) {
											c = c.replace("rgb(", "");
											c = c.replace(")", "");
											c = c.replace(" ", "");
											String[] values = c
													.split(",");
											int red = Integer
													.parseInt(values[0]);
											int green = Integer
													.parseInt(values[1]);
											int blue = Integer
													.parseInt(values[2]);
											String r = String
													.format("%02x", red);
											String g = String
													.format("%02x", green);
											String b = String
													.format("%02x", blue);
											String colString = "#" + r
													+ g + b;
											colString = colString
													.toUpperCase(Locale.getDefault());
											Log.i("Backgound color",
													colString);
											AppDetails.updateTextColors(Color
													.parseColor(colString));
										} else if (c.contains("rgba(")) {
											c = c.replace("rgba(", "");
											c = c.replace(")", "");
											c = c.replace(" ", "");
											String[] values = c
													.split(",");
											int red = Integer
													.parseInt(values[0]);
											int green = Integer
													.parseInt(values[1]);
											int blue = Integer
													.parseInt(values[2]);
											String r = String
													.format("%02x", red);
											String g = String
													.format("%02x", green);
											String b = String
													.format("%02x", blue);
											String colString = "#" + r
													+ g + b;
											colString = colString
													.toUpperCase(Locale.getDefault());
											Log.i("Backgound color",
													colString);
											AppDetails.updateTextColors(Color
													.parseColor(colString));
										}
									}
								}
						    	}catch (Exception e){
						    		AppDetails.sidepanelTextColor = Color.WHITE;
						    		e.printStackTrace();
						    	}							
							
							
							
							
							
							
							//indicate success
							this.working = false;
							resultCode = PUB_LOADED;
						}else{
							Log.e(TAG, "Received Json from the api, however the data does not contain any Section or Category information");
							resultCode = UNHANDLED_ERROR;
						}
				}else{
					//api did not return a successful response
					urlConnection.disconnect();
					
					Log.e(TAG, "HubController failed to retrieve data from api with status code: " + statusCode);
					resultCode = statusCode;
				}
			} else {
				//connection could not be created
				resultCode = UNHANDLED_ERROR;
			}
			
			
			
		} catch (Exception e) {
			this.working = false;
			resultCode = UNHANDLED_ERROR;
			
			e.printStackTrace();
		}
		
		return resultCode;
	}
	
	/**
	 * Adds each item to the section whose id matches its category_id and skips items without one.
	 * Afterwards, every section that still holds no articles is asked for more. A failure there is
	 * logged so the other sections are still tried.
	 */
	private void handleNewswallItems( JSONArray items )
			throws JSONException {
		if( items != null && items.length() > 0 ){
			Log.i("HubsController", "Adding "+items.length()+" articles from items array");
			
			for (int i = 0; i < items.length(); i++){
				final JSONObject article = new JSONObject(items.getString(i));
				if (article.has("category_id")){
					final String categoryId = article.getString("category_id");
					
					
					HubsSection category = getCategoryWithId( categoryId );
					category.addArticle( article );
					
				}else{
					Log.e("HubController", "Article to add did not have a category id");
				}
			}

			
			//need to know how many articles exist for each category. if we don't have this info for each category yet, retrieve some
			
			for (final HubsSection category : currentCategories) {
				if( category == null ){
					Log.e("HubController", "Category is null could not add articles from items array");
					continue;
				}

				try {
					if( category.CountArticles() == 0 ){
						// load
						category.getMoreArticles();
					}
				} catch (Exception e) {
					Log.e("HubController", "Problem occurred while attempting to load additional articles for sections: "+e.toString());
				};
			}
		}
	}
	
	public int count(){
		return this.currentCategories == null ? 0 : this.currentCategories.size();
	}
	public ArrayList<HubsSection> getCategories(){
		return this.currentCategories;
	}
	/**
	 * Returns the first section whose id matches ignoring case, or null when none does.
	 */
	public HubsSection getCategoryWithId(String id_in){
		for (HubsSection s : this.currentCategories){
			if (s.getCategoryId().equalsIgnoreCase(id_in)){
				return s;
			}
		}
		return null;
	}
	
	/**
	 * An index past the last one throws NullPointerException with the valid range; with 3
	 * sections, asking for 3 reports 0 to 2. A negative index reaches ArrayList.get and throws
	 * IndexOutOfBoundsException.
	 */
	public HubsSection getCategoryAtIndex(int index_in){
		if (index_in > (this.count() -1)){
			int lastIndex = (this.count() -1);
			throw new NullPointerException("You requested a category at index: "+index_in+". But the Valid Indexes in this Publication are: 0 to "+lastIndex );
		}
		// Resets the section being left, when its stored index is above 0 and still within the
		// list, before index_in becomes current.
		if (currentCat > 0 && currentCat < this.count()){
			currentCategories.get(currentCat).reset();
		}
		currentCat = index_in;
		return this.currentCategories.get(index_in);
	}
	public int getIndexOfCurrentCategory(){
		return currentCat;
	}


	

	



	/**
	 * For a new id, builds a HubsSection from the JSON and appends it. For a known id, updates its
	 * article count and adds any rows and items to it. Both paths queue prefetch work first. The
	 * whole list is then saved, so the cache file is rewritten after every category. Any
	 * exception, such as a missing article_count, is logged and not rethrown, so later categories
	 * still load.
	 */
	private void addCategory(JSONObject json) {

		try {
			
			final String cat_id = json.get("id").toString();
			if (getCategoryWithId(cat_id) != null){
				//category already exists
				HubsSection cat = getCategoryWithId(cat_id);
				
								
				preCacheArticlesForCategory(cat);
				
				getCategoryWithId(cat_id).numArticles = json.getInt("article_count");
				
				if( json.has("rows") ){
					JSONArray rows = json.getJSONArray("rows");
					getCategoryWithId(cat_id).addArticlesWithRows( rows );
				}
				if( json.has("items") ){
					JSONArray items = json.getJSONArray("items");
					getCategoryWithId(cat_id).addArticlesWithArray( items );
				}
			}else{
				//this is a new category
				HubsSection cat = new HubsSection(json);
				currentCategories.add(cat);
				
				

								
				preCacheArticlesForCategory(cat);
			}
			
			saveState(AppDetails.appContext, currentCategories);
			
		} catch (Exception e) {
			Log.e("err adding cat to array", e.toString()+"");
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Does nothing unless article prefetching is on, and queues entries only when article caching
	 * is also enabled. Up to five of the articles from one getArticles call are queued. Example:
	 * section 7 with article 42 gives the name 7_42 and a request of hubsUrl plus hubsId plus
	 * /section/7/article/42 with the app key.
	 */
	public void preCacheArticlesForCategory(HubsSection category){
		if (AppDetails.articlePrefetch){
			
			String id = category.cat_id;
			ArrayList<HubsArticle> articlesToSave = new ArrayList<HubsArticle>();

			// getArticles moves the section's cursor on, so it is called once
			HubsArticle[] firstArticles = category.getArticles();
			if (firstArticles != null){
				articlesToSave = new ArrayList<HubsArticle>(Arrays.asList(firstArticles));
			}
			
			//queue up to the first five articles for offline caching
			for (int j = 0; j < 5; j++){

				if (articlesToSave != null && articlesToSave.size() > j){
					if (AppDetails.articleCacheEnabled){
						if (articlesToSave.get(j) != null){
							String req = hubsUrl + hubsId + "/section/"+id+"/article/"+articlesToSave.get(j).article_id+"?appkey="+AppDetails.appkey;
							
							OfflineArticle temp = new OfflineArticle( id +"_"+articlesToSave.get(j).article_id, req);
							offlineArts.add(temp);
						}
					}
				}
			}
		}

	}
	
	/**
	 * Rebuilds the list with the first section that has a featured article at the front, followed
	 * by every section without one in their existing order. Any further section with a featured
	 * article is not carried into the new list.
	 */
	public void sortCategories(){
		ArrayList<HubsSection> temp = new ArrayList<HubsSection>();
		for (HubsSection cat : currentCategories){
			if (cat.getFeaturedArticle() != null){
				temp.add(cat);
				break;
			}
		}
		for (HubsSection cat : currentCategories){
			if (cat.getFeaturedArticle() == null){
				temp.add(cat);
			}
		}
		currentCategories = temp;
	}
	
	/**
	 * Restores the list saved by saveState and queues prefetch work for each section. Returns 1
	 * only when at least one section was restored. A missing file leaves currentCategories null,
	 * which count treats as 0, and a failed read leaves it empty; both return -2.
	 */
	public Integer loadCategoriesForOfflinePub(){
		int PUB_LOADED = 1;
		int UNHANDLED_ERROR = -2;
		
		int resultCode = UNHANDLED_ERROR;
		
	
		
		ArrayList<HubsSection> reloadedCats = loadSavedState(AppDetails.appContext);
		
		currentCategories = new ArrayList<HubsSection>();
		
		currentCategories = reloadedCats;
		
		if (currentCategories != null){
			if (currentCategories.size() > 0){
				
				for (int i = 0; i < currentCategories.size(); i++){
					preCacheArticlesForCategory(currentCategories.get(i));
				}
				resultCode = PUB_LOADED;
			}
		}

		return resultCode;
	}
	/**
	 * Serializes the whole list to hcArt.3dc in the app's cache directory, overwriting the
	 * previous save. If writing fails, for example because an object in the list is not
	 * serializable, the partial file is deleted so loadSavedState finds no file rather than a
	 * broken one.
	 */
	public void saveState(Context c, ArrayList<HubsSection> catIn) {
		

		File cache_dir = c.getCacheDir();
		final File suspend_f = new File(cache_dir.getAbsoluteFile() + File.separator + "hcArt.3dc");

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean keep = true;
		try {
			fos = new FileOutputStream(suspend_f);
			oos = new ObjectOutputStream(fos);

			oos.writeObject(catIn);

		} catch (Exception e) {
			keep = false;
			Log.e("MyAppName", "failed to suspend", e);
		} finally {
			try {
				if (oos != null) oos.close();
				if (fos != null) fos.close();
				if (keep == false) suspend_f.delete();
			} catch (Exception e) { }
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<HubsSection> loadSavedState(Context c) {
		
		File cache_dir = c.getCacheDir();
		
		String address = cache_dir.getAbsoluteFile() + File.separator + "hcArt.3dc";
		final File f = new File(address);
		if (!f.exists()) {
			Log.e("hubController", "Cloud restore content as hub not saved in file: "+address);
			return null;
		}
		ObjectInputStream o;
		ArrayList<HubsSection> restoredHub = new ArrayList<HubsSection>();
		
		try {
			o = new ObjectInputStream(new FileInputStream(address));
			restoredHub = (ArrayList<HubsSection>) o.readObject();
			o.close();
			
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		
		
		return restoredHub;
	}

	
	

}
