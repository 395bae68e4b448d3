// A stand-in for the cloud source (another server of this system that Source.RecommendToChannel
// imports from), not the real server. It answers from a folder:
//   getitem.jsp?channelid=C&itemid=I1,I2,... -> {"SiteUrl":"<its base address>","items":[<C/I1.json>,<C/I2.json>,...]}
//   (each C/I.json holds one item {Title, PublishDate, Summary, Contents:[{Content}, ...]}, put in as it stands;
//   items without a file are left out); any other path is served as the file under the folder (the images).
package calberia.cms.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CloudSourceStub {

	/** Starts on 127.0.0.1:port (0: a free port); the base address, ending in "/", is url(server). */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex, folder);
			} finally {
				ex.close();
			}
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private static void handle(HttpExchange ex, File folder) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/getitem.jsp")) {
			HashMap<String, String> query = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			StringBuilder items = new StringBuilder();
			for (String id : query.getOrDefault("itemid", "").split(",")) {
				File item = new File(folder, query.getOrDefault("channelid", "") + "/" + id.trim() + ".json");
				if (id.trim().length() > 0 && item.isFile()) {
					items.append(items.length() > 0 ? "," : "").append(Files.readString(item.toPath()));
				}
			}
			body = ("{\"SiteUrl\":" + JSONObject.quote(url(ex.getHttpContext().getServer())) + ",\"items\":[" + items + "]}")
					.getBytes(StandardCharsets.UTF_8);
		} else {
			File file = new File(folder, path);
			if (!file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			body = Files.readAllBytes(file.toPath());
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** args: folder [port]; prints the address to set as the parameter sys_cloud_source. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("sys_cloud_source=" + url(server));
	}
}
