/*
 * Tests Source.RecommendToChannel, which imports items from a cloud source into a channel. A stub
 * HTTP server serves JSON files from a temp folder for this. Items 1 to 3 are written as
 * 7/<id>.json with their pages in Contents and their images under img/, and item 4 is cut-off
 * JSON. Each test sets the sys_cloud_source and sys_config_photo parameters, which decide whether
 * the import runs and which channel's folder receives the downloaded images.
 */
package calberia.cms.source;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import calberia.cms.TestDb;
import calberia.cms.spider.SpiderJob;
import calberia.cms.stubs.CloudSourceStub;
import calberia.cms.system.Channel;
import calberia.cms.system.Site;

class SourceTest {

	static Path tmp;
	static HttpServer cloud;
	static Site site;
	static Path cloudDir;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		tmp = Files.createTempDirectory("source");
		site = TestDb.site(tmp, "cloud");
		TestDb.sql("insert into publish_scheme (Site,CopyMode,DestFolder) values(?,0,?)", site.getId(), tmp + "/dest");
		cloudDir = tmp.resolve("cloud");
		for (String f : new String[] { "a.jpg", "b.png", "c.bmp", "d.gif" }) {
			Files.createDirectories(cloudDir.resolve("img"));
			// Four blank 640x480 images. The format comes from the file extension:
			// "a.jpg".substring(2) gives "jpg".
			ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), f.substring(2),
					cloudDir.resolve("img/" + f).toFile());
		}
		// \\\" in the Java literal becomes \" in the JSON, so the parsed HTML has double-quoted
		// src attributes. Item 1 has three pages and five images: b.png uses an absolute path, and
		// e.svg has no file on the server.
		item(1, "<p>p1</p><img src=\\\"img/a.jpg\\\"><img src='/img/b.png'>", "<img src=\\\"img/c.bmp\\\">p2",
				"<img src=\\\"img/d.gif\\\"><img src=\\\"img/e.svg\\\">p3");
		item(2, "plain");
		// Item 3 refers to an image file that does not exist.
		item(3, "<img src=\\\"img/missing.jpg\\\">");
		// Item 4 stops right after the first key, so it is not valid JSON.
		TestDb.write(cloudDir.resolve("7/4.json"), "{\"Title\":");
		cloud = CloudSourceStub.start(cloudDir.toFile(), 0);
	}

	@AfterAll
	static void stop() {
		cloud.stop(0);
	}

	static void item(int id, String... pages) throws Exception {
		String contents = "";
		for (String p : pages) {
			// Joins the page objects with commas to build the Contents array.
			contents += (contents.isEmpty() ? "" : ",") + "{\"Content\":\"" + p + "\"}";
		}
		// Every item has the same PublishDate. Title and Summary are T and S followed by the id.
		TestDb.write(cloudDir.resolve("7/" + id + ".json"), "{\"Title\":\"T" + id
				+ "\",\"PublishDate\":\"2024-05-06 07:08:09\",\"Summary\":\"S" + id + "\",\"Contents\":[" + contents + "]}");
	}

	static void param(String code, String content) throws Exception {
		TestDb.sql("replace into parameter (Code,Content) values(?,?)", code, content);
	}

	static HashMap<String, String> run(String ids, Channel ch) throws Exception {
		// Imports the given items from source 7 into the channel as user 5. The returned map holds
		// status and, on failure, message.
		return Source.RecommendToChannel(7, ids, ch.getId(), 5);
	}

	static String col(Channel ch, String col, String title) throws Exception {
		return TestDb.value("select " + col + " from " + ch.getTableName() + " where Title=?", title);
	}

	@Test
	void importsItemsWithPagesAndImages() throws Exception {
		Channel ch = TestDb.channel("news", TestDb.root(site), 0, site.getId());
		param("sys_cloud_source", CloudSourceStub.url(cloud));
		param("sys_config_photo", "{}");
		assertEquals("1", run("1,2", ch).get("status"));

		// For item 1: its Summary, user 5 from the call, PublishDate stored as a unix time that
		// converts back to the same text, and TotalPage 3 for three pages.
		assertEquals("S1|5|2024-05-06 07:08:09|3", col(ch, "concat(Summary,'|',User,'|',from_unixtime(PublishDate),'|',TotalPage)", "T1"));
		assertEquals("plain", col(ch, "Content", "T2"));
		String id = col(ch, "id", "T1");
		// Page 1 is the Content column of the channel's own table. Pages 2 and 3 are rows in
		// document_content.
		String pages = col(ch, "Content", "T1") + TestDb.value("select group_concat(Content order by Page) from "
				+ "document_content where Channel=? and Document=? and Page in (2,3)", ch.getId(), id);
		assertTrue(pages.matches("<p>p1</p>.*p2.*p3"), pages);
		// e.svg has no file on the server, and its tag comes through with its link unchanged.
		assertTrue(pages.contains("<img src=\"img/e.svg\">"), pages);
		ArrayList<String> links = SpiderJob.getImagesHref(pages);
		String[] names = { "a.jpg", "b.png", "c.bmp", "d.gif" };
		for (int i = 0; i < 4; i++) {
			String link = links.get(i);
			// Each downloaded image gets a name of eight word characters plus its original
			// extension, in the channel's images folder, for example /news/images/ab12cd34.jpg.
			assertTrue(link.matches("/news/images/\\w{8}\\." + names[i].substring(2)), link);
			// A Files.mismatch result of -1 means the saved file matches the source byte for byte.
			assertEquals(-1, Files.mismatch(cloudDir.resolve("img/" + names[i]), tmp.resolve("site" + link)));
			// Each saved image gets exactly one publish_item record.
			assertEquals("1", TestDb.value("select count(*) from publish_item where FileName=?", link));
		}
		String photo = col(ch, "Photo", "T1");
		// Photo is the first image's thumbnail: the same name with _thumb before the extension,
		// and 320 pixels wide from the 640-pixel original.
		assertEquals(links.get(0).replace(".jpg", "_thumb.jpg"), photo);
		assertEquals(320, ImageIO.read(tmp.resolve("site" + photo).toFile()).getWidth());
	}

	@Test
	void rules() throws Exception {
		Channel ch = TestDb.channel("rules", TestDb.root(site), 0, site.getId());
		Channel pics = TestDb.channel("pics", TestDb.root(site), 0, site.getId());
		param("sys_cloud_source", "");
		HashMap<String, String> r = run("1,2", ch);
		// With no source address, the call returns status 0 with a message saying that no cloud
		// resource address is configured, and no row is written.
		assertEquals("0|没有配置云资源地址", r.get("status") + "|" + r.get("message"));
		assertEquals("0", TestDb.value("select count(*) from " + ch.getTableName()));

		param("sys_cloud_source", CloudSourceStub.url(cloud));
		param("sys_config_photo", "{}");
		assertEquals("1", run("3", ch).get("status"));
		// A missing image does not fail the import, and its tag stays as it was.
		assertEquals("<img src=\"img/missing.jpg\">", col(ch, "Content", "T3"));
		// Item 4's broken JSON makes the call return status 0.
		assertEquals("0", run("4", ch).get("status"));

		// With channelid set, images are saved in the pics channel's folder, and links in the
		// content start with the site's external URL.
		param("sys_config_photo", "{\"channelid\":" + pics.getId() + "}");
		assertEquals("1", run("2,1", ch).get("status"));
		String link = SpiderJob.getImagesHref(col(ch, "Content", "T1")).get(0);
		assertTrue(link.startsWith("http://www.example.test/"), link);
		// The part of the link from the last slash on finds the saved file under pics/images, and
		// the same name with _thumb. finds its thumbnail.
		assertTrue(new File(tmp + "/site/pics/images/" + link.substring(link.lastIndexOf('/'))).isFile(), link);
		assertEquals(link.replace(".jpg", "_thumb.jpg"), col(ch, "Photo", "T1"));
		assertTrue(new File(tmp + "/site/pics/images/" + link.substring(link.lastIndexOf('/')).replace(".", "_thumb.")).isFile());
	}
}
