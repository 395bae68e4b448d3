/*
 * Runs TranscodeManager end to end against the test database, a real ffmpeg and
 * TranscodeServerStub. Loading builds a 3-second source video and a text file posing as a video, a
 * site with photo and vod channels, a publish scheme into dest, and two transcode_server rows: one
 * points at the stub, the other at an address nothing answers. Each test writes sys_video, adds a
 * vod document with a channel_transcode row, chooses which server is on, and polls the row's
 * Status2 until it reaches 2 or 3. The tests share static state and the database, so
 * failuresGiveStatus3 turns the stub's server back on at its end.
 */
package calberia.cms.video;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import calberia.cms.TestDb;
import calberia.cms.base.TableUtil;
import calberia.cms.stubs.TranscodeServerStub;
import calberia.cms.system.Channel;
import calberia.cms.system.ItemUtil;
import calberia.cms.system.Site;

class TranscodeTest {

	@TempDir
	static Path dir;
	static HttpServer stub;
	static Channel photo, vod;
	static int good, bad;
	static String src, ok;

	interface Check {
		boolean done() throws Exception;
	}

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		// The trailing slash is needed because source_folder is joined directly to video_source.
		src = dir.resolve("src") + "/";
		new File(src).mkdirs();
		// Needs ffmpeg on the path; the 320x240 source lasting 3 s yields the duration 3 and the
		// widths 320 and 160 checked later.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=duration=3:size=320x240:rate=10", src + "v.mp4").inheritIO().start().waitFor());
		TestDb.write(Path.of(src, "bad.mp4"), "not a video");
		stub = TranscodeServerStub.start(0, "");
		Site site = TestDb.site(dir, "video");
		photo = TestDb.channel("photo", TestDb.root(site), 0, site.getId());
		vod = TestDb.channel("vod", TestDb.root(site), 0, site.getId());
		TestDb.sql("insert into publish_scheme(Name,Site,CopyMode,DestFolder) values('d',?,0,?)", site.getId(),
				dir.resolve("dest").toString());
		// sys_config_photo names the channel that receives the key-frame photos.
		TestDb.sql("replace into parameter(Code,Content) values('sys_config_photo',?)", "{\"channelid\":" + photo.getId() + "}");
		good = server("http://127.0.0.1:" + stub.getAddress().getPort());
		bad = server("http://127.0.0.1:1");
		// photo_number 2 is why two photo documents are expected per video.
		ok = "{\"ffmpeg\":\"ffmpeg\",\"source_folder\":\"" + src
				+ "\",\"photo_width\":160,\"photo_height\":120,\"photo_number\":2}";
	}

	@AfterAll
	static void stop() {
		stub.stop(0);
	}

	static int server(String url) throws Exception {
		return new TableUtil().executeUpdate_InsertID(
				"insert into transcode_server(Name,Url,Number,Status) values('t',?,1,1)", url);
	}

	/** Only the servers given stay on; the manager is built again as a caller's first getInstance() does. */
	static void servers(int on) throws Exception {
		// Sets Status 0, which means on, for the given id and 1 for every other row, so servers(0)
		// turns all of them off.
		TestDb.sql("update transcode_server set Status=if(id=?,0,1)", on);
		// The manager reads its servers when it is built, so it is dropped and rebuilt after each
		// switch.
		TranscodeManager.destory();
		TranscodeManager.getInstance();
	}

	/** A video document (and the fields given as name, value) and its waiting channel_transcode row. */
	static int row(String source, int duration, String... fields) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Title", source);
		// Fields come in name, value pairs; an odd count runs past the array end.
		for (int i = 0; i < fields.length; i += 2) {
			map.put(fields[i], fields[i + 1]);
		}
		int gid = ItemUtil.addItemGetGlobalID(vod.getId(), map);
		return new TableUtil().executeUpdate_InsertID(
				"insert into channel_transcode(Parent,video_source,duration) values(?,?,?)", gid, source, duration);
	}

	static void video(String json) throws Exception {
		TestDb.sql("delete from parameter where Code='sys_video'");
		if (json != null) {
			TestDb.sql("insert into parameter(Code,Content) values('sys_video',?)", json);
		}
	}

	static String get(String column, int id) throws Exception {
		return TestDb.value("select " + column + " from channel_transcode where id=?", id);
	}

	static String doc(String column, int id) throws Exception {
		return TestDb.value("select " + column + " from " + vod.getTableName()
				+ " where GlobalID=(select Parent from channel_transcode where id=?)", id);
	}

	/** Waits up to 40 s; kick calls Start() as CmsTranscode does while rows wait. */
	static void await(Check check, boolean kick) throws Exception {
		// Polls every 300 ms for up to 40 s, and also waits until no transcode thread is in use so
		// the next step doesn't overlap running work.
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(300)) {
			if (check.done() && TranscodeManager.getUsedThreadNumber() == 0) {
				return;
			}
			if (kick) {
				TranscodeManager.getInstance().Start();
			}
		}
		fail("timeout");
	}

	static int fails(String video, String source, int duration) throws Exception {
		video(video);
		int id = row(source, duration);
		await(() -> get("Status2", id).equals("3"), true);
		return id;
	}

	@Test
	void transcodesAWaitingRow() throws Exception {
		video(ok);
		int id = row("v.mp4", 0);
		servers(good);
		await(() -> get("Status2", id).equals("2"), false);
		// The duration is measured from the 3-second source.
		assertEquals("3", get("duration", id));
		String img = photo.getRealImageFolder() + "/v_0.jpg";
		assertEquals(img, doc("Photo", id));
		assertEquals("2", TestDb.value("select count(*) from " + photo.getTableName()
				+ " where Parent=(select Parent from channel_transcode where id=?)", id));
		// The listed photo is scaled to photo_width 160, while the .big copy keeps the source
		// width of 320.
		assertEquals(160, ImageIO.read(new File(dir + "/site" + img)).getWidth());
		assertEquals(320, ImageIO.read(new File(dir + "/site" + img.replace(".jpg", ".big.jpg"))).getWidth());
		// The copy into dest appears after the row finishes, so it is polled as well.
		await(() -> new File(dir + "/dest" + img.replace("_0", "_1")).exists(), false);
	}

	/** An external photo kept at its size; the document's own photo does not name the key frames. */
	@Test
	void externalPhotoAndOwnPhoto() throws Exception {
		// Drops photo_width and photo_height, so the external photo is kept at its own size.
		video(ok.replaceAll("\"photo_(width|height)\":\\d+,", ""));
		Path p = dir.resolve("p.jpg");
		TestDb.write(p, "jpg");
		int id = row("v.mp4", 0, "Photo", "/x/cover.jpg", "photo_source", p.toUri().toString());
		servers(good);
		await(() -> get("Status2", id).equals("2"), false);
		String img = photo.getRealImageFolder() + "/p.jpg";
		assertEquals("http://www.example.test" + img, doc("Photo", id));
		await(() -> new File(dir + "/dest" + img).exists(), false);
		assertEquals("2", TestDb.value("select count(distinct Photo) from " + photo.getTableName()
				+ " where Parent=(select Parent from channel_transcode where id=?)", id));
	}

	@Test
	void failuresGiveStatus3() throws Exception {
		servers(good);
		int a = fails(null, "v.mp4", 0);
		// This config has no ffmpeg entry.
		int b = fails("{\"photo_number\":1}", "v.mp4", 0);
		// The text file makes the duration probe fail.
		int c = fails(ok, "bad.mp4", 0);
		assertEquals("没有在系统参数中配置sys_video", get("reason", a));
		assertEquals("没有配置sys_video中的ffmpeg", get("reason", b));
		assertEquals("获取时长失败，请查看系统日志", get("reason", c));
		for (int id : new int[] { a, b, c }) {
			assertEquals("3", doc("Status", id));
		}
		servers(bad);
		int d = fails(ok, "v.mp4", 3);
		// The reason quotes the full request URL, built from the server's Url, the row id and the
		// server id.
		assertEquals("无法连接地址：http://127.0.0.1:1/video/api_transcode.jsp?id=" + d + "&serverid=" + bad, get("reason", d));
		servers(good);
	}

	@Test
	void noFreeServerThenQueuedAgain() throws Exception {
		video(ok);
		servers(0);
		int a = row("v.mp4", 3), b = row("v.mp4", 3);
		// Both rows are marked as failed so that transcode() must queue them again.
		TestDb.sql("update channel_transcode set Status2=3 where id in (?,?)", a, b);
		assertNotEquals("", TestDb.value("select id from log where Message='没有配置转码服务器或者转码服务未开启.'"));
		TranscodeManager.getInstance().transcode(a + "," + b);
		// With no server on, the rows go back to Status2 0 and the manager logs that the service
		// is off.
		await(() -> !TestDb.value("select id from log where Message='转码服务未开启.'").isEmpty(), true);
		assertEquals("0", get("Status2", a));
		assertEquals("0", get("Status2", b));
		TestDb.sql("update transcode_server set Status=0 where id=?", good);
		TranscodeManager.destory();
		// Building CmsTranscodeManager with the stub's server on picks up the waiting rows without
		// kicking Start().
		new CmsTranscodeManager();
		await(() -> get("Status2", a).equals("2") && get("Status2", b).equals("2"), false);
	}
}
