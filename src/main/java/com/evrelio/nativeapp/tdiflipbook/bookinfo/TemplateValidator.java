/*
 * Asks a remote validation service whether an issue address is valid and turns its text reply into
 * a boolean; a failed call or an empty reply counts as valid.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TemplateValidator {

	public static boolean isMagazineValid(String issueUrl) {

		URL url;
		String result = "";
		HttpURLConnection conn = null;
		InputStream is = null;
		BufferedReader rd = null;

		try {
			url = new URL("https://validation-service.example/rest/url/isValid?url=" + issueUrl);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			is = conn.getInputStream();
			rd = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = rd.readLine()) != null) {
				// Lines are joined without separators, so the reply is matched as one string.
				result += line;
			}

			// The service's own answer decides below. One from another host, after a redirect,
			// passes, as a failed call does
			boolean valid = url.getHost().equals(conn.getURL().getHost());

			if (!valid) {
				return true;
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
			try {
				if (is != null) {
					is.close();
				}
				if (rd != null) {
					rd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// The reply counts as valid only when it contains both the isValid element with true and
		// the code element with 1; isValid true with code 0 gives false.
		if (result == "") {
			return true;
		} else if (result.indexOf("<isValid>true</isValid>") != -1 && result.indexOf("<code>1</code>") != -1) {
			return true;
		} else {
			return false;
		}
	}

}
