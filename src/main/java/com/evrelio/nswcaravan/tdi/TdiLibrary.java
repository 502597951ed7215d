/*
 * Holds one library URL and the publications parsed from its XML. reload fetches the URL and walks
 * its item elements. An item without an index.html URL names a publication, reused when one with
 * that title already exists; an item with such a URL becomes an issue of the most recent
 * publication. refresh runs reload on an AsyncTask and then reflectively calls the delegate's
 * completion method, while refreshInline runs reload on the caller's thread. Publications build up
 * across reloads; nothing is removed.
 */
package com.evrelio.nswcaravan.tdi;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TdiLibrary implements Serializable {

	private static final long serialVersionUID = 2202934826480204741L;

	public String libraryUrl;
	public ArrayList<TdiPublication> publications;
	/**
	 * Set by getUriXmlPullParser and disconnected at the end of reload when non-null.
	 */
	private transient HttpURLConnection connection = null;
	/**
	 * Together with reciever, it is set through setCompletion and setDelegate and used only after
	 * an asynchronous refresh; both are transient.
	 */
	private transient Method completionMethod;
	private transient Object reciever;

	public TdiLibrary() {
		publications = new ArrayList<TdiPublication>();
	}

	public TdiLibrary(String url) {
		this.libraryUrl = url;
		publications = new ArrayList<TdiPublication>();
	}

	public void setDelegate(Object reciever) {
		this.reciever = reciever;
	}

	public void setCompletion(Method completion) {
		this.completionMethod = completion;
	}

	/**
	 * Titles are compared ignoring case, the same rule publicationWithTitle uses.
	 */
	public Boolean containsPublicationWithTitle(String publicationTitle) {
		Boolean ret = false;
		for (TdiPublication pub : this.publications) {
			if (pub.title.equalsIgnoreCase(publicationTitle)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public TdiPublication publicationWithTitle(String publicationTitle) {
		TdiPublication ret = null;
		for (TdiPublication pub : this.publications) {
			if (pub.title.equalsIgnoreCase(publicationTitle)) {
				ret = pub;
				break;
			}
		}
		return ret;
	}

	/**
	 * Returns immediately; the reload runs on an AsyncTask and the completion call follows on the
	 * UI thread.
	 */
	public void refresh(View viewToUpdate) {
		new ReadLibraryXMLTask().execute(this.libraryUrl);
	}

	/**
	 * Blocks on the network and makes no completion call.
	 */
	public void refreshInline() {
		this.reload(this.libraryUrl);
	}

	// Reloads the library in the background, then calls the completion method on the delegate
	private class ReadLibraryXMLTask extends AsyncTask<String, Integer, Long> {

		/**
		 * reload receives the varargs array directly, so only its first URL is used.
		 */
		@SuppressLint("SimpleDateFormat")
		@Override
		protected Long doInBackground(String... param) {
			return reload(param);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// Called only when both the method and the receiver are set. It is invoked with no
			// arguments, so the method must take no parameters; any exception from the call is
			// swallowed.
			if (completionMethod != null && reciever != null) {
				try {
					completionMethod.invoke(reciever, (Object[]) null);
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Returns 0 only when no URL is passed and 1 otherwise, whether or not fetching and parsing
	 * succeeded.
	 */
	private long reload(String... param) {
		Log.d("Library XML Parser: ", "Started");
		XmlPullParser parser;
		try {
			if (param.length == 0) {
				Log.e("TdiLibrary", "No URLS where sent");
				return 0;
			}
			parser = this.getUriXmlPullParser(param[0]);
			Log.d("Library XML Parser: ", "URL: " + param[0]);
			if (parser != null) {
				// Stays -1 if getEventType throws; -1 is not END_DOCUMENT, so the loop goes on to
				// parser.next.
				int eventType = -1;
				try {
					eventType = parser.getEventType();
				} catch (Exception e) {
				}

				TdiPublication currentPublication = null;

				// Open Doc
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tagName = "";
						Log.d("Library XML Parser: ", "TAG NAME:" + parser.getName().toString());
						try {
							tagName = parser.getName();
						} catch (Exception e) {
							Log.d("Problem in parser", e.toString());
						}

						if (tagName.equalsIgnoreCase("item")) {
							String TITLE = "";
							String URL = "";
							Date DATE = null;

							// Get publication name if present
							// Parse Attributes
							int len = parser.getAttributeCount();
							// Attributes are read in document order, so the blank-date rule below
							// sees sURL only when it comes before sDate.
							for (int i = 0; i < len; i++) {
								// Retrieve Attribute Data
								String attName = parser.getAttributeName(i);
								String attValue = parser.getAttributeValue(i);

								if (attName.equalsIgnoreCase("sTitle")) {
									TITLE = attValue;
								} else if (attName.equalsIgnoreCase("sURL")) {
									// A URL is kept only when it contains "index.html": it is cut
									// at the last occurrence and spaces become "%20", so "a
									// b/index.html" gives "a%20b/".
									if (attValue.contains("index.html")) {
										URL = attValue.substring(0, attValue.lastIndexOf("index.html"));
										URL = URL.replace(" ", "%20");
									}
								} else if (attName.equalsIgnoreCase("sDate")) {
									// A blank date after a URL gets a fixed default date, and a
									// blank date before any URL stays null. A date that fails to
									// parse is logged and also leaves DATE null.
									try {

										DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
										// Some issues will have blank date values
										if (attValue.equalsIgnoreCase("") && !URL.equalsIgnoreCase("")) {
											// If the date is blank and the issue has a URL, use a default date
											DATE = formatter.parse("2013-01-01");
										} else if (!attValue.equalsIgnoreCase("")) {
											// Non-blank values must match yyyy-MM-dd; anything
											// else throws ParseException.
											DATE = formatter.parse(attValue);
										}
									} catch (ParseException e) {
										if (attValue != null) {
											Log.e("ParseException", "Date Value: " + attValue);
										}
										Log.e("ParseException", "Exception retrieving date from library.xml");
									}

								}
							}

							// An item without a usable URL is a publication header: a new title
							// creates a publication, and a known title reuses the existing one so
							// that its issues are appended.
							if (URL.equalsIgnoreCase("")) {
								if (!this.containsPublicationWithTitle(TITLE)) {
									currentPublication = new TdiPublication(TITLE);
									this.publications.add(currentPublication);
								} else {
									currentPublication = this.publicationWithTitle(TITLE);
								}
							} else {
								// An item with a URL becomes an issue of the publication from the
								// latest header item; it takes that publication's title and the
								// color black.
								currentPublication.addIssue(TITLE, DATE, URL, currentPublication.title, "#000000");
							}
						}
						break;
					}// End of switch
					eventType = parser.next();
				}
			}
			// Disconnects the connection stored in the field by getUriXmlPullParser, if it got one.
			if (connection != null) {
				connection.disconnect();
			}
		} catch (XmlPullParserException | IOException e) {
		}
		// Parse and IO errors end the reload silently, and any publications and issues added
		// before the error remain.
		return 1;
	}

	/**
	 * Parser creation fails first, without opening a connection. The stream is read whatever the
	 * status code, and HttpURLConnection throws on getInputStream for error statuses, so such
	 * responses return null. On that path the connection stays in the field for reload to
	 * disconnect.
	 */
	protected XmlPullParser getUriXmlPullParser(String url) {
		XmlPullParser parser;
		try {
			// Create our XmlPullParser instance based on a factory.
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", e);
			return null;
		}
		try {
			URL completeURL = null;
			try {
				completeURL = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			connection = (HttpURLConnection) completeURL.openConnection();
			connection.setRequestProperty("User-Agent", "");
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			int response = connection.getResponseCode();
			Log.d("Response", String.valueOf(response));
			InputStream inputStream = connection.getInputStream();
			parser.setInput(inputStream, null);
			return parser;
		} catch (Exception e) {
			return null;
		}
	}
}
