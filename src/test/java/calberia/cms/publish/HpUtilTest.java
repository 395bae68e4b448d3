/*
 * Exercises HpUtil's upload to an object store, using a local stub server that accepts tenant cms,
 * user editor and password secret. Each test inserts its own publish_scheme row with CopyMode 1,
 * container site and the stub's token URL, then copies files from the temp folder. Results are
 * checked by reading objects back through the private getSwiftObject, or by looking in the stub's
 * storage folder.
 */
package calberia.cms.publish;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import calberia.cms.TestDb;
import calberia.cms.base.TableUtil;
import calberia.cms.stubs.ObjectStoreStub;

class HpUtilTest {

	@TempDir
	static Path dir;
	static HttpServer store;

	@BeforeAll
	static void start() throws Exception {
		TestDb.load();
		// Port 0 lets the stub take a free port. Objects are stored under dir/store, which is why
		// the other test checks store/site/ paths.
		store = ObjectStoreStub.start(0, "cms", "editor", "secret", dir.resolve("store").toFile());
	}

	@AfterAll
	static void stop() {
		store.stop(0);
	}

	private PublishScheme scheme(String password) throws Exception {
		// The password is a parameter so that one test can insert a scheme with wrong credentials.
		int id = new TableUtil().executeUpdate_InsertID("insert into publish_scheme (Name,CopyMode,DestFolder,"
				+ "TenantName,CredentialsUserName,CredentialsPassword,TokenUrl) values ('cloud',1,'site','cms','editor',?,?)",
				password, "http://127.0.0.1:" + store.getAddress().getPort() + "/v2.0/tokens");
		return new PublishScheme(id);
	}

	@Test
	void copyAndReadBack() throws Exception {
		PublishScheme scheme = scheme("secret");
		TestDb.write(dir.resolve("www/news/1.html"), "<p>新闻</p>");
		TestDb.write(dir.resolve("www/index.html"), "<p>首页</p>");
		// the first copy makes the container "site", the second finds it
		assertTrue(HpUtil.copy(scheme, dir.resolve("www/news/1.html").toString(), "/news/1.html", ""));
		assertTrue(HpUtil.copy(scheme, dir.resolve("www/index.html").toString(), "/index.html", ""));

		// The token and catalog are read from getHPMsg after the copies. The storage URL is the
		// first endpoint of the first catalog entry, and the token is access.token.id.
		JSONObject access = new JSONObject(HpUtil.getHPMsg()).getJSONObject("access");
		String url = access.getJSONArray("serviceCatalog").getJSONObject(0).getJSONArray("endpoints").getJSONObject(0)
				.getString("publicURL");
		// getSwiftObject is private, so the test reaches it through reflection and setAccessible.
		Method get = HpUtil.class.getDeclaredMethod("getSwiftObject", String.class, String.class, String.class, String.class);
		get.setAccessible(true);
		String token = access.getJSONObject("token").getString("id");
		// The object name is the target path without its leading slash: /news/1.html is read back
		// as news/1.html in container site.
		assertEquals("<p>新闻</p>", get.invoke(null, url, token, "site", "news/1.html"));
		assertEquals("<p>首页</p>", get.invoke(null, url, token, "site", "index.html"));
	}

	@Test
	void wrongCredentialsOrMissingFile() throws Exception {
		TestDb.write(dir.resolve("www/2.html"), "two");
		// With the wrong password, copy returns false and no file appears in the stub's folder.
		assertFalse(HpUtil.copy(scheme("wrong"), dir.resolve("www/2.html").toString(), "/2.html", ""));
		assertFalse(Files.exists(dir.resolve("store/site/2.html")));
		// A missing source file also gives false, even with valid credentials.
		assertFalse(HpUtil.copy(scheme("secret"), dir.resolve("www/none.html").toString(), "/none.html", ""));
	}

	@Test
	void cmd() {
		// With true, cmd runs the command and returns its output, including the trailing newline.
		// With false, it returns the command text unchanged.
		assertEquals("a b\n", HpUtil.cmd("echo a b", true));
		assertEquals("echo a b", HpUtil.cmd("echo a b", false));
	}
}
