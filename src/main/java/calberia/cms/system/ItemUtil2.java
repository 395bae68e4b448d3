/*
 * Static helpers that write and remove rows in per-channel relation tables, record recommendation
 * links, scan submitted title, content and summary for sensitive words, keep archived copies of
 * documents, and build a JSON description of a channel's form. The writes go through a new
 * TableUtil with SQL built by string concatenation. Only the two reads in the recommendation check
 * bind a parameter. Table names are formed from channel ids, for example relation_3_7 for channel
 * 3 linked to channel 7. Callers must therefore pass ids whose tables exist. Adding links and the
 * user-taking delete also append a Log entry for the parent document.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.util.Util;
import calberia.cms.util.WordUtil;

public class ItemUtil2{

	/**
	 * For each field of type relation, reads the child global id from the request parameter named
	 * after the field plus _id. It writes that id to the relation2 table for this channel and the
	 * field's related channel. Flag 1 inserts a row, flag 2 updates the row keyed by gid, and any
	 * other flag writes nothing.
	 */
	public static void RelationFieldItem(ArrayList<Field> fields,
			HttpServletRequest request, int gid, Channel channel ,int flag)
			throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		int channelid = channel.getId();
		// Non-table channels keep their relations under the parent table channel's id, so the
		// table name uses that id instead.
		if(!channel.isTableChannel())channelid = channel.getParentTableChannelID();
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			if (field.getFieldType().equals("relation")) {
				int ChildGlobalID = Util.getIntParameter(request, field
						.getName()
						+ "_id");
				String Sql = "";
				if(flag==1)
				{
					Sql = "insert into  relation2_" + channelid + "_"
					+ field.getRelationChannelID() + "(";
					Sql += "GlobalID,ChildGlobalID";
					Sql += ") values(";
					Sql += "" + gid + "";
					Sql += "," + ChildGlobalID + "";
					Sql += ")";
					System.out.println(Sql);
					tu.executeUpdate(Sql);
				}
				if(flag==2)
				{
					Sql = "update relation2_" + channelid + "_"
					+ field.getRelationChannelID();
					Sql += " set ChildGlobalID="+ChildGlobalID+" where GlobalID="+gid;
					System.out.println(Sql);
					tu.executeUpdate(Sql);
				}
			}
		}
	}

	/**
	 * Links each comma-separated child id to globalid in relation_channelid_link_channelid, then
	 * logs action 110 against the parent document.
	 */
	public static void selectChildSubmitItems(int channelid, int link_channelid,
			int globalid, String ids, int user) throws MessageException,
			SQLException {
		int[] ids_ = Util.StringToIntArray(ids, ",");
		TableUtil tu = new TableUtil();
		String sql = "";
		String table = "relation_" + channelid + "_" + link_channelid;
		// Ids are walked from last to first, so with ids 5,8 the row for 8 is inserted before the
		// row for 5.
		for (int i = ids_.length - 1; i >= 0; i--) {
			int itemid = ids_[i];
			 sql = "insert into " + table + "(GlobalID,ChildGlobalID) values("
					+ globalid + "," + itemid + ")";
			// OrderNumber can only be set after the insert, because it copies the row id the
			// insert generated.
			int insertid = tu.executeUpdate_InsertID(sql);
			sql = "update " + table + " set OrderNumber=" + insertid
					+ " where id=" + insertid;
			tu.executeUpdate(sql);
		}
		Document document = new Document(globalid);
		Log l = new Log();
		l.setTitle(document.getTitle());
		l.setUser(user);
		l.setItem(document.getId());
		l.setLogAction(110);
		l.setFromType("channel");
		l.setFromKey(channelid+"");
		l.Add();
	}

	/**
	 * Deletes the link between globalid and each listed child id, then logs action 111 for the
	 * parent. Nothing is deleted or logged when the list gives a null or empty array.
	 */
	public static void deleteLinkChildItems(int channelid,
			int link_channelid, int globalid, String childGlobalID, int user)
			throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		String sql = "";
		String table = "relation_" + channelid + "_" + link_channelid;
		String[] ids = Util.StringToArray(childGlobalID, ",");
		if (ids != null && ids.length > 0) {
			for (int i = 0; i < ids.length; i++) {
				int id_ = Util.parseInt(ids[i]);
				sql = "delete from " + table + " where GlobalID=" + globalid
						+ " and ChildGlobalID=" + id_;
				tu.executeUpdate(sql);
			}
			Document document = new Document(globalid);
			Log l = new Log();
			l.setTitle(document.getTitle());
			l.setUser(user);
			l.setItem(document.getId());
			l.setLogAction(111);
			l.setFromType("channel");
			l.setFromKey(channelid+"");
			l.Add();
		}
	}

	/**
	 * Same deletion as the overload above, but no Log entry is written.
	 */
	public static void deleteLinkChildItems(int channelid,
			int link_channelid, int globalid, String childGlobalID)
			throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		String sql = "";
		String table = "relation_" + channelid + "_" + link_channelid;
		String[] ids = Util.StringToArray(childGlobalID, ",");
		if (ids != null && ids.length > 0) {
			for (int i = 0; i < ids.length; i++) {
				int id_ = Util.parseInt(ids[i]);
				sql = "delete from " + table + " where GlobalID=" + globalid
						+ " and ChildGlobalID=" + id_;
				tu.executeUpdate(sql);
			}
		}
	}
	/*检测是否有推荐*/
	public static boolean checkHasRecommendOut(String itemid, int channelid)
			throws MessageException, SQLException {
		// Maps the comma-separated item ids to their GlobalIDs in the channel's own table. It
		// returns true if the recommend table holds any row whose GlobalID is among them.
		// find_in_set lets one bound string stand for the whole id list.
		boolean result = false;
		Channel channel = CmsCache.getChannel(channelid);
		String gid = "";
		// Items are read through the channel's own TableUtil, while the recommend table is read
		// through a default TableUtil.
		TableUtil dtu = channel.getTableUtil();
		TableUtil tu = new TableUtil();
		String sql = "select GlobalID from " + channel.getTableName()
				+ " where find_in_set(id,?)";
		ResultSet rs = dtu.executeQuery(sql, itemid);
		while (rs.next()) {
			int gid_ = rs.getInt("GlobalID");
			gid += (gid.length() > 0 ? "," : "") + gid_;
		}
		dtu.closeRs(rs);
		sql = "select * from recommend where find_in_set(GlobalID,?)";
		rs = tu.executeQuery(sql, gid);
		if (rs.next())result=true;
		tu.closeRs(rs);
		return result;
	}

	public static void InsertRecommendRelation(int recommendGlobalID,
			int childGlobalID, int type, int recoChannelID, int recoItemID,
			int user) throws SQLException, MessageException {
		// Nothing is written unless recommendGlobalID is positive. ChannelType comes from the
		// ChannelRecommend looked up for the recommending channel, the child's channel and type+1.
		// CreateDate is filled by the database's UNIX_TIMESTAMP().
		if(recommendGlobalID>0)
		{
			Document document=CmsCache.getDocument(childGlobalID);
			int childChannelid=document.getChannelID();
			ChannelRecommend channelRecommend = new ChannelRecommend(recoChannelID, childChannelid,type+1);
			int ChannelType = channelRecommend.getRelationchannelType();
			String Sql = "insert into recommend(GlobalID,ChildGlobalID,Type,ChannelID,SourceID,CreateDate,User,ChannelType) values(";
			Sql += recommendGlobalID + "," + childGlobalID + "," + type
					+ "," + recoChannelID + "," + recoItemID + "," + "UNIX_TIMESTAMP()"
					+ "," + user + "," + ChannelType + ")";
			TableUtil tu = new TableUtil();
			tu.executeUpdate(Sql);
		}
	}
	public static void InsertRecommendRelation1(int recommendGlobalID,
			int childGlobalID, int type, int recoChannelID, int recoItemID,
			int user,int ChannelType) throws SQLException, MessageException {
		// Same insert as InsertRecommendRelation, but the caller supplies ChannelType, so no
		// document or ChannelRecommend lookup is made.
		if(recommendGlobalID>0)
		{
			String Sql = "insert into recommend(GlobalID,ChildGlobalID,Type,ChannelID,SourceID,CreateDate,User,ChannelType) values(";
			Sql += recommendGlobalID + "," + childGlobalID + "," + type
					+ "," + recoChannelID + "," + recoItemID + "," + "UNIX_TIMESTAMP()"
					+ "," + user + "," + ChannelType + ")";
			TableUtil tu = new TableUtil();
			tu.executeUpdate(Sql);
		}
	}
	/**
	 * Checks only when parameter sys_sensitive_words is 1 and the global word list is non-empty.
	 * It checks the title, then all content pages joined, then the summary. It returns a message
	 * naming the first field that contains any word plus the matched words, or an empty string
	 * when nothing matches.
	 */
	public static String checkWords(HashMap request) throws MessageException, SQLException{
		String isCheck=CmsCache.getParameterValue("sys_sensitive_words");
		if(isCheck.equals("1")){
		String[] sensitivewords=WordUtil.getSensitiveword();//全局敏感词
		if(sensitivewords.length>0){
		String title_=Util.getParameter(request,"Title");
		String titleWords=checkWords_(sensitivewords,title_);
		if(titleWords.length()>0)return "标题字段含有敏感词："+titleWords;
		int totalpage = Util.getIntParameter(request, "Page");
		String content_=Util.getParameter(request,"Content");
		// Page gives the page count, and pages after the first arrive as Content2, Content3 and so
		// on. With Page=3 the checked text is Content+Content2+Content3.
		for (int i = 2; i <= totalpage; i++) {
			content_+=Util.getParameter(request, "Content"+i);
		}
		String contentWords=checkWords_(sensitivewords,content_);
		if(contentWords.length()>0)return "内容中含有敏感词："+contentWords;
		String summary_=Util.getParameter(request,"Summary");
		String summaryWords=checkWords_(sensitivewords,summary_);
		if(summaryWords.length()>0)return "摘要字段含有敏感词："+summaryWords;
		}
		}
		return "";
	}

	/**
	 * Collects every list word found as a substring of content, joined by 、, so finding words a
	 * and b gives a、b. Blank words are skipped because contains would match them in any text.
	 */
	public static String checkWords_(String[] sensitivewords, String content) {
		String words="";
		for (int i = 0; i < sensitivewords.length; i++) {
			String item=sensitivewords[i];
			if(item.trim().length()>0){
				if(content.contains(item)){
					if(words!="")words+="、";
					words+=item;
				}}
		}
		return words;
	}
	
	/*插入文档版本*/
	public static void AddDocVersion(Document doc,Channel channel) throws SQLException, MessageException{
		
		// Archives a copy only for channels whose version is 1. It stops adding copies once
		// article_replica holds 50 rows for this global id.
		if(channel.getVersion()==1){
			TableUtil tu=new TableUtil();
			String sqlCount="select count(*) countnumber from article_replica where globailid ="+doc.getGlobalID();
			ResultSet rs= tu.executeQuery(sqlCount);
			if(rs.next()){
				if(rs.getInt("countnumber")>= 50){
					tu.closeRs(rs);
					return;
				}
			}
			tu.closeRs(rs);
			// Title, content and summary pass through quote so their quotes and backslashes stay
			// inside the SQL string literals. The date is the current time formatted as text.
			String sql="insert into article_replica(Title,CreateDate,Content,Summery,uid,globailid,channelid,Status,ModifiedUser) values('"
					+quote(doc.getTitle())+"','"
					+ Util.getCurrentDate("yyyy-MM-dd HH:mm:ss")+"','"
					+ quote(doc.getContent())+"','"
					+quote(doc.getSummary())+"',"
					+doc.getUser()+","
					+doc.getGlobalID()+","
					+doc.getChannelID()+","
					+doc.getStatus()+","
					+doc.getModifiedUser()+")";
					tu.executeUpdate(sql);
		}
		
	}
	
	/*转义字符串中的反斜杠和单引号，用于拼入SQL字符串字面量*/
	private static String quote(String s) {
		// A null input returns null, which the concatenation above turns into the text null.
		if (s == null) return null;
		// Doubles backslashes and single quotes, so a\b's becomes a\\b''s.
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Builds {form:[...]} with one object per field group, holding the group's properties and a
	 * fields array. When doc is given, its channel replaces the argument and each field also gets
	 * the document's value under value.
	 */
	public static JSONObject getFormInfo(Channel channel,
			Document doc) throws MessageException, SQLException, JSONException {
		JSONObject json=new JSONObject();
		if(doc!=null)channel =doc.getChannel();
		ArrayList<FieldGroup> fieldGroupArray = channel.getFieldGroupInfo();
		JSONArray jsonarray = new JSONArray();
		for (int i = 0; i < fieldGroupArray.size(); i++) {
		FieldGroup fieldGroup = fieldGroupArray.get(i);
		// new JSONObject(bean) copies the object's public getter values as keys.
		JSONObject o = new JSONObject(fieldGroup);
		ArrayList<Field> fieldlist = channel.getFieldsByGroup(fieldGroup.getId(), i);
		System.out.println("fieldlist.size():"+fieldlist.size()+",fieldGroup.getId():"+fieldGroup.getId()+",i:"+i);
		JSONArray jsonarray_ = new JSONArray();
		for(int j=0;j<fieldlist.size();j++){
			Field field = fieldlist.get(j);
			JSONObject oo = new JSONObject(field);
			if(doc!=null){
				String v=doc.getValue(field.getName());
				oo.put("value", v);
			}
		    jsonarray_.put(oo);
		    // The fields array is reattached after each field, so a group with no fields gets no
		    // fields key.
		    o.put("fields", jsonarray_);
		}
		jsonarray.put(o);
		}
		json.put("form", jsonarray);
		return json;
	}

}
