/*
 * ObjectStoreStub: a stand-in for the OpenStack-style object store that HpUtil copies to (a token service
 * and a Swift-like store), not the real server. It issues tokens only for the tenant, user and password it
 * is started with (others get 401) and keeps containers as folders and objects as files under a folder;
 * container and object requests need a token it issued.
 */
package calberia.cms.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ObjectStoreStub {

	/**
	 * Starts the store on 127.0.0.1:port (0 = a free port). Tokens: POST /v2.0/tokens; store:
	 * /v1/AUTH_tenant/container[/object] (PUT, GET).
	 */
	public static HttpServer start(int port, String tenant, String user, String password, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Set<String> tokens = ConcurrentHashMap.newKeySet();
		String prefix = "/v1/AUTH_" + tenant + "/";
		server.createContext("/v2.0/tokens", ex -> {
			JSONObject auth = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getJSONObject("auth");
			JSONObject credentials = auth.getJSONObject("passwordCredentials");
			if (!tenant.equals(auth.optString("tenantName")) || !user.equals(credentials.optString("username"))
					|| !password.equals(credentials.optString("password"))) {
				reply(ex, 401, "wrong tenant or credentials".getBytes());
				return;
			}
			// Tokens are random and never expire here, and the reply holds only the token id and
			// the catalog.
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + prefix.substring(0, prefix.length() - 1);
			JSONObject endpoint = new JSONObject().put("publicURL", url);
			JSONObject store = new JSONObject().put("type", "object-store").put("endpoints", new JSONArray().put(endpoint));
			JSONObject access = new JSONObject().put("token", new JSONObject().put("id", token))
					.put("serviceCatalog", new JSONArray().put(store));
			reply(ex, 200, new JSONObject().put("access", access).toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext(prefix, ex -> {
			String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
			if (token == null || !tokens.contains(token)) {
				reply(ex, 401, "bad token".getBytes());
				return;
			}
			String path = ex.getRequestURI().getPath().substring(prefix.length());
			int slash = path.indexOf('/');
			File container = new File(folder, slash < 0 ? path : path.substring(0, slash));
			File object = new File(folder, path);
			String method = ex.getRequestMethod();
			if (slash < 0 && method.equals("PUT")) {
				reply(ex, container.mkdirs() ? 201 : 202, new byte[0]);
			} else if (slash < 0 && method.equals("GET")) {
				if (!container.isDirectory()) {
					reply(ex, 404, "no container".getBytes());
					return;
				}
				try (Stream<Path> files = Files.walk(container.toPath())) {
					String list = files.filter(Files::isRegularFile).map(f -> container.toPath().relativize(f).toString())
							.sorted().collect(Collectors.joining("\n"));
					// An empty container gets 200 with no body here, whereas Swift answers 204.
					// Query parameters such as format, prefix, marker and limit are ignored.
					reply(ex, 200, list.getBytes(StandardCharsets.UTF_8));
				}
			} else if (!container.isDirectory()) {
				reply(ex, 404, "no container".getBytes());
			} else if (method.equals("PUT")) {
				object.getParentFile().mkdirs();
				Files.copy(ex.getRequestBody(), object.toPath(), StandardCopyOption.REPLACE_EXISTING);
				reply(ex, 201, new byte[0]);
			} else if (method.equals("GET") && object.isFile()) {
				reply(ex, 200, Files.readAllBytes(object.toPath()));
			} else {
				// HEAD, DELETE and POST are refused with 405 here, though Swift supports them on
				// objects.
				reply(ex, method.equals("GET") ? 404 : 405, new byte[0]);
			}
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** Arguments: port tenant user password folder. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3], new File(args[4]));
		System.out.println("token url: http://127.0.0.1:" + server.getAddress().getPort() + "/v2.0/tokens");
	}
}
