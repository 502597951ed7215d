/*
 * Loads per-section ad lists from an XML feed on a background task and hands the ads out in
 * rotation. loadAdsFromSource starts ReadSourceXmlTask with the current source URL. That task
 * opens an HTTP GET through getUriXmlPullParser, walks section, ad and showAfter tags, and stores
 * each section's list in adList under its lower-cased name. hasAdsForSection and
 * getNextAdForSection look up the same lower-cased key. Each constructor writes itself to a static
 * field, so getInstance returns the queue built most recently.
 */
package com.evrelio.nswcaravan.content;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AdQueue {

	/**
	 * Set by getUriXmlPullParser and disconnected by the task once parsing ends, because the
	 * parser reads straight from this connection's stream.
	 */
	private transient HttpURLConnection connection = null;
	/**
	 * Keys are section names lower-cased with the default locale, both when stored by the parser
	 * and when looked up, so section lookups ignore case.
	 */
	private Hashtable<String, ArrayList<Ad>> adList = new Hashtable<String, ArrayList<Ad>>();

	private ReadSourceXmlTask sourceTask;

	private String xmlSource;
	/**
	 * Filled from the nArticles attribute of a showAfter tag and stays 0 until a feed supplies
	 * one.
	 */
	private long showAdAfterArticles;

	private static transient AdQueue instance;
	
	public AdQueue(){
		AdQueue.instance = this;
	}

	public AdQueue(String source) {
		xmlSource = source;
		AdQueue.instance = this;
	}
	
	public static AdQueue getInstance() {
		return instance;
	}

	public void clearAds() {
		if(adList.size()>0){
			adList.clear();
		}
	}

	public void updateAdSource(String newSource) {
		xmlSource = newSource;
	}

	public void loadAdsFromSource() {
		// Each call needs a new task because an AsyncTask runs only once. Parsing happens off the
		// calling thread, so adList fills in some time after this returns.
		sourceTask = new ReadSourceXmlTask();
		sourceTask.execute(xmlSource);
	}

	public long showAdAfterNArticles() {
		return showAdAfterArticles;
	}

	public Boolean hasAdsForSection(String sectionName) {
		sectionName = sectionName.toLowerCase(Locale.getDefault());
		ArrayList<Ad> list = adList.get(sectionName);
		if (list != null && list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Requires at least one ad for the section, which hasAdsForSection reports. The ad is taken
	 * from the front and appended to the back, so [A, B, C] returns A and leaves [B, C, A]; the
	 * next call returns B.
	 */
	public Ad getNextAdForSection(String sectionName) {
		sectionName = sectionName.toLowerCase(Locale.getDefault());
		ArrayList<Ad> list = adList.get(sectionName);
		Ad adToReturn = list.get(0);
		list.remove(0);
		list.add(adToReturn);
		return adToReturn;
	}

	/**
	 * Returns a namespace-aware parser reading the response body. It returns null if the factory
	 * fails or any step of opening the connection throws.
	 */
	protected XmlPullParser getUriXmlPullParser(String url) {
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException xppe) {
			Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", xppe);
			return null;
		}
		InputStream inputStream = null;
		URL completeURL = null;

		try {
			try {
				// A malformed URL leaves completeURL null, so openConnection throws and the outer
				// catch returns null.
				completeURL = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			connection = (HttpURLConnection) completeURL.openConnection();
			connection.setRequestProperty("User-Agent", "");
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();

			// A non-200 status leaves inputStream null before it is handed to setInput.
			if (connection.getResponseCode() == 200) {
				inputStream = connection.getInputStream();
			}
		} catch (Exception e) {
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
		try {
			parser.setInput(inputStream, null);
		} catch (Exception e) {
			parser = null;

		}
		return parser;
	}

	/**
	 * currentList and currentKey carry state between parse events. A section start opens a new
	 * list and key, each ad is appended to that list, and the section end stores the list under
	 * the key.
	 */
	private class ReadSourceXmlTask extends AsyncTask<String, Integer, Boolean> {

		String tag = "AdXmlTask";
		ArrayList<Ad> currentList;
		String currentKey;

		@Override
		protected Boolean doInBackground(String... urls) {

			XmlPullParser xpp = null;
			int eventType = -1;

			try {
				if (urls.length == 0) {
					Log.e(tag, "No urls");
					return false;
				}

				xpp = getUriXmlPullParser(urls[0]);
				// A null parser still yields true, so onPostExecute logs nothing for this case.
				if (xpp == null) {
					if (connection != null) {
						connection.disconnect();
					}
					return true;
				}
				try {
					eventType = xpp.getEventType();
				} catch (Exception e) {
				}

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {

						String tagName = "";
						try {
							tagName = xpp.getName();
						} catch (Exception e) {
						}

						// A new list replaces the current one. A section without a name attribute
						// keeps the previous section's key.
						if (tagName.equalsIgnoreCase("section")) {
							currentList = new ArrayList<Ad>();
							String attName;
							String attValue;
							int len = xpp.getAttributeCount();
							for (int i = 0; i < len; i++) {
								attName = xpp.getAttributeName(i);
								attValue = xpp.getAttributeValue(i);
								if (attName.equalsIgnoreCase("name")) {
									currentKey = attValue.toLowerCase(Locale.getDefault());
								}
							}

						} else if (tagName.equalsIgnoreCase("ad")) {

							// Defaults stand for any attribute the ad tag lacks. Attribute names
							// are matched ignoring case.
							String sourceP = "";
							String sourceL = "";
							String url = "";
							long timeout = 0;
							String background = "";
							String textColour = "";
							String headText = "";
							String skipText = "";
							Boolean external =  false;

							String attName;
							String attValue;

							int len = xpp.getAttributeCount();
							for (int i = 0; i < len; i++) {
								attName = xpp.getAttributeName(i);
								attValue = xpp.getAttributeValue(i);

								if (attName.equalsIgnoreCase("link")) {
									url = attValue;
								} else if (attName.equalsIgnoreCase("sourcelandscape")) {
									sourceL = attValue;
								} else if (attName.equalsIgnoreCase("sourceportrait")) {
									sourceP = attValue;
								} else if (attName.equalsIgnoreCase("timeout")) {
									// A value that is not a decimal int leaves the timeout at 0.
									try {
										timeout = Integer.parseInt(attValue);
									} catch (NumberFormatException e) {
									}
								} else if (attName.equalsIgnoreCase("background")) {
									background = attValue;
								} else if (attName.equalsIgnoreCase("textColor")) {
									textColour = attValue;
								} else if (attName.equalsIgnoreCase("head-text")) {
									headText = attValue;
								} else if (attName.equalsIgnoreCase("skip-text")) {
									skipText = attValue;
								} else if (attName.equalsIgnoreCase("external")) {
									// Only the value "1" marks an ad external, so "true" gives
									// false.
									external  = attValue.equalsIgnoreCase("1");
								}
							}

							// Appends to the list opened by the enclosing section tag.
							currentList.add(new Ad(sourceP, sourceL, url, timeout, background,textColour,headText,skipText, external));

						} else if (tagName.equalsIgnoreCase("showAfter")) {
							String attName;
							String attValue;
							int len = xpp.getAttributeCount();
							for (int i = 0; i < len; i++) {
								attName = xpp.getAttributeName(i);
								attValue = xpp.getAttributeValue(i);
								if (attName.equalsIgnoreCase("nArticles")) {
									// A count that is not a decimal int keeps the current one.
									try {
										showAdAfterArticles = Integer.parseInt(attValue);
									} catch (NumberFormatException e) {
									}
								}
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String tagName = "";
						try {
							tagName = xpp.getName();
						} catch (Exception e) {
						}
						// A later section with the same name replaces the earlier list in adList.
						if (tagName.equalsIgnoreCase("section")) {
							adList.put(currentKey, currentList);

						}
					}

					eventType = xpp.next();
				}
				// The connection is closed only after the whole document is read, because the
				// parser streams from it.
				connection.disconnect();
			} catch (XmlPullParserException ex) {
				return false;
			} catch (IOException ex) {
				return false;
			}
			return true;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Runs on the UI thread after doInBackground and only logs; it does not change the queue.
		 */
		protected void onPostExecute(Boolean result) {

			if (!result) {
				Log.d("Ad Queue", "Unable to retrieve ads");
			}
		}
	}
}
