/*
 * Sends JSON by POST over http or https with HttpURLConnection and returns the reply body decoded
 * as UTF-8.
 */
package calberia.cms.publish;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * HpUtil.getHPMsg 用的 http/https 请求；https 用 JVM 默认的信任证书.
 */
public class HttpsUtil {

	/** 把 JSON 文本 POST 到 url，返回应答正文；应答不是 2xx 时抛出 IOException. */
	public static String post(String url, String json) throws KeyManagementException,
			NoSuchAlgorithmException, IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			// Passing nulls to init selects the JVM's default key managers, trust managers and
			// random source, and each call builds a new context.
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
		}
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		// The body is written and its stream closed before getInputStream asks for the reply.
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			// The whole reply is held in memory. readAllBytes requires Java 9 or later.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
