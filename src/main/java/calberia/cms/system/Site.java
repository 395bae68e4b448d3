/*
 * Maps one row of the site table to an object and keeps the site's root channel in step with it.
 * The int constructor loads the row and resolves ContentChannelSerialNo to a channel id. It then
 * loads the site's publish schemes, except for id -1, which gives an in-memory placeholder. Add,
 * Update and Delete write the row and create, rename or remove the root channel (Parent -1, Type
 * 5). Update and Delete also drop the cached Site from CmsCache, and all three write a SiteLog
 * entry. The tree methods build WebFXTreeItem JavaScript with one node per root channel.
 */
package calberia.cms.system;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;

import calberia.cms.base.MessageException;
import calberia.cms.base.Table;
import calberia.cms.base.TableUtil;
import calberia.cms.publish.PublishScheme;
import calberia.cms.util.Util;

public class Site extends Table implements Serializable {

	private int id;
	private int ActionUser;//操作用户
	private String Name = "";
	private String SiteFolder = "";
	private String Url = "";
	private String ExternalUrl = "";
	private String TemplateFolder = "";
	private String ImageFolder = "";
	private int ImageFolderType;//图库路径类型
	private String BackupFolder = "";
	private String FileExt = "";
	private String Charset = "";
	private String OtherModuleAddress = "";
	/**
	 * Read from the database only for Type 1 sites; otherwise it stays 0.
	 */
	private int SleepTime = 0;
	private int Type;
	/**
	 * Stays 0 unless the constructor finds a channel with id above 0 whose SerialNo equals
	 * ContentChannelSerialNo.
	 */
	private int ContentChannelID = 0;
	private String ContentChannelSerialNo = "";
	private String License = "";
	//企业ID
	private int company = 0;
	//站点类型
	private int SiteType = 0;
	/**
	 * Filled by InitPublishScheme, which appends without clearing; getPublishSchemes reloads only
	 * when the list is empty.
	 */
	private ArrayList<PublishScheme> publishSchemes = new ArrayList<PublishScheme>();

	/**
	 * Loads nothing, so fields keep their defaults until setters run, for example before Add.
	 */
	public Site() throws MessageException, SQLException {

	}
	/**
	 * Site 的构造函数
	 * 
	 * @param id -- 站点ID
	 * @throws MessageException 
	 */
	public Site(int id) throws MessageException, SQLException {
		//取无站点信息
		if(id==-1) {
			// Id -1 builds a placeholder named 其他 without a query; other fields keep their
			// defaults and no publish schemes are loaded.
			setId(id);
			setName("其他");
			return;
		}
		
		String Sql = "select * from site where id=" + id;
		ResultSet Rs = executeQuery(Sql);
		// Only the first matching row is read; if there is none, the result set is closed and a
		// MessageException is thrown.
		if (Rs.next()) {
			setId(id);
			setType(Rs.getInt("Type"));
			setCompany(Rs.getInt("company"));
			setSiteType(Rs.getInt("SiteType"));
			// Type 1 also loads template folder, backup folder, file extension, charset, other
			// module address and sleep time; other types leave those at "" or 0.
			if (this.Type == 1) {
				this.setName(convertNull(Rs.getString("Name")));
				this.setSiteFolder(convertNull(Rs.getString("SiteFolder")));
				this.setUrl(convertNull(Rs.getString("Url")));
				this.setTemplateFolder(convertNull(Rs.getString("templateFolder")));
				this.setBackupFolder(convertNull(Rs.getString("BackupFolder")));
				this.setFileExt(convertNull(Rs.getString("fileExt")));
				this.setCharset(convertNull(Rs.getString("Charset")));
				this.setOtherModuleAddress(convertNull(Rs.getString("OtherModuleAddress")));
				this.setSleepTime(Rs.getInt("SleepTime"));
			} else {
				this.setName(convertNull(Rs.getString("Name")));
				this.setSiteFolder(convertNull(Rs.getString("SiteFolder")));
				this.setUrl(convertNull(Rs.getString("Url")));
			}
			this.setContentChannelSerialNo(convertNull(Rs.getString("ContentChannelSerialNo")));
			this.setImageFolder(convertNull(Rs.getString("ImageFolder")));
			this.setImageFolderType(Rs.getInt("ImageFolderType"));
			this.setExternalUrl(convertNull(Rs.getString("ExternalUrl")));
			// Closed before the channel lookup and scheme loading, which open their own result
			// sets through separate TableUtil objects.
			closeRs(Rs);
			if(getContentChannelSerialNo().length()>0) {
				int channelid = 0;
				TableUtil tu = new TableUtil();
				String sql = "select id from channel where SerialNo='"+SQLQuote(getContentChannelSerialNo())+"'";
				ResultSet rs = tu.executeQuery(sql);
				// If several channels share the serial number, the id of the last row read wins.
				while(rs.next()) {
					channelid = rs.getInt("id");
				}
				tu.closeRs(rs);
				if(channelid>0) {
					this.setContentChannelID(channelid);
				}
			}
			
			// 从数据库读取发布方案
			InitPublishScheme();
			return;
		} else {
			closeRs(Rs);
			throw new MessageException("该记录不存在!");
		}
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getSiteFolder() {
		return SiteFolder;
	}
	public void setSiteFolder(String siteFolder) {
		SiteFolder = siteFolder;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
	public String getTemplateFolder() {
		return TemplateFolder;
	}
	public void setTemplateFolder(String templateFolder) {
		TemplateFolder = templateFolder;
	}
	public String getBackupFolder() {
		return BackupFolder;
	}
	public void setBackupFolder(String backupFolder) {
		BackupFolder = backupFolder;
	}
	public String getFileExt() {
		return FileExt;
	}
	public void setFileExt(String fileExt) {
		FileExt = fileExt;
	}
	public String getCharset() {
		return Charset;
	}
	public void setCharset(String charset) {
		Charset = charset;
	}
	public String getOtherModuleAddress() {
		return OtherModuleAddress;
	}
	public void setOtherModuleAddress(String otherModuleAddress) {
		OtherModuleAddress = otherModuleAddress;
	}
	public int getSleepTime() {
		return SleepTime;
	}
	public void setSleepTime(int sleepTime) {
		SleepTime = sleepTime;
	}
	public int getType() {
		return Type;
	}
	public void setType(int type) {
		Type = type;
	}
	public int getCompany() {
		return company;
	}
	public void setCompany(int company) {
		this.company = company;
	}
	public int getSiteType() {
		return SiteType;
	}
	public void setSiteType(int siteType) {
		SiteType = siteType;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see calberia.cms.base.Table#Add()
	 */
	@Override
	public void Add() throws SQLException, MessageException {
		// Inserts only name, creation time, Type, company, SiteType and ImageFolderType 0;
		// folders, URLs and the rest are written later by Update.
		String Sql = "";
		Sql = "insert into site (";
		Sql += "Name,CreateDate,Type,ImageFolderType,company,SiteType";
		Sql += ") values(";
		Sql += "'" + SQLQuote(this.Name) + "'";
		Sql += ",now()";
		Sql += "," + Type;
		Sql += ",0";
		Sql += "," + company;
		Sql += "," + SiteType;
		Sql += ")";
		// The generated key becomes this site's id and the root channel's site id.
		int insertid = executeUpdate_InsertID(Sql);
		this.setId(insertid);
		// 增加栏目
		Channel channel = new Channel();
		channel.setName(this.Name);
		channel.setFolderName(SQLQuote("/"));
		channel.setImageFolderName(SQLQuote("/images"));
		// Serial number is "s" plus the new id, e.g. site 12 gets "s12".
		channel.setSerialNo("s" + insertid);
		// Parent -1 with Type 5 marks the root channel, which is how Delete, Update and the tree
		// methods find it.
		channel.setParent(-1);
		channel.setType(5);
		channel.setSiteID(insertid);
		channel.Add();
		if (this.Type == 1) {

			// For a Type 1 site, every channel whose Site is 0 or null is assigned to the new
			// site.
			Sql = "update channel set Site=" + insertid + " where Site=0 or Site is null";
			executeUpdate(Sql);
		}
		// Logs code 500 with ActionUser, which stays 0 unless setActionUser was called first.
		new Log().SiteLog(500, this.ActionUser, insertid);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see calberia.cms.base.Table#Delete(int)
	 */
	@Override
	public void Delete(int id) throws SQLException, MessageException {
		// 判断该站点下发布方案和频道是否已经删除
		String Sql = "";
		// Any publish scheme for the site aborts deletion before anything has been removed.
		Sql = "select * from  publish_scheme where Site=" + id;
		ResultSet Rs = executeQuery(Sql);
		if (Rs.next()) {
			closeRs(Rs);
			throw new MessageException("请先删除相应站点发布方案!", 1);
		}
		closeRs(Rs);
		int channelID = -1;
		// With no root channel, the code goes straight to logging and deleting the site row.
		Sql = "select * from channel where Parent=-1 and Type=5 and Site=" + id;
		Rs = executeQuery(Sql);
		if (Rs.next()) {
			channelID = Rs.getInt("id");
			Sql = "select * from channel where Parent=" + channelID;
			closeRs(Rs);
			Rs = executeQuery(Sql);
			// Any child of the root channel aborts deletion and leaves both the root channel and
			// the site row in place.
			if (Rs.next()) {
				closeRs(Rs);
				throw new MessageException("请先删除相应站点的子频道!", 1);
				
			} else {// 删除站点下栏目
				// The channel object is fetched from the cache before it is evicted, so Delete can
				// still be called on it.
				Channel channel = CmsCache.getChannel(channelID);
				CmsCache.delChannel(channelID);
				channel.Delete(channelID);
			}
		}
		
		closeRs(Rs);
				
		// Code 502 is logged before the row is deleted.
		new Log().SiteLog(502, this.ActionUser, id);
		// 删除站点
		Sql = "delete from site where id=" + id;
		executeUpdate(Sql);
		// 当删除站点后，同时删除在缓冲中的Site对象。
		CmsCache.delSite(id);
	}
	
	@Override
	public void Update() throws SQLException, MessageException {
		// Writes every editable column except Type, company and License; the row is chosen by id,
		// so id must already be set.
		String Sql = "";
		Sql = "update site set ";
		Sql += "Name='" + this.SQLQuote(this.Name) + "',";
		Sql += "SiteFolder='" + this.SQLQuote(this.SiteFolder) + "',";
		Sql += "SiteType=" + this.SiteType + ",";
		Sql += "Url='" + this.SQLQuote(this.Url) + "',";
		Sql += "ExternalUrl='" + this.SQLQuote(this.ExternalUrl) + "',";
		Sql += "TemplateFolder='" + this.SQLQuote(this.TemplateFolder) + "',";
		Sql += "BackupFolder='" + this.SQLQuote(this.BackupFolder) + "',";
		Sql += "FileExt='" + this.SQLQuote(this.FileExt) + "',";
		Sql += "Charset='" + this.SQLQuote(this.Charset) + "',";
		Sql += "OtherModuleAddress='" + this.SQLQuote(this.OtherModuleAddress) + "',";
		Sql += "ContentChannelSerialNo='" + this.SQLQuote(this.ContentChannelSerialNo)+ "',";
		Sql += "ImageFolder='" + this.SQLQuote(this.ImageFolder) + "',";
		Sql += "ImageFolderType=" + this.ImageFolderType + ",";
		Sql += "SleepTime=" + this.SleepTime;
		Sql += " where id=" + id;
		executeUpdate(Sql);
		
		//修改根栏目
		Sql = "update channel set ";
		// Keeps the root channel's name equal to the site name.
		Sql += "Name='" + this.SQLQuote(this.Name) + "' ";
		Sql += " where Parent=-1 and Type=5 and Site="+id;
		executeUpdate(Sql);
		
		// An empty serial number skips this; otherwise the cached channel with that serial, if
		// found with id above 0, gets updateType2(8).
		if(!this.ContentChannelSerialNo.equals("")) {
			Channel ch = CmsCache.getChannel(this.ContentChannelSerialNo);
			if(ch!=null && ch.getId()>0) {
				ch.updateType2(8);
			}
		}
		
		// 更新站点后，同时删除在缓冲中的Site对象。
		CmsCache.delSite(id);
		
		// Code 501 is logged after the cached Site is dropped.
		new Log().SiteLog(501, this.ActionUser, id);
	}
	
	/**
	 * Returns "" for an empty url without connecting. Only the read timeout (500 ms) is set.
	 * Status codes other than the five listed also give "", e.g. 301. On any exception the result
	 * is the exception message.
	 */
	public String getUrlCode(String url) {
		String code = "";
		if(url.length()==0)return "";
		try {
	        URL u = new URL(url);   
	        HttpURLConnection uc = (HttpURLConnection)u.openConnection();   
	        uc.setReadTimeout(500);
	        uc.connect();
	        int status = uc.getResponseCode();   
	        uc.disconnect();
	        switch (status) {
	        case 200:
	        	code = "正常(200)";
	        	break;
	        case 403:
	        	code = "禁止连接(403)!";
	        	break;
	        case 404:
	        	code = "不存在(404)!";
	        	break;
	        case 500:
	        	code = "不存在(500)!";
	        	break;
	        case 504:
	        	code = "连接超时!";
	        	break;
	        }
		} catch (Exception e) {
			code = e.getMessage();
		}
		return code;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see calberia.cms.base.Table#canAdd()
	 */
	@Override
	public boolean canAdd() {
		// Returns false for every caller, as do canDelete and canUpdate.
		return false;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see calberia.cms.base.Table#canDelete()
	 */
	@Override
	public boolean canDelete() {
		return false;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see calberia.cms.base.Table#canUpdate()
	 */
	@Override
	public boolean canUpdate() {
		return false;
	}
	public String getSiteTree(String parent) throws SQLException,
			MessageException {
		String JS = "";
		// Lists root channels across all sites, ordered by OrderNumber then id. Each row's site
		// column gives the node's site id.
		String sql = "select * from channel where Parent=-1 and Type=5 order by OrderNumber,id";
		ResultSet rs = executeQuery(sql);
		while (rs.next()) {
			int siteid = rs.getInt("site");
			String Name = this.convertNull(rs.getString("Name"));
			String varName = "lsh_" + siteid;
			// Each node is bound to the variable lsh_<siteid>, with the name escaped by
			// Util.JSQuote. The SiteID text in the action string holds this object's id, not the
			// row's, so it is the same for every node.
			JS += "var " + varName + " = new WebFXTreeItem('"
					+ Util.JSQuote(Name) + "','javascript:showSite(" + siteid
					+ ");\\\" SiteID=" + this.id + " ChannelType=\\\"3','',"
					+ "'../images/tree/16_channel_site_icon.png',"
					+ "'../images/tree/16_channel_site_icon.png'" + ");\r\n";
			JS += parent + ".add(" + varName + ");\r\n";
		}
		closeRs(rs);
		return JS;
	}
	public String getPublishSiteTree(String parent) throws SQLException,
			MessageException {
		String JS = "";
		String sql = "select * from channel where Parent=-1 and Type=5 order by OrderNumber,id";
		TableUtil tu = new TableUtil();
		// A second TableUtil runs the count query so the outer result set can keep being iterated.
		TableUtil tu2 = new TableUtil();
		ResultSet rs = tu.executeQuery(sql);
		while (rs.next()) {
			int siteid = rs.getInt("site");
			String Name = this.convertNull(rs.getString("Name"));
			String varName = "lsh_" + siteid;
			
			JS += "var " + varName + " = new WebFXTreeItem('"
					+ Util.JSQuote(Name) + "','javascript:showSite(" + siteid
					+ ");\\\" SiteID=" + this.id + " ChannelType=\\\"3','',"
					+ "'../images/tree/16_channel_site_icon.png',"
					+ "'../images/tree/16_channel_site_icon.png'" + ");\r\n";
			
			// b, c and d are declared again for each site; each is added to its own site node
			// before the next iteration reassigns it.
			JS += "var b = new WebFXTreeItem('发布设置','javascript:showItem("+siteid+",1)');\r\n";
			
			
			int num = 0;
			// Counts publish items whose Status is not 1; the label shows the count only when it
			// is above 0, e.g. 3 gives 待发布任务(3).
			sql = "select count(*) from publish_item where Status!=1 and Site="+siteid;
			ResultSet rs2 = tu2.executeQuery(sql);
			if(rs2.next()) {
				num = rs2.getInt(1);
			}
			tu2.closeRs(rs2);
			
			JS += "var c = new WebFXTreeItem('待发布任务"+(num>0?"("+num+")":"")+"','javascript:showItem("+siteid+",2)');\r\n";
			JS += "var d = new WebFXTreeItem('已发布任务','javascript:showItem("+siteid+",3)');\r\n";
			
			JS += varName + ".add(b)\r\n";
			JS += varName + ".add(c)\r\n";
			JS += varName + ".add(d)\r\n";
			
			
			JS += parent + ".add(" + varName + ");\r\n";
		}
		tu.closeRs(rs);
		return JS;
	}

	/**
	 * 加载本站点的发布方案.
	 * @throws MessageException
	 * @throws SQLException
	 */
	private void InitPublishScheme()
			throws MessageException, SQLException {
		// Schemes are sorted by CopyMode descending. Each PublishScheme is built from its id, so
		// it runs its own loading.
		String Sql = "select * from publish_scheme where Site="
				+ this.id + " Order by CopyMode desc";
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery(Sql);
		while (rs.next()) {
			int id = rs.getInt("id");
			PublishScheme publishScheme = new PublishScheme(id);
			publishSchemes.add(publishScheme);
		}
		tu.closeRs(rs);
	}

	public ArrayList<PublishScheme> getPublishSchemes()
			throws SQLException, MessageException {
		// A site with no schemes queries again on every call.
		if (publishSchemes == null || publishSchemes.isEmpty()) {
			InitPublishScheme();
		}
		return publishSchemes;
	}
	/**
	 * After clearing, the next getPublishSchemes call reloads from the database.
	 */
	public void clearPublishSchemes() {
		publishSchemes.clear();
	}
	public int getActionUser() {
		return ActionUser;
	}
	public void setActionUser(int actionUser) {
		ActionUser = actionUser;
	}
	public String getContentChannelSerialNo() {
		return ContentChannelSerialNo;
	}
	public void setContentChannelSerialNo(String contentChannelSerialNo) {
		ContentChannelSerialNo = contentChannelSerialNo;
	}
	public void setLicense(String license) {
		License = license;
	}
	public String getLicense() {
		return License;
	}
	public void setImageFolder(String imageFolder) {
		ImageFolder = imageFolder;
	}
	public String getImageFolder() {
		return ImageFolder;
	}
	public void setImageFolderType(int imageFolderType) {
		ImageFolderType = imageFolderType;
	}
	public int getImageFolderType() {
		return ImageFolderType;
	}
	public void setExternalUrl(String externalUrl) {
		ExternalUrl = externalUrl;
	}
	public String getExternalUrl() {
		// ExternalUrl may hold a comma-separated list; each call returns one entry at random, e.g.
		// "a,b" gives a or b. If splitting yields nothing, the raw string is returned.
		String url = ExternalUrl;
		String[] sites = Util.StringToArray(url, ",");
		if(sites.length>0) {
			url = sites[(new Random()).nextInt(sites.length)];
		}
		return url;
	}
	/**
	 * Returns the stored list unsplit, the same value Update writes back.
	 */
	public String getExternalUrl2() {
		return ExternalUrl;
	}
	public void setContentChannelID(int contentChannelID) {
		ContentChannelID = contentChannelID;
	}
	public int getContentChannelID() {
		return ContentChannelID;
	}

}
