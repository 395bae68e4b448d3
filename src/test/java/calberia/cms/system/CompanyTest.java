/*
 * Exercises the Company tenant bean against the test database and a local JuxianStub HTTP server
 * that is started once for the whole class. Helpers insert users, bind a Company to a mock request
 * whose session carries a UserInfo, and read back company rows and log counts as pipe-joined
 * strings, so each assertion compares one string. All tests share the database and the single
 * admin user made in load, so ids are read back through getId or max(id) and never assumed. The
 * juxian helper rewrites the juxian_api parameter before every call, so each registration sees the
 * token and stub URL it was given.
 */
package calberia.cms.system;

import static org.junit.jupiter.api.Assertions.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import com.sun.net.httpserver.HttpServer;

import calberia.cms.TestDb;
import calberia.cms.base.MessageException;
import calberia.cms.stubs.JuxianStub;
import calberia.cms.user.UserInfo;

class CompanyTest {

	static HttpServer juxian;
	static int admin;

	@BeforeAll
	static void load() throws Exception {
		TestDb.load();
		// Port 0 lets the system choose a free port, which the juxian helper reads back through
		// getAddress; the token given here is the one juxianRegistration treats as valid.
		juxian = JuxianStub.start(0, "jx0123456789abcdef", "77");
		// Role 1 with company 0 is the caller of every positive test; othersChangeNothing shows
		// that other role and company pairs are refused.
		admin = user(1, 0);
	}

	@AfterAll
	static void stop() {
		// stop(0) closes the stub at once without waiting for open exchanges.
		juxian.stop(0);
	}

	static int user(int role, int company) throws Exception {
		TestDb.sql("insert into userinfo (Role,company) values(?,?)", role, company);
		// The newest id is taken as the row just inserted.
		return Integer.parseInt(TestDb.value("select max(id) from userinfo"));
	}

	/** As a page runs it; user 0: none in the session. */
	static Company as(int user, Company c) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		MockHttpSession session = new MockHttpSession();
		// A user of 0 leaves the session without CMSUserInfo, which othersChangeNothing uses as
		// its anonymous caller.
		if (user > 0) {
			session.setAttribute("CMSUserInfo", new UserInfo(user));
		}
		request.setSession(session);
		c.setRequest(request);
		return c;
	}

	static Company add(String name, String expire) throws Exception {
		Company c = as(admin, new Company());
		c.setName(name);
		c.setExpireDate(expire);
		c.setUserName(name + " admin");
		c.setLoginName(name + "_a");
		c.setPassword("pw");
		c.setJuxian_phone("138");
		// Add also creates a userinfo row for the tenant's login, as the userinfo assertion in
		// tenantLifecycle shows.
		c.Add();
		return c;
	}

	static String row(int id) throws Exception {
		// ifnull keeps a null ExpireDate as the text null so the field is not dropped by
		// concat_ws; a missing row reads as an empty string.
		return TestDb.value("select concat_ws('|',Name,Status,jurong,ifnull(ExpireDate,'null')) from company where id=?", id);
	}

	static String log(int id, int action) throws Exception {
		return TestDb.value("select count(*) from log where FromType='company' and Item=? and LogAction=?", id, action);
	}

	static JSONObject juxian(int user, String token) throws Exception {
		String url = "http://127.0.0.1:" + juxian.getAddress().getPort() + "/register";
		// replace into keeps one juxian_api row however often the helper runs.
		TestDb.sql("replace into parameter (Code,Content) values('juxian_api',?)",
				new JSONObject().put("juxian_token", token).put("juxian_id", "77").put("register_url", url).toString());
		return as(user, new Company()).Juxian("13912345678", "Li", "jr");
	}

	static String group(JSONObject o) {
		return o.getInt("company") + "|" + o.getString("name") + "|" + o.getInt("type");
	}

	@Test
	void tenantLifecycle() throws Exception {
		int id = add("Acme", "2030-01-02 03:04:05").getId();
		TestDb.sql("insert into company_product (companyId,productIds) values(?,'1,3')", id);
		Company c = as(admin, new Company(id));
		assertEquals("Acme|0|0|2030-01-02 03:04:05", row(id));
		// getExpireDateL is compared with MySQL's UNIX_TIMESTAMP of the same text, so both sides
		// use the database session's time zone.
		assertEquals(TestDb.value("select UNIX_TIMESTAMP('2030-01-02 03:04:05')"), c.getExpireDateL() + "");
		assertEquals("1,3", c.getProducts());
		// The created login gets Role 1, UserGroup -1 and the Juxian phone as Tel.
		assertEquals("Acme admin|Acme_a|pw|138|1|-1", TestDb.value("select concat_ws('|',Name,Username,Password,Tel,Role,"
				+ "UserGroup) from userinfo where company=?", id));
		assertEquals("Acme_a", c.getUserList(id).get(0).getUsername());
		TestDb.sql("insert into user_group (Name,company) values('g',?)", id);
		assertEquals("g", c.getUserGroupList(id).get(0).getName());
		c.setName("Acme2");
		c.Update();
		c.Enable();
		assertEquals("Acme2|1|0|2030-01-02 03:04:05", row(id));
		c.Disable();
		assertEquals("Acme2|0|0|2030-01-02 03:04:05", row(id));
		// The group is removed first, since deleteRefusedWhileBound shows a remaining group alone
		// makes Delete refuse.
		TestDb.sql("delete from user_group where company=?", id);
		c.Delete(id);
		assertEquals("", row(id));
		// Each of the action codes 1200 through 1204 is expected exactly once across Add, Update,
		// Enable, Disable and Delete.
		for (int action = 1200; action <= 1204; action++) {
			assertEquals("1", log(id, action));
		}
	}

	@Test
	void juxianRegistration() throws Exception {
		JSONObject o = juxian(admin, "jx0123456789abcdef");
		assertEquals(200, o.getInt("code"));
		assertTrue(o.getInt("juxianId") > 0);
		assertTrue(o.getString("access_token").length() > 10);
	}

	@Test
	void emptyName() throws Exception {
		int id = add("Named", "").getId();
		// An empty name is refused with a MessageException; the row check below shows a refused
		// Update keeps the stored name.
		assertEquals("租户名称不能为空.", assertThrows(MessageException.class, () -> add("", "")).getMessage());
		Company c = as(admin, new Company(id));
		c.setName("");
		assertThrows(MessageException.class, c::Update);
		assertEquals("Named|0|0|null", row(id));
	}

	@Test
	void updateFreesAndBindsUsers() throws Exception {
		Company c = add("Bind", "");
		int id = c.getId(), editor = user(0, id), a = user(1, 0), b = user(0, 0);
		// The list mixes good ids with "x1", an empty entry and "-3"; only a and b get bound, and
		// editor, already bound, stays.
		c.setCompanyUser(a + ", x1," + b + ",,-3");
		c.Update();
		String bound = TestDb.value("select group_concat(id order by id) from userinfo where company=?", id);
		assertEquals(editor + "," + a + "," + b, bound);
		assertEquals("1", log(id, 1201));
	}

	@Test
	void deleteRefusedWhileBound() throws Exception {
		int id = add("Del", "").getId();
		Company c = as(admin, new Company(id));
		// Code 4 comes back while a user is bound, and again once users are freed but a group
		// remains; no 1204 log row is written.
		assertEquals(4, assertThrows(MessageException.class, () -> c.Delete(id)).getCode());
		TestDb.sql("update userinfo set company=0 where company=?", id);
		TestDb.sql("insert into user_group (Name,company) values('g',?)", id);
		assertEquals(4, assertThrows(MessageException.class, () -> c.Delete(id)).getCode());
		assertEquals("Del|0|0|null", row(id));
		assertEquals("0", log(id, 1204));
	}

	@Test
	void enableJurong() throws Exception {
		Company c = add("Jr", "");
		// Argument 1 sets jurong to 1 and 2 sets it back to 0, logging 1205 and 1206 once each.
		c.enableJurong(1);
		assertEquals("Jr|0|1|null", row(c.getId()));
		c.enableJurong(2);
		assertEquals("Jr|0|0|null", row(c.getId()));
		assertEquals("1", log(c.getId(), 1205));
		assertEquals("1", log(c.getId(), 1206));
	}

	@Test
	void getGroup() throws Exception {
		int id = add("Grp", "").getId();
		// For one company id the result holds a single entry with that company's name and type 1.
		JSONArray one = new Company().getGroup(id);
		assertEquals(1, one.length());
		assertEquals(id + "|Grp|1", group(one.getJSONObject(0)));
		// With 0 every company is listed and a last entry for company 0 of type 2 is appended; the
		// test expects Grp right before it.
		JSONArray all = new Company().getGroup(0);
		assertEquals(id + "|Grp|1", group(all.getJSONObject(all.length() - 2)));
		assertEquals("0|平台用户|2", group(all.getJSONObject(all.length() - 1)));
	}

	@Test
	void othersChangeNothing() throws Exception {
		int id = add("Own", "").getId();
		TestDb.sql("update userinfo set company=0 where company=?", id);
		String sql = "select concat_ws('|',(select count(*) from company),(select count(*) from userinfo),(select count(*) from "
				+ "userinfo where company=?),(select count(*) from log where Item=? and FromType='company'))";
		// Three callers: role 1 bound to another company, role 0 with no company, and no user in
		// the session.
		for (int user : new int[] { user(1, 999), user(0, 0), 0 }) {
			String counts = TestDb.value(sql, id, id);
			Company n = as(user, new Company());
			n.setName("Other");
			n.Add();
			n.addUser(id);
			Company c = as(user, new Company(id));
			c.setName("Other");
			c.setCompanyUser(admin + "");
			c.Update();
			c.Enable();
			assertEquals("Own|0|0|null", row(id));
			// Status is forced to 1 so Disable has something to undo; the next check shows it
			// stays 1.
			TestDb.sql("update company set Status=1 where id=?", id);
			c.Disable();
			c.Delete(id);
			assertEquals("Own|1|0|null", row(id));
			TestDb.sql("update company set Status=0 where id=?", id);
			// Company, user and company log counts must match, so the refused Add and addUser
			// write nothing.
			assertEquals(counts, TestDb.value(sql, id, id));
			assertEquals(500, juxian(user, "jx0123456789abcdef").getInt("code"));
		}
	}

	@Test
	void juxianRefusals() throws Exception {
		// An empty token and one different from the stub's both give code 500, each with its own
		// message.
		JSONObject o = juxian(admin, "");
		assertEquals("500|token不可为空，请联系管理员配置!", o.getInt("code") + "|" + o.getString("message"));
		o = juxian(admin, "jxfedcba9876543210");
		assertEquals("500|token校验失败", o.getInt("code") + "|" + o.getString("message"));
	}
}
