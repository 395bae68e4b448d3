/*
 * Creates a site and a news channel in a new temporary folder, adds two documents and approves
 * only the first, then prints the channel's item_snap rows, the generated page and its copy. The
 * publish_scheme and channel_template rows are inserted with plain SQL, which gives the publish
 * code a destination folder and an article template. Before printing, the program polls until the
 * copy exists and the site has no unfinished publish_item rows. It ends with System.exit.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.HashMap;

import calberia.cms.base.TableUtil;
import calberia.cms.system.Channel;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Config;
import calberia.cms.system.Document;
import calberia.cms.system.ItemUtil;
import calberia.cms.system.Site;

/**
 * The library's short example: a site with a publish scheme, a channel with an article template, two documents,
 * one approved and so published; it prints the snapshots, the page and its copy.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Every TableUtil below reads these same settings, so the url printed here is the database
		// the example writes into.
		System.out.println("settings: " + Config.getSettings().getProperty("jdbc.url"));
		Path dir = Files.createTempDirectory("calberia-example");
		TableUtil tu = new TableUtil();

		Site site = new Site();
		site.setName("example");
		site.setType(1);
		site.Add();
		site.setSiteFolder(dir.resolve("site").toString());
		site.setTemplateFolder(dir.resolve("templates").toString());
		site.setUrl("http://127.0.0.1/");
		site.Update();
		// CopyMode 0 means CopyFile2015.copyItem copies each page generated for this site by plain
		// file copy into the web folder under the temp directory.
		tu.executeUpdate("insert into publish_scheme (Name,Site,CopyMode,DestFolder) values('web',?,0,?)", site.getId(),
				dir.resolve("web").toString());

		Channel channel = new Channel();
		channel.setName("news");
		channel.setFolderName("news");
		channel.setImageFolderName("images");
		channel.setSerialNo("news" + site.getId());
		// The lookup expects a channel with serial number "s" plus the site id, and uses it as the
		// parent.
		channel.setParent(CmsCache.getChannel("s" + site.getId()).getId());
		// Type 0 makes Channel.Add create this channel's own content table from content_layout.
		channel.setType(0);
		channel.setSiteID(site.getId());
		channel.Add();
		Files.createDirectories(dir.resolve("templates"));
		// Publish.writePage replaces ${Title} and ${Content} with the document's values.
		Files.writeString(dir.resolve("templates/article.html"), "<h1>${Title}</h1>\n${Content}\n");
		// TemplateType 2 is the type publishDocument asks for with getChannelTemplates(2), and it
		// uses the template only while Active is 1.
		tu.executeUpdate("insert into channel_template (Channel,TemplateType,TemplateFile,Active) values(?,2,'article.html',1)",
				channel.getId());

		Document approved = null;
		for (String title : new String[] { "Hello", "Draft" }) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Title", title);
			map.put("Content", "<p>" + title + " from the example.</p>");
			map.put("tidecms_addGlobal", "1");
			Document document = ItemUtil.addItem(channel.getId(), map);
			// Only the first document, Hello, is kept for approval, so Draft stays unapproved.
			if (approved == null) {
				approved = document;
			}
		}
		ItemUtil.Approve(approved, 0);

		// The page is expected under the site folder at the channel folder plus the document id,
		// and the copy at the same relative path under the scheme's web folder.
		Path page = dir.resolve("site/news/" + approved.getId() + ".html");
		Path copy = dir.resolve("web/news/" + approved.getId() + ".html");
		// Polls at most 200 times at 100 ms, about 20 seconds. If it times out it goes on, and
		// readString can then throw.
		for (int i = 0; i < 200 && !(Files.exists(copy) && pending(tu, site) == 0); i++) {
			Thread.sleep(100);
		}

		System.out.println("item_snap rows of the channel:");
		ResultSet rs = tu.executeQuery("select GlobalID,ItemID,Title,Status from item_snap where ChannelID=? order by GlobalID",
				channel.getId());
		while (rs.next()) {
			System.out.println("  GlobalID=" + rs.getInt(1) + " ItemID=" + rs.getInt(2) + " Title=" + rs.getString(3)
					+ " Status=" + rs.getInt(4));
		}
		tu.closeRs(rs);
		System.out.println("page " + page + ":\n" + Files.readString(page));
		System.out.println("copy " + copy + ":\n" + Files.readString(copy));
		System.exit(0);
	}

	/**
	 * Counts the site's publish_item rows whose Status is not 1, so waiting (0), claimed (3) and
	 * failed (4) rows all keep the poll going.
	 */
	private static int pending(TableUtil tu, Site site) throws Exception {
		ResultSet rs = tu.executeQuery("select count(*) from publish_item where Status!=1 and Site=?", site.getId());
		rs.next();
		int n = rs.getInt(1);
		tu.closeRs(rs);
		return n;
	}
}
