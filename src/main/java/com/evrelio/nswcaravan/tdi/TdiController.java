/*
 * Keeps a list of TdiLibrary objects, unique by URL ignoring case, and drives their loading.
 * readOfflineXML fetches an XML listing on a background task and adds, with a refresh, each string
 * that follows a "library" key; on success it then refreshes every library with the stored view.
 * refreshLibrariesAsync first asks a fixed REST endpoint for a default library and adds it without
 * a refresh. It then reloads every library on the same background thread before updating whichever
 * grid or pager is visible. The refresh flag is cleared by each of the three refresh methods and
 * set only by setNeedsRefresh.
 */
package com.evrelio.nswcaravan.tdi;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.ui.HubsArticleViewFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TdiController implements Serializable {

	private static final long serialVersionUID = 5436871136202947290L;

	/**
	 * Holds the connection opened by getUriXmlPullParser so that ReadOfflineXMLTask can disconnect
	 * it after parsing; being transient, it is not serialized.
	 */
	private transient HttpURLConnection connection = null;
	/**
	 * Libraries in insertion order; addLibrary never adds a second entry whose URL matches an
	 * existing one ignoring case.
	 */
	public ArrayList<TdiLibrary> libraries;
	/**
	 * View captured by readOfflineXML and handed to each library's refresh by refreshLibraries;
	 * transient, so it is null after deserialization until readOfflineXML runs again.
	 */
	private transient View viewRef;
	/**
	 * Null until setNeedsRefresh sets it true or a refresh method sets it false.
	 */
	private Boolean refresh;
	/**
	 * Library URL taken from the default-library response, or null when that text contains "null".
	 */
	private String defaultLibrary;

	public TdiController() {
		libraries = new ArrayList<TdiLibrary>();
	}

	/**
	 * The network check and the dialog run on the caller's thread; only the download and parse run
	 * in ReadOfflineXMLTask, so this returns before any library is added.
	 */
	public void readOfflineXML(String url, Context ctx, View inView) {

		viewRef = inView;
		if (AppDetails.isNetworkAvailable(ctx)) {

			// start parsing the libraries
			Log.d("URL:", url);
			// String.replace rewrites every occurrence of the token, not only a leading one.
			String fixedURL = url.replace("tdiapps2380", "http://");
			Log.d("TdiController", "Launching Task");
			new ReadOfflineXMLTask().execute(fixedURL);

		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
			adb.setTitle(R.string.network_error_title);
			String message = ctx.getResources().getString(R.string.network_error_message1) + "\n"
					+ ctx.getResources().getString(R.string.network_error_message2);
			adb.setMessage(message);
			adb.show();
		}
	}

	// 'refresh' getter
	public Boolean needsRefresh() {
		// Unboxing this result before either setter has run throws, because the field starts as
		// null.
		return refresh;
	}

	// 'refresh' setter
	public void setNeedsRefresh() {
		refresh = true;
	}

	/**
	 * Walks every publication of every library and pauses all of its issues through
	 * TdiPublication.pauseAllIssues.
	 */
	public void pauseAll() {
		for (TdiLibrary lib : this.libraries) {
			for (TdiPublication pub : lib.publications) {
				pub.pauseAllIssues();
			}
		}
	}

	/**
	 * Flattens the publications in library order, then publication order; the returned list is new
	 * but the publication objects inside it are shared with the libraries.
	 */
	public ArrayList<TdiPublication> getPublications() {
		ArrayList<TdiPublication> allPubs = new ArrayList<TdiPublication>();
		for (TdiLibrary lib : this.libraries) {
			allPubs.addAll(lib.publications);
		}
		return allPubs;
	}

	/**
	 * Linear search that returns the first library whose URL matches ignoring case, or null when
	 * none does.
	 */
	public TdiLibrary libraryExists(String url) {
		TdiLibrary ret = null;
		Iterator<TdiLibrary> itor = this.libraries.iterator();
		while (itor.hasNext()) {
			TdiLibrary currElm = itor.next();
			if (currElm.libraryUrl.equalsIgnoreCase(url)) {
				ret = currElm;
				break;
			}
		}
		return ret;
	}

	/**
	 * A new URL is appended and refreshed only when shouldRefresh is true. A URL already present,
	 * even with different case, is not added again, and only its refresh is started. Both
	 * refreshes pass a null view.
	 */
	public void addLibrary(String url, Boolean shouldRefresh) {
		TdiLibrary tmp = this.libraryExists(url);
		if (tmp == null) {
			tmp = new TdiLibrary(url);
			this.libraries.add(tmp);
			if (shouldRefresh) {
				tmp.refresh(null);
			}
		} else {
			// If we have it already, just refresh it
			if (shouldRefresh) {
				tmp.refresh(null);
			}
		}
	}

	/**
	 * Starts one asynchronous ReadLibraryXMLTask per library and returns at once.
	 */
	public void refreshLibraries() {
		this.refresh = false;
		for (TdiLibrary lib : this.libraries) {
			lib.refresh(viewRef);
		}
	}

	/**
	 * Reloads each library on the calling thread, blocking on the network for each in turn, so it
	 * must run off the main thread as refreshTask does.
	 */
	public void refreshLibrariesInline() {
		this.refresh = false;
		for (TdiLibrary lib : this.libraries) {
			lib.refreshInline();
		}
	}

	/**
	 * Creates and returns a new XmlPullParser instance based off data returned
	 * from the specified URL.
	 * 
	 * @param url
	 *            The URL of the XML data to return a parser for.
	 * @return XmlPullParser instance for <code>url</code> or null if unable
	 *         to create one.
	 */
	protected XmlPullParser getUriXmlPullParser(String url) {
		// The namespace-aware parser is built first, so a parser factory failure returns null
		// before any connection is opened.
		try {
			// Create our XmlPullParser instance based on a factory.
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			final XmlPullParser parser = factory.newPullParser();

			URL completeURL = null;
			InputStream inputStream = null;
			try {
				completeURL = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// A malformed URL leaves completeURL null, so openConnection throws and the generic
			// catch returns null.
			connection = (HttpURLConnection) completeURL.openConnection();
			connection.setRequestProperty("User-Agent", "");
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			int response = connection.getResponseCode();
			// Only a 200 response supplies a stream; for any other code inputStream stays null and
			// is still passed to setInput, whose failure returns null.
			if (response == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
			}

			try {
				// Provide our parser with the XML data.
				parser.setInput(inputStream, null);
			} catch (Exception ex) {
				return null;
			}

			return parser;
		} catch (XmlPullParserException e) {
			// If for some reason we are unable to create our parser, log a
			// debug message and return null.
			Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
			return null;
		} catch (Exception e) {
			// Only the generic branch disconnects; on success the connection stays open in the
			// field for the caller to close.
			if (connection != null) {
				connection.disconnect();
			}
			return null;
		}
	}

	// Refresh in background and update the homescreen when done
	public void refreshLibrariesAsync() {
		// The flag is cleared before the task starts, so needsRefresh reports false while the
		// reload is still running.
		this.refresh = false;
		new refreshTask().execute("");
	}

	private class refreshTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Runs on a background thread: loads the default library, then reloads every library
		 * inline. It reports true when at least one library exists, counting one just added by
		 * getDefaultLibrary.
		 */
		@Override
		protected Boolean doInBackground(String... postParams) {

			getDefaultLibrary();
			refreshLibrariesInline();

			return libraries.size() > 0;
		}

		/**
		 * Runs on the UI thread. A visible article fragment gets its grid redrawn only in flipbook
		 * mode; otherwise a visible home screen gets its pager redrawn when the pager is shown.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {

				// reload the grid view
				if (AppDetails.hubsArticleFragment != null && AppDetails.hubsArticleFragment.isVisible()) {
					// only reload grid view if in flipbook mode
					if (HubsArticleViewFragment.flipbookMode) {
						AppDetails.evrelioGridAdapter.notifyDataSetChanged();
					}
				} else if (AppDetails.homeScreenFragment != null && AppDetails.homeScreenFragment.isVisible()) {

					// Tell the pager to reload
					if (AppDetails.showPager && AppDetails.pagerAdatper != null) {
						AppDetails.pagerAdatper.notifyDataSetChanged();
					}
				}
				
				// only when no section is being loaded
				if(AppDetails.hubsController == null || !AppDetails.hubsController.isWorking()){
					Log.i("TdiController", "Hiding homescreen spinner, post library refresh");
					if (AppDetails.hubsCode != null && !AppDetails.hubsCode.equalsIgnoreCase("") && !AppDetails.hubsCode.equalsIgnoreCase(" ") || AppDetails.pagerAdatper != null && AppDetails.pagerAdatper.pages.size()==1) {
					}
				}
			} else {
				// No libraries and no hubs code: display an error to the user.
				if (AppDetails.hubsCode == null || AppDetails.hubsCode.equalsIgnoreCase(" ")
						|| AppDetails.hubsCode.equalsIgnoreCase("")) {
					// Reached only when no library exists and the hubs code is null, empty or a
					// single space.
					AppDetails.homeScreenFragment.showErrorDialog("There is no content available for this app", "Oh No!");
				}
			}
		}
	}

	// Reads the offline XML and adds the libraries it lists
	private class ReadOfflineXMLTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * For each "key" tag, the text sets currentKey: "library" gives LIBRARY, "publication"
		 * gives PUBLICATION, any other text gives ISSUE. A later "string" tag acts only under
		 * LIBRARY. For example, <key>library</key><string>U</string> calls addLibrary(U, true),
		 * which starts that library's own asynchronous refresh.
		 */
		@Override
		protected Boolean doInBackground(String... param) {

			XmlPullParser parser;
			try {
				parser = getUriXmlPullParser(param[0]);
				if (parser == null) {
					return false;
				}
				int eventType;
				eventType = parser.getEventType();
				KEY currentKey = null;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG: {
							String tagName = parser.getName();
							if (!tagName.equalsIgnoreCase("key")) {
								if (tagName.equalsIgnoreCase("string")) {
									String libraryURL;
									// Moves from the start tag to its text event so that getText
									// returns the tag's content.
									parser.next();
									switch (currentKey) {
										case LIBRARY:
											libraryURL = parser.getText();
											addLibrary(libraryURL, true);
											break;
										default:
											break;
									}
								}
								// Key
							} else {
								parser.next();
								if (parser.getText().equalsIgnoreCase("library")) {
									currentKey = KEY.LIBRARY;
								} else if (parser.getText().equalsIgnoreCase("publication")) {
									currentKey = KEY.PUBLICATION;
								} else {
									currentKey = KEY.ISSUE;
								}
							}
							break;
						}
					}
					eventType = parser.next();
				}

				// Reached only after a full parse; an XML or IO exception returns false without
				// disconnecting.
				connection.disconnect();

			} catch (XmlPullParserException | IOException e) {
				return false;
			}

			return true;
		}

		/**
		 * On success every library is refreshed again with viewRef, including those that
		 * addLibrary has just refreshed with a null view.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.i("TdiController", "Pull Succeeded");
				refreshLibraries();
			}
			Log.i("TdiController", "Pull Failed");
		}
	}

	/**
	 * Records which key text came before the current string tag; only LIBRARY leads to an action.
	 */
	enum KEY {
		LIBRARY,
		PUBLICATION,
		ISSUE
	}

	private class libraryFinder extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Runs getDefaultLibrary off the UI thread; onPostExecute does nothing with the result.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			return getDefaultLibrary();
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}

	/**
	 * Fetches the default library for the fixed scheme token and reads the whole body into one
	 * string. It drops a fixed prefix, then takes the text of the first libraryfile element and
	 * adds it as a library without refreshing it. It returns true whenever the request ends
	 * without an exception, including non-200 responses and responses that name no library.
	 */
	private boolean getDefaultLibrary() {

		boolean success = false;
		if ("tdiapps2380".equalsIgnoreCase("publisherapp://")) {
			return false;
		} else {

			Log.d("Custom App", "loading default library");

			URL completeURL = null;
			try {
				try {
					completeURL = new URL("https://www.publisher.example/rest/apps/library?urlScheme="
							+ "tdiapps2380");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}

				// This local variable shadows the connection field, so the field is left
				// unchanged.
				HttpURLConnection connection = (HttpURLConnection) completeURL.openConnection();
				StringBuilder stringbuilder = new StringBuilder();
				connection.setRequestProperty("User-Agent", "publisher-hubs-app");
				connection.setRequestProperty("Content-Type", "text/xml");

				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				// Did we get a success response code?
				int statusCode = connection.getResponseCode();
				if (statusCode == 200) {

					Log.d("Request Status", "OK");

					InputStream inputStream = connection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String line;
					// readLine strips line breaks, so the lines are joined with no separator.
					while ((line = reader.readLine()) != null) {
						stringbuilder.append(line);
					}

					String responseText = stringbuilder.toString();
					connection.connect();
					Log.d("Response content: ", responseText);
					// Drops the first 38 characters before parsing; a response shorter than that
					// throws, and the method returns false.
					responseText = responseText.substring(38, responseText.length());

					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					int eventType;
					boolean done = false;
					eventType = xpp.getEventType();

					xpp.setInput(new StringReader(responseText));
					// The loop stops at the first libraryfile start tag, at the end of a
					// libraryFile element, or at the end of customAppLibraryFileDTO.
					while (eventType != XmlPullParser.END_DOCUMENT && !done) {
						// getName is null for non-tag events, but it is only dereferenced in the
						// two tag cases.
						String tagname = xpp.getName();
						switch (eventType) {
							case XmlPullParser.START_TAG:
								if (tagname.equalsIgnoreCase("libraryfile")) {
									defaultLibrary = xpp.nextText().toString();
									// Any text that contains "null" clears the value, so no
									// default library is added.
									if (defaultLibrary.contains("null")) {
										defaultLibrary = null;
									}
									done = true;
								}
								break;
							case XmlPullParser.END_TAG:
								if (tagname.equalsIgnoreCase("libraryFile")) {
									done = true;
								} else if (tagname.equalsIgnoreCase("customAppLibraryFileDTO")) {
									done = true;
								}
								break;
						}
						eventType = xpp.next();
					}

					Log.d("METHOD END: ", "Ended request & parse");

					// add default library if it exists
					if (defaultLibrary != null) {
						// Added without a refresh; refreshTask reloads it inline straight
						// afterwards along with the others.
						addLibrary(defaultLibrary, false);
					}
				} else {
					Log.d("Request Status", "Not OK");
					connection.connect();
				}

				// Also reached for non-200 responses, so success means only that no exception was
				// thrown.
				success = true;

			} catch (Exception e) {
				Log.d("Err getting DefaultLib", e.toString());
			}

		}
		return success;
	}
}
