/*
 * JuxianStub: a stand-in for the Juxian (聚现) registration API, not the real server.
 * It is started with the Juxian token and id of the platform (the juxian_token and juxian_id of the parameter
 * juxian_api). A registration (GET with phone, id, name, token, jurong) is accepted when id is its id and
 * the token, Base64 of AES/ECB/PKCS5Padding with the key = the Juxian token less its first two characters,
 * decrypts to phone + id. Each phone gets an id of its own and every registration a new access token:
 * {"code":200,"result":{"id":..,"access_token":".."}}; anything else gets another code and a "message".
 */
package calberia.cms.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class JuxianStub {

	/** Starts the stand-in on 127.0.0.1:port (0: a free port); its register_url is http://127.0.0.1:PORT/register. */
	public static HttpServer start(int port, String juxianToken, String juxianId) throws IOException {
		Map<String, Integer> ids = new ConcurrentHashMap<String, Integer>();
		AtomicInteger next = new AtomicInteger(1000);
		SecureRandom random = new SecureRandom();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/register", ex -> {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String phone = q.getOrDefault("phone", "");
			JSONObject o = new JSONObject();
			if (phone.isEmpty() || !juxianId.equals(q.get("id"))) {
				o.put("code", 400).put("message", "phone为空或id不正确");
			} else if (!(phone + juxianId).equals(decrypt(juxianToken.substring(2), q.getOrDefault("token", "")))) {
				o.put("code", 401).put("message", "token校验失败");
			} else {
				byte[] b = new byte[16];
				random.nextBytes(b);
				o.put("code", 200).put("result", new JSONObject()
						.put("id", ids.computeIfAbsent(phone, p -> next.incrementAndGet()))
						.put("access_token", Base64.getUrlEncoder().withoutPadding().encodeToString(b)));
			}
			answer(ex, o.toString());
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	/** The plain text of the token; "" when it is not a cipher text of this key. */
	private static String decrypt(String key, String token) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(token)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** args: juxianToken juxianId [port]. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 2 ? Integer.parseInt(args[2]) : 0, args[0], args[1]);
		System.out.println("register_url: http://127.0.0.1:" + server.getAddress().getPort() + "/register");
	}
}
