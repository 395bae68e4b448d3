/*
 * Tests three kinds of document links: parent and child rows in parent_child_item, linked children
 * in per-channel-pair relation tables, and relation fields stored in relation2 tables. Documents
 * are made with addItemGetGlobalID so every link works on GlobalIDs. titles joins the titles of a
 * list with spaces so each order check compares one string.
 */
package calberia.cms.system;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import calberia.cms.TestDb;

class RelationTest {

	static Channel parents, children;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		Site site = new Site();
		site.setName("relations");
		site.Add();
		parents = TestDb.channel("parents", TestDb.root(site), 0, site.getId());
		children = TestDb.channel("children", TestDb.root(site), 0, site.getId());
	}

	static int doc(Channel ch, String title) throws Exception {
		return ItemUtil.addItemGetGlobalID(ch.getId(), ItemUtilTest.map("Title", title));
	}

	static String titles(ArrayList<Document> docs) {
		StringBuilder s = new StringBuilder();
		for (Document d : docs) {
			s.append(d.getTitle()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	void parentChild() throws Exception {
		int p = doc(parents, "p"), a = doc(children, "a"), b = doc(children, "b"), c = doc(children, "c");
		ItemUtil.insertParentChild(p, a);
		ItemUtil.insertParentChild(p, b);
		ItemUtil.insertParentChild(p, c);
		// Each newly inserted child is listed first, so c b a.
		assertEquals("c b a", titles(ItemUtil.listChildItems(p)));
		assertEquals("p", ItemUtil.getParentItem(b).getTitle());
		ItemUtil.OrderParentChild(a, p, 1, 2);
		// These calls are expected to move a to the front, then to second place; with every
		// OrderNumber reset to 0 the next call leaves the order as it was.
		assertEquals("a c b", titles(ItemUtil.listChildItems(p)));
		ItemUtil.OrderParentChild(a, p, 0, 1);
		assertEquals("c a b", titles(ItemUtil.listChildItems(p)));
		TestDb.sql("update parent_child_item set OrderNumber=0 where Parent=?", p);
		ItemUtil.OrderParentChild(a, p, 1, 1);
		assertEquals("c a b", titles(ItemUtil.listChildItems(p)));
		ItemUtil.deleteParentChild(p, b);
		assertEquals("c a", titles(ItemUtil.listChildItems(p)));
		// With no parent left, getParentItem returns a document whose id is 0.
		assertEquals(0, ItemUtil.getParentItem(b).getId());
	}

	@Test
	void groupParentFields() throws Exception {
		// GroupChannel holds the parent channel's serial number.
		TestDb.sql("insert into field_desc (ChannelID,Name,FieldType,GroupChannel) values(?,'Mother','group_parent',?)",
				children.getId(), parents.getSerialNo());
		int p1 = doc(parents, "p1"), p2 = doc(parents, "p2"), child = doc(children, "kid");
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("Mother", p1 + "");
		// The request parameter named after the field gives the parent; the link stores both
		// channel codes.
		ItemUtil.ParentChildItem(children.getFieldInfo(), request, child, children);
		assertEquals("p1", ItemUtil.getParentItem(child).getTitle());
		assertEquals(parents.getChannelCode() + "|" + children.getChannelCode(), TestDb.value(
				"select concat(ParentChannelCode,'|',ChildChannelCode) from parent_child_item where Child=?", child));
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Mother", p2 + "");
		// The map variant replaces the link rather than adding one, so only the row for p2
		// remains.
		ItemUtil.ParentChildItem_(children.getFieldInfo(), map, child, children);
		assertEquals("kid", titles(ItemUtil.listChildItems(p2)));
		assertEquals("1", TestDb.value("select count(*) from parent_child_item where Child=?", child));
	}

	@Test
	void linkedChildrenAndRelationFields() throws Exception {
		int c = parents.getId(), l = children.getId();
		// Each channel pair needs its own table, cloned here from relation_button.
		TestDb.sql("create table relation_" + c + "_" + l + " like relation_button");
		int owner = doc(parents, "owner"), x = doc(children, "x"), y = doc(children, "y");
		// The last argument is logged as User under action 110, and deleteLinkChildItems logs it
		// under action 111; the overload without it also removes the link.
		ItemUtil2.selectChildSubmitItems(c, l, owner, x + "," + y, 9);
		assertEquals("x y", titles(ItemUtil.listLinkChildItems(c, l, owner)));
		assertEquals("owner", ItemUtil.getLinkParentItem(c, l, y).getTitle());
		assertEquals("9", TestDb.value("select User from log where LogAction=110 and FromKey=?", c + ""));
		ItemUtil2.deleteLinkChildItems(c, l, owner, x + "", 9);
		assertEquals("y", titles(ItemUtil.listLinkChildItems(c, l, owner)));
		assertEquals("9", TestDb.value("select User from log where LogAction=111 and FromKey=?", c + ""));
		ItemUtil2.deleteLinkChildItems(c, l, owner, y + "");
		assertEquals("", titles(ItemUtil.listLinkChildItems(c, l, owner)));
		TestDb.sql("insert into relation_button (GlobalID,ChildGlobalID,OrderNumber) values(?,?,1),(?,?,2)", owner, x, owner, y);
		// listLinkChildItems_ reads relation_button with higher OrderNumber first, so y before x.
		assertEquals("y x", titles(ItemUtil.listLinkChildItems_(c, owner)));

		TestDb.sql("insert into field_desc (ChannelID,Name,FieldType,RelationChannelID) values(?,'Topic','relation',?)", c, l);
		TestDb.sql("create table relation2_" + c + "_" + l + " like relation_button");
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The form sends the related GlobalID as the field name plus _id.
		request.addParameter("Topic_id", x + "");
		ItemUtil2.RelationFieldItem(parents.getFieldInfo(), request, owner, parents, 1);
		assertEquals(x + "", TestDb.value("select ChildGlobalID from relation2_" + c + "_" + l + " where GlobalID=?", owner));
		request.setParameter("Topic_id", y + "");
		ItemUtil2.RelationFieldItem(parents.getFieldInfo(), request, owner, parents, 2);
		// The second call replaces x with y, leaving one row.
		assertEquals(y + "", TestDb.value("select group_concat(ChildGlobalID) from relation2_" + c + "_" + l + " where GlobalID=?", owner));
	}
}
