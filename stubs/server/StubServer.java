// Stand-in server: one small replacement for the publisher's servers (apps API, hubs content, image
// scalers, tracker and their static files), plain JDK, answering by Host header on 127.0.0.1:80
// (http) and :443 (https, key from stubs/work/keystore.p12). It works on the data under
// stubs/data/ and writes to stubs/work/. Run from the repo root: java stubs/server/StubServer.java
// (stubs/server.sh start|stop does this). See stubs/README.md.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	static final String API_KEY = "5f1c9a2e7b3d4c60";
	static final int PAGE = 6; // articles in a section's first page (the app asks for 6 more at a time)
	static final Path BASE = Paths.get(System.getProperty("stubs.dir", "stubs"));
	static final Path DATA = BASE.resolve("data"), WORK = BASE.resolve("work");

	static final Pattern APP = Pattern.compile("/rest/app/(\\w+)/(\\w+)/(\\w+)");
	static final Pattern TOKEN = Pattern.compile("/rest/devicetoken/createOrUpdate/app/([^/]+)");
	static final Pattern HUB = Pattern.compile("/(\\w+)");
	static final Pattern MORE = Pattern.compile("/(\\w+)/section/([^/]+)/articles/([^/]+)/(\\d+)");
	static final Pattern ARTICLE = Pattern.compile("/(\\w+)/section/([^/]+)/article/([^/]+)");

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(WORK);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.port", 80)), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("https.port", 443)), 0);
		char[] pass = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(WORK.resolve("keystore.p12").toFile())) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("stub server up on 127.0.0.1:" + http.getAddress().getPort() + " and :" + https.getAddress().getPort());
	}

	// ---- routing ----

	static void handle(HttpExchange ex) {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int status = 500;
		try {
			Matcher m;
			if (path.equals("/health")) {
				status = send(ex, 200, "text/plain", "ok");
			} else if (host.endsWith("api.example") && (m = APP.matcher(path)).matches()) {
				status = app(ex, q, m.group(1), m.group(2), m.group(3));
			} else if (host.endsWith("api.example") && (m = TOKEN.matcher(path)).matches()) {
				status = token(ex, q, m.group(1));
			} else if (host.endsWith("api.example") && path.equals("/rest/tracker/event")) {
				append("events.log", ex.getRequestURI().getRawQuery());
				status = json(ex, 200, "{\"success\":true}");
			} else if (host.equals("content.example") && (m = HUB.matcher(path)).matches()) {
				status = sections(ex, q, m.group(1));
			} else if (host.equals("content.example") && (m = MORE.matcher(path)).matches()) {
				status = more(ex, q, m.group(1), m.group(2), m.group(3), Integer.parseInt(m.group(4)));
			} else if (host.equals("content.example") && (m = ARTICLE.matcher(path)).matches()) {
				status = article(ex, q, m.group(1), m.group(2), m.group(3));
			} else if (host.contains("scaler") && path.equals("/imagescaler.php")) {
				status = image(ex, "png", q.get("src"), q.get("w"), q.get("h"));
			} else if (host.equals("www.publisher.example") && path.equals("/rest/apps/library")) {
				// an app's default library, by its URL scheme: data/<host>/rest/apps/library/<scheme>.xml
				status = file(ex, host, path + "/" + q.get("urlScheme") + ".xml", q);
			} else if (host.equals("validation-service.example") && path.equals("/rest/url/isValid")) {
				status = validation(ex, q.get("url"));
			} else if (host.equals("login.example") && path.equals("/rest/userLogin/login")) {
				status = login(ex, q.get("url"), q.get("publicationId"));
			} else {
				status = file(ex, host, path, q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "error: " + e);
			} catch (Exception ignored) {
			}
		} finally {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " host=" + host + " -> " + status);
			ex.close();
		}
	}

	// ---- apps API: profiles and other app data, each a file data/app/<kind>/<idType>-<value>.json ----

	@SuppressWarnings("unchecked")
	static int app(HttpExchange ex, Map<String, String> q, String kind, String idType, String value) throws Exception {
		if (!API_KEY.equals(q.get("apiKey"))) {
			return json(ex, 403, "{\"success\":false,\"message\":\"Invalid API key\"}");
		}
		Path f = DATA.resolve("app").resolve(kind).resolve(idType + "-" + value + ".json");
		if (!Files.exists(f)) {
			return json(ex, 200, "{\"success\":false,\"message\":\"No app found for " + idType + " " + value + "\"}");
		}
		Object doc = parse(read(f));
		Object data = doc instanceof Map ? ((Map<String, Object>) doc).get("data") : null;
		if (data instanceof Map && ((Map<String, Object>) data).get("previewEndDate") != null) {
			// the time left is counted from now to the end date, never below zero
			Map<String, Object> d = (Map<String, Object>) data;
			long left = Math.max(0, Long.parseLong(d.get("previewEndDate").toString()) - System.currentTimeMillis()) / 60000;
			d.put("previewDaysRemaining", left / 1440);
			d.put("previewHoursRemaining", left / 60 % 24);
			d.put("previewMinutesRemaining", left % 60);
		}
		return json(ex, 200, toJson(doc));
	}

	@SuppressWarnings("unchecked")
	static int token(HttpExchange ex, Map<String, String> q, String appId) throws Exception {
		if (!API_KEY.equals(q.get("apiKey"))) {
			return json(ex, 403, "{\"success\":false,\"message\":\"Invalid API key\"}");
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		Object token = null;
		try {
			token = ((Map<String, Object>) parse(body)).get("token");
		} catch (Exception e) {
		}
		if (!(token instanceof String) || ((String) token).isEmpty()) {
			return json(ex, 400, "{\"success\":false,\"message\":\"No token\"}");
		}
		append("tokens.log", appId + " " + body);
		return json(ex, 200, "{\"success\":true,\"message\":\"Device token saved\",\"data\":{\"token\":" + toJson(token) + "}}");
	}

	// ---- hubs: data/hubs/<hubId>.json holds the key, the layout and every section with all its items ----

	@SuppressWarnings("unchecked")
	static Map<String, Object> hub(String hubId) throws Exception {
		Path f = DATA.resolve("hubs").resolve(hubId + ".json");
		return Files.exists(f) ? (Map<String, Object>) parse(read(f)) : null;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Object o) {
		return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
	}

	static Map<String, Object> section(Map<String, Object> hub, String catId) {
		for (Map<String, Object> s : list(hub.get("sections"))) {
			if (String.valueOf(s.get("id")).equals(catId)) {
				return s;
			}
		}
		return null;
	}

	static String itemId(Map<String, Object> item) {
		for (String k : new String[] { "article_id", "item_id", "slide_id", "id" }) {
			if (item.get(k) != null) {
				return item.get(k).toString();
			}
		}
		return "";
	}

	// an item as a card in a list: everything but the article body
	static List<Object> cards(List<Map<String, Object>> items) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> item : items) {
			Map<String, Object> card = new LinkedHashMap<String, Object>(item);
			card.remove("bodyZ");
			out.add(card);
		}
		return out;
	}

	static Map<String, Object> rows(List<Map<String, Object>> items) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("items", cards(items));
		List<Object> rows = new ArrayList<Object>();
		rows.add(row);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("rows", rows);
		return out;
	}

	static boolean keyOk(Map<String, Object> hub, Map<String, String> q) {
		return String.valueOf(hub.get("appkey")).equals(q.get("appkey"));
	}

	static int sections(HttpExchange ex, Map<String, String> q, String hubId) throws Exception {
		Map<String, Object> hub = hub(hubId);
		if (hub == null) {
			return json(ex, 404, "{\"error\":\"Not found\"}");
		}
		if (!keyOk(hub, q)) {
			return json(ex, 403, "{\"error\":\"Invalid app key\"}");
		}
		List<Object> categories = new ArrayList<Object>();
		for (Map<String, Object> s : list(hub.get("sections"))) {
			List<Map<String, Object>> items = list(s.get("items"));
			Map<String, Object> c = new LinkedHashMap<String, Object>(s);
			c.remove("items");
			c.put("article_count", items.size());
			c.putAll(rows(items.subList(0, Math.min(PAGE, items.size()))));
			categories.add(c);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("categories", categories);
		out.put("layout", hub.get("layout"));
		return json(ex, 200, toJson(out));
	}

	static int more(HttpExchange ex, Map<String, String> q, String hubId, String catId, String lastId, int n) throws Exception {
		Map<String, Object> hub = hub(hubId);
		Map<String, Object> s = hub == null ? null : section(hub, catId);
		if (s == null) {
			return json(ex, 404, "{\"error\":\"Not found\"}");
		}
		if (!keyOk(hub, q)) {
			return json(ex, 403, "{\"error\":\"Invalid app key\"}");
		}
		List<Map<String, Object>> items = list(s.get("items"));
		int from = items.size();
		if (lastId.equals("00")) {
			from = 0;
		}
		for (int i = 0; i < items.size(); i++) {
			if (itemId(items.get(i)).equals(lastId)) {
				from = i + 1;
			}
		}
		return json(ex, 200, toJson(rows(items.subList(from, Math.min(items.size(), from + Math.min(n, 50))))));
	}

	static int article(HttpExchange ex, Map<String, String> q, String hubId, String catId, String id) throws Exception {
		Map<String, Object> hub = hub(hubId);
		Map<String, Object> s = hub == null ? null : section(hub, catId);
		if (s != null && !keyOk(hub, q)) {
			return json(ex, 403, "{\"error\":\"Invalid app key\"}");
		}
		// slideshare articles are asked for with an "s" after the id
		for (String want : new String[] { id, id.endsWith("s") ? id.substring(0, id.length() - 1) : id }) {
			for (Map<String, Object> item : s == null ? list(null) : list(s.get("items"))) {
				if (itemId(item).equals(want)) {
					Map<String, Object> out = new LinkedHashMap<String, Object>();
					out.put("item", item);
					return json(ex, 200, toJson(out));
				}
			}
		}
		return json(ex, 404, "{\"error\":\"Not found\"}");
	}

	// ---- images: a solid colour (from the source's hash) of the asked size; the source is not fetched ----

	static int image(HttpExchange ex, String format, String src, String w, String h) throws Exception {
		int width = num(w), height = num(h);
		if (width == 0 && height == 0) {
			width = 400;
			height = 300;
		} else if (height == 0) {
			height = width * 3 / 4;
		} else if (width == 0) {
			width = height * 3 / 4;
		}
		width = Math.max(1, Math.min(2048, width));
		height = Math.max(1, Math.min(2048, height));
		int hash = String.valueOf(src).hashCode();
		Color c = Color.getHSBColor((hash & 0xffff) / 65536f, 0.45f, 0.8f);
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return send(ex, 200, "image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- static files: data/<host>/<path>; a missing .png/.jpg is drawn like a scaled image ----

	static final Map<String, String> TYPES = new HashMap<String, String>();
	static {
		String[] t = { "html", "text/html", "htm", "text/html", "xml", "text/xml", "json", "application/json",
				"js", "application/javascript", "css", "text/css", "txt", "text/plain", "png", "image/png",
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "svg", "image/svg+xml",
				"mp3", "audio/mpeg", "mp4", "video/mp4", "pdf", "application/pdf" };
		for (int i = 0; i < t.length; i += 2) {
			TYPES.put(t[i], t[i + 1]);
		}
	}

	static int file(HttpExchange ex, String host, String rawPath, Map<String, String> q) throws Exception {
		String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
		if (path.endsWith("/")) {
			path += "index.html";
		}
		Path root = DATA.resolve(host).normalize();
		Path f = root.resolve(path.substring(1)).normalize();
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (f.startsWith(root) && Files.isRegularFile(f)) {
			return send(ex, 200, TYPES.getOrDefault(ext, "application/octet-stream"), Files.readAllBytes(f));
		}
		Matcher page = FLIPBOOK_PAGE.matcher(path);
		if (page.matches()) {
			return page(ex, page.group(1), Integer.parseInt(page.group(2)));
		}
		if (ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg")) {
			return image(ex, ext.equals("png") ? "png" : "jpg", host + path, q.get("w"), q.get("h"));
		}
		return send(ex, 404, "text/plain", "not found");
	}

	// A flipbook's missing page image: a portrait page (768x1024 large, half for tablets, a third for
	// phones, 96x128 thumbs) with its number written on it.
	static final Pattern FLIPBOOK_PAGE = Pattern.compile(".*/files/pages/(large|tablet|smartphone|thumbs)/(\\d+)\\.jpg");

	static int page(HttpExchange ex, String size, int n) throws Exception {
		int w = size.equals("large") ? 768 : size.equals("tablet") ? 384 : size.equals("smartphone") ? 256 : 96;
		BufferedImage img = new BufferedImage(w, w * 4 / 3, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(n * 0.13f % 1f, 0.25f, 0.95f));
		g.fillRect(0, 0, w, w * 4 / 3);
		g.setColor(new Color(40, 40, 60));
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, w / 3));
		String s = String.valueOf(n);
		g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, w * 2 / 3 + w / 9);
		g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, w / 12));
		g.drawString("Page " + n, (w - g.getFontMetrics().stringWidth("Page " + n)) / 2, w * 2 / 3 + w / 9 + w / 5);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return send(ex, 200, "image/jpeg", out.toByteArray());
	}

	// ---- flipbooks: template validation and the publication sign-in (data/login/users.json) ----

	// A flipbook is valid when its files URL has a data/bookinfo.xml under data/<host>/.
	static int validation(HttpExchange ex, String url) throws Exception {
		boolean valid = false;
		try {
			java.net.URI u = new java.net.URI(String.valueOf(url));
			Path root = DATA.resolve(u.getHost()).normalize();
			Path f = root.resolve(u.getPath().substring(1)).resolve("data/bookinfo.xml").normalize();
			valid = f.startsWith(root) && Files.isRegularFile(f);
		} catch (Exception e) {
		}
		return send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><urlValidationDTO><isValid>" + valid
				+ "</isValid><code>" + (valid ? 1 : 0) + "</code></urlValidationDTO>");
	}

	// publicationId is <password encrypted>:<user>; the cipher is the reader's: AES/ECB/PKCS5 keyed with the
	// first 16 bytes of the md5 hex of the publication's company id, in hex. The answers are the exact texts
	// the reader compares.
	@SuppressWarnings("unchecked")
	static int login(HttpExchange ex, String url, String publicationId) throws Exception {
		Map<String, Object> pubs = (Map<String, Object>) parse(read(DATA.resolve("login/users.json")));
		Map<String, Object> pub = (Map<String, Object>) pubs.get(String.valueOf(url));
		int colon = publicationId == null ? -1 : publicationId.indexOf(':');
		if (pub == null || colon < 0) {
			return json(ex, 404, "{\"message\":\"Unknown publication\"}");
		}
		String user = publicationId.substring(colon + 1), pass = null;
		try {
			byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(pub.get("companyId").toString().getBytes("UTF-8"));
			StringBuilder key = new StringBuilder();
			for (byte b : md5) {
				key.append(String.format("%02x", b));
			}
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key.substring(0, 16).getBytes("UTF-8"), "AES"));
			pass = new String(c.doFinal(java.util.HexFormat.of().parseHex(publicationId.substring(0, colon))), "UTF-8");
		} catch (Exception e) {
		}
		for (Map<String, Object> u : list(pub.get("users"))) {
			if (u.get("userName").equals(user) && u.get("password").equals(pass)) {
				if (Boolean.TRUE.equals(u.get("disabled"))) {
					return json(ex, 200, "{\"userLoginDTO\":{\"errorMessage\":\"Account Has Been Disabled For This User\",\"errorCode\":\"4\",\"status\":\"failure\"}}");
				}
				return json(ex, 200, "{\"userLoginDTO\":{\"statusMessage\":\"User Successfully Logged In\",\"userName\":" + toJson(user) + ",\"status\":\"success\"}}");
			}
		}
		return json(ex, 200, "{\"userLoginDTO\":{\"errorMessage\":\"Invalid Credentials Supplied\",\"errorCode\":\"3\",\"status\":\"failure\"}}");
	}

	// ---- helpers ----

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					String v = part.substring(eq + 1);
					try {
						v = URLDecoder.decode(v, "UTF-8");
					} catch (Exception e) {
					}
					q.putIfAbsent(part.substring(0, eq), v);
				}
			}
		}
		return q;
	}

	static String read(Path f) throws Exception {
		return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
	}

	static synchronized void append(String log, String line) throws Exception {
		Files.write(WORK.resolve(log), (System.currentTimeMillis() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static int json(HttpExchange ex, int status, String body) throws Exception {
		return send(ex, status, "application/json; charset=utf-8", body);
	}

	static int send(HttpExchange ex, int status, String type, String body) throws Exception {
		return send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static int send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		return status;
	}

	// ---- a small JSON reader and writer (maps keep their order) ----

	static Object parse(String s) {
		int[] p = { 0 };
		return value(s, p);
	}

	static Object value(String s, int[] p) {
		skip(s, p);
		char c = s.charAt(p[0]);
		if (c == '{' || c == '[') {
			boolean obj = c == '{';
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Object> arr = new ArrayList<Object>();
			p[0]++;
			skip(s, p);
			if (s.charAt(p[0]) == (obj ? '}' : ']')) {
				p[0]++;
			} else {
				while (true) {
					if (obj) {
						String k = (String) value(s, p);
						skip(s, p);
						p[0]++; // ':'
						map.put(k, value(s, p));
					} else {
						arr.add(value(s, p));
					}
					skip(s, p);
					if (s.charAt(p[0]++) != ',') {
						break;
					}
				}
			}
			return obj ? map : arr;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			p[0]++;
			for (char ch; (ch = s.charAt(p[0]++)) != '"';) {
				if (ch == '\\') {
					ch = s.charAt(p[0]++);
					if (ch == 'u') {
						ch = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
						p[0] += 4;
					} else if ("bfnrt".indexOf(ch) >= 0) {
						ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
					}
				}
				b.append(ch);
			}
			return b.toString();
		}
		int start = p[0];
		while (p[0] < s.length() && ",]} \t\r\n".indexOf(s.charAt(p[0])) < 0) {
			p[0]++;
		}
		String t = s.substring(start, p[0]);
		if (t.equals("true") || t.equals("false")) {
			return Boolean.valueOf(t);
		}
		if (t.equals("null")) {
			return null;
		}
		return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
	}

	static void skip(String s, int[] p) {
		while (Character.isWhitespace(s.charAt(p[0]))) {
			p[0]++;
		}
	}

	@SuppressWarnings("unchecked")
	static String toJson(Object o) {
		StringBuilder b = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
				b.append(b.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			}
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (o instanceof List) {
			for (Object v : (List<Object>) o) {
				b.append(b.length() == 0 ? "[" : ",").append(toJson(v));
			}
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			return b.append('"').toString();
		}
		return String.valueOf(o);
	}
}
