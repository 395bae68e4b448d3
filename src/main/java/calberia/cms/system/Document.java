/*
 * Holds one row of a channel's content table as a map from column label to string, loaded either
 * by item and channel or through item_snap by GlobalID. Getters parse values from that map and
 * return "" or 0 when a value is missing or cannot be parsed. Page paths and links combine the
 * channel or category folder, the site's file extension and an optional template label.
 * DeleteByGlobalIDs deletes or deactivates documents, clears both cache keys and writes a log
 * entry with the user set by setUser.
 */
package calberia.cms.system;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.util.LuceneUtil;
import calberia.cms.util.Util;

/**
 * 文档：频道内容表中的一行. 页面路径为频道目录加 "编号.扩展名"(带标签的内容页模板为 "编号_标签.扩展名").
 */
public class Document {

	/**
	 * Holds every column of the loaded row, keyed by column label; it is empty when no row
	 * matched, so getId() then returns 0.
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	private int ChannelID;
	/**
	 * Used only as the user written into delete logs; getUser() reads the row's User column
	 * instead.
	 */
	private int User;
	private String TemplateLabel = "";

	public Document() {
	}

	/** 通过 item_snap 按 GlobalID 读取文档. */
	public Document(int globalID) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select ChannelID,ItemID from item_snap where GlobalID=?", globalID);
		int itemID = 0, channelID = 0;
		if (rs.next()) {
			itemID = rs.getInt("ItemID");
			channelID = rs.getInt("ChannelID");
		}
		tu.closeRs(rs);
		if (itemID > 0) {
			load(itemID, channelID);
		}
	}

	public Document(int itemID, int channelID) throws MessageException, SQLException {
		load(itemID, channelID);
	}

	private void load(int itemID, int channelID) throws MessageException, SQLException {
		Channel channel = CmsCache.getChannel(channelID);
		TableUtil tu = channel.getTableUtil();
		ResultSet rs = tu.executeQuery("select * from " + channel.getTableName() + " where id=?", itemID);
		if (rs.next()) {
			// ChannelID is set from channel.getParentTableChannelID() rather than from the
			// argument, and getChannel() and the page links then use that channel.
			ChannelID = channel.getParentTableChannelID();
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				values.put(meta.getColumnLabel(i), tu.convertNull(rs.getString(i)));
			}
		}
		tu.closeRs(rs);
	}

	/** 字段值，没有该字段或为 null 时返回 "". */
	public String getValue(String name) {
		return Util.convertNull(values.get(name));
	}

	public int getId() {
		return Util.parseInt(getValue("id"));
	}

	public int getGlobalID() {
		return Util.parseInt(getValue("GlobalID"));
	}

	public void setGlobalID(int globalID) {
		values.put("GlobalID", globalID + "");
	}

	/** 把 GlobalID 写入内容表. */
	public void UpdateGolbalID(int globalID) throws MessageException, SQLException {
		setGlobalID(globalID);
		// GlobalID is set in memory before the update runs, so the object shows the new value even
		// if the update throws.
		getChannel().getTableUtil().executeUpdate("update " + getChannel().getTableName() + " set GlobalID=? where id=?",
				globalID, getId());
	}

	public int getChannelID() {
		return ChannelID;
	}

	public int getCategoryID() {
		return Util.parseInt(getValue("Category"));
	}

	public Channel getChannel() throws MessageException, SQLException {
		return CmsCache.getChannel(ChannelID);
	}

	public String getTitle() {
		return getValue("Title");
	}

	public String getKeyword() {
		return getValue("Keyword");
	}

	public String getTag() {
		return getValue("Tag");
	}

	public String getSummary() {
		return getValue("Summary");
	}

	public String getContent() {
		return getValue("Content");
	}

	public int getUser() {
		return Util.parseInt(getValue("User"));
	}

	public void setUser(int user) {
		User = user;
	}

	public int getModifiedUser() {
		return Util.parseInt(getValue("ModifiedUser"));
	}

	public int getStatus() {
		return Util.parseInt(getValue("Status"));
	}

	public int getActive() {
		return Util.parseInt(getValue("Active"));
	}

	public long getOrderNumber() {
		return getLong("OrderNumber");
	}

	/**
	 * A missing or non-numeric value gives 0; dates are Unix seconds, which FormatTimeStamp
	 * multiplies by 1000.
	 */
	private long getLong(String name) {
		try {
			return Long.parseLong(getValue(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getIsPhotoNews() {
		return Util.parseInt(getValue("IsPhotoNews"));
	}

	public long getCreateDateL() {
		return getLong("CreateDate");
	}

	public String getCreateDate() {
		return Util.FormatTimeStamp("", getCreateDateL());
	}

	public long getPublishDateL() {
		return getLong("PublishDate");
	}

	public String getPublishDate() {
		return Util.FormatTimeStamp("", getPublishDateL());
	}

	public long getModifiedDateL() {
		return getLong("ModifiedDate");
	}

	public String getModifiedDate() {
		return Util.FormatTimeStamp("", getModifiedDateL());
	}

	public boolean isHasRecommendOutField() throws MessageException, SQLException {
		for (Field field : getChannel().getFieldInfo()) {
			if (field.getFieldType().equals("recommendout")) {
				return true;
			}
		}
		return false;
	}

	/** 之后的 getFullHref/getHttpHref 取该标签内容页模板的页面. */
	public void setTemplateLabel(String label) {
		TemplateLabel = label;
	}

	/** 页面在站点目录下的路径. */
	public String getPagePath() throws MessageException, SQLException {
		// A positive Category puts the page in that category channel's folder, otherwise in the
		// document's own channel folder; the extension comes from that channel's site.
		Channel channel = getCategoryID() > 0 ? CmsCache.getChannel(getCategoryID()) : getChannel();
		String ext = channel.getSite().getFileExt();
		// E.g. id 25, label "m" and an empty site extension give "25_m.html"; with no label the
		// name is "25.html".
		String name = getId() + (TemplateLabel.length() > 0 ? "_" + TemplateLabel : "") + "."
				+ (ext.length() > 0 ? ext : "html");
		return Util.ClearPath(channel.getFullPath() + "/" + name);
	}

	public String getFullHref() throws MessageException, SQLException {
		// The site URL comes from the document's own channel even when the page lies under a
		// category, and a label set with setTemplateLabel changes these links too.
		return Util.ClearPath(getChannel().getSite().getUrl() + "/" + getPagePath());
	}

	public String getHttpHref() throws MessageException, SQLException {
		return Util.ClearPath(getChannel().getSite().getExternalUrl() + "/" + getPagePath());
	}

	/**
	 * 按 GlobalID 删除文档：type 0 放入回收站(Active=0，快照删除)，type 1 删除内容行、分页内容和快照.
	 */
	public void DeleteByGlobalIDs(String ids, int type) throws MessageException, SQLException, IOException,
			ParseException {
		for (int gid : Util.StringToIntArray(ids, ",")) {
			// Each id loads its document directly rather than from the cache; ids with no snapshot
			// or no row are skipped with no log entry.
			Document document = new Document(gid);
			if (document.getId() == 0) {
				continue;
			}
			Channel channel = document.getChannel();
			TableUtil tu = channel.getTableUtil();
			// Type 0 keeps the content row with Active=0 but deletes the snapshot through
			// ItemSnap. Type 1 deletes the row, its paged content for both the channel and the
			// category, the search index entry and the snapshot. Any other type changes no rows
			// but still clears the caches and writes a log entry.
			if (type == 0) {
				tu.executeUpdate("update " + channel.getTableName() + " set Active=0 where id=?", document.getId());
				new ItemSnap().Delete(gid);
			} else if (type == 1) {
				tu.executeUpdate("delete from " + channel.getTableName() + " where id=?", document.getId());
				tu.executeUpdate("delete from document_content where Channel in (?,?) and Document=?", channel.getId(),
						document.getCategoryID(), document.getId());
				LuceneUtil.delLucene(gid);
				tu.executeUpdate("delete from item_snap where GlobalID=?", gid);
			}
			// Both cache keys are dropped, so later getDocument calls by GlobalID or by item and
			// channel reload from the database.
			CmsCache.delDocument(gid);
			CmsCache.delDocument(document.getId(), channel.getId());
			Log l = new Log();
			l.setTitle(document.getTitle());
			l.setUser(User);
			l.setItem(document.getId());
			l.setLogType("删除文档");
			l.setFromType("channel");
			l.setFromKey(channel.getId() + "");
			l.Add();
		}
	}
}
