// Stand-in: a small replacement for android.net.http.AndroidHttpClient, which android-all 15 no
// longer carries. Only the members the app calls, built on httpclient's DefaultHttpClient (made
// from params: HttpClientBuilder fails at run time beside android-all's old org.apache.http
// classes). Like the platform class it does not follow redirects (the callers follow one 301
// themselves), times out after 60 s and sends the given user agent. Its pooled connection manager
// lets the same client run a second request while the first response is still open.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	private static final int TIMEOUT = 60 * 1000;
	private final DefaultHttpClient delegate;

	private AndroidHttpClient(HttpParams params) {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", 443, new TlsSocketFactory()));
		delegate = new DefaultHttpClient(new PoolingClientConnectionManager(schemes), params);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(params);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}

	/**
	 * https without android-all's old org.apache.http.conn.ssl classes: the JDK's TLS sockets
	 * (default trust store) with host name checking. Also used by the SchemeRegistryFactory
	 * stand-in, so that a plain new DefaultHttpClient() reaches https hosts too.
	 */
	public static class TlsSocketFactory implements SchemeLayeredSocketFactory {

		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		public Socket connectSocket(Socket sock, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
				throws IOException {
			Socket s = sock != null ? sock : new Socket();
			if (local != null) {
				s.bind(local);
			}
			s.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			s.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			String host = remote instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
			return s instanceof SSLSocket ? s : createLayeredSocket(s, host, remote.getPort(), params);
		}

		public boolean isSecure(Socket sock) {
			return true;
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			SSLSocket s = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters p = s.getSSLParameters();
			p.setEndpointIdentificationAlgorithm("HTTPS");
			s.setSSLParameters(p);
			s.startHandshake();
			return s;
		}
	}
}
