/*
 * A stand-in for a transcode server of this system (its /video/api_transcode.jsp), not the real server.
 * It takes the channel_transcode row named by id from the shared database, transcodes the source file
 * (video_source_folder, else sys_video's source_folder, plus video_source) with ffmpeg into
 * <name>_<id>.mp4 in the output folder (beside the source when none is given), and sets the row's
 * Status2 to 2, or to 3 with the reason when the source is missing or ffmpeg fails, before it answers.
 */
package calberia.cms.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import calberia.cms.base.TableUtil;
import calberia.cms.system.CmsCache;
import calberia.cms.util.TideJson;
import calberia.cms.util.Util;

public class TranscodeServerStub {

	/** Listens on 127.0.0.1:port (0: a free one); outFolder "" writes the output beside the source. */
	public static HttpServer start(int port, String outFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/video/api_transcode.jsp", exchange -> {
			String answer;
			int code = 200;
			try {
				answer = transcode(Util.parseInt(query(exchange).get("id")), outFolder);
			} catch (Exception e) {
				code = 500;
				answer = "error:" + e.getMessage();
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static HashMap<String, String> query(HttpExchange exchange) {
		HashMap<String, String> map = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : Util.StringToArray(Util.convertNull(query), "&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(pair.substring(0, i), java.net.URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Does the job of row id and returns its new Status2 (with the reason when it failed). */
	static String transcode(int id, String outFolder) throws Exception {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select * from channel_transcode where id=?", id);
		if (!rs.next()) {
			tu.closeRs(rs);
			return "no job " + id;
		}
		String folder = tu.convertNull(rs.getString("video_source_folder"));
		String source = tu.convertNull(rs.getString("video_source"));
		tu.closeRs(rs);
		TideJson config = CmsCache.getParameter("sys_video").getJson();
		String ffmpeg = config == null || config.getString("ffmpeg").length() == 0 ? "ffmpeg" : config.getString("ffmpeg");
		if (folder.length() == 0 && config != null) {
			folder = config.getString("source_folder");
		}
		File file = new File(Util.ClearPath(folder + source));
		if (source.length() == 0 || !file.isFile()) {
			return status(tu, id, 3, "源文件不存在：" + file.getPath());
		}
		String name = file.getName().replaceAll("\\.[^.]*$", "") + "_" + id + ".mp4";
		File target = new File(outFolder.length() > 0 ? new File(outFolder) : file.getAbsoluteFile().getParentFile(), name);
		target.getParentFile().mkdirs();
		Process p = new ProcessBuilder(ffmpeg, "-y", "-v", "error", "-i", file.getPath(), target.getPath())
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (p.waitFor() != 0 || !target.isFile()) {
			return status(tu, id, 3, "转码失败：" + out);
		}
		return status(tu, id, 2, "");
	}

	private static String status(TableUtil tu, int id, int status, String reason) throws Exception {
		tu.executeUpdate("update channel_transcode set Status2=?,reason=? where id=?", status, reason, id);
		return status + (reason.length() > 0 ? " " + reason : "");
	}

	/** Arguments: [PORT] [OUTPUT_FOLDER]; the database is the one of the library's settings. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "");
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}
}
