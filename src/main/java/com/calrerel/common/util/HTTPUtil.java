package com.calrerel.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests. Parameters are URL-encoded: in the query for GET, in the body for POST.
 */
public class HTTPUtil {
	/** The app server. */
	public static final String BASE_URL = "http://www.calrerel.com/api/";

	public String request(String path, Map<String, String> params, String method, String secret) throws IOException {
		return request(path, params, method, secret, BASE_URL);
	}

	/**
	 * Fetches baseUrl + path and returns the body. Null values are left out, and a non-null secret
	 * is sent as the parameter "secret". A status outside 2xx throws.
	 */
	public String request(String path, Map<String, String> params, String method, String secret, String baseUrl)
			throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			appendParam(query, entry.getKey(), entry.getValue());
		}
		appendParam(query, "secret", secret);

		String url = baseUrl + path;
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod(method);
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = connection.getOutputStream();
				os.write(query.toString().getBytes("UTF-8"));
				os.close();
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			CacheUtil.CopyStream(is, body);
			is.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void appendParam(StringBuilder query, String key, String value) throws IOException {
		if (value != null) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
	}
}
