/*
 * Test helper that recreates the configured database from the schema.sql resource at most once per
 * JVM. It also gives shortcuts to create sites and channels, run a statement and read a single
 * value. load() must run first, because the other helpers work through TableUtil or CmsCache
 * against that database.
 */
package calberia.cms;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import calberia.cms.base.TableUtil;
import calberia.cms.system.Channel;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Config;
import calberia.cms.system.Site;

/** Loads a fresh calberia_cms from the shipped schema once per test run, and builds sites and channels. */
public class TestDb {

	/**
	 * Shared by every test class in the JVM, so later classes reuse the database instead of wiping
	 * it.
	 */
	private static boolean loaded;

	public static synchronized void load() throws Exception {
		if (loaded) {
			return;
		}
		Properties settings = Config.getSettings();
		String url = settings.getProperty("jdbc.url");
		String schema = new String(TestDb.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		// The database name is the last path segment of jdbc.url without any query string. For
		// example, ...:3306/cms?useSSL=false gives cms.
		String db = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", "");
		// Connects to the server URL without the database name, because that database is dropped
		// and created again here.
		try (Connection conn = DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1),
				settings.getProperty("jdbc.user"), settings.getProperty("jdbc.password"));
				Statement st = conn.createStatement()) {
			st.execute("drop database if exists " + db);
			st.execute("create database " + db + " character set utf8mb4");
			st.execute("use " + db);
			// Removes whole-line -- comments, then splits on semicolons. This requires that no
			// statement in the schema holds a semicolon of its own. Blank fragments, such as the
			// one after the last semicolon, are skipped.
			for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				if (sql.trim().length() > 0) {
					st.execute(sql);
				}
			}
		}
		// Empties the Lucene folder so that no index entries from an earlier run remain.
		FileUtils.deleteDirectory(new File(settings.getProperty("lucene.folder")));
		// Set only after every step succeeds, so a load that throws is tried again by the next
		// caller.
		loaded = true;
	}

	/** A site of Type 1 with its folders under root (site/, templates/), file extension html. */
	public static Site site(Path root, String name) throws Exception {
		Site site = new Site();
		site.setName(name);
		site.setType(1);
		// The site is saved first, then its folders and URLs are set and saved with Update().
		site.Add();
		// Only templates/ is created here, because tests write template files into it.
		Files.createDirectories(root.resolve("templates"));
		site.setSiteFolder(root.resolve("site").toString());
		site.setTemplateFolder(root.resolve("templates").toString());
		site.setUrl("http://127.0.0.1/");
		site.setExternalUrl("http://www.example.test/");
		site.Update();
		// Returns the site as the cache holds it, not the local object.
		return CmsCache.getSite(site.getId());
	}

	public static Channel channel(String name, int parent, int type, int siteID) throws Exception {
		Channel channel = new Channel();
		channel.setName(name);
		channel.setFolderName(name);
		channel.setImageFolderName("images");
		// The nanoTime suffix keeps SerialNo distinct when several channels share a name in one
		// run.
		channel.setSerialNo(name + System.nanoTime());
		channel.setParent(parent);
		channel.setType(type);
		channel.setSiteID(siteID);
		channel.Add();
		return CmsCache.getChannel(channel.getId());
	}

	/** The root channel of a site. */
	public static int root(Site site) throws Exception {
		// Root channels are looked up by "s" plus the site id, for example "s3" for site 3.
		return CmsCache.getChannel("s" + site.getId()).getId();
	}

	public static void sql(String sql, Object... params) throws Exception {
		new TableUtil().executeUpdate(sql, params);
	}

	/** The first column of the first row, as text; "" when there is none. */
	public static String value(String sql, Object... params) throws Exception {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery(sql, params);
		// Only the first row is read, and any further rows are ignored.
		String value = rs.next() ? tu.convertNull(rs.getString(1)) : "";
		tu.closeRs(rs);
		return value;
	}

	public static void write(Path file, String text) throws IOException {
		// Creates missing parent folders, then writes the text as UTF-8 and replaces any existing
		// file.
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
