/*
 * Drives ItemUtil copy, move and recommend-out paths and the ItemUtil2 editing aids on a site
 * built once with channels src, its category srccat, and dest. Both src and dest get Title,
 * Summary and Content fields so copies can map field by field. The add helper always sets
 * tidecms_addGlobal, so every document gets a GlobalID and an item_snap row that later checks
 * read. Tests share these channels and the parameter table, so editingAids deletes the
 * sensitive-word parameters it adds before moving on.
 */
package calberia.cms.system;

import static org.junit.jupiter.api.Assertions.*;
import static calberia.cms.system.ItemUtilTest.map;
import static calberia.cms.system.ItemUtilTest.col;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import calberia.cms.TestDb;

class CopyRecommendTest {

	static Channel src, cat, dest;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		Site site = new Site();
		site.setName("copies");
		site.Add();
		src = TestDb.channel("src", TestDb.root(site), 0, site.getId());
		// Type 1 with src as parent makes srccat a category whose documents sit in src's table
		// with Category set, as the move assertions read them there.
		cat = TestDb.channel("srccat", src.getId(), 1, site.getId());
		dest = TestDb.channel("dst", TestDb.root(site), 0, site.getId());
		for (Channel ch : new Channel[] { src, dest }) {
			TestDb.sql("insert into field_desc (ChannelID,Name,FieldType,GroupID) values(?,'Title','text',0),(?,'Summary','text',1),"
					+ "(?,'Content','text',1)", ch.getId(), ch.getId(), ch.getId());
		}
	}

	static Document add(Channel ch, String... kv) throws Exception {
		HashMap<String, String> map = map(kv);
		map.put("tidecms_addGlobal", "1");
		return ItemUtil.addItem(ch.getId(), map);
	}

	static String count(String table, String where, Object... params) throws Exception {
		return TestDb.value("select count(*) from " + table + " where " + where, params);
	}

	@Test
	void copyAndMove() throws Exception {
		Document doc = add(src, "Title", "copied", "Summary", "sum", "Content", "one", "TotalPage", "2", "Content$2", "two", "Status", "1");
		// With 0 in the fourth argument a new row is made in dest; with 1, as below, the original
		// row itself is moved.
		ItemUtil.CopyDocuments(doc.getId() + "", src.getId(), dest.getId(), 0, 0, 4);
		int copy = Integer.parseInt(TestDb.value("select max(id) from " + dest.getTableName()));
		// The copy starts at Status 0 although the source was published.
		assertEquals("copied|sum|one|2|0", col(dest, "concat_ws('|',Title,Summary,Content,TotalPage,Status)", copy));
		// Page 2 of the copy is stored in document_content under the new channel and id.
		assertEquals("two", TestDb.value("select Content from document_content where Channel=? and Document=? and Page=2", dest.getId(), copy));
		assertEquals("1", count("item_snap", "ItemID=? and ChannelID=?", copy, dest.getId()));
		assertEquals("1", count("log", "LogAction=107 and Item=? and FromKey=?", copy, dest.getId() + ""));

		// The cache entry is dropped so CopyDocuments reads the new ApproveScheme; the moved
		// document then has Status 0.
		TestDb.sql("update channel set ApproveScheme=1 where id=?", cat.getId());
		CmsCache.delChannel(cat.getId());
		ItemUtil.CopyDocuments(doc.getId() + "", src.getId(), cat.getId(), 1, 0, 4);
		assertEquals(cat.getId() + "|" + cat.getChannelCode() + "|0", col(src, "concat_ws('|',Category,ChannelCode,Status)", doc.getId()));
		// After the move the test expects OrderNumber to end in 20.
		assertTrue(col(src, "OrderNumber", doc.getId()).endsWith("20"));
		assertEquals(cat.getId() + "", TestDb.value("select ChannelID from item_snap where GlobalID=?", doc.getGlobalID()));

		// Moving into the same category changes nothing; moving on to dest removes the src row and
		// its item_snap row, leaving two copied documents in dest.
		ItemUtil.CopyDocuments(doc.getId() + "", cat.getId(), cat.getId(), 1, 0, 4);
		assertEquals("1", count(src.getTableName(), "id=?", doc.getId()));
		ItemUtil.CopyDocuments(doc.getId() + "", cat.getId(), dest.getId(), 1, 0, 4);
		assertEquals("0", count(src.getTableName(), "id=?", doc.getId()));
		assertEquals("0", count("item_snap", "GlobalID=?", doc.getGlobalID()));
		assertEquals("2", count(dest.getTableName(), "Title='copied'"));

		Document inCat = add(cat, "Title", "paged in cat", "Content", "one", "TotalPage", "2", "Content$2", "cat two");
		ItemUtil.CopyDocuments(inCat.getId() + "", cat.getId(), dest.getId(), 1, 0, 4);
		// The extra pages move with the document, leaving none under srccat.
		assertEquals("0", count("document_content", "Channel=? and Document=?", cat.getId(), inCat.getId()));
		assertEquals("1", count("document_content", "Channel=? and Content='cat two'", dest.getId()));
	}

	@Test
	void recommend() throws Exception {
		// Setting is the target channel id, a full-width colon, then target=source pairs; a getX()
		// source takes that property of the source document, e.g. Href=getId() stores the source
		// id, while a plain name copies the field.
		TestDb.sql("insert into field_desc (ChannelID,Name,FieldType,Setting) values(?,'Tag','recommendout',?)", src.getId(),
				dest.getId() + "：Title=getTitle(),Summary=Summary,SubTitle=getChannelID(),Href=getId()");
		Document doc = add(src, "Title", "out", "Summary", "s1", "Tag", dest.getId() + "", "Status", "1");
		// A Type 3 recommend row links the source GlobalID to the new copy in dest.
		ItemUtil.RecommendOutFromField(doc, 4);
		String copy = TestDb.value("select ChildGlobalID from recommend where Type=3 and GlobalID=? and ChannelID=?", doc.getGlobalID(), dest.getId());
		Document out = new Document(Integer.parseInt(copy));
		assertEquals("out|s1|" + src.getId() + "|" + doc.getId() + "|1", String.join("|", out.getTitle(), out.getSummary(),
				out.getValue("SubTitle"), out.getValue("Href"), out.getStatus() + ""));
		// Running again after an update refreshes the existing copy instead of adding a second
		// recommend row.
		ItemUtil.updateItem(src.getId(), map("Title", "out2", "Status", "1"), doc.getGlobalID(), 4);
		ItemUtil.RecommendOutFromField(CmsCache.getDocument(doc.getGlobalID()), 4);
		assertEquals("1", count("recommend", "GlobalID=?", doc.getGlobalID()));
		assertEquals("out2", TestDb.value("select Title from item_snap where GlobalID=?", copy));
		// Once Tag is cleared the next run deactivates the copy's snapshot.
		ItemUtil.updateItem(src.getId(), map("Tag", "", "Status", "1"), doc.getGlobalID(), 4);
		ItemUtil.RecommendOutFromField(CmsCache.getDocument(doc.getGlobalID()), 4);
		assertEquals("0", TestDb.value("select Active from item_snap where GlobalID=?", copy));

		Document in = add(src, "Title", "in", "Content", "body");
		// The copy keeps title and content and is recorded as a Type 1 row carrying the source id
		// as SourceID.
		ItemUtil.recommendInItems(dest.getId(), in.getId() + "", src.getId(), 4);
		String child = TestDb.value("select ChildGlobalID from recommend where Type=1 and GlobalID=? and SourceID=?", in.getGlobalID(), in.getId());
		assertEquals("in|body", new Document(Integer.parseInt(child)).getTitle() + "|" + new Document(Integer.parseInt(child)).getContent());
		assertTrue(ItemUtil2.checkHasRecommendOut(in.getId() + "", src.getId()));

		Document plain = add(src, "Title", "plain");
		assertFalse(ItemUtil2.checkHasRecommendOut(plain.getId() + "", src.getId()));
		// A comma list counts as recommended out if any listed document is.
		assertTrue(ItemUtil2.checkHasRecommendOut(plain.getId() + "," + in.getId(), src.getId()));
		// With this channel_recommend row, InsertRecommendRelation stores its RelationchannelType
		// 7 as ChannelType, and plain then counts as recommended out.
		TestDb.sql("insert into channel_recommend (Channel,ChildChannel,Type,RelationchannelType) values(?,?,3,7)", dest.getId(), src.getId());
		ItemUtil2.InsertRecommendRelation(plain.getGlobalID(), plain.getGlobalID(), 2, dest.getId(), 1, 4);
		assertEquals("7", TestDb.value("select ChannelType from recommend where GlobalID=? and Type=2", plain.getGlobalID()));
		assertTrue(ItemUtil2.checkHasRecommendOut(plain.getId() + "", src.getId()));
	}

	@Test
	void editingAids() throws Exception {
		HashMap<String, String> form = map("Title", "a badword", "Content", "ok", "Page", "2", "Content2", "evil", "Summary", "fine");
		// Words are split on the full-width comma and on newlines; without sys_sensitive_words
		// checkWords returns an empty string.
		TestDb.sql("insert into parameter (Code,Content) values('sensitive_words','badword，evil\nworse')");
		assertEquals("", ItemUtil2.checkWords(form));
		TestDb.sql("insert into parameter (Code,Content) values('sys_sensitive_words','1')");
		// Title is checked before the content pages, which are named by Page and Content2, and
		// Summary after them; each message names its field.
		assertEquals("标题字段含有敏感词：badword", ItemUtil2.checkWords(form));
		form.put("Title", "t");
		assertEquals("内容中含有敏感词：evil", ItemUtil2.checkWords(form));
		form.put("Content2", "");
		form.put("Summary", "worse evil");
		// Matches follow the order of the word list, not of the text: evil before worse.
		assertEquals("摘要字段含有敏感词：evil、worse", ItemUtil2.checkWords(form));
		TestDb.sql("delete from parameter where Code like '%sensitive%'");

		Document doc = add(src, "Title", "versioned", "Content", "c");
		ItemUtil2.AddDocVersion(doc, src);
		// With Version off nothing is stored; after switching it on, 51 saves leave 50 replicas,
		// so older ones are dropped.
		assertEquals("0", count("article_replica", "globailid=?", doc.getGlobalID()));
		TestDb.sql("update channel set Version=1 where id=?", src.getId());
		CmsCache.delChannel(src.getId());
		for (int i = 0; i < 51; i++) {
			ItemUtil2.AddDocVersion(doc, CmsCache.getChannel(src.getId()));
		}
		assertEquals("50", count("article_replica", "globailid=? and Title='versioned'", doc.getGlobalID()));

		TestDb.sql("insert into field_group (ChannelID,Name) values(?,'main'),(?,'more')", src.getId(), src.getId());
		// Fields of GroupID 1 move into the newest group 'more'; Title, left at GroupID 0, is
		// expected under the first group 'main'.
		TestDb.sql("update field_desc set GroupID=(select max(id) from field_group) where ChannelID=? and GroupID=1", src.getId());
		JSONObject json = ItemUtil2.getFormInfo(null, doc);
		assertEquals("main", json.getJSONArray("form").getJSONObject(0).getString("name"));
		assertEquals("Title", json.getJSONArray("form").getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("name"));
		JSONObject more = json.getJSONArray("form").getJSONObject(1);
		// Each form field carries its value, here the Content text.
		assertEquals("more|Summary|Content|c", more.getString("name") + "|" + more.getJSONArray("fields").getJSONObject(0).getString("name")
				+ "|" + more.getJSONArray("fields").getJSONObject(1).getString("name") + "|" + more.getJSONArray("fields").getJSONObject(1).getString("value"));
	}
}
