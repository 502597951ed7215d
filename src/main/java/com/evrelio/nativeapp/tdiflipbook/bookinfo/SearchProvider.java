/*
 * Loads the text of each page element from a search XML file, fetched over HTTP or read from a
 * local path, into a list in memory, and then answers case-insensitive searches over that list.
 * parse must run first: until it succeeds, isReady is false and findStringInData has nothing to
 * scan. The HTTP client is kept in a field from the moment getUriXmlPullParser opens the stream
 * until parse closes it.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchProvider {
	private final String TAG = "SearchProvider";
	private transient AndroidHttpClient mHttpClient;
	/**
	 * One string per page element in document order; index 0 is page 1.
	 */
	private List<String> pageData;
	private boolean providerIsReady;
	private String searchFileUrl;

	public SearchProvider(String flipbookFilesUrl) {
		searchFileUrl = flipbookFilesUrl;
		pageData = new ArrayList<String>();
		providerIsReady = false;
	}

	public boolean isReady() {
		return providerIsReady;
	}

	/**
	 * Gives at most one result per page, in page order, using only the first match. An empty term
	 * matches every page, and each snippet is then the whole page text.
	 */
	public List<SearchResult> findStringInData(String searchTerm) {
		List<SearchResult> result = new ArrayList<SearchResult>();
		// quote makes characters such as a dot or a bracket match literally.
		Pattern pattern = Pattern.compile(Pattern.quote(searchTerm), Pattern.CASE_INSENSITIVE);

		for (int i = 0; i < pageData.size(); i++) {
			String data = pageData.get(i);

			Matcher matcher = pattern.matcher(data);

			if (matcher.find()) {
				// Snippet starts up to 20 characters before the term
				int snipitStart = data.indexOf(searchTerm);
				// Example: a term found at index 50 gives a snippet from index 30 to the end of
				// the page, and one at index 5 starts at 0. indexOf is case-sensitive, so a match
				// that differs only in case gives -1 and the snippet is the whole text.
				snipitStart -= 20;

				if (snipitStart < 0) {
					snipitStart = 0;
				}

				String snipit = data
						.substring(snipitStart);

				SearchResult searchResult = new SearchResult(snipit, i + 1);

				result.add(searchResult);
			}
		}

		return result;
	}

	public void parse() {
		XmlPullParser parser = getUriXmlPullParser(searchFileUrl);

		if (parser != null) {
			int eventType = -1;

			try {
				eventType = parser.getEventType();
			} catch (Exception e) {

			}

			String name = "";

			try {
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName();
						switch (name) {
						case "page":
							// nextText reads the element's text and leaves the parser on its end
							// tag. A page element with child elements makes it throw, which ends
							// parsing with the provider not ready.
							String current = parser.nextText().toString();

							pageData.add(current);
							break;
						}
						break;
					case XmlPullParser.END_TAG:
						switch (name) {
						case "page":
							break;
						}
						break;
					}
					eventType = parser.next();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Problem parsing search file");
				if (mHttpClient != null) {
					mHttpClient.close();
				}
				return;
			}
		}
		if (mHttpClient != null) {
			mHttpClient.close();
		}
		// Without a search file there is no data to search: the provider is not ready
		providerIsReady = parser != null;
	}

	/**
	 * Opens the address the same way as the contents menu: an address containing http is fetched
	 * with a GET, and anything else is opened as a file. A failure to create the parser, fetch the
	 * address, open the file or set the input returns null.
	 */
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

		if (url.contains("http")) {
			try {
				HttpGet httpGet = new HttpGet(url);
				mHttpClient = AndroidHttpClient.newInstance("Android");
				HttpResponse response = mHttpClient.execute(httpGet);
				Log.d("Response", response.getStatusLine().toString());

				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity getResponseEntity = response.getEntity();

					if (getResponseEntity != null) {
						stream = getResponseEntity.getContent();
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "Problem downloading search file: " + e.getMessage());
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

	/**
	 * An inner non-static class, so each result is created through a SearchProvider instance;
	 * pageNumber counts from 1.
	 */
	public class SearchResult {
		public String snippit;
		public int pageNumber;

		public SearchResult(String s, int p) {
			pageNumber = p;
			snippit = s;
		}
	}
}
