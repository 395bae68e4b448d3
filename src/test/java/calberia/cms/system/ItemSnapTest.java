/*
 * Checks that ItemSnap keeps item_snap rows and the Lucene index under lucene.folder in step with
 * channel documents, and reads related documents back from related_doc. Documents made by doc()
 * lack tidecms_addGlobal, so ItemSnap.Add is what assigns the GlobalID and writes it back to the
 * channel table. indexed opens a new reader on each call so it sees the latest committed index.
 */
package calberia.cms.system;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calberia.cms.TestDb;

class ItemSnapTest {

	static Channel channel;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		Site site = new Site();
		site.setName("snaps");
		site.Add();
		channel = TestDb.channel("snaps", TestDb.root(site), 0, site.getId());
	}

	static Document doc(String title, String keyword) throws Exception {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Title", title);
		map.put("Keyword", keyword);
		map.put("Status", "1");
		return ItemUtil.addItem(channel.getId(), map);
	}

	/** The indexed title of a GlobalID, null when it is not in the index. */
	static String indexed(int gid) throws Exception {
		// try-with-resources closes the reader and directory after each lookup.
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(Config.getSettings().getProperty("lucene.folder"))))) {
			TopDocs top = new IndexSearcher(reader).search(new TermQuery(new Term("GlobalID", gid + "")), 5);
			// More than one hit would mean the index holds a duplicate for one GlobalID.
			assertTrue(top.totalHits.value <= 1);
			return top.scoreDocs.length == 0 ? null : reader.storedFields().document(top.scoreDocs[0].doc).get("Title");
		}
	}

	@Test
	void snapshotAndIndexStayInStep() throws Exception {
		Document doc = doc("first", "k");
		ItemSnap snap = new ItemSnap();
		snap.Add(doc);
		int gid = doc.getGlobalID();
		assertTrue(gid > 0);
		assertEquals(gid + "", TestDb.value("select GlobalID from " + channel.getTableName() + " where id=?", doc.getId()));
		assertEquals("first", TestDb.value("select Title from item_snap where GlobalID=? and ItemID=? and ChannelID=?", gid, doc.getId(), channel.getId()));
		assertEquals(channel.getChannelCode(), new ItemSnap(gid).getChannelCode());
		assertEquals("first", indexed(gid));

		TestDb.sql("update " + channel.getTableName() + " set Title='second' where id=?", doc.getId());
		// A Document freshly loaded by id and channel carries the raw SQL change into the snapshot
		// and the index.
		new ItemSnap().Update(new Document(doc.getId(), channel.getId()));
		assertEquals("second", TestDb.value("select Title from item_snap where GlobalID=?", gid));
		assertEquals("second", indexed(gid));
		// A value past the int range reads back whole as a long.
		TestDb.sql("update item_snap set OrderNumber=3000000000 where GlobalID=?", gid);
		assertEquals(3000000000L, new ItemSnap(gid).getOrderNumber());

		snap.UpdateStatus(gid, 0);
		assertEquals("0", TestDb.value("select Status from item_snap where GlobalID=?", gid));
		// Delete keeps the snapshot row with Active 0 and drops it from the index; Resume restores
		// both.
		snap.Delete(gid);
		assertEquals("0", TestDb.value("select Active from item_snap where GlobalID=?", gid));
		assertNull(indexed(gid));
		snap.Resume(gid);
		assertEquals("1", TestDb.value("select Active from item_snap where GlobalID=?", gid));
		assertEquals("second", indexed(gid));
	}

	@Test
	void relatedDocuments() throws Exception {
		Document doc = doc("main", "");
		new ItemSnap().Add(doc);
		int gid = doc.getGlobalID();
		// Four related rows, the one titled off with RelatedStatus 0.
		TestDb.sql("insert into related_doc (GlobalID,RelatedGlobalID,RelatedTitle,RelatedStatus,RelatedOrder) values"
				+ "(?,11,'b',1,2),(?,12,'a',1,1),(?,13,'off',0,0),(?,14,'c',1,3)", gid, gid, gid, gid);
		ItemSnap snap = new ItemSnap(gid);
		ArrayList<RelatedItem> all = snap.listRelatedDoc();
		// Only RelatedStatus 1 rows are listed, ordered by RelatedOrder: a (1), then GlobalID 11
		// (2), then c (3); the int argument caps the count, and a snap without GlobalID lists
		// nothing.
		assertEquals(3, all.size());
		assertEquals("a", all.get(0).getTitle());
		assertEquals(11, all.get(1).getGlobalID());
		assertEquals(2, snap.listRelatedDoc(2).size());
		assertEquals(0, new ItemSnap().listRelatedDoc().size());
	}

	@Test
	void relatedByKeyword() throws Exception {
		Site site = new Site();
		site.setName("kw");
		site.Add();
		Channel news = TestDb.channel("kwnews", TestDb.root(site), 0, site.getId());
		Channel other = TestDb.channel("kwother", TestDb.root(site), 0, site.getId());
		int me = 0, mine = 0;
		for (Channel ch : new Channel[] { news, other }) {
			for (String title : new String[] { "apple pie", "banana", "cherry apple" }) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Title", title);
				map.put("Keyword", title.replace(' ', ','));
				map.put("Status", "1");
				map.put("tidecms_addGlobal", "1");
				Document d = ItemUtil.addItem(ch.getId(), map);
				new ItemSnap().UpdateStatus(d.getGlobalID(), 1);
				if (ch == news && title.equals("apple pie")) {
					me = d.getGlobalID();
				}
				if (ch == news && title.equals("banana")) {
					mine = d.getGlobalID();
				}
			}
		}
		ItemSnap snap = new ItemSnap();
		// no channel of Type2 8: the parent of the given channel (the site's root) is searched
		assertEquals(4, snap.listRelatedDocByKeyword("apple", news.getId(), "true", "false").size());
		news.updateType2(8);
		ArrayList<RelatedItem> listed = new ArrayList<RelatedItem>();
		RelatedItem banana = new RelatedItem();
		banana.setGlobalID(mine);
		listed.add(banana);
		// With Type2 8 on news, only news is searched; the caller's own document and the already
		// listed banana are left out, so cherry apple remains.
		ArrayList<RelatedItem> found = snap.listRelatedDocByKeyword("apple banana", listed, me, news.getId(), "true", "true");
		assertEquals(1, found.size());
		assertEquals("cherry apple", found.get(0).getTitle());
		// The last argument is appended to the query as extra SQL conditions.
		assertEquals(0, snap.listRelatedDocByKeyword("apple", news.getId(), "false", "true", " and Title='none'").size());
		// Type2 is reset so the channel change does not carry into later searches.
		news.updateType2(0);
	}
}
