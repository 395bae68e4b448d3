/*
 * Channel record stored in the channel table, with lookups for its place in the tree, its folder
 * paths, field definitions, templates, mirrors and user rights. Add inserts the row, then derives
 * ChannelCode from the parent's code, and for Type 0 creates the content table. Helpers walk up
 * through parents fetched from CmsCache to find the channel that owns the table and to build
 * folder paths.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import calberia.cms.base.MessageException;
import calberia.cms.base.Table;
import calberia.cms.base.TableUtil;
import calberia.cms.user.UserInfo;
import calberia.cms.util.Util;

/**
 * 频道：Type 0 有自己的内容表(channel_编号)，Type 1 分类的文档存在最近的 Type 0 上级频道的表中，Type 5 为站点根频道.
 * ChannelCode 为上级频道的编码加本频道编号和 "_".
 */
public class Channel extends Table {

	private int id;
	private String Name = "";
	private String FolderName = "";
	private String ImageFolderName = "";
	private String SerialNo = "";
	private int Parent;
	private int Type;
	private int Type2;
	private int SiteID;
	private String ChannelCode = "";
	private int OrderNumber;
	private int Version;
	private int ApproveScheme;
	/**
	 * Comma-separated channel ids.
	 */
	private String MirrorChannels = "";

	/**
	 * An empty channel to be filled by the setters before Add; id stays 0 until then.
	 */
	public Channel() throws MessageException, SQLException {
	}

	public Channel(int id) throws MessageException, SQLException {
		ResultSet rs = executeQuery("select * from channel where id=?", id);
		if (!rs.next()) {
			closeRs(rs);
			// An unknown id throws, after the query has been released.
			throw new MessageException("该频道不存在!");
		}
		this.id = id;
		Name = convertNull(rs.getString("Name"));
		FolderName = convertNull(rs.getString("FolderName"));
		ImageFolderName = convertNull(rs.getString("ImageFolderName"));
		SerialNo = convertNull(rs.getString("SerialNo"));
		Parent = rs.getInt("Parent");
		Type = rs.getInt("Type");
		Type2 = rs.getInt("Type2");
		SiteID = rs.getInt("Site");
		ChannelCode = convertNull(rs.getString("ChannelCode"));
		OrderNumber = rs.getInt("OrderNumber");
		Version = rs.getInt("Version");
		ApproveScheme = rs.getInt("ApproveScheme");
		MirrorChannels = convertNull(rs.getString("MirrorChannels"));
		closeRs(rs);
	}

	@Override
	public void Add() throws SQLException, MessageException {
		// ChannelCode and OrderNumber are left out of the insert because both need the new id.
		id = executeUpdate_InsertID("insert into channel (Name,FolderName,ImageFolderName,SerialNo,Parent,Type,Type2,Site,"
				+ "Version,ApproveScheme,MirrorChannels) values(?,?,?,?,?,?,?,?,?,?,?)", Name, FolderName,
				ImageFolderName, SerialNo, Parent, Type, Type2, SiteID, Version, ApproveScheme, MirrorChannels);
		// E.g. a parent code 3_ and new id 12 give 3_12_, and a top channel with Parent 0 gets
		// 12_. The parent is fetched through CmsCache.
		ChannelCode = (Parent > 0 ? CmsCache.getChannel(Parent).getChannelCode() : "") + id + "_";
		// OrderNumber starts equal to the id, so new channels sort in the order they were created.
		OrderNumber = id;
		executeUpdate("update channel set ChannelCode=?,OrderNumber=? where id=?", ChannelCode, OrderNumber, id);
		if (Type == 0) {
			// The MySQL form create table ... like copies content_layout's columns and indexes
			// into channel_<id>.
			executeUpdate("create table " + getTableName() + " like content_layout");
		}
	}

	@Override
	public void Update() throws SQLException, MessageException {
		// Only the names and folders are written, and Parent, Type and Site keep their inserted
		// values. The CmsCache entry for this id is then removed.
		executeUpdate("update channel set Name=?,FolderName=?,ImageFolderName=?,SerialNo=? where id=?", Name,
				FolderName, ImageFolderName, SerialNo, id);
		CmsCache.delChannel(id);
	}

	@Override
	public void Delete(int id) throws SQLException, MessageException {
		// Deletes only the row with the given id, which need not be this object's id. The content
		// table and any sub-channels are not touched here.
		executeUpdate("delete from channel where id=?", id);
		CmsCache.delChannel(id);
	}

	public void updateType2(int type2) throws SQLException, MessageException {
		// Writes Type2 alone.
		Type2 = type2;
		executeUpdate("update channel set Type2=? where id=?", type2, id);
	}

	@Override
	public boolean canAdd() {
		// canAdd, canDelete and canUpdate all return false.
		return false;
	}

	@Override
	public boolean canDelete() {
		return false;
	}

	@Override
	public boolean canUpdate() {
		return false;
	}

	public boolean isTableChannel() {
		return Type == 0;
	}

	/** 存放本频道文档的 Type 0 频道. */
	public int getParentTableChannelID() throws MessageException, SQLException {
		// Walks up until it reaches a Type 0 channel or a channel without a parent. E.g. a Type 1
		// channel 8 under Type 0 channel 5 gives 5, and a Type 1 channel with no Type 0 ancestor
		// gives its top channel's id.
		Channel channel = this;
		while (!channel.isTableChannel() && channel.getParent() > 0) {
			channel = channel.getParentChannel();
		}
		return channel.getId();
	}

	public String getTableName() throws MessageException, SQLException {
		// Documents of Type 1 channels therefore live in their ancestor's table.
		return "channel_" + getParentTableChannelID();
	}

	public TableUtil getTableUtil() throws MessageException, SQLException {
		return new TableUtil();
	}

	public Channel getParentChannel() throws MessageException, SQLException {
		return CmsCache.getChannel(Parent);
	}

	public Site getSite() throws MessageException, SQLException {
		return CmsCache.getSite(SiteID);
	}

	/** 从根频道起的目录路径. */
	public String getFullPath() throws MessageException, SQLException {
		// Folder names are joined with / from the top channel downward through cached parents, and
		// each level is cleaned by Util.ClearPath.
		if (Parent <= 0) {
			return Util.ClearPath("/" + FolderName);
		}
		return Util.ClearPath(getParentChannel().getFullPath() + "/" + FolderName);
	}

	public String getRealImageFolder() throws MessageException, SQLException {
		return Util.ClearPath(getFullPath() + "/" + ImageFolderName);
	}

	public ArrayList<Field> getFieldInfo() throws MessageException, SQLException {
		// Field definitions belong to the table-owning channel, so a Type 1 channel gets its
		// ancestor's fields.
		return listFields("ChannelID=? order by OrderNumber,id", getParentTableChannelID());
	}

	/** 第 index 个字段组，第一个组也含未分组的字段. */
	public ArrayList<Field> getFieldsByGroup(int groupId, int index) throws MessageException, SQLException {
		// E.g. group 4 at index 0 returns fields with GroupID 4 or 0, but at index 2 only fields
		// with GroupID 4.
		return listFields("ChannelID=? and (GroupID=? or (GroupID=0 and ?=0)) order by OrderNumber,id",
				getParentTableChannelID(), groupId, index);
	}

	private ArrayList<Field> listFields(String where, Object... params) throws MessageException, SQLException {
		ArrayList<Field> fields = new ArrayList<Field>();
		ResultSet rs = executeQuery("select * from field_desc where " + where, params);
		while (rs.next()) {
			fields.add(new Field(rs));
		}
		closeRs(rs);
		return fields;
	}

	public ArrayList<FieldGroup> getFieldGroupInfo() throws MessageException, SQLException {
		ArrayList<FieldGroup> groups = new ArrayList<FieldGroup>();
		ResultSet rs = executeQuery("select * from field_group where ChannelID=? order by OrderNumber,id",
				getParentTableChannelID());
		while (rs.next()) {
			groups.add(new FieldGroup(rs));
		}
		closeRs(rs);
		return groups;
	}

	public ArrayList<ChannelTemplate> getChannelTemplates() throws MessageException, SQLException {
		return getChannelTemplates(0);
	}

	/** type 为 0 时取全部模板. */
	public ArrayList<ChannelTemplate> getChannelTemplates(int type) throws MessageException, SQLException {
		ArrayList<ChannelTemplate> templates = new ArrayList<ChannelTemplate>();
		// Each id is loaded by its own ChannelTemplate query while this result set is still open.
		ResultSet rs = executeQuery("select id from channel_template where Channel=? and (TemplateType=? or ?=0) order by id",
				id, type, type);
		while (rs.next()) {
			templates.add(new ChannelTemplate(rs.getInt("id")));
		}
		closeRs(rs);
		return templates;
	}

	public ArrayList<Integer> listAllSubChannelIDs() throws MessageException, SQLException {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// A prefix match on ChannelCode finds descendants at any depth, e.g. code 3_ matches 3_12_
		// and 3_12_40_. The channel itself is excluded by its id.
		ResultSet rs = executeQuery("select id from channel where ChannelCode like ? and id<>? order by id",
				ChannelCode + "%", id);
		while (rs.next()) {
			ids.add(rs.getInt("id"));
		}
		closeRs(rs);
		return ids;
	}

	public boolean hasMirrorChannel() {
		return getMirrorChannelIDs().size() > 0;
	}

	public ArrayList<Integer> getMirrorChannelIDs() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int mirror : Util.StringToIntArray(MirrorChannels, ",")) {
			// Entries that parse to 0 or less are dropped, so an empty list means no mirrors.
			if (mirror > 0) {
				ids.add(mirror);
			}
		}
		return ids;
	}

	/** 用户在本频道的权限(channel_right 中 Rights 的第 right 位). */
	public boolean hasRight(UserInfo user, int right) throws MessageException, SQLException {
		// With no channel_right row, rights stay 0, so every right is refused.
		int rights = 0;
		ResultSet rs = executeQuery("select Rights from channel_right where Channel=? and User=?", id, user.getId());
		if (rs.next()) {
			rights = rs.getInt("Rights");
		}
		closeRs(rs);
		// E.g. Rights 5, binary 101, grants rights 0 and 2 but not 1.
		return (rights & (1 << right)) != 0;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getFolderName() {
		return FolderName;
	}

	public void setFolderName(String folderName) {
		FolderName = folderName;
	}

	public String getImageFolderName() {
		return ImageFolderName;
	}

	public void setImageFolderName(String imageFolderName) {
		ImageFolderName = imageFolderName;
	}

	public String getSerialNo() {
		return SerialNo;
	}

	public void setSerialNo(String serialNo) {
		SerialNo = serialNo;
	}

	public int getParent() {
		return Parent;
	}

	public void setParent(int parent) {
		Parent = parent;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public int getType2() {
		return Type2;
	}

	public int getSiteID() {
		return SiteID;
	}

	public void setSiteID(int siteID) {
		SiteID = siteID;
	}

	public String getChannelCode() {
		return ChannelCode;
	}

	public int getVersion() {
		return Version;
	}

	public int getApproveScheme() {
		return ApproveScheme;
	}
}
