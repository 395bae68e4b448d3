/*
 * Exercises ItemUtil adding, updating, listing, approval, resume and order-number repair on site
 * items with channels docs, its category cat, and dest. map and col are shared helpers that
 * CopyRecommendTest and RelationTest import too. The approval test runs a local HttpServer
 * registered as the call_api parameter to record the query strings sent to it, and removes both in
 * finally so later tests make no calls.
 */
package calberia.cms.system;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import calberia.cms.TestDb;

class ItemUtilTest {

	static Site site;
	static Channel docs, cat, dest;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		site = new Site();
		site.setName("items");
		site.Add();
		docs = TestDb.channel("docs", TestDb.root(site), 0, site.getId());
		cat = TestDb.channel("cat", docs.getId(), 1, site.getId());
		dest = TestDb.channel("dest", TestDb.root(site), 0, site.getId());
		for (Channel ch : new Channel[] { docs, dest }) {
			TestDb.sql("insert into field_desc (ChannelID,Name,FieldType) values(?,'Title','text'),(?,'Summary','text'),"
					+ "(?,'Content','text'),(?,'Weight','number')", ch.getId(), ch.getId(), ch.getId(), ch.getId());
		}
	}

	/**
	 * Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	static HashMap<String, String> map(String... kv) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}

	static String col(Channel ch, String column, int id) throws Exception {
		// The column text and table name go into the SQL as given; only the id is bound.
		return TestDb.value("select " + column + " from " + ch.getTableName() + " where id=?", id);
	}

	@Test
	void addUpdateAndList() throws Exception {
		// NoSuchColumn is ignored without error, and Content$2 and Content$3 hold pages 2 and 3 of
		// a three-page document.
		Document doc = ItemUtil.addItem(docs.getId(), map("Title", "paged", "Summary", "s", "Status", "1", "User", "7",
				"PublishDate", "2024-01-02 03:04:05", "NoSuchColumn", "x", "tidecms_addGlobal", "1", "TotalPage", "3",
				"Content", "p1", "Content$2", "p2", "Content$3", "p3"));
		int id = doc.getId();
		// OrderNumber starts at id times 100, e.g. id 12 gives 1200.
		assertEquals("paged|1|7|" + id * 100 + "|3", col(docs, "concat_ws('|',Title,Status,User,OrderNumber,TotalPage)", id));
		assertEquals("2024-01-02 03:04:05", doc.getPublishDate());
		// Only pages 2 and 3 go to document_content; page 1 stays in Content.
		assertEquals("2:p2,3:p3", TestDb.value("select group_concat(concat(Page,':',Content) order by Page) from document_content where Channel=? and Document=?", docs.getId(), id));
		int gid = doc.getGlobalID();
		assertEquals("paged", TestDb.value("select Title from item_snap where GlobalID=?", gid));

		// A category document is stored in its parent's table with Category set, and without
		// tidecms_addGlobal its GlobalID stays 0.
		Document inCat = ItemUtil.addItem(cat.getId(), map("Title", "in cat"));
		assertEquals(cat.getId() + "", col(docs, "Category", inCat.getId()));
		assertEquals(0, inCat.getGlobalID());
		int plain = ItemUtil.addItemGetID(docs.getId(), map("Title", "plain"));
		assertEquals("plain", col(docs, "Title", plain));
		// addItemGetGlobalID makes a snapshot even without the flag.
		int gid2 = ItemUtil.addItemGetGlobalID(docs.getId(), map("Title", "global"));
		assertEquals("global", TestDb.value("select Title from item_snap where GlobalID=?", gid2));
		ItemUtil.addItemGetNull(docs.getId(), map("Title", "null"));
		assertNotEquals("", TestDb.value("select id from " + docs.getTableName() + " where Title='null'"));

		// ModifiedDate is zeroed so the check below shows updateItem sets it again.
		TestDb.sql("update " + docs.getTableName() + " set ModifiedDate=0 where id=?", id);
		assertEquals("paged", CmsCache.getDocument(gid).getTitle());
		ItemUtil.updateItem(docs.getId(), map("Title", "changed", "Status", "1"), gid, 3);
		assertNotEquals("0", col(docs, "ModifiedDate", id));
		assertEquals("changed", TestDb.value("select Title from item_snap where GlobalID=?", gid));
		// updateItem refreshes the cached document under both its GlobalID and its id with
		// channel.
		assertEquals("changed", CmsCache.getDocument(gid).getTitle());
		assertEquals("changed", CmsCache.getDocument(id, docs.getId()).getTitle());
		ItemUtil.updateItemById(docs.getId(), map("Title", "by id", "Status", "1"), id, 3);
		assertEquals("by id", CmsCache.getDocument(gid).getTitle());

		// getNewDocument stores a placeholder document with a snapshot pointing at its new id.
		Document fresh = ItemUtil.getNewDocument(docs.getId(), 3);
		assertEquals("未命名", fresh.getTitle());
		assertEquals(fresh.getId() + "", TestDb.value("select ItemID from item_snap where GlobalID=?", fresh.getGlobalID()));

		ItemUtil.addItem(docs.getId(), map("Title", "child", "Parent", id + "", "Status", "1"));
		ItemUtil.addItem(docs.getId(), map("Title", "draft child", "Parent", id + ""));
		assertEquals("child", ItemUtil.listChildItems(id, docs.getId(), "").get(0).getTitle());
		// listChildItems returns only the published child, while listItems also finds the draft.
		assertEquals(1, ItemUtil.listChildItems(id, docs.getId(), "").size());
		assertEquals(2, ItemUtil.listItems(docs.getId(), " where Parent=" + id).size());
	}

	@Test
	void approveResumeAndRepair() throws Exception {
		Vector<String> calls = new Vector<String>();
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler records each query and answers 200 with length -1, meaning no body.
		api.createContext("/", x -> {
			calls.add(x.getRequestURI().getQuery());
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		api.start();
		TestDb.sql("insert into parameter (Code,Content) values('call_api',?)", "http://127.0.0.1:" + api.getAddress().getPort() + "/api");
		try {
			Document doc = ItemUtil.addItem(cat.getId(), map("Title", "to approve", "tidecms_addGlobal", "1"));
			int gid = doc.getGlobalID();
			// Approve must flip this related_doc row to RelatedStatus 1.
			TestDb.sql("insert into related_doc (GlobalID,RelatedGlobalID,RelatedStatus) values(1,?,0)", gid);
			ItemUtil.Approve(doc, 5);
			assertEquals("1", col(docs, "Status", doc.getId()));
			assertEquals("1", TestDb.value("select Status from item_snap where GlobalID=?", gid));
			assertEquals("1", TestDb.value("select RelatedStatus from related_doc where RelatedGlobalID=?", gid));
			// A publish task of type 8 is queued under the category, while both API calls carry
			// the parent channel id: action 1 with user 0 and action 5 with the approving user.
			assertNotEquals("", TestDb.value("select id from publish_task where PublishType=8 and ChannelID=? and ItemID=?", cat.getId(), doc.getId()));
			assertEquals("5", TestDb.value("select User from log where LogType='审核通过' and Item=?", doc.getId()));
			assertTrue(calls.contains("action=1&globalid=" + gid + "&user=0&channelid=" + docs.getId() + "&itemid=" + doc.getId()));
			assertTrue(calls.contains("action=5&globalid=" + gid + "&user=5&channelid=" + docs.getId() + "&itemid=" + doc.getId()));
		} finally {
			api.stop(0);
			TestDb.sql("delete from parameter where Code='call_api'");
		}

		Document gone = ItemUtil.addItem(docs.getId(), map("Title", "gone", "Status", "1", "tidecms_addGlobal", "1"));
		Document goneCat = ItemUtil.addItem(cat.getId(), map("Title", "gone cat", "Status", "1", "tidecms_addGlobal", "1"));
		gone.DeleteByGlobalIDs(gone.getGlobalID() + "," + goneCat.getGlobalID(), 0);
		ItemUtil.listItems(docs.getId(), " where Active=0");
		ItemUtil.listItems(cat.getId(), " where Active=0");
		assertEquals("0", col(docs, "Active", gone.getId()));
		// Appending "0" to the highest id and adding 1 gives an id beyond every existing one, e.g.
		// 37 becomes 371.
		int editor = Integer.parseInt(TestDb.value("select max(id) from userinfo") + "0") + 1;
		TestDb.sql("insert into userinfo (id,Name,Role) values(?,'editor',0)", editor);
		// A role 0 user without channel rights cannot resume; after Rights 16 is granted the
		// document returns with Active 1 and Status 0.
		new ItemUtil().Resume(gone.getId(), docs.getId(), editor);
		assertEquals("0", col(docs, "Active", gone.getId()));
		TestDb.sql("insert into channel_right (Channel,User,Rights) values(?,?,16)", docs.getId(), editor);
		new ItemUtil().Resume(gone.getId(), docs.getId(), editor);
		assertEquals("1|0", col(docs, "concat(Active,'|',Status)", gone.getId()));
		assertEquals("1|0", TestDb.value("select concat(Active,'|',Status) from item_snap where GlobalID=?", col(docs, "GlobalID", gone.getId())));
		TestDb.sql("insert into userinfo (id,Name,Role) values(?,'admin',1)", editor + 1);
		// A role 1 user resumes the category document without any channel right.
		new ItemUtil().Resume(goneCat.getId(), cat.getId(), editor + 1);
		assertEquals("1|0", TestDb.value("select concat(Active,'|',Status) from item_snap where GlobalID=?", col(docs, "GlobalID", goneCat.getId())));

		Channel order = TestDb.channel("order", TestDb.root(site), 0, site.getId());
		int a = ItemUtil.addItemGetGlobalID(order.getId(), map("Title", "a"));
		int b = ItemUtil.addItemGetGlobalID(order.getId(), map("Title", "b"));
		int c = ItemUtil.addItemGetGlobalID(order.getId(), map("Title", "c"));
		// a and b share OrderNumber 5 and c has 0; repair gives 4,5,3, so the lower id is moved
		// below its duplicate.
		TestDb.sql("update " + order.getTableName() + " set OrderNumber=5 where GlobalID in (?,?)", a, b);
		TestDb.sql("update " + order.getTableName() + " set OrderNumber=0 where GlobalID=?", c);
		assertTrue(ItemUtil.RepairOrderNumber(order.getTableName()));
		assertEquals("4,5,3", TestDb.value("select group_concat(OrderNumber order by id) from " + order.getTableName()));
		// A second run finds nothing to repair and returns false.
		assertFalse(ItemUtil.RepairOrderNumber(order.getTableName()));
		TestDb.sql("update " + order.getTableName() + " set OrderNumber=3000000000 where GlobalID in (?,?)", a, b);
		assertTrue(ItemUtil.RepairOrderNumber(order.getTableName()));
		// The same rule holds above the int range: 3000000000 twice becomes 2999999999 and
		// 3000000000.
		assertEquals("2999999999,3000000000,3", TestDb.value("select group_concat(OrderNumber order by id) from " + order.getTableName()));
	}
}
