/*
 * Builds one hub section from a category JSON object. It reads the section fields, turns the icon
 * settings into a small and a large HTML snippet for rendering, and can record a featured article.
 * It also fills an article list from the object's "rows". The list then grows in pages fetched
 * from the hubs endpoint, keyed by the id of the last loaded article, either synchronously through
 * getArticles or in a background CatLoader started from getArticle(int, WeakReference). Callers
 * move the shared paging state through reset, incrementNumToShow and the loaders: currentArticle,
 * numArticlesToShow and the working flag. Remote image icons are fetched through a scaling service
 * into a hash-named file in the cache directory. saveState serializes the article list to a fixed
 * cache file.
 */
package com.evrelio.nswcaravan.hubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubsSection implements HubsCategoryInterface, Serializable {
	
	/**
	 * Parsed from "icon_shape": "rounded" and "circle" (any case) pick ROUNDED and CIRCLE, and
	 * every other value, including the default "sqaure", falls to SQAURE, which adds no border
	 * radius.
	 */
	public enum IconShape {SQAURE, ROUNDED, CIRCLE};

	private static final long serialVersionUID = 137051112912395802L;

	private String TAG = "HubsSection";
	/**
	 * Page size: the count sent to the server on each getMoreArticles request and the length of
	 * every array that getArticles returns.
	 */
	private static final int NUM_TO_LOAD = 6;
	public String title;
	public String cat_id;
	private String cap_latter;
	public String type;
	public String colorString;
	public int color;
	private String pub_id;
	private String smallIcon;
	private String largeIcon;
	private HubsArticle featuredArticle;
	public String hubId;
	private IconType iconType;
	private String orgIconUrl;
	private String localIconUrl;
	public String hubsUrl;
	/**
	 * Index of the last article handed out by getArticles. With -1 the next read starts at index
	 * 0; reset puts it back to -1.
	 */
	private int currentArticle = -1;
	/**
	 * Total article count reported by the server ("article_count"), compared with the loaded list
	 * size to decide whether another page can be requested.
	 */
	public int numArticles;
	private ArrayList<HubsArticle> articles = new ArrayList<HubsArticle>();
	/**
	 * Stays -1 until numToLoad first runs. After that, numToLoad and incrementNumToShow keep it no
	 * larger than the number of loaded articles.
	 */
	private long numArticlesToShow = -1;
	public ArrayList<ArrayList<Integer>> indexesPerCell;
	/**
	 * Views waiting for articles that are not loaded yet. The field is transient, and field
	 * initializers do not run on deserialization, so a deserialized section holds null here.
	 */
	private transient ArrayList<WeakReference<View>> viewQueue = new ArrayList<WeakReference<View>>();
	/**
	 * Set true inside CatLoader.doInBackground and false in its onPostExecute; getArticle(int,
	 * WeakReference) starts no new loader while it is true.
	 */
	private Boolean working= false;
	
	/**
	 * The keys "id", "title", "capitalized_letter", "type", "color" and "article_count" are
	 * required, and a missing one throws JSONException. The colour text must be accepted by
	 * Color.parseColor, otherwise IllegalArgumentException escapes. A missing or non-boolean
	 * "featured" is only logged and treated as false.
	 */
	public HubsSection(JSONObject categoryJsonObject) throws JSONException {
		Boolean featured = false;
		try{
			featured = categoryJsonObject.getBoolean("featured");
		}catch(Exception ex){
			Log.e("Hub Controller", "Could not find feature: " + ex.toString());
		}
		
		cat_id = categoryJsonObject.get("id").toString();
		title = categoryJsonObject.get("title").toString();
		cap_latter = categoryJsonObject.get("capitalized_letter").toString();
		type = categoryJsonObject.get("type").toString();
		hubId = categoryJsonObject.optString("hub_id", "");
		colorString = categoryJsonObject.get("color").toString();
		color = Color.parseColor(colorString);
		numArticles = categoryJsonObject.getInt("article_count");
		
		// Setup the icon
		String icon = "";
		// Defaults used when the object has no "icon" key: svg type, square shape, border "0" and
		// both sizes 100. Because the source stays empty, generateIcons turns these into a LETTER
		// icon.
		String iconType = "svg";
		String iconBGColor = "";
		String iconShape = "sqaure";
		String iconBorder = "0";
		String iconOuterSize = "100";
		String iconInnerSize = "100";
		
		// Once "icon" is present, all six icon_* keys must exist too; any missing one throws
		// JSONException out of the constructor.
		if(categoryJsonObject.has("icon")){
			icon = categoryJsonObject.get("icon").toString();
			iconType = categoryJsonObject.get("icon_type").toString();
			iconBGColor = categoryJsonObject.getString("icon_bg_color").toString();
			iconShape = categoryJsonObject.getString("icon_shape").toString();
			iconBorder = categoryJsonObject.getString("icon_border").toString();
			iconOuterSize = categoryJsonObject.getString("icon_outer_size").toString();
			iconInnerSize = categoryJsonObject.getString("icon_inner_size").toString();
		}
		
		// A featured section swaps in the app-wide icon source and type but keeps the shape,
		// border, sizes and background colour from the JSON.
		if(featured){
			icon = AppDetails.featuredIcon;
			iconType = AppDetails.featuredIconType;
		}
		
		// Runs before any article is parsed. For a remote image icon it downloads the file on the
		// calling thread through setIcon.
		generateIcons(icon, iconType, iconBorder, iconShape, iconOuterSize, iconInnerSize, iconBGColor);
		
		
		// Setup the featured pic if needed
		if(featured){
			// If the featured article cannot be parsed, the error is only logged; featuredArticle
			// stays null and isFeaturedSection reports false.
			try{
				addFeaturedArticle(categoryJsonObject);
			}catch(Exception ex){
				Log.e("Hub Controller", "There should be a featured article but we got an error: " + ex.toString());
			}
		}
		
		// Get all other articles
		try{
			// addArticlesWithRows appends only after every row has parsed, so an error here adds
			// no row articles at all and is printed, not thrown.
			if(categoryJsonObject.has("rows")){
				// This is an array of cells with get grouping embedded into
				JSONArray rows = categoryJsonObject.getJSONArray("rows");
				addArticlesWithRows(rows);
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void addFeaturedArticle(JSONObject categoryJsonObject) throws JSONException{
		// The value is read as text with getString and parsed again into a JSONObject before
		// HubsArticle gets it.
		JSONObject main_article = new JSONObject(categoryJsonObject.getString("main_article"));
		// The article receives the section colour and type, then its contentType and categoryId
		// are set from this section.
		featuredArticle = new HubsArticle(main_article, colorString, true, type);
		featuredArticle.contentType = type;
		featuredArticle.categoryId = cat_id;
	}
	
	public boolean isFeaturedSection(){
		return (featuredArticle != null);
	}
	
	public IconType iconType(){
		// Null, or any value other than IMAGE, SVG or LETTER, is reported as LETTER, so callers
		// only ever see those three.
		return (iconType != null && (iconType == IconType.IMAGE || iconType == IconType.SVG ||iconType == IconType.LETTER )) ? iconType : IconType.LETTER;
	}
	
	/**
	 * Builds smallIcon and largeIcon as HTML pages. The small page sizes its outer box at
	 * outerSize percent, while the large one always uses 100 percent. Size strings that are null
	 * or contain "null" keep 100, and any other non-numeric size throws NumberFormatException to
	 * the caller. The local _iconType picks the template, and the iconType field records the
	 * reported type.
	 */
	public void generateIcons(String source, String type, String border, String shape, String outerSizeS, String innerSizeS, String backgroundColor){
		long outerSize = 100;
		long innerSize = 100;
		
		if(outerSizeS !=null && !outerSizeS.contains("null"))
			outerSize = Long.parseLong(outerSizeS);
		
		if(innerSizeS!=null && !innerSizeS.contains("null"))
			innerSize = Long.parseLong(innerSizeS);
		
		// A null background becomes "", which the length check below turns into "transparent".
		if(backgroundColor == null)
			backgroundColor = "";
		
		// Convert type info
		IconType _iconType = IconType.IMAGE;
		
		if(type.equalsIgnoreCase("svg")){
			_iconType = IconType.SVG;
			iconType = _iconType;
		}else{
			iconType = IconType.IMAGE;
		}
		
		// Convert shape info
		IconShape iconShape;
		if(shape.equalsIgnoreCase("rounded"))
			iconShape = IconShape.ROUNDED;
		else if(shape.equalsIgnoreCase("circle"))
			iconShape = IconShape.CIRCLE;
		else
			iconShape = IconShape.SQAURE;
		
		// An empty source forces LETTER in both the local and the field type. No HTML template is
		// built, so the final check clears both icon strings.
		if(source.equalsIgnoreCase("")){
			_iconType = IconType.LETTER;
			iconType = _iconType;
		}
			
		// Convert border info
		switch(iconShape){
			case ROUNDED:
				border += "; border-radius: 10%;";
				break;
			case CIRCLE:
				border += "; border-radius: 50%;";
				break;
			case SQAURE:
				break;
			default:
				break;
		}
		
		border = "border: " + border;
		
		// Anything shorter than four characters, such as "" or "red", becomes transparent; "#fff"
		// has four and is kept.
		if(backgroundColor.length() < 4){
			backgroundColor = "transparent";
		}
		
		
		// Load icon
		if(iconType == IconType.IMAGE){
			if(source.substring(1,2).equalsIgnoreCase("/")){
				source = "http:" + source;
			}
		}
		
		if(iconType == IconType.IMAGE && !(source.contains("http://") || source.contains("https://"))){
			source = source.replaceAll(" ", "%20");
			source = "<div class='image' style='background-image:url(" + source + ");'></div>";
		}else if (iconType == IconType.IMAGE){
			// Needs to be downloaded first
			if(orgIconUrl != null && localIconUrl != null){
				source = this.localIconUrl;
				File icon = new File(this.localIconUrl);
				if(!icon.exists()){
					// The cached file is missing, so download again
					setIcon(orgIconUrl, localIconUrl);
				}
			}else{
				orgIconUrl = source;
				this.localIconUrl = generateLocalIconPath(orgIconUrl);
				this.setIcon(orgIconUrl, localIconUrl);	
				source = this.localIconUrl;
			}
			source = source.replaceAll(" ", "%20");
			source = "<div class='image' style='background-image:url(file://" + source + ");'></div>";
		}
		
		// The switch uses the local type: for SVG the source markup goes straight into div.inner,
		// and for IMAGE the background-image div built above goes there.
		switch(_iconType){
			case SVG:
				// In the SVG page the :before rule's 100% top padding makes div.outer square,
				// div.inner absolutely fills it with the background colour, and the svg is
				// innerSize percent wide.
				smallIcon = "<html>" +
						"<style>" +
							"body{" +
								 "display:block; padding:0; margin:0;" +
								 "align:center; " +
								 "padding-top:0 !important; " +
								 "padding-bottom:0 !important; " +
								 "padding-left:0 !important; " +
								 "padding-right:0 !important;" +
								 "margin-top:0 !important; " +
								 "margin-bottom:0 !important; " +
								 "margin-left:0 !important; " +
								 "margin-right:0 !important;"+
							"}"+
							
							".image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"+
							".image:after{content:'';} "+
							
							".placer { display: table; position: absolute; height: 100%; width: 100%; } "+
							" div{max-height:100% !important; max-width:100% !important;} " +
							"div.wrapper{display: table-row; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;} "+
							"div.outer{display: table-cell;overflow:hidden;float: middle;position: relative; "+border+" !important; width:"+outerSize+"%; margin-left:auto; margin-right:auto; max-width:99% !important;}" +
							"div.outer:before{ content: ''; display: block; padding-top: 100%;}" +
							" div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; text-align:center;}"+
							
							"svg{width:"+innerSize+"%; height:100%} " +
						"</style>" +
							" <body> <div class='placer'><div class='wrapper'> " +
									"<div class='outer'> <div class='inner'>" +
										source +
									"</div></div></div></div></body></html>";
				
				// Same page as smallIcon, except that div.outer is fixed at 100 percent width
				// instead of outerSize.
				largeIcon = "<html>" +
						"<style>" +
							"body{" +
								 "display:block; padding:0; margin:0;" +
								 "align:center; " +
								 "padding-top:0 !important; " +
								 "padding-bottom:0 !important; " +
								 "padding-left:0 !important; " +
								 "padding-right:0 !important;" +
								 "margin-top:0 !important; " +
								 "margin-bottom:0 !important; " +
								 "margin-left:0 !important; " +
								 "margin-right:0 !important;"+
							"}"+
							
							".image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"+
							".image:after{content:'';} "+
							
							".placer { display: table; position: absolute; height: 100%; width: 100%; } "+
							" div{max-height:100% !important; max-width:100% !important;} " +
							"div.wrapper{display: table-row; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;} "+
							"div.outer{display: table-cell;overflow:hidden;float: middle;position: relative; "+border+" !important; width:"+100+"%; margin-left:auto; margin-right:auto; max-width:99% !important;}" +
							"div.outer:before{ content: ''; display: block; padding-top: 100%;}" +
							" div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; text-align:center;}"+
							
							"svg{width:"+innerSize+"%; height:100%} " +
						"</style>" +
							" <body> <div class='placer'><div class='wrapper'> " +
									"<div class='outer'> <div class='inner'>" +
										source +
									"</div></div></div></div></body></html>";
	
				break;
			case IMAGE:
				// Centres the inner box vertically with integer arithmetic: innerSize 80 gives
				// (100-80)/2 = 10, so margin-top is 10%; innerSize 75 gives 12.
				long innerMargin = (100-innerSize)/2;
				
				// Border width in points starts at 4. It changes only if the text after "border:"
				// parses as a whole long; any parse failure is swallowed and 4 stays.
				long borderWidth = 4;
				try{
					int index = border.indexOf(" ");
					if(index >0 ){
						border.substring(0, index);
						borderWidth = Long.parseLong(border.replace("border:", ""));
					}else{
		
						borderWidth = 4;
					}

				}catch(Exception ex){
					
				}
				String imageWidth = "100%";
				// Before KitKat the placer is a plain 100% wide. From KitKat on it is calc(100% -
				// 4pt) with the default width, which takes the border width off the full width.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
					imageWidth = "100%";
				}else{
					imageWidth = "calc(100% - " + borderWidth + "pt)";
				}
				
				// In the image page div.inner is innerSize percent in both directions, shifted
				// down by innerMargin percent inside the square div.outer.
				smallIcon = "<html> " +
						"<style>" +
							"body{" +
								 "margin-top:0; " +
								 "margin-bottom:0; " +
								 "margin-left:0; " +
								 "margin-right:0; " +
								 "align:center;" +
							"} "+
							
							".image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"+
							".image:after{content:'';} "+
							
							".placer { display: table; position: absolute; height: 100%; width:"+imageWidth+"; } "+
							"div{max-height:100% !important; max-width:100% !important;} " +
							"div.wrapper{display: table-cell; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;}" +
							" div.outer{overflow:hidden;float: middle;position: relative; "+border+" !important; width:"+outerSize+"%; margin-left:auto; margin-right:auto; max-width:100% !important;}" +
							"div.outer:before{ content: ''; display: block; padding-top: 100%;} "+
							"div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; " +
							"background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; width:"+innerSize+"%; height:"+innerSize+"%; margin-top:"+innerMargin+"%;} "+
						
						"</style>" +
						" <body> <div class='placer'><div style='display:table-row;'>" +
							"<div class='wrapper'> " +
								"<div class='outer'> <div class='inner'>" +
									source +
								"</div></div></div></div></div></body></html>";
				
				// Same page as smallIcon with div.outer fixed at 100 percent width.
				largeIcon = "<html> " +
						"<style>" +
							"body{" +
								 "margin-top:0; " +
								 "margin-bottom:0; " +
								 "margin-left:0; " +
								 "margin-right:0; " +
								 "align:center;" +
							"} "+
							
							".image{width:100%; height:100%; background-size: contain; background-position: center center; background-repeat: no-repeat;}"+
							".image:after{content:'';} "+
							
							".placer { display: table; position: absolute; height: 100%; width:"+imageWidth+"; } "+
							"div{max-height:100% !important; max-width:100% !important;} " +
							"div.wrapper{display: table-cell; vertical-align: middle;margin-left:auto; margin-right:auto; width:100%;}" +
							" div.outer{overflow:hidden;float: middle;position: relative; "+border+" !important; width:"+100+"%; margin-left:auto; margin-right:auto; max-width:100% !important;}" +
							"div.outer:before{ content: ''; display: block; padding-top: 100%;} "+
							"div.inner{padding:0;position:  absolute; top: 0;left: 0;bottom: 0;right: 0; " +
							"background-color:"+backgroundColor+"; margin-left:auto; margin-right:auto; width:"+innerSize+"%; height:"+innerSize+"%; margin-top:"+innerMargin+"%;} "+
						
						"</style>" +
						" <body> <div class='placer'><div style='display:table-row;'>" +
							"<div class='wrapper'> " +
								"<div class='outer'> <div class='inner'>" +
									source +
								"</div></div></div></div></div></body></html>";
				
				break;
			case LETTER:
				break;
			default:
				break;
			}
			
		
		
		// If either string is missing, both are cleared and the type becomes LETTER, so callers
		// never see one icon without the other.
		if(smallIcon == null || largeIcon == null){
			iconType = IconType.LETTER;
			smallIcon = null;
			largeIcon = null;
		}else{
			// Only the first ":0%" in each page becomes ":0px". An example is "margin-top:0%",
			// produced when innerSize is 100 and no earlier value is 0.
			smallIcon = smallIcon.replaceFirst(":0%", ":0px");
			largeIcon = largeIcon.replaceFirst(":0%", ":0px");
		}
	}
	
	/**
	 * URL-encodes the source as UTF-8, asks the scaling service for a 150x150 version and streams
	 * the reply to pathIn in 1 KB chunks on the caller's thread. If an IOException stops the copy,
	 * part of the file may already be written; the outcome is only logged as "success" or "fail".
	 */
	private void setIcon(String urlIn, String pathIn){
		 String url = null;
		 try {
			url = URLEncoder.encode(urlIn, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		 
		 String path = pathIn;
			String p = "fail";
		        
		        FileOutputStream out = null;
			    InputStream is = null;
		        try {
		            
		            URL aURL;
		            URLConnection conn;
		            
		        
		                    String ts = "";
		        		    // With a timestamp the query ends "...&w=150&h=150&&" followed by the
		        		    // timestamp text.
		        		    if(AppDetails.isAppPreview()){
		        		    	// Preview apps append a timestamp to the request
		        		    	ts = "&" + AppDetails.getTimeStamp();
		        		    }
	
		                    String scaledImgUrl = "http://img-scaler.example/imagescaler.php?src="
		        			+ url + "&w=150&h=150&" + ts;
		                    
		                    aURL = new URL(scaledImgUrl);
		                    conn = aURL.openConnection();
		                    conn.connect();
		                    is = conn.getInputStream();
		                    
						    out = new FileOutputStream(path);
						    byte[] bytes = new byte[1024];
			                int read;
			                while ((read = is.read(bytes)) != -1) {
			              	  out.write(bytes, 0, read);
			                }
		        


		            p = "success";
		        } catch (IOException e) {
		            Log.e("Byte write error", ""+e.toString());
		        } finally{
		        	if (is != null) {
		                try {
		                    is.close();
		                } catch (IOException e) {
		                	Log.e("is close error", ""+e.toString());
		                }
		            }
		            if (out != null) {
		                try {
		                    out.close();
		                } catch (IOException e) {
		                	Log.e("out close error", ""+e.toString());
		                }
		            }
		            
		            
		        }
		        Log.d("download icon", p);
	}
	
	/**
	 * The file name is the URL's String.hashCode, which can be negative (for example
	 * ".../cache/-12345"). URLs with equal hash codes map to the same file.
	 */
	private String generateLocalIconPath(String remoteUrl){
		File cDir = AppDetails.appContext.getCacheDir();
		String localpath = cDir.getAbsolutePath() + "/" + remoteUrl.hashCode();
		
		return localpath;
	}
	
	public String getLargeIcon(){
		return this.largeIcon;
	}
	
	public String getSmallIcon(){
		return this.smallIcon;
	}
	
	public HubsArticle getFeaturedArticle(){
		return this.featuredArticle;
	}
	
	/**
	 * Counts only the articles loaded so far, not the server total held in numArticles.
	 */
	public long CountArticles(){
		return articles.size();
	}
	
	/**
	 * Returns the first loaded article whose article_id equals id ignoring case, or null when none
	 * matches.
	 */
	public HubsArticle getArticleWithId(String id){
		Iterator<HubsArticle> iterator = articles.iterator();
		while(iterator.hasNext()){
			HubsArticle article = iterator.next();
			if(article.article_id.equalsIgnoreCase(id))
				return article;
		}
		return null;
	}
	
	/**
	 * Compares the current show count with the server total. Calling numToLoad can also initialise
	 * numArticlesToShow as a side effect.
	 */
	public Boolean canLoadMore(){
		return numToLoad() < numArticles;
	}
	
	/**
	 * Matching uses indexOf, so equals. An article not in the list gives index -1, and then the
	 * first article is returned whenever the list is non-empty.
	 */
	public HubsArticle nextArticle(HubsArticle article){
		if(article == null || articles == null || articles.size() < 1)
			return null;
		
		int index = articles.indexOf(article);
		
		if(articles.size() > index+1){
			return articles.get(index+1);
		}
			
		return null;
	}
	
	/**
	 * True once the show count has reached the loaded count, e.g. 4 to show with 4 loaded.
	 */
	public Boolean needsToDownloadMoreArticles(){
		return numArticlesToShow >= articles.size();
	}
	
	/**
	 * Adds 4, or 6 on a landscape tablet, then clamps to the loaded size. If numToLoad never ran,
	 * the start is -1, so 10 loaded articles give -1 + 4 = 3.
	 */
	public void incrementNumToShow(){
		long incNum = incrementNumber();
		numArticlesToShow += incNum;
		if(numArticlesToShow > articles.size()){
			numArticlesToShow = articles.size();
		}
	}
	
	/**
	 * The first call replaces -1 with incrementNumber clamped to the loaded size: with 2 articles
	 * loaded and a phone, min(4, 2) = 2. Later calls return the stored value unchanged.
	 */
	public long numToLoad(){
		if(articles == null){
			Log.i("HubCategory", "Articles null, no articles to show");
			return 0;
		}
			
		if(numArticlesToShow == -1){
			numArticlesToShow = incrementNumber();
			numArticlesToShow = articles.size() > numArticlesToShow ? numArticlesToShow : articles.size();
		}
		
		return numArticlesToShow;
	}
	
	/**
	 * n is 2, or 3 on a landscape tablet, and the result is doubled to 4 or 6.
	 */
	private long incrementNumber(){
		long n = 2;
		if(AppDetails.isTablet && AppDetails.landscape)
			n = 3;
			
		return n*2;
	}
	
	public String getCategoryId(){
		return cat_id;
	}
	
	public String getTitle(){
		return title == null ? "" : title;
	}
	
	public String getCapitalLetter(){
		return cap_latter;
	}
	
	public String getCategoryID(){
		return cat_id;
	}
	
	public String getPublicationID(){
		return pub_id;
	}
	
	public int getColor(){
		return color;
	}
	
	/**
	 * Only rewinds the getArticles cursor; the loaded list and numArticlesToShow are untouched.
	 */
	public void reset(){
		currentArticle =-1;
	}
	
	public int currentDownloadedArticles(){
		return articles != null ? articles.size() : 0;
	}

	/**
	 * At cursor -1 the check is 5 > 5, so the first call uses only what is already loaded. Once
	 * the cursor is 0 or more, each call first fetches a page on the calling thread, and a
	 * non-empty result from getMoreArticles is logged as the error. Up to six slots are then
	 * filled in order, and slots past the end of the list stay null.
	 */
	public HubsArticle[] getArticles(){
		HubsArticle[] articles;
		try{
			articles = new HubsArticle[NUM_TO_LOAD];
		
			
			if(currentArticle+NUM_TO_LOAD >NUM_TO_LOAD-1){
				String result = getMoreArticles();
				if(!result.equalsIgnoreCase("")){
					Log.e(TAG,title + " Failed to get more articles from web: " + result);
				}
					
			}
					
			for(int i=0; i<NUM_TO_LOAD; i++){
				if(this.articles.size() > currentArticle+1){
					articles[i] = this.articles.get(currentArticle+1);
					currentArticle++;
				}
				
			}
			
		}catch(Exception e){
			Log.e("Hubs Category", "Problem loading articles for category " + e.toString() );
			return null;
		}

		return articles;
	}
	
	/**
	 * Moves the cursor to position, fetches a page unless position is -1, then takes exactly six
	 * articles after it. If fewer exist, get throws, the catch returns null, and the cursor has
	 * already advanced past the articles it did read.
	 */
	public HubsArticle[] getArticles(int position){
		currentArticle = position;
		HubsArticle[] articles;
		try{
			articles = new HubsArticle[NUM_TO_LOAD];
		
			
			if(currentArticle+NUM_TO_LOAD >NUM_TO_LOAD-1){
				getMoreArticles();
			}
					
			for(int i=0; i<NUM_TO_LOAD; i++){
				articles[i] = this.articles.get(currentArticle+1);
				currentArticle++;
			}	
		}catch(Exception e){
			Log.e("Pressjack Category", "Problem loading articles for category " + e.toString() );
			return null;
		}

		return articles;

	}
	
	/**
	 * Gives -1 for an article that is not in the list, and 0 when the list is null.
	 */
	public int positionOfArticle(HubsArticle article){
		return articles != null ? articles.indexOf(article) : 0;
	}
	
	public HubsArticle getArticle(int position){
		if(position < 0)
			return null;
		
		if(articles != null && position < articles.size()){
			return articles.get(position);
		}else{
			return null;
		}	
	}
	
	/**
	 * A background load starts when position is within the last numberOfColumsinArticleFragment+1
	 * loaded articles, no load is running and the server has more. Example: 10 loaded and 3
	 * columns, so positions 6 and up trigger it. A loaded article is still returned. An unloaded
	 * position returns null and its view is queued.
	 */
	public HubsArticle getArticle(int position, WeakReference<View> view){
		HubsArticle article = null;

		if(position >= articles.size() -(AppDetails.numberOfColumsinArticleFragment+1) && !working && articles.size() < numArticles){
			// An article already loaded is returned while the next ones load
			if(position < articles.size()){
				article = articles.get(position);
			}
			viewQueue.add(view);
			new CatLoader().execute();
		}else{
			if(position < articles.size()){
				article = articles.get(position);
			}else{
				viewQueue.add(view);
			}
		}
		
		return article;
	}
	
	/**
	 * Unlike the two batch methods, this leaves categoryId on the new article unset.
	 */
	public void addArticle(JSONObject articleJsonObject) throws JSONException{				
		HubsArticle articleToAdd = new HubsArticle(articleJsonObject, colorString, false, type);
		articles.add(articleToAdd);
	}
	
	/**
	 * Each row and each item is read as text and parsed again. Items are flattened row by row in
	 * order and appended only after all of them parsed, so a JSONException leaves the list
	 * unchanged.
	 */
	public void addArticlesWithRows(JSONArray rows) throws JSONException{
		ArrayList<HubsArticle> articlesToAdd = new ArrayList<HubsArticle>();
		for(int i=0; i<rows.length(); i++){
			JSONObject row = new JSONObject(rows.getString(i));
			JSONArray rowItems = row.getJSONArray("items");
			
			for(int k=0; k<rowItems.length(); k++){
				JSONObject articleJsonObject = new JSONObject(rowItems.getString(k));
				
				HubsArticle articleToAdd = new HubsArticle(articleJsonObject, colorString, false, type);
				
				if(articleToAdd !=null){
					articleToAdd.categoryId = cat_id;
					articlesToAdd.add(articleToAdd);
				}
			}
		}
		
		if(articles == null)
			articles = new ArrayList<HubsArticle>();
		
		articles.addAll(articlesToAdd);
	}
	
	/**
	 * Same all-or-nothing append as addArticlesWithRows for a flat array, but this expects the
	 * articles list to be non-null.
	 */
	public void addArticlesWithArray(JSONArray items) throws JSONException{
		ArrayList<HubsArticle> articlesToAdd = new ArrayList<HubsArticle>();
		
		for(int k=0; k<items.length(); k++){
			JSONObject articleJsonObject = new JSONObject(items.getString(k));
			
			HubsArticle articleToAdd = new HubsArticle(articleJsonObject, colorString, false, type);
			
			if(articleToAdd !=null){
				articleToAdd.categoryId = cat_id;
				articlesToAdd.add(articleToAdd);
			}
		}
		
	
		articles.addAll(articlesToAdd);
	}
	
	/**
	 * Requests the next page after the last loaded article, or after "00" when none is loaded.
	 * Example: section 12 whose last article is 345 asks for
	 * ".../section/12/articles/345/6?appkey=...". Returns "" on success, "403", "503" or "504" for
	 * those statuses, and an exception's text for any other failure.
	 */
	public String getMoreArticles(){
		HubsArticle lastArticle = articles.size() > 0 ?  articles.get(articles.size()-1) : null;
		
		String requestString = AppDetails.hubsEndpoint() + AppDetails.hubsCode  + "/section/" + cat_id + "/articles/" + (lastArticle != null ? lastArticle.article_id : "00") + "/" + NUM_TO_LOAD + "?appkey=" + AppDetails.appkey;
		
		URL completeURL = null;
		String result = "";
		try {
			try {
				completeURL = new URL(requestString);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// A MalformedURLException or an IOException from openConnection is only printed,
			// leaving completeURL or connection null. The following call then throws
			// NullPointerException, which the outer catch returns as text.
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) completeURL.openConnection();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			connection.setRequestProperty("User-Agent", "example-hubs-app");
			connection.setRequestProperty("Accept","application/json");
		    connection.setRequestProperty("Cache-Control", "no-cache");
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();

			int statusCode = connection.getResponseCode();

			if(statusCode == 403){
				Toast toast = Toast.makeText(AppDetails.appContext, R.string.content_server_error, Toast.LENGTH_LONG);
			    toast.show();
			    Log.e("Server Response", "403");
				result = "403";
			}else if(statusCode == 503){
				Toast toast = Toast.makeText(AppDetails.appContext, R.string.server_maintenance, Toast.LENGTH_LONG);
			    toast.show();
			    Log.e("Server Response", "503");
				result = "503";
			}else if(statusCode == 504){
				Toast toast = Toast.makeText(AppDetails.appContext, R.string.server_unavailable, Toast.LENGTH_LONG);
			    toast.show();
			    Log.e("Server Response", "504");
				result = "504";
			}else{
				StringBuilder stringbuilder = new StringBuilder();
				InputStream inputStream = connection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader (new InputStreamReader(inputStream));
				String line = "";
				while ((line = bufferedReader.readLine()) != null){
					stringbuilder.append(line);
				}
				
				String jsonString = stringbuilder.toString();
				
				JSONObject jObject = new JSONObject(jsonString);
				// A reply may carry both "rows" and "items", and both are appended, rows first.
				if(jObject.has("rows")){
					// This is an array of cells with get grouping embedded into
					JSONArray rows = jObject.getJSONArray("rows");
					addArticlesWithRows(rows);
				}
				
				if(jObject.has("items")){
					// This is a simple array of unformatted  articles
					JSONArray items = jObject.getJSONArray("items");
					addArticlesWithArray(items);
				}
				
				result = "";
			}
			

		}catch(Exception e){
			Log.e("Problem", "JOSN DID NOT LOAD: " + e.toString());
			result = e.toString();
		}
		return result;
	}
	
	private void deQueue(){
	}
	
	/**
	 * Fetches one page off the UI thread. The result string is ignored, and working is cleared in
	 * onPostExecute on the UI thread.
	 */
	private class CatLoader extends AsyncTask<String, Integer, Boolean>{
		@Override protected Boolean doInBackground(String... params){ 		
			working = true;
			getMoreArticles();
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean p) {
			working = false;
			deQueue();
		}	
	}
	
	/**
	 * Takes the arguments [source URL, destination path] and performs the same scaled download as
	 * setIcon, except that the source is inserted into the query without URL encoding. The return
	 * sits in finally, so "success" or "fail" is always handed to onPostExecute for logging.
	 */
	private class IconSetter extends AsyncTask<String, String, String> {
		@Override protected String doInBackground(String... aurl) {

		    String path = aurl[1];
			String p = "fail";
		        
		        FileOutputStream out = null;
			    InputStream is = null;
		        try {
		            String url = aurl[0];
		            URL aURL;
		            URLConnection conn;
		            
		        
		                    String ts = "";
		        		    if(AppDetails.isAppPreview()){
		        		    	// Preview apps append a timestamp to the request
		        		    	ts = "&" + AppDetails.getTimeStamp();
		        		    }
		                			            
		                    String scaledImgUrl = "http://img-scaler.example/imagescaler.php?src="
		        			+ url + "&w=150&h=150&" + ts;
		                    
		                    aURL = new URL(scaledImgUrl);
		                    conn = aURL.openConnection();
		                    conn.connect();
		                    is = conn.getInputStream();
		                    
						    out = new FileOutputStream(path);
						    byte[] bytes = new byte[1024];
			                int read;
			                while ((read = is.read(bytes)) != -1) {
			              	  out.write(bytes, 0, read);
			                }
		                 

		            p = "success";
		        } catch (IOException e) {
		            Log.e("Byte write error", ""+e.toString());
		        } finally{
		        	if (is != null) {
		                try {
		                    is.close();
		                } catch (IOException e) {
		                	Log.e("is close error", ""+e.toString());
		                }
		            }
		            if (out != null) {
		                try {
		                    out.close();
		                } catch (IOException e) {
		                	Log.e("out close error", ""+e.toString());
		                }
		            }
		            return p;
		        }
		}
		
		@Override
		protected void onPostExecute(String p) {
			Log.d("Icon download", ""+p);
		}	
	}
	
	/**
	 * Takes the arguments [image URL, destination path], downloads the URL itself without the
	 * scaler, decodes it with BitmapFactory and writes it back out as PNG. When the download fails
	 * or decodeStream returns null, nothing is written and the result is "fail".
	 */
	private class IconPngSetter extends AsyncTask<String, String, String> {
		@Override protected String doInBackground(String... aurl) {

		    String path = aurl[1];
			String p = "fail";
			Bitmap bm = null;
		        
		        try {
		            String url = aurl[0];
		          
		            URL aURL;
		            URLConnection conn;
		            
		            aURL = new URL(url);
		            conn = aURL.openConnection();
		            conn.connect();
		            InputStream is = conn.getInputStream();
		             
		            BufferedInputStream bis = new BufferedInputStream(is);
		            
		            bm = BitmapFactory.decodeStream(bis);
		            bis.close();
		            is.close();
		        } catch (IOException e) {
		            
		        }
		        
		        if (bm != null) {
		        	FileOutputStream out = null;

	    		    try {
	    		       out = new FileOutputStream(path);
	    		       // PNG is a lossless format, the compression factor (100) is ignored
	    		       bm.compress(Bitmap.CompressFormat.PNG, 100, out);
	    		       p = "success";
	    		    } catch (Exception e) {
	    		        e.printStackTrace();
	    		    } finally {
	    		       try {
	    		           if (out != null) {
	    		               out.flush();
	    		               out.close();
	    		           }
	    		       } catch (IOException e) {
	    		           e.printStackTrace();
	    		       }
	    		    }
		        }
		        return p;
		}
		
		@Override
		protected void onPostExecute(String p) {
			Log.d("Icon download", ""+p);
		}	
	}
	
	@Override
	public String getType(){
		return this.type;
	}

	/**
	 * Serializes only the article list, not the section, to cacheDir/catArt.3dc. Every section
	 * writes the same file name, so the last call overwrites earlier ones. If writing fails, for
	 * instance because an article is not serializable, the partly written file is deleted.
	 */
	public void saveState(Context context){

		File cache_dir = context.getCacheDir();
		File suspend_f = new File(cache_dir.getAbsoluteFile() + File.separator + "catArt" + ".3dc");

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean keep = true;
		try
		{
			fos = new FileOutputStream(suspend_f);
			oos = new ObjectOutputStream(fos);

			oos.writeObject(articles);

		}
		catch (Exception e)
		{
			keep = false;
			Log.e("MyAppName", "failed to suspend", e);
		}
		finally
		{
			try
			{
				if (oos != null)   oos.close();
				if (fos != null)   fos.close();
				if (!keep)         { suspend_f.delete(); }
			}
			catch (Exception e) { /* do nothing */ }
		}
	}

	/**
	 * Both values are set only for a remote http(s) image icon; for SVG, letter and local image
	 * icons they stay null.
	 */
	public String getOrgIconUrl() {
		return orgIconUrl;
	}

	public String getLocalIconpath() {
		return localIconUrl;
	}
	
	
}
