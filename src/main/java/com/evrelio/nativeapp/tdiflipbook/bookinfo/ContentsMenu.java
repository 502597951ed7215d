/*
 * Reads a contents XML file, from a web address or a local path, into a tree of ContentsItem
 * objects. The constructor only stores the address. parse opens it through getUriXmlPullParser,
 * walks the pull events, nests items by tag depth with a stack, and then sets the flag that
 * isReady reports. An HTTP client opened for a web address is kept in a field so parse can close
 * it after the response stream has been read.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContentsMenu {
	private final String TAG = "ContentsMenu";
	private String menuFileUrl;
	/**
	 * Holds only top-level items; nested ones hang off their parents' child lists.
	 */
	private ArrayList<ContentsItem> items;
	/**
	 * Holds the open ancestors of the item being read, with the innermost on top.
	 */
	private Stack<ContentsItem> itemStack;
	private boolean isReady;
	/**
	 * The item whose tag is open; after an end tag it is that item's parent, or the last finished
	 * top-level item.
	 */
	ContentsItem current;

	private transient AndroidHttpClient mHttpClient;

	public ContentsMenu(String flipbookfilesUrl) {
		menuFileUrl = flipbookfilesUrl;
		items = new ArrayList<ContentsItem>();
		itemStack = new Stack<ContentsItem>();
	}

	public ArrayList<ContentsItem> getItems() {
		return items;
	}

	public boolean isReady() {
		return isReady;
	}

	/**
	 * items is never cleared, so each call appends to what earlier calls read. A parse error
	 * returns early and leaves isReady false with the items read so far. A file that cannot be
	 * opened still ends with isReady true and no items.
	 */
	public void parse() {
		XmlPullParser parser = getUriXmlPullParser(menuFileUrl);

		if (parser != null) {
			int eventType = -1;

			try {
				eventType = parser.getEventType();
			} catch (Exception e) {

			}

			String name;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				try {

					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						switch (name) {
						// Example: for a with b inside it, then c, the start of b pushes a. The
						// end of b pops a, adds b as its child and makes a current again. The end
						// of a finds the stack empty and adds a to items. The start of c does not
						// push a, because items already holds it.
						case "value047": 
							// An open item becomes the parent of the nested ones until its end tag
							if (this.current != null && !items.contains(this.current)) {
								itemStack.add(this.current);
							}
							String title = parser.getAttributeValue(null, "value048");
							String pageNumberText = parser.getAttributeValue(null, "value050");
							// A missing page counts as blank, and text that is neither a number
							// nor a link leaves page 1, as blank does
							if (pageNumberText == null) {
								pageNumberText = "";
							}
							int pgNumber = 1;
							if (!pageNumberText.equalsIgnoreCase("") && !pageNumberText.equalsIgnoreCase(" ")) {
								if (!pageNumberText.contains("http")) {
									try {
										pgNumber = Integer.parseInt(pageNumberText.trim());
									} catch (NumberFormatException e) {
									}
								}	
							}
							// Only web links are kept as the item's url
							if (!pageNumberText.contains("http") || pageNumberText.equalsIgnoreCase("")) {
								pageNumberText = null;
							}
							ContentsItem c = new ContentsItem(title, pgNumber, pageNumberText);
							this.current = c;
							break;
						default:
							break;
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						switch (name) {
						case "value047":
							if (itemStack.size() > 0) {
								ContentsItem c = itemStack.pop();
								c.addChild(this.current);
								this.current = c;
							} else {
								items.add(this.current);
							}
							break;
						}
						break;
					}
					eventType = parser.next();
				} catch (Exception ex) {
					Log.e(TAG, "Problem parsing menu file");
					ex.printStackTrace();
					if (mHttpClient != null) {
						mHttpClient.close();
					}
					return;
				}
			}
		}
		if (mHttpClient != null) {
			mHttpClient.close();
		}
		isReady = true;
	}

	protected XmlPullParser getUriXmlPullParser(String url) {
		XmlPullParser xmlParser = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xmlParser = factory.newPullParser();
		} catch (XmlPullParserException xppe) {
			Log.d("getUriXmlPullParser", "Unable to create XmlPullParser", xppe);
			return null;
		}

		InputStream stream = null;

		// Any address that contains http anywhere is fetched over the network; everything else is
		// opened as a file path.
		if (url.contains("http")) {
			try {
				HttpGet httpGet = new HttpGet(url);
				// Kept in the field rather than closed here, because closing the client would end
				// the response stream the parser still has to read.
				mHttpClient = AndroidHttpClient.newInstance("Android");
				HttpResponse response = mHttpClient.execute(httpGet);
				Log.d("Response", response.getStatusLine().toString());

				// On any status other than 200 the stream stays null when it is handed to
				// setInput.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity getResponseEntity = response.getEntity();

					if (getResponseEntity != null) {
						stream = getResponseEntity.getContent();
					}
				}

			} catch (Exception e) {
				if (mHttpClient != null) {
					mHttpClient.close();
				}
				return null;
			}
		} else {
			try {
				File file = new File(url);
				stream = new FileInputStream(file);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				return null;
			}
		}

		try {
			xmlParser.setInput(stream, null);
		} catch (Exception ex) {
			if (mHttpClient != null) {
				mHttpClient.close();
			}
			return null;
		}

		return xmlParser;
	}
}
