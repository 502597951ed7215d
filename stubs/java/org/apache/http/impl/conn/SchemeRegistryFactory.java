// Stand-in: replaces httpclient 4.5's SchemeRegistryFactory, which a plain new DefaultHttpClient()
// asks for its http and https schemes. The original registers org.apache.http.conn.ssl.
// SSLSocketFactory, and android-all 15 carries an older class of that name that wins over
// httpclient's and does not implement SchemeSocketFactory, so every https request failed with
// IncompatibleClassChangeError. This one gives https the JDK's TLS sockets instead (the same
// factory as the AndroidHttpClient stand-in). Compiled with the app, so it comes before the jar.
package org.apache.http.impl.conn;

import android.net.http.AndroidHttpClient;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;

@SuppressWarnings("deprecation")
public final class SchemeRegistryFactory {

	private SchemeRegistryFactory() {
	}

	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new AndroidHttpClient.TlsSocketFactory()));
		return registry;
	}

	public static SchemeRegistry createSystemDefault() {
		return createDefault();
	}
}
