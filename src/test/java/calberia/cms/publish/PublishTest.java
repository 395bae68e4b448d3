/*
 * Drives PublishManager end to end against the test database. The setup is one site whose scheme
 * copies into dest/, a news channel with an article template and an index template, and two child
 * channels. Publishing runs asynchronously, so tests poll with await() for files and task rows.
 * Tests that inspect the queue first set the thread limit to 0 so tasks stay waiting, then raise
 * it by a chosen amount inside a block synchronized on the manager. The manager is one shared
 * instance, so each test puts back any limit it changes.
 */
package calberia.cms.publish;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calberia.cms.TestDb;
import calberia.cms.system.Channel;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Config;
import calberia.cms.system.Document;
import calberia.cms.system.ItemUtil;
import calberia.cms.system.Site;

class PublishTest {

	@TempDir
	static Path dir;
	static Site site;
	static Channel news, sub;
	static PublishManager pm;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		site = TestDb.site(dir, "pub");
		// CopyMode 0 with DestFolder dir/dest: the tests expect each page written under site/ to
		// appear at the same relative path under dest/.
		TestDb.sql("insert into publish_scheme (Name,Site,CopyMode,DestFolder) values('web',?,0,?)", site.getId(), dir.resolve("dest").toString());
		news = TestDb.channel("news", TestDb.root(site), 0, site.getId());
		// sub (type 1) and other (type 2) are children of news. queueRules later makes sub mirror
		// news.
		sub = TestDb.channel("sub", news.getId(), 1, site.getId());
		TestDb.channel("other", news.getId(), 2, site.getId());
		// ${None} names no field. The expected page text below shows it renders as nothing.
		TestDb.write(dir.resolve("templates/article.html"), "<h1>${Title}</h1>${Content}${None}");
		TestDb.write(dir.resolve("templates/index.html"), "<title>${Name}</title>");
		// TemplateType 2 renders the document page as <id>.html. The type 1 template writes the
		// channel page to its TargetName, index.html.
		TestDb.sql("insert into channel_template (Channel,TemplateType,TemplateFile,Active) values(?,2,'article.html',1)", news.getId());
		TestDb.sql("insert into channel_template (Channel,TemplateType,TemplateFile,TargetName,Active) values(?,1,'index.html','index.html',1)", news.getId());
		pm = PublishManager.getInstance();
	}

	/**
	 * Polls every 100 ms and fails the test once 20 seconds have passed.
	 */
	static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Adds a document with Status 1, so it is published. Its Content is the title wrapped in a
	 * paragraph.
	 */
	static Document doc(Channel channel, String title) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Title", title);
		map.put("Content", "<p>" + title + "</p>");
		map.put("Status", "1");
		return ItemUtil.addItem(channel.getId(), map);
	}

	/**
	 * Joins the PublishType of matching tasks in insertion order, for example "8,1". Returns ""
	 * when no task matches.
	 */
	static String tasks(String where, Object... params) throws Exception {
		return TestDb.value("select group_concat(PublishType order by id) from publish_task where " + where, params);
	}

	@Test
	void documentPageIsWrittenAndCopied() throws Exception {
		Document doc = doc(news, "hello");
		// Publishing one document also refreshes the channel's index page, so the test waits for
		// both copies.
		pm.DocumentPublish(news.getId(), doc.getId(), 1);
		Path copy = dir.resolve("dest/news/" + doc.getId() + ".html");
		await(() -> Files.exists(copy) && Files.exists(dir.resolve("dest/news/index.html")));
		assertEquals("<h1>hello</h1><p>hello</p>", Files.readString(copy));
		assertEquals("<title>news</title>", Files.readString(dir.resolve("site/news/index.html")));
		// Waits until every copy record of the site has Status 1, so later tests do not start with
		// copies still pending.
		await(() -> TestDb.value("select count(*) from publish_item where Status!=1 and Site=?", site.getId()).equals("0"));
	}

	@Test
	void mirrorChannelPage() throws Exception {
		Channel world = TestDb.channel("world", TestDb.root(site), 0, site.getId());
		Channel focus = TestDb.channel("focus", world.getId(), 1, site.getId());
		TestDb.write(dir.resolve("templates/focus.html"), "<h3>Focus: ${Title}</h3>");
		TestDb.sql("insert into channel_template (Channel,TemplateType,TemplateFile,Active) values(?,2,'article.html',1),(?,2,'focus.html',1)",
				world.getId(), focus.getId());
		// world now mirrors into focus. Evicting world from the cache makes the manager read the
		// new MirrorChannels value.
		TestDb.sql("update channel set MirrorChannels=? where id=?", focus.getId() + "", world.getId());
		CmsCache.delChannel(world.getId());
		Document doc = doc(world, "mirrored");
		pm.DocumentPublish(world.getId(), doc.getId(), 1);
		// The mirror copy is written under focus's folder inside world and rendered with
		// focus.html, while world's own page still uses article.html.
		Path copy = dir.resolve("dest/world/focus/" + doc.getId() + ".html");
		await(() -> Files.exists(copy) && TestDb.value("select count(*) from publish_task where Status!=1 and ItemID=? and ChannelID in (?,?)",
				doc.getId(), world.getId(), focus.getId()).equals("0"));
		assertEquals("<h3>Focus: mirrored</h3>", Files.readString(copy));
		assertEquals("<h1>mirrored</h1><p>mirrored</p>", Files.readString(dir.resolve("site/world/" + doc.getId() + ".html")));
	}

	@Test
	void groupRunsTheOtherTasksItTook() throws Exception {
		Document doc = doc(news, "grouped");
		// The limit is raised to one more than the running threads, so PublishNow starts a single
		// thread. The type 8 task for the document still ends with Status 1, so that thread also
		// ran the document task it took along with the channel task.
		int max = pm.getMax_publish_thread_number();
		synchronized (pm) {
			pm.AddChannelPublish(news.getId(), 1, 0);
			pm.AddDocumentPublish(news.getId(), doc.getId(), 1);
			pm.setMax_publish_thread_number(pm.getPublishing_thread_number() + 1);
			pm.PublishNow();
			pm.setMax_publish_thread_number(max);
		}
		await(() -> Files.exists(dir.resolve("dest/news/" + doc.getId() + ".html")));
		assertEquals("1", TestDb.value("select Status from publish_task where PublishType=8 and ChannelID=? and ItemID=?", news.getId(), doc.getId()));
	}

	@Test
	void queueRules() throws Exception {
		int max = pm.getMax_publish_thread_number();
		// A limit of 0 leaves every queued task at Status 0, so the queue can be inspected.
		pm.setMax_publish_thread_number(0);
		try {
			// sub now mirrors news. Evicting sub from the cache makes the new value visible.
			TestDb.sql("update channel set MirrorChannels=? where id=?", news.getId() + "", sub.getId());
			calberia.cms.system.CmsCache.delChannel(sub.getId());
			TestDb.sql("insert into channel_template (Channel,TemplateType,TemplateFile,Active) values(?,3,'index.html',0)", sub.getId());
			TestDb.sql("delete from publish_task");
			pm.DocumentPublish(sub.getId(), 5, 1);
			// Publishing item 5 in sub queues four tasks, two of type 8 and two of type 1. Only
			// one of them, a type 8, has sub as its channel.
			assertEquals("8,1,8,1", tasks("ItemID in (0,5)"));
			assertEquals("8", tasks("ChannelID=?", sub.getId()));
			TestDb.sql("delete from publish_task");
			pm.ChannelPublish(news.getId(), 1, 1, 0);
			// Publishing news with the second argument 1 queues a task for its child sub before
			// the one for news itself.
			assertEquals(sub.getId() + "," + news.getId(), TestDb.value("select group_concat(ChannelID order by id) from publish_task where PublishType=9 or PublishType=1"));
			pm.ChannelPublish(news.getId(), 0, 1, 1);
			pm.ChannelPublish(news.getId(), 1, 1, 1);
			pm.ChannelPublish(news.getId(), 0, 1, 0);
			// Each ChannelPublish call logs one action above 200 for news. By the second and
			// fourth arguments in call order: (1,0) gives 204, (0,1) gives 205, (1,1) gives 206
			// and (0,0) gives 203.
			assertEquals("204,205,206,203", TestDb.value("select group_concat(LogAction order by id) from log where FromType='channel' and FromKey=? and LogAction>200", news.getId() + ""));
			TestDb.sql("delete from publish_task");
			pm.FilePublish(1);
			pm.OnlyDocumentPublish(news.getId(), 5, 1);
			pm.DeleteDocumentPublish(news.getId(), 1);
			// The three calls leave three waiting tasks, of types 0, 8 and 1 in that order.
			assertEquals("0,8,1", tasks("Status=0"));

			synchronized (pm) {
				int threads = pm.publishing_thread.size();
				// One free slot makes PublishNow start exactly one thread. That thread takes the
				// type 0 task and leaves 8 and 1 waiting.
				pm.setMax_publish_thread_number(pm.getPublishing_thread_number() + 1);
				pm.PublishNow();
				assertEquals(threads + 1, pm.publishing_thread.size());
				assertEquals("8,1", tasks("Status=0"));

				// type 1 tasks of one channel and template go to one thread; a task whose time has not come waits
				TestDb.sql("delete from publish_task where Status=0");
				pm.PublishChannelAndUp(news.getId(), 1);
				pm.PublishChannelAndUp(news.getId(), 1);
				pm.AddFilePublish(1);
				// UNIX_TIMESTAMP()+3600 puts sub's CanPublishTime an hour ahead.
				TestDb.sql("update channel_template set Active=1,CanPublishTime=UNIX_TIMESTAMP()+3600 where Channel=?", sub.getId());
				pm.PublishChannelAndUp(sub.getId(), 1);
				// Two free slots start two threads. Afterwards, only one type 0 task and one type
				// 1 task are still at Status 0.
				pm.setMax_publish_thread_number(pm.getPublishing_thread_number() + 2);
				pm.PublishNow();
				assertEquals(threads + 2, pm.publishing_thread.size());
				assertEquals("0,1", tasks("Status=0"));
				pm.setMax_publish_thread_number(max);
			}
			// each finished thread frees its slot and pulls the next tasks
			await(() -> tasks("Status!=1").equals("1"));
			// The one task that never finishes is sub's, because its publish time is still in the
			// future.
			assertEquals("1", tasks("Status=0 and ChannelID=?", sub.getId()));
		} finally {
			pm.setMax_publish_thread_number(max);
			// Empties the queue so that other tests do not run tasks left over from this one.
			TestDb.sql("delete from publish_task");
		}
	}

	@Test
	void copyRules() throws Exception {
		TestDb.write(dir.resolve("site/a.html"), "a");
		// Setting Active to 0 keeps CopyFileNow from copying a.html.
		Config.getSettings().setProperty("Active", "0");
		try {
			new Publish().InsertToBePublished("/a.html", dir.resolve("site").toString(), site);
			pm.CopyFileNow();
			// A short pause gives any copy time to appear before the test checks that none was
			// made.
			Thread.sleep(300);
			assertFalse(Files.exists(dir.resolve("dest/a.html")));
		} finally {
			Config.getSettings().setProperty("Active", "1");
		}
		String scheme = TestDb.value("select id from publish_scheme where Site=?", site.getId());
		// The marker key is the scheme id, an underscore and the file name. While the key is
		// present, CopyFileNow marks the record done (Status 1, UsedTime 0) without writing
		// dest/a.html.
		pm.copying_files2_2016.add(scheme + "_/a.html");
		pm.CopyFileNow();
		assertEquals("1|0", TestDb.value("select concat(Status,'|',UsedTime) from publish_item where FileName='/a.html'"));
		assertFalse(Files.exists(dir.resolve("dest/a.html")));
		// Removes the marker so that later copies of /a.html are not skipped.
		pm.removeCopyingFiles2(scheme + "_/a.html");
	}

	@Test
	void olderEngines() throws Exception {
		Document doc = doc(news, "old");
		pm.AddDocumentPublish(news.getId(), doc.getId(), 1);
		// Uses the older publish agents and, later, the older copy agents. The test waits until
		// each runner is null again before going on.
		pm.PublishNow_();
		await(() -> Files.exists(dir.resolve("site/news/" + doc.getId() + ".html")) && pm.getPublishAgent(1).getRunner() == null
				&& pm.getPublishAgent(2).getRunner() == null);
		pm.CopyFileNow_();
		await(() -> Files.exists(dir.resolve("dest/news/" + doc.getId() + ".html")));
		await(() -> pm.getCopyfile().getRunner() == null && pm.getCopyfile2().getRunner() == null);
	}

	@Test
	void guardsKeepWritingAndCopyingApart() throws Exception {
		// Marking /g.html as being written makes waitForCopy on the same name block until
		// removePublishingFile releases it.
		pm.waitForPublish("/g.html");
		Thread copier = new Thread(() -> pm.waitForCopy("/g.html"));
		copier.start();
		copier.join(300);
		assertTrue(copier.isAlive());
		pm.removePublishingFile("/g.html");
		copier.join(2000);
		assertFalse(copier.isAlive());
		pm.removeCopyingFile("/g.html");

		// The names claimed with indexes 1 and 2 block a later waitFor on /h.html with index 0.
		// Clearing index 2, which holds another name, does not release it; clearing index 1 does.
		pm.waitFor("/h.html", 1);
		pm.waitFor("/i.html", 2);
		Thread old = new Thread(() -> pm.waitFor("/h.html", 0));
		old.start();
		old.join(300);
		assertTrue(old.isAlive());
		pm.clearFileName(2);
		old.join(300);
		assertTrue(old.isAlive());
		pm.clearFileName(1);
		old.join(2000);
		assertFalse(old.isAlive());
		// Once released, the waiting call holds /h.html itself, as getCopyingFileName shows.
		assertEquals("/h.html", pm.getCopyingFileName());
		pm.clearFileName(0);
	}
}
