/*
 * Stand-in for the app's server (mobile_content, tag_deals, deal) and for the feed hosts (YouTube,
 * Twitter, Photobucket, Google News, Yahoo, blogs, Flickr) and image hosts, none of which can be
 * reached here. One JDK HttpServer on 127.0.0.1, reached as the JVM's HTTP proxy
 * (http.proxyHost / http.proxyPort), so every http:// address the app names arrives here as an
 * absolute URI. It answers from files in a data folder:
 *   content/<app_name>.json   mobile_content?app_name=<app_name>, answered as it is
 *   deals/<deal_id>.json      one deal; "tags": [...] lists the keywords that tag_deals?tag= matches
 *   feeds/<host><path>        any other address; a file named <path>?<query> wins when it exists
 * A missing file, or any other app-server call, answers 404. The analytics addresses are https://
 * and are not served.
 */
package server;

import com.calrerel.common.util.HTTPUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class StandInServer implements HttpHandler {
	/** How long each answer takes, as over a real network; 0 answers at once. */
	public volatile int latencyMillis;
	private final File data;
	private final HttpServer server;
	private final ObjectMapper mapper = new ObjectMapper();

	public StandInServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Makes this server the JVM's HTTP proxy, so that every http:// host reaches it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			Thread.sleep(latencyMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getRawPath();
		Map<String, String> params = parse(uri.getRawQuery());
		URL app = new URL(HTTPUtil.BASE_URL);
		byte[] body;
		if (app.getHost().equals(host) && path.startsWith(app.getPath())) {
			body = answerApp(path.substring(app.getPath().length()), params);
		} else {
			File feed = new File(data, "feeds/" + host + path + "?" + uri.getRawQuery());
			body = load(feed.isFile() ? feed : new File(data, "feeds/" + host + path));
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		}
		exchange.close();
	}

	private byte[] answerApp(String api, Map<String, String> params) throws IOException {
		if ("mobile_content".equals(api)) {
			return load(new File(data, "content/" + params.get("app_name") + ".json"));
		} else if ("deal".equals(api)) {
			byte[] deal = load(new File(data, "deals/" + params.get("deal_id") + ".json"));
			return deal == null ? null : ("{\"success\": true, \"deal\": " + new String(deal, "UTF-8") + "}").getBytes("UTF-8");
		} else if ("tag_deals".equals(api)) {
			String tag = params.get("tag");
			StringBuilder deals = new StringBuilder();
			File[] files = new File(data, "deals").listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					Object tags = mapper.readValue(file, Map.class).get("tags");
					if (tags instanceof List && ((List<?>) tags).contains(tag)) {
						deals.append(deals.length() > 0 ? ", " : "").append(new String(load(file), "UTF-8"));
					}
				}
			}
			String label = mapper.writeValueAsString(tag);
			return ("{\"success\": true, \"apps\": {\"name\": " + label + ", \"shelves\": [{\"label\": " + label
					+ ", \"deals\": [" + deals + "]}]}}").getBytes("UTF-8");
		}
		return null;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static byte[] load(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
