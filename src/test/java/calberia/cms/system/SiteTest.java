/*
 * Tests Site against the database that TestDb.load fills once for the class. The first test adds a
 * site and checks its root channel (Parent -1, Type 5, SerialNo "s" plus the id), the adopted
 * orphan channel and the log row. It then updates the site, reads it back through CmsCache, and
 * checks that Delete refuses while publish schemes or child channels remain. The second test
 * checks the JavaScript tree text, the count of waiting publish tasks, status text fetched from a
 * local HTTP server, and the pick from a comma list.
 */
package calberia.cms.system;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import calberia.cms.TestDb;
import calberia.cms.base.MessageException;

class SiteTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
	}

	@Test
	void addLoadUpdateDelete() throws Exception {
		// A channel with Site 0 lets the test check that Add hands such channels to the new site.
		TestDb.sql("insert into channel (Name,Site) values('orphan',0)");
		Site site = new Site();
		site.setName("news");
		site.setType(1);
		site.Add();
		int id = site.getId();
		assertEquals("news", TestDb.value("select Name from channel where Parent=-1 and Type=5 and Site=? and SerialNo=?", id, "s" + id));
		assertEquals(id + "", TestDb.value("select Site from channel where Name='orphan'"));
		assertEquals("500", TestDb.value("select LogAction from log where FromType='site' and FromKey=?", id + ""));

		// Making this channel the site's content channel should set its Type2 to 8, which the
		// assertion after Update checks.
		Channel content = TestDb.channel("content", TestDb.root(site), 0, id);
		site.setSiteFolder(dir.toString());
		site.setUrl("http://127.0.0.1/news/");
		site.setTemplateFolder("/tpl");
		site.setFileExt("shtml");
		site.setCharset("utf-8");
		site.setSleepTime(7);
		site.setContentChannelSerialNo(content.getSerialNo());
		site.setName("daily");
		site.Update();
		assertEquals("daily", TestDb.value("select Name from channel where Parent=-1 and Type=5 and Site=?", id));
		assertEquals("8", TestDb.value("select Type2 from channel where id=?", content.getId()));
		// The scheme is inserted after Update, so the loaded site below must read publish schemes
		// fresh from the database.
		TestDb.sql("insert into publish_scheme (Name,Site,CopyMode,DestFolder) values('web',?,0,'/d')", id);

		Site loaded = CmsCache.getSite(id);
		assertEquals("daily", loaded.getName());
		assertEquals(dir.toString(), loaded.getSiteFolder());
		assertEquals("/tpl", loaded.getTemplateFolder());
		assertEquals("shtml", loaded.getFileExt());
		assertEquals(7, loaded.getSleepTime());
		assertEquals(content.getId(), loaded.getContentChannelID());
		assertEquals("web", loaded.getPublishSchemes().get(0).getName());

		// Delete checks publish schemes before child channels, so removing them one at a time
		// shows each message in turn.
		MessageException e = assertThrows(MessageException.class, () -> site.Delete(id));
		assertEquals("请先删除相应站点发布方案!", e.getMessage());
		TestDb.sql("delete from publish_scheme where Site=?", id);
		e = assertThrows(MessageException.class, () -> site.Delete(id));
		assertEquals("请先删除相应站点的子频道!", e.getMessage());
		TestDb.sql("delete from channel where id=?", content.getId());
		site.Delete(id);
		// An empty string here means no row was found.
		assertEquals("", TestDb.value("select id from site where id=?", id));
		assertEquals("", TestDb.value("select id from channel where Site=? and Type=5", id));
		assertThrows(MessageException.class, () -> new Site(id));
	}

	@Test
	void treesUrlCodeAndExternalUrl() throws Exception {
		Site site = new Site();
		// The apostrophe checks that the name is escaped as \' inside the JavaScript string.
		site.setName("tree'site");
		site.Add();
		// Of these two items the publish tree must count exactly one as waiting.
		TestDb.sql("insert into publish_item (FileName,Site,PublishScheme,Status) values('a.html',?,1,0),('b.html',?,1,1)",
				site.getId(), site.getId());
		String tree = site.getSiteTree("root");
		assertTrue(tree.contains("var lsh_" + site.getId() + " = new WebFXTreeItem('tree\\'site'"));
		assertTrue(tree.contains("root.add(lsh_" + site.getId() + ");"));
		String publishTree = site.getPublishSiteTree("root");
		assertTrue(publishTree.contains("showSite(" + site.getId() + ")"));
		assertTrue(publishTree.contains("待发布任务(1)','javascript:showItem(" + site.getId() + ",2)"));
		assertFalse(publishTree.contains("待发布任务(0)"));

		// Port 0 takes a free port; the handler answers 200 only for /ok and 404 otherwise, and -1
		// sends no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
			x.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("正常(200)", site.getUrlCode(base + "/ok"));
			assertEquals("不存在(404)!", site.getUrlCode(base + "/missing"));
			assertEquals("", site.getUrlCode(""));
		} finally {
			server.stop(0);
		}

		site.setExternalUrl("a,b,c");
		// Twenty draws each have to be one of the three comma-separated parts.
		for (int i = 0; i < 20; i++) {
			assertTrue(Arrays.asList("a", "b", "c").contains(site.getExternalUrl()));
		}
	}
}
