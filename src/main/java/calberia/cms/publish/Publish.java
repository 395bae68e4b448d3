/*
 * Turns publish tasks into files. runTask reads a publish_task row, renders channel pages or
 * document pages through writePage, and marks the task done. writePage takes a PublishManager
 * guard on the target, fills the template, writes the file under the site folder, releases the
 * guard and then queues one publish_item per scheme through InsertToBePublished. CopyFile_Bak
 * selects those queued rows by Status and CanCopyTime; CopyFile2015 copies one row chosen by id.
 */
package calberia.cms.publish;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.system.Channel;
import calberia.cms.system.ChannelTemplate;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Document;
import calberia.cms.system.Site;
import calberia.cms.util.Util;

/**
 * 页面生成与待复制文件队列. 模板是站点模板目录下的文本文件，生成页面时把其中的 ${字段名} 换成文档(频道页面为频道)的值.
 */
public class Publish {

	/**
	 * Matches ${word} where word has only letters, digits and underscores, so ${a-b} stays in the
	 * page as written.
	 */
	private static final Pattern LABEL = Pattern.compile("\\$\\{(\\w+)\\}");

	/** 为站点的每个发布方案加一条待复制记录(publish_item). */
	public void InsertToBePublished(String file, String siteFolder, Site site) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		// If the site has no schemes, nothing is queued, and the page is written but never copied.
		for (PublishScheme scheme : site.getPublishSchemes()) {
			// Status 0 with CanCopyTime set to now makes the row eligible for CopyFile_Bak's next
			// round.
			tu.executeUpdate("insert into publish_item (FileName,SiteFolder,Site,PublishScheme,Status,CanCopyTime,"
					+ "CreateDate) values(?,?,?,?,0,UNIX_TIMESTAMP(),UNIX_TIMESTAMP())", Util.ClearPath(file), siteFolder,
					site.getId(), scheme.getId());
		}
	}

	/**
	 * 执行一个发布任务并把它(类型 1 时连同同一频道同一模板的任务)标为已完成. index 0 用 waitForPublish 保护正在写的文件，
	 * 其他值为旧发布引擎的编号(waitFor).
	 */
	public void runTask(int taskid, int index) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select * from publish_task where id=?", taskid);
		if (!rs.next()) {
			tu.closeRs(rs);
			return;
		}
		int type = rs.getInt("PublishType");
		int channelid = rs.getInt("ChannelID");
		int itemid = rs.getInt("ItemID");
		int templateid = rs.getInt("ChannelTemplateID");
		int allitems = rs.getInt("PublishAllItems");
		tu.closeRs(rs);
		try {
			// Type 8 renders one document, and types 1 and 9 render channel pages. Other types,
			// e.g. 0, render nothing and are only marked done.
			if (type == 8) {
				publishDocument(itemid, channelid, index);
			} else if (type == 1 || type == 9) {
				Channel channel = CmsCache.getChannel(channelid);
				// A task tied to one template renders that template whether or not it is active.
				// Otherwise every active template of type 1 or 3 is rendered.
				if (templateid > 0) {
					publishChannelPage(channel, new ChannelTemplate(templateid), index);
				} else {
					for (ChannelTemplate ct : channel.getChannelTemplates()) {
						if (ct.getActive() == 1 && (ct.getTemplateType() == 1 || ct.getTemplateType() == 3)) {
							publishChannelPage(channel, ct, index);
						}
					}
				}
				// Only type 1 with PublishAllItems 1 also renders every document in the channel's
				// table with Active 1 and Status 1 whose ChannelCode equals the channel's own
				// code.
				if (type == 1 && allitems == 1) {
					for (int id : listIDs(tu, "select id from " + channel.getTableName()
							+ " where ChannelCode=? and Active=1 and Status=1", channel.getChannelCode())) {
						publishDocument(id, channelid, index);
					}
				}
			}
			if (type == 1) { // PublishNow 交给本线程的同组其他任务(如同频道的内容页任务)
				for (int id : listIDs(tu, "select id from publish_task where Status=2 and PublishType<>1 and ChannelID=? "
						+ "and ChannelTemplateID=?", channelid, templateid)) {
					// These tasks run in the same thread with the same index. Their type is not 1,
					// so they do not recurse further.
					runTask(id, index);
				}
			}
		} finally {
			// The finally block marks the task done even when rendering throws, and the agents
			// only select Status 0, so they do not run it again. For type 1 it also closes the
			// other type 1 tasks of the same channel and template that are still at Status 2.
			if (type == 1) {
				tu.executeUpdate("update publish_task set Status=1 where Status=2 and PublishType=1 and ChannelID=? and "
						+ "ChannelTemplateID=?", channelid, templateid);
			}
			tu.executeUpdate("update publish_task set Status=1 where id=?", taskid);
		}
	}

	/**
	 * Reads the column named id from each row, so the SQL must select a column called id.
	 */
	private ArrayList<Integer> listIDs(TableUtil tu, String sql, Object... params) throws MessageException, SQLException {
		ResultSet rs = tu.executeQuery(sql, params);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		while (rs.next()) {
			ids.add(rs.getInt("id"));
		}
		tu.closeRs(rs);
		return ids;
	}

	/** 文档在频道各个有效内容页模板下的页面；镜像频道(既非文档的频道也非其分类)的页面写在该频道目录下. */
	private void publishDocument(int itemid, int channelid, int index) throws MessageException, SQLException {
		Channel channel = CmsCache.getChannel(channelid);
		Document document = new Document(itemid, channelid);
		// An id of 0 means no document was loaded, and nothing is written.
		if (document.getId() == 0) {
			return;
		}
		// E.g. a document in channel 5 with category 6: a task for channel 5 or 6 writes the
		// document's own page path, while a task for channel 9 writes into channel 9's folder with
		// the same file name.
		boolean mirror = channelid != document.getChannelID() && channelid != document.getCategoryID();
		for (ChannelTemplate ct : channel.getChannelTemplates(2)) {
			if (ct.getActive() == 1) {
				// The label is set for each template before the path and the values are read for
				// that page.
				document.setTemplateLabel(ct.getLabel());
				String path = document.getPagePath();
				if (mirror) {
					path = channel.getFullPath() + "/" + new File(path).getName();
				}
				writePage(ct, path, channel.getSite(), document::getValue, index);
			}
		}
	}

	private void publishChannelPage(Channel channel, ChannelTemplate ct, int index) throws MessageException, SQLException {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("id", channel.getId() + "");
		values.put("Name", channel.getName());
		values.put("SerialNo", channel.getSerialNo());
		values.put("FolderName", channel.getFolderName());
		values.put("ChannelCode", channel.getChannelCode());
		writePage(ct, channel.getFullPath() + "/" + ct.getTargetName(), channel.getSite(), values::get, index);
	}

	private void writePage(ChannelTemplate ct, String target, Site site, Function<String, String> values, int index)
			throws MessageException, SQLException {
		// The path is cleaned first, so the guard, the written file and the publish_item row all
		// use the same string.
		target = Util.ClearPath(target);
		PublishManager pm = PublishManager.getInstance();
		// The site charset is used both to read the template and to write the page; an empty
		// charset means UTF-8. An unknown name makes Charset.forName throw before any guard is
		// taken.
		Charset charset = Charset.forName(site.getCharset().length() > 0 ? site.getCharset() : "utf-8");
		if (index == 0) {
			pm.waitForPublish(target);
		} else {
			pm.waitFor(target, index);
		}
		try {
			String template = Files.readString(new File(site.getTemplateFolder(), ct.getTemplateFile()).toPath(), charset);
			Matcher m = LABEL.matcher(template);
			StringBuffer page = new StringBuffer();
			while (m.find()) {
				// Each value passes through Util.convertNull and quoteReplacement, so $ and \ in a
				// value stay literal, e.g. ${Title} with Title Hello becomes Hello.
				m.appendReplacement(page, Matcher.quoteReplacement(Util.convertNull(values.apply(m.group(1)))));
			}
			m.appendTail(page);
			File file = new File(site.getSiteFolder(), target);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), page, charset);
		} catch (IOException e) {
			System.out.println("publish " + target + ":" + e.getMessage());
			return;
		} finally {
			// Releases the guard of the same kind it took, chosen again from index.
			if (index == 0) {
				pm.removePublishingFile(target);
			} else {
				pm.clearFileName(index);
			}
		}
		// A copy is queued only after the file has been written and the guard released.
		InsertToBePublished(target, site.getSiteFolder(), site);
	}
}
