/*
 * Static helpers that read and write CMS documents by building SQL strings and running them
 * through TableUtil. They keep several stores in step: the per-channel content tables, the
 * item_snap mirror, the parent_child_item links and the relation and recommend link tables. Reads
 * turn id columns into Document objects through CmsCache. Writes insert or update rows, then
 * refresh the snapshot or evict cache entries so later CmsCache reads see the change. Ordering
 * rests on OrderNumber, which new rows receive as id*100 (or the link row id) and which lists sort
 * descending, so larger numbers come first. RecommendOutFromField drives
 * insertRecommendOutFromField, which creates or updates target documents and may publish them
 * through Approve.
 */
package calberia.cms.system;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.plugin.CallApi;
import calberia.cms.publish.PublishManager;
import calberia.cms.user.UserInfo;
import calberia.cms.util.CallServices;
import calberia.cms.util.RandomUtil;
import calberia.cms.util.Util;

// 文档操作类

public class ItemUtil 
{
  	//添加一个父子关系，父文档，子文档
  	public static void insertParentChild(int pid, int id)  throws MessageException,SQLException
  	{
  		// Channel codes are left empty and Type is 1 here, whereas rows written by ParentChildItem
  		// carry both channel codes and no Type.
  		TableUtil tu = new TableUtil();
  		
 		String Sql = "insert into parent_child_item (";
 		Sql += "Parent,Child,ParentChannelCode,ChildChannelCode,Type";		
 		Sql += ") values(";
 		Sql += "" + pid + "";
 		Sql += "," + id + "";
 		Sql += ",''";
 		Sql += ",'',1";	
 		Sql += ")";
 		int insertid = tu.executeUpdate_InsertID(Sql);
 		// The new link row's auto-increment id becomes its OrderNumber, e.g. insert id 57 gets
 		// OrderNumber 57, so a later link gets a larger number and listChildItems, which sorts
 		// descending, lists it first.
 		Sql = "update parent_child_item set OrderNumber=" + insertid + " where id=" + insertid;
 		tu.executeUpdate(Sql);
  	}
  	
  	/**
  	 * Removes only the link between this parent and this child; links of either document to other
  	 * documents stay.
  	 */
  	public static void deleteParentChild(int parentid, int childid) throws MessageException, SQLException{
		TableUtil tu = new TableUtil();
		String Sql = "delete from parent_child_item where Child=" + childid +" and Parent=" + parentid;
		tu.executeUpdate(Sql);
  	}
  	//获取本体子元素的集合:引用字段中各个选项
  	public static ArrayList<Document> listLinkChildItems(int channelid,int link_channelid,int globalid) throws MessageException,SQLException {
  		ArrayList <Document> arraylist = new ArrayList <Document>(); 		
		// Link rows live in a table named from both channel ids, e.g. channelid 5 and
		// link_channelid 8 read relation_5_8; rows come back highest OrderNumber first.
		String sql="select * from relation_" + channelid + "_" + link_channelid + " where GlobalID=" + globalid + " order by OrderNumber desc";
		
		TableUtil tu = new TableUtil(); 	
		ResultSet rs = tu.executeQuery(sql);
		while(rs.next()) {
			int gid = rs.getInt("ChildGlobalID");			
			// Rows with a zero or negative ChildGlobalID are skipped, so the list can be shorter
			// than the row count.
			if (gid>0) {		
				Document item = CmsCache.getDocument(gid);
				arraylist.add(item);
			}			
		}
	    tu.closeRs(rs);	    
	    return arraylist;	    
  	}
  	//获取本体所有子元素的集合
  	public static ArrayList<Document> listLinkChildItems_(int channelid,int globalid) throws MessageException,SQLException {
  		ArrayList <Document> arraylist = new ArrayList <Document>(); 		
		// Rows are read from the shared relation_button table, filtered by globalid alone.
		String sql="select * from relation_button where GlobalID=" + globalid + " order by OrderNumber desc";
		
		TableUtil tu = new TableUtil(); 	
		ResultSet rs = tu.executeQuery(sql);
		while(rs.next()) {
			int gid = rs.getInt("ChildGlobalID");			
			if (gid>0) {		
				Document item = CmsCache.getDocument(gid);
				arraylist.add(item);
			}			
		}
	    tu.closeRs(rs);	    
	    return arraylist;	    
  	}
  	//获取子元素对应的本体元素 
  	public static Document getLinkParentItem(int channelid,int link_channelid,int globalid) throws MessageException,SQLException {
  		Document item =  new Document();
		// Finds the row whose ChildGlobalID is the given id and follows its GlobalID back to the
		// owning document.
		String sql="select * from relation_" + channelid + "_" + link_channelid + " where ChildGlobalID=" + globalid;
		
		TableUtil tu = new TableUtil(); 	
		ResultSet rs = tu.executeQuery(sql);
		// Only the first matching row is used; with no row or a non-positive GlobalID the empty
		// Document created above is returned instead of null.
		if(rs.next()) {
			
			int gid = rs.getInt("GlobalID");
			if (gid>0) {
				item = CmsCache.getDocument(gid);
			}			
		}
	    tu.closeRs(rs);	    
	    return item;
  	}
  	/**
  	 * Returns the documents linked under a parent global id in parent_child_item, highest
  	 * OrderNumber first, resolving each Child through CmsCache by global id.
  	 */
  	public static ArrayList<Document> listChildItems(int globalid) throws MessageException,SQLException
  	{
  		ArrayList <Document> arraylist = new ArrayList <Document>();
  		
		String sql="select * from parent_child_item where Parent=" + globalid + " order by OrderNumber desc";
			
		TableUtil tu = new TableUtil();			
		ResultSet rs = tu.executeQuery(sql);

		while(rs.next()) 
		{
			int gid = rs.getInt("Child");
			
			if(gid > 0)
			{		
				Document item = CmsCache.getDocument(gid);
				arraylist.add(item);
			}			
		}	
	    
	    tu.closeRs(rs);
	    
	    return arraylist;	    
  	}
  	
  	/**
  	 * Lists only published (Status=1) rows of the channel's own table whose Parent column equals
  	 * itemid.
  	 */
  	public static ArrayList<Document> listChildItems(int itemid, int channelid, String wheresql) throws MessageException,SQLException
  	{
  		ArrayList <Document> arraylist = new ArrayList <Document>();
  
  		Channel channel = CmsCache.getChannel(channelid); 
  		
  		// wheresql is appended after 'Status=1 ', so it must start with 'and ...' or 'order by
  		// ...'; an empty string falls back to descending OrderNumber, and null throws
  		// NullPointerException on length().
  		if(wheresql.length() == 0)
  			wheresql = "order by OrderNumber desc";
  		String sql="select id from " + channel.getTableName() + " where Parent=" + itemid + " and Status=1 " + wheresql;
			
		TableUtil tu = new TableUtil();			
		ResultSet rs = tu.executeQuery(sql);

		while(rs.next()) 
		{
			int id = rs.getInt("id");
			
			if(id > 0)
			{		
				// These ids are table row ids, so the lookup passes channelid along, unlike the
				// global-id lookups above.
				Document item = CmsCache.getDocument(id, channelid);
				arraylist.add(item);
			}			
		}	
	    
	    tu.closeRs(rs);
	    
	    return arraylist;	    
  	}
  
  	public static ArrayList<Document> listItems(int channelid, String whereSql) throws MessageException, SQLException
  	{
	  	ArrayList <Document> arraylist = new ArrayList <Document>();
	  	
		Channel channel = CmsCache.getChannel(channelid);
		// whereSql is concatenated directly after the table name, so it needs its own leading
		// space, e.g. ' where Status=1 order by id'; an empty string selects every row.
		String sql="select id from " + channel.getTableName() + whereSql;
			
		TableUtil tu = new TableUtil();			
		ResultSet rs = tu.executeQuery(sql);

		while(rs.next()) 
		{
			int id = rs.getInt("id");
			
			if(id > 0)
			{		
				Document item = CmsCache.getDocument(id, channelid);
				arraylist.add(item);
			}			
		}	
	    
	    tu.closeRs(rs);
	    
	    return arraylist;   
	}
       	
  	
  	//移动父子文档的顺序
  	public static void OrderParentChild(int childid, int parentid, int direction, int number)  throws MessageException,SQLException
  	{
	  	int nowOrderNumber = 0;
	  	String Sql = "";
	  	String Symbol1 = "", Symbol2 = "";
	  	// direction 1 swaps with the nearest sibling whose OrderNumber is larger or equal, which
	  	// moves the child up in the descending lists; direction 0 uses the nearest
	  	// smaller-or-equal one; any other value returns with no change.
	  	if(direction == 1)
	  	{
	  		Symbol1 = ">=";
	  		Symbol2 = "asc";
	  	}
	  	else if(direction == 0)
	  	{
	  		Symbol1 = "<=";
	  		Symbol2 = "desc";
	  	}
	  	else
	  	{
	  		return;
	  	}
	  	TableUtil tu = new TableUtil();
	  	TableUtil tu2 = new TableUtil();
	  	Sql = "select OrderNumber from parent_child_item where Child=" + childid + " and Parent=" + parentid;
	  	ResultSet Rs = tu.executeQuery(Sql);
	  	// If the link row is missing, nowOrderNumber stays 0 and siblings are compared against 0
	  	// below.
	  	if(Rs.next())
	  	{
	  		nowOrderNumber = Rs.getInt("OrderNumber");
	  		if(nowOrderNumber == 0)//如果当前文档顺序号为0,则先修复文档顺序号,然后再重新执行此方法
	  		{
	  			// The repair sets OrderNumber=id for every zero row in the whole table, not just
	  			// this parent's rows, then the method restarts so the child's fresh number is
	  			// read.
	  			Sql = "update parent_child_item set OrderNumber = id where OrderNumber=0";
	  			tu2.executeUpdate(Sql);
	  			tu.closeRs(Rs);
	  			OrderParentChild(childid, parentid, direction, number);
	  			return;
	  		}//if
	  	}
	  	tu.closeRs(Rs);
	  	// Each pass makes one swap, so number=3 makes up to three; the loop ends early when no
	  	// sibling lies further in that direction.
	  	for(int i = 0; i < number; i++)
	  	{
	  		// Siblings are the other children of the same parent, and the sort puts the nearest
	  		// one in the chosen direction first.
	  		Sql = "select id,OrderNumber from parent_child_item where Parent="+parentid + " and Child!=" + childid + " and OrderNumber" + Symbol1 + nowOrderNumber + " order by OrderNumber " + Symbol2;
	  		Rs = tu.executeQuery(Sql);
	  		if(Rs.next())
	  		{
	  			int j = Rs.getInt("id");
	  			int ordernumber = Rs.getInt("OrderNumber");
	  			// The swap takes three updates: the child is parked at 0, the sibling takes the
	  			// child's old number, then the child takes the sibling's. With direction 1, a
	  			// child at 5 and a sibling (row id 9) at 7 go child 0, sibling 5, child 7, and
	  			// nowOrderNumber becomes 7 for the next pass.
	  			Sql = "update parent_child_item set OrderNumber=0 where Parent=" + parentid + " and Child=" + childid;
	  			tu2.executeUpdate(Sql);
	  			Sql = "update parent_child_item set OrderNumber=" + nowOrderNumber + " where id=" + j;
	  			tu2.executeUpdate(Sql);
	  			Sql = "update parent_child_item set OrderNumber=" + ordernumber + " where Parent=" + parentid + " and Child="+childid;
	  			tu2.executeUpdate(Sql);
	  			nowOrderNumber = ordernumber;
	  		}
	  		else
	  		{
	  			tu.closeRs(Rs);
	  			break;
	  		}
	  		tu.closeRs(Rs);
	  	}//for
	  	
	  	
  	}
  	
	/**
	 * Scans every link row naming this child, and each positive Parent replaces the previous
	 * result, so with several parents the last row read wins and with none an empty Document is
	 * returned.
	 */
	public static Document getParentItem(int globalid) throws MessageException,SQLException
	{
		Document item = new Document();
		
		String sql="select * from parent_child_item where Child=" + globalid + " order by child";
			
		TableUtil tu = new TableUtil();			
		ResultSet rs = tu.executeQuery(sql);
		
		while(rs.next()) 
		{
			int gid = rs.getInt("Parent");
			
			if(gid > 0)
				item = CmsCache.getDocument(gid);			
		}	
	    
	    tu.closeRs(rs);
	    
	    return item;    
  	}
  	
  	/**
  	 * For each group_parent field naming a group channel, replaces the child's link to a parent of
  	 * that channel with the parent id posted under the field's name.
  	 */
  	public static void ParentChildItem(ArrayList<Field> fields, HttpServletRequest request, int gid, Channel channel) throws MessageException,SQLException
	{
	  	TableUtil tu = new TableUtil();	  	
	  	
	  	for(int i = 0; i < fields.size(); i++)//组合字段
		{
			Field field = fields.get(i);
			if(field.getFieldType().equals("group_parent") && !field.getGroupChannel().equals(""))
			{
				Channel ch = CmsCache.getChannel(field.getGroupChannel());
				String Sql = "delete from parent_child_item where Child=" + gid;
				// LIKE with a trailing % matches any parent channel code that starts with the
				// group channel's code, so links to its sub-channels are cleared as well.
				Sql += " and ParentChannelCode like '" + ch.getChannelCode() + "%'";
				tu.executeUpdate(Sql);
			
				int parent = Util.getIntParameter(request, field.getName());
				// A missing or non-positive parameter leaves the child without a parent for that
				// field, because the delete above has already run.
				if(parent > 0 && gid > 0)
				{
					Document pd = CmsCache.getDocument(parent);
		 			Sql = "insert into parent_child_item (";
		 			Sql += "Parent,Child,ParentChannelCode,ChildChannelCode";		
		 			Sql += ") values(";
		 			Sql += "" + parent + "";
		 			Sql += "," + gid + "";
		 			// Both channel codes are stored so the prefix delete above can find this row
		 			// on the next save.
		 			Sql += ",'" + pd.getChannel().getChannelCode() + "'";
		 			Sql += ",'" + channel.getChannelCode() + "'";
		 			Sql += ")";
		 			tu.executeUpdate(Sql);
				}
			}
		}//for		
	}
	
  	/**
  	 * Does the same replacement as ParentChildItem but reads the parent id from a map instead of
  	 * an HTTP request.
  	 */
  	public static void ParentChildItem_(ArrayList<Field> fields, HashMap request, int gid, Channel channel) throws MessageException,SQLException
	{
	  	TableUtil tu = new TableUtil();	  	
	  	
	  	for(int i = 0; i < fields.size(); i++)//组合字段
		{
			Field field = fields.get(i);
			if(field.getFieldType().equals("group_parent") && !field.getGroupChannel().equals(""))
			{
				Channel ch = CmsCache.getChannel(field.getGroupChannel());
				String Sql = "delete from parent_child_item where Child=" + gid;
				Sql += " and ParentChannelCode like '" + ch.getChannelCode() + "%'";
				tu.executeUpdate(Sql);
			
				int parent = Util.getIntParameter(request, field.getName());
				if(parent > 0 && gid > 0)
				{
					Document pd = CmsCache.getDocument(parent);
		 			Sql = "insert into parent_child_item (";
		 			Sql += "Parent,Child,ParentChannelCode,ChildChannelCode";		
		 			Sql += ") values(";
		 			Sql += "" + parent + "";
		 			Sql += "," + gid + "";
		 			Sql += ",'" + pd.getChannel().getChannelCode() + "'";
		 			Sql += ",'" + channel.getChannelCode() + "'";
		 			Sql += ")";
		 			tu.executeUpdate(Sql);
				}
			}
		}//for		
	}
  	
  	//文档回报字段处理
	public static void RecommendOutFromField(Document doc, int userid) throws MessageException, SQLException
	{
		// Documents without a recommendout field return at once.
		if(!doc.isHasRecommendOutField())
			return;
		
		ArrayList<Field> fields = doc.getChannel().getFieldInfo(); 
		for(int i = 0; i < fields.size(); i++)
		{
			Field field = fields.get(i);
			if(field.getFieldType().equals("recommendout"))
			{
				//类快的字段的格式是  回报位置：内容=值,内容=值
				String channelids_str = doc.getValue(field.getName());
				//先做删除操作
				String cids = "";
				// The field value is a comma list of target channel ids; this document's Type 3
				// recommend rows that point at channels no longer in the list are gathered for
				// deletion.
				String sql = "select * from recommend where Type=3 and GlobalID=" + doc.getGlobalID();
				if(!channelids_str.equals(""))
				{
					String[] excludeids = Util.StringToArray(channelids_str,",");
					String idlist = "";
					if(excludeids != null)
					{
						for(int m = 0; m < excludeids.length; m++)
						{
							// Each id is parsed as an integer before it goes into the NOT IN list,
							// e.g. ' 12, 15' becomes '12,15'.
							idlist += (idlist.equals("") ? "" : ",") + Util.parseInt(excludeids[m].trim());
						}
					}
					if(!idlist.equals(""))
						sql += " and ChannelID not in(" + idlist + ")";
				}
				TableUtil tu = new TableUtil();
				ResultSet rs = tu.executeQuery(sql);
				while(rs.next())
				{
					// cids gets a leading comma, e.g. ',301,302', and stays empty when no rows
					// match.
					cids += "," + rs.getInt("ChildGlobalID");
				}
				tu.closeRs(rs);
				try {
					// IO and parse failures during deletion are printed and otherwise ignored, so
					// the insert step still runs.
					doc.DeleteByGlobalIDs(cids,0);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				//插入
				String[] channelids = Util.StringToArray(channelids_str,",");
				for(int m = 0; m < channelids.length; m++)
				{
					int channelid = Util.parseInt(channelids[m]);					
					// The map's keys are comma lists of channel ids, and its values are the
					// mapping specs passed to insertRecommendOutFromField.
					HashMap<String, String> RecommendOutValueMap = field.getRecommendOutValueMap();
					if(RecommendOutValueMap != null && RecommendOutValueMap .size() > 0)
					{
						Iterator<Map.Entry<String, String>> iter = RecommendOutValueMap.entrySet().iterator();
						while(iter.hasNext())
						{
							Map.Entry<String, String> entry = iter.next();
							String key = "," + entry.getKey() + ",";
							// Wrapping both sides in commas makes the match whole-id: key '1,23'
							// becomes ',1,23,', which contains ',23,' but not ',2,'. A channel
							// matched by several keys gets one call per key.
							if(key.contains("," + channelid + ","))
							{
								String value = entry.getValue();
								insertRecommendOutFromField(value, doc, channelid, userid);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a field map for the target channel from the spec. It writes that map to the document
	 * this source already feeds in that channel, or creates the target document and its recommend
	 * row when there is none.
	 */
	public static void insertRecommendOutFromField(String value, Document doc, int channelid, int userid) throws MessageException, SQLException
	{
		//value为回报位置：内容=值,内容=值
		HashMap map = new HashMap();
		String[] options = Util.StringToArray(value, ",");
		for(int i = 0; i < options.length; i++)
		{
			String option = options[i];
			// The last '=' splits the option, so a key may itself contain '=': 'a=b=Title' gives
			// key 'a=b' and expression 'Title'.
			int index = option.lastIndexOf("=");
			if(index != -1)
			{
				String key = option.substring(0, index);
				String expr = option.substring(index + 1);
				//获取值
				if(expr.startsWith("getHref()"))
				{
					// 'getHref():label' sets the template label on the document before its full
					// href is built; without a colon the current label is used.
					int index2 = expr.lastIndexOf(":");
					if(index2 != -1)
					{
						String label = expr.substring(index2 + 1);
						doc.setTemplateLabel(label);
					}
					map.put(key, doc.getFullHref());
				}
				else if(expr.startsWith("getHttpHref()"))
				{
					// A non-empty Href field takes precedence over the generated HTTP address.
					if(doc.getValue("Href").equals(""))
						map.put(key, doc.getHttpHref());
					else
						map.put(key, doc.getValue("Href"));
				}
				else if(expr.startsWith("getId()"))
				{
					map.put(key, doc.getId() + "");
				}
				else if(expr.startsWith("getChannelID()"))
				{
					map.put(key, doc.getChannelID() + "");
				}
				else if(expr.startsWith("getIsPhotoNews()"))
				{
					map.put(key, doc.getIsPhotoNews()+"");
				}
				else if(expr.startsWith("getHttpUrl()+"))
				{
					//附件类型
					String bb = expr.replace("getHttpUrl()+", "");
					String bvalue = doc.getValue(bb);
					if(bvalue.length()> 0 && !bvalue.startsWith("http://"))
						bvalue = Util.ClearPath(doc.getChannel().getSite().getExternalUrl() + "/" + bvalue);
					map.put(key, bvalue);					
				}
				else if(expr.startsWith("getHttpUrl()"))
				{
					//对现有的附件外网地址回报处理
					map.put(key, doc.getChannel().getSite().getExternalUrl());
				}
				//标题的处理  包含回报超链接标题    文档发布的是标题	
				else if(expr.equals("Title"))
				{
					map.put(key, doc.getTitle());
				}
				else if(expr.equals("getTitle()"))
				{
					map.put(key, doc.getTitle());
				}
				else
				{
					// Any other expression is taken as a source field name and its value is copied
					// as is.
					map.put(key, doc.getValue(expr));
				}
			}
		}//for
		int gid = 0;
		TableUtil tu = new TableUtil();
		String Sql = "";
		// The first recommend row for this source and target channel decides between update and
		// insert.
		Sql = "select ChildGlobalID from recommend where GlobalID=" + doc.getGlobalID() + " and ChannelID=" + channelid;
		
		ResultSet rs = tu.executeQuery(Sql);
		if(rs.next())
		{
			gid = rs.getInt("ChildGlobalID");
		}
		tu.closeRs(rs);
		
		if(gid > 0)
		{
			// The map carries no Status key, so updateItem_ writes Status=0 to the existing
			// target.
			updateItem(channelid, map, gid, userid); 
		}
		else
		{
			gid = addItemGetGlobalID(channelid, map);
			Sql = "insert into recommend(GlobalID,ChildGlobalID,Type,ChannelID,SourceID,CreateDate,User) values(";
			// The link is recorded with Type 3, SourceID 0, the current time and the acting user.
			Sql += doc.getGlobalID()+"," + gid +",3," + channelid + ",0,UNIX_TIMESTAMP()," + userid + ")";
			tu.executeUpdate(Sql);
		}
		// A published source publishes its target through Approve; otherwise the target stays at
		// Status 0.
		if(doc.getStatus()==1){
			//如果回报源的状态是已发布，那么回报目标也直接发布
			Document doc2 = CmsCache.getDocument(gid);
			Approve(doc2, userid);
		}
	}
	/**
	 * Passes the same arguments straight to Recommend.recommendInItems.
	 */
	public static void recommendInItems(int channelid, String recommendItemID, int recommendChannelID,int user) throws SQLException, MessageException{
		
		Recommend.recommendInItems(channelid, recommendItemID, recommendChannelID,user);
	}
	
  	/**
  	 * Creates a placeholder row titled 未命名 with Status 0 and Active 1, sets its OrderNumber to
  	 * id*100 and adds it to item_snap.
  	 */
  	public static Document getNewDocument(int channelid, int userid) throws MessageException, SQLException
  	{
		Channel channel = CmsCache.getChannel(channelid);		
		int categoryid = 0;
		// Type 1 channels record their own id as Category; other channels use 0.
		if(channel.getType() == 1)
			categoryid = channelid;
		TableUtil tu			= channel.getTableUtil();

		long time = System.currentTimeMillis() / 1000;
		int random = RandomUtil.getRandom(time);
		//注意：此处长度必须跟下面的值一一对应
		String FieldList = "Title,SubTitle,Keyword,Tag,TotalPage,Category,ChannelCode,User,CreateDate,ModifiedDate,PublishDate,Active,Weight,Status,Random";
		// The fifteen columns and fifteen values pair up by position, with Random appended last,
		// so a new column needs its value at the same place.
		String ValueList = "'未命名','','','',1," + categoryid + ",'" + channel.getChannelCode() + "'," + userid + ",UNIX_TIMESTAMP(),UNIX_TIMESTAMP(),UNIX_TIMESTAMP(),1,0,0";
		ValueList += "," + random;
		
		String sql = "insert into " + channel.getTableName() + " (" + FieldList + ") values(" + ValueList + ")";
		int insertid = tu.executeUpdate_InsertID(sql);
		
	  	Document document;
	  	
	  	// Ordering uses id*100, e.g. row 42 gets 4200, which leaves gaps that CopyDocuments fills
	  	// with id*100 - 80.
	  	sql = "update " + channel.getTableName() + " set OrderNumber=id*100 where id=" + insertid; 
 		tu.executeUpdate(sql);
	  	
		document = new Document(insertid, channelid);
		new ItemSnap().Add(document);
		
		return document;
  	}
  	
  	//文档复制到其他栏目
  	public static void CopyDocuments(String itemid, int ChannelID_Source, int ChannelID_Dest, int type, int ChannelID, int userid) throws SQLException, MessageException
  	{
	  	// Copying into the source channel itself does nothing; type 1 moves and type 0 copies.
	  	if(ChannelID_Source == ChannelID_Dest)
	  		return;
	  	int CategoryID_Dest = ChannelID_Dest;
		Channel channel_s = CmsCache.getChannel(ChannelID_Source);
		Channel channel_d = CmsCache.getChannel(ChannelID_Dest);
		
		String channelcode = channel_d.getChannelCode();
		// Table channels store Category 0; other destinations store their own id.
		if(channel_d.isTableChannel())
		{
			CategoryID_Dest = 0;
		}
		ArrayList<Field> fields_s = channel_s.getFieldInfo();
		ArrayList<Field> fields_d = channel_d.getFieldInfo();
		
		//默认字段跳过，不是目标栏目的字段跳过
		ArrayList<Field> fields = new ArrayList<Field>();
		
		// Builds the list of fields to copy: source fields that also exist by name in the
		// destination, minus the system columns the insert sets itself. The destination's Field
		// object is kept, so its type drives value formatting.
		for(int i = 0; i < fields_s.size(); i++)
		{
			Field f = fields_s.get(i);
			String field_name = f.getName();
			//排除默认字段
			if(field_name.equals("id") || field_name.equals("Category") || field_name.equals("ChannelCode") || field_name.equals("User") || field_name.equals("GlobalID") || field_name.equals("OrderNumber") || field_name.equals("CreateDate") || field_name.equals("ModifiedDate") || field_name.equals("GenerateFileDate") || field_name.equals("CreateDateBak") || field_name.equals("ModifiedDateBak") || field_name.equals("GenerateFileDateBak") || field_name.equals("PublishDateBak") || field_name.equals("Random") || field_name.equals("Weight") || field_name.equals("Status") || field_name.equals("Active") || field_name.equals("IsPhotoNews"))
				continue;
			for(int j = 0; j < fields_d.size(); j++)
			{
				Field ff = fields_d.get(j);
				if(field_name.equals(ff.getName()))
				{
					fields.add(ff);
					break;
				}
			}
		}
		String Sql="";
		String[] ids = Util.StringToArray(itemid,",");
		
		TableUtil tu4 = channel_d.getTableUtil();
		if(ids != null && ids.length > 0)
  		{  			
			// Ids are walked from last to first. On the copy path the first listed id is therefore
			// inserted last, gets the largest id and the largest OrderNumber, and shows first in
			// descending lists.
			for(int i = ids.length - 1; i >= 0; i--)
			{
	  			int id_ = Util.parseInt(ids[i]);
	  			// A move within one table just relabels the existing row; a cross-table move or
	  			// any copy builds a new row.
	  			if(type == 1 && channel_s.getTableName().equals(channel_d.getTableName()))
	  			{
	  				//通过改变栏目编码来剪切移动的方式，只适用于同一张表(channel_s.getTableName().equals(channel_d.getTableName())
	  				int newid = 0;
	  				String sql = "";  	
 		    		// The moved row takes OrderNumber (max id + 1)*100 - 80: with max id 41 that
 		    		// is 4120, above every existing id*100 number and below the 4200 a next row
 		    		// with id 42 would get.
 		    		sql = "select max(id) from "+channel_s.getTableName();
 		    		ResultSet rs = tu4.executeQuery(sql);
 		    		if (rs.next()) {
	              	  newid = rs.getInt(1);
 		    		}
 		    		tu4.closeRs(rs);
 		    		newid++;
		    		Document document = CmsCache.getDocument(id_,channel_d.getId());
		    		int status = document.getStatus();
					int approvescheme = channel_d.getApproveScheme();
					//审核策略中 内容审核时 复制 自动初始状态为未审核状态
					if(status == 1 && approvescheme != 0)
						status = 0;
		    		if (channel_d.getType()==1) {
		    			sql = "update " + channel_s.getTableName() + " set Category=" + channel_d.getId() + ",ChannelCode='" + channel_d.getChannelCode() + "',OrderNumber=" + (newid * 100 -80) + ",Status=" + status + " where id=" + id_;
		    			tu4.executeUpdate(sql);
		    		}else {
		    			sql = "update " + channel_s.getTableName() + " set Category=0,ChannelCode='" + channel_d.getChannelCode() + "',OrderNumber=" + (newid * 100 -80) + ",Status=" + status + " where id=" + id_;
		    			tu4.executeUpdate(sql);
		    		}
					// The snapshot row gets the same channel, order and status as the table row
					// before the cache entry is dropped.
					sql = "update item_snap set ChannelCode='" + channel_d.getChannelCode();
					sql += "',ChannelID=" + channel_d.getId() + ",OrderNumber=" + (newid * 100 -80) + ",Status=" + status + " where GlobalID=" + document.getGlobalID();
					tu4.executeUpdate(sql);	 
					
	  				
					// The move is logged under the destination channel with the acting user.
					Log l = new Log();	
					l.setTitle(document.getTitle());
					l.setUser(userid);
					l.setItem(id_);
					if(type == 1)
						l.setLogAction(106);//移动
					if(type == 0)
						l.setLogAction(107);//复制
					l.setFromType("channel");			
					l.setFromKey(channel_d.getId() + "");
					l.Add();
		    		// The cached Document still reflects the old channel, so it is evicted by
		    		// global id.
		    		CmsCache.delDocument(document.getGlobalID());
	  			}
	            else
	            {
	            	int globalid_ = 0;
	    			//拼接sql
	  				Sql = "select * from " + channel_s.getTableName() + " where id=" + id_;
	  				String sql_value = "";
	  				int isphotonews = 0;
	  				int totalpage = 0;
	  				
	  				TableUtil tu2 = channel_s.getTableUtil();
	  				ResultSet Rs = tu2.executeQuery(Sql);
	  				if(Rs.next())
	  				{  	
	              		// Values are appended in the same order as the column names added further
	              		// down, so both loops must walk fields identically. number and dataType 1
	              		// values become integers, float values become floats, an empty datetime
	              		// becomes null, and everything else is quoted.
	              		for(int j = 0; j < fields.size(); j++)
		            	{
	            			Field f = fields.get(j);
	            			String value = tu2.convertNull(Rs.getString(f.getName()));
	            			String fieldtype = f.getFieldType();
	            			if (fieldtype.equals("number")){	            				
	            				sql_value += "," + Util.parseInt(value) + "";
	            			}else if (fieldtype.equals("float")){
	            				sql_value += "," + Util.parseFloat(value) + "";		            		
	            			}else if (f != null && fieldtype.equals("datetime")){
	            				if (value.equals("")) {
	            					sql_value += ",null";
	            					}
	              				else {
	              					sql_value += ",'" + tu2.SQLQuote(value) + "'";	              				
	              				}			  		            			
	            			}else if(f.getDataType() == 1) {
		            			sql_value += "," + Util.parseInt(value) + "";
	            			}
	            			else
	            			{
	            				sql_value += ",'" + tu2.SQLQuote(value) + "'";	            				
	            			}	            			
		            	}
	              		isphotonews = Rs.getInt("IsPhotoNews");
	              		globalid_ = Rs.getInt("GlobalID");
						totalpage = Rs.getInt("TotalPage");
	  				}
	  				tu2.closeRs(Rs);
	  		       
	              	// When the two channels share no copyable field, nothing is inserted for this
	              	// id.
	              	if(fields.size() > 0)
	            	{
	              		// Eleven fixed columns come before the copied ones and match the eleven
	              		// leading values, giving the copy Weight 0, Status 0 and Active 1, so it
	              		// starts unpublished.
	              		Sql= "insert into " + channel_d.getTableName() + "(Category,ChannelCode,User,CreateDate,ModifiedDate,IsPhotoNews,TotalPage,Random,Weight,Status,Active";
	      				
	              		for(int j = 0; j < fields.size(); j++)
		            	{
	            			Field f = fields.get(j);
	            			Sql += "," + f.getName();
		            	}
	      				
	      				int random = RandomUtil.getRandom(0);
	      				Sql += ")";
	      				Sql += " values(" + CategoryID_Dest + ",'" + channelcode + "'," + userid + ",UNIX_TIMESTAMP(),UNIX_TIMESTAMP()," + isphotonews +"," + totalpage + "," + random + ",0,0,1";
	      				Sql += sql_value;
	      				Sql += ")";
	      				
	      				TableUtil tu3 = channel_d.getTableUtil();
	      				int insertid = 0;
	      				try
	      				{
	      					insertid = tu3.executeUpdate_InsertID(Sql);
	      				}
	      				catch(SQLException e)
	      				{
	      					// The failing statement is printed before the error is rethrown, which
	      					// stops the remaining ids.
	      					System.out.println(Sql + "\r\n" + e.getMessage());
	      					throw new SQLException(e);
	      				}
	      				// An insert id of 0 skips the rest of the work for this id.
	      				if(insertid == 0)
	      				{
	      					continue;
	      				}
	      				
	      				
	      				//文档内容处理
	      				TableUtil tu = new TableUtil();
	      				TableUtil tutu = new TableUtil();
	      				// The source's extra content pages are copied under the destination
	      				// channel and the new row id, keeping their page numbers and totals.
	      				Sql = "select * from document_content where Channel=" + ChannelID_Source + " and Document=" + id_;
	      				Rs = tu.executeQuery(Sql);
	      				while(Rs.next()){
	      					String p_content =  tu.convertNull(Rs.getString("Content"));
	      					int p_page = Rs.getInt("Page");
	      					int p_totalpage = Rs.getInt("TotalPage");
	      					Sql = "insert into document_content(Channel,Document,Content,Page,TotalPage) values(";
	      					Sql += ChannelID_Dest+","+insertid+",'"+tu.SQLQuote(p_content)+"',"+p_page+","+p_totalpage+")";
	      					tutu.executeUpdate(Sql);
	      				}
	      				tu.closeRs(Rs);
	      				// OrderNumber is set only after the insert, as id*100.
	      				tu3.executeUpdate("update " + channel_d.getTableName() + " set OrderNumber=id*100 where id=" + insertid);
	      				//文档内容结束
	      				
	      				Document document = CmsCache.getDocument(insertid,channel_d.getId());
	      				new ItemSnap().Add(document);
	      				
	      				Log l = new Log();	
						l.setTitle(document.getTitle());
						l.setUser(userid);
						l.setItem(insertid);
						if(type == 1)
							l.setLogAction(106);//移动
						if(type == 0)
							l.setLogAction(107);//复制
						l.setFromType("channel");			
						l.setFromKey(channel_d.getId() + "");
						l.Add();

						// For a cross-table move, the original is deleted by its global id once
						// the copy exists, and the destination channel is republished.
						if(type == 1)
						{
							Document item = new Document();
							item.setUser(userid);
							try {
								item.DeleteByGlobalIDs(globalid_+"",1);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
							PublishManager publishmanager = PublishManager.getInstance();
							publishmanager.DocumentPublish(channel_d.getId(), userid);
						}
	            	}
	            }
			}//for
  		}
	}
  	
  	//检测排序号是否真实(排序号是否连续，是否有遗漏，是全部一样)
  	public static boolean RepairOrderNumber(String TableName) throws SQLException, MessageException
  	{
	  	// Works in two stages: rows without a positive OrderNumber are renumbered, then one
	  	// duplicated value, if any, is spread by shifting neighbours one step until a free slot is
	  	// reached. A true result means a duplicate was handled and another call may find more.
	  	TableUtil tu = new TableUtil();
	  	TableUtil tu2 = new TableUtil();
	  	// Non-positive numbers are replaced by the row id in the table and by ItemID in item_snap.
	  	String sql = "select GlobalID from " + TableName +" where OrderNumber<=0";
	  	ResultSet Rs = tu.executeQuery(sql);
	  	while(Rs.next())
	  	{
	  		int gid = Rs.getInt("GlobalID");
	  		sql = "update " + TableName + " set OrderNumber = id where GlobalID=" + gid;
			tu2.executeUpdate(sql);
			sql = "update item_snap set OrderNumber = ItemID where GlobalID="+gid;
			tu2.executeUpdate(sql);
	  	}
	  	tu.closeRs(Rs);
	  	
	  	// Only the first duplicated value returned is handled in this call.
	  	sql = "SELECT OrderNumber FROM " + TableName + " group by OrderNumber having count(OrderNumber)>1 ";
		long order=0;
		TableUtil tu1 = new TableUtil();
		ResultSet rs = tu.executeQuery(sql);
		if (rs.next()) {
			order = rs.getLong(1);
			tu.closeRs(rs);
			
			int n = 0;
			sql = "select count(*) from "+TableName+" where OrderNumber>0 and OrderNumber<"+order;
			rs = tu.executeQuery(sql);
			if (rs.next()) {
				n=rs.getInt(1);
			}
			tu.closeRs(rs);
			// n counts positive numbers below the duplicate, and n+1 < order means some slot below
			// it is free. Numbers 1,2,5,5 give order 5 and n 2, so 3 < 5 and rows shift down;
			// numbers 1,2,2,3 give order 2 and n 1, so 2 < 2 fails and rows shift up.
			if(n+1 < order)
			{
				System.out.println("减："+order);
				//向下减：底部id最大的记录不处理，其他后面有1的可以处理
				int bid = 0;
				// The row with the largest id keeps the duplicate value; the other rows, walked
				// from the duplicate downward, each drop by one.
				sql = "select id from "+TableName+" where OrderNumber="+order+" order by id desc";
				rs=tu.executeQuery(sql);
				if (rs.next()) {
					bid = rs.getInt(1);
				}
				tu.closeRs(rs);
				sql = "select GlobalID,OrderNumber from "+TableName+" where OrderNumber>0 and OrderNumber<="+order+" and id!="+bid+" order by OrderNumber desc";
				rs = tu.executeQuery(sql);
				while (rs.next()) {
					int gid = rs.getInt("GlobalID");
					long theorder = rs.getLong("OrderNumber");
					
					boolean quit = false;
					// Before each decrement the code checks whether the value one lower is free;
					// if it is, this row is the last to move. In 1,2,5,5 the smaller-id 5 finds no
					// 4, becomes 4 and the loop stops, giving 1,2,4,5.
					sql = "select id from "+TableName+" where OrderNumber="+(theorder-1);
					ResultSet rsrs = tu1.executeQuery(sql);
					if (!rsrs.next()) {
						quit = true;
					}
					tu1.closeRs(rsrs);
					
					sql = "update "+TableName+" set OrderNumber=OrderNumber-1"+" where GlobalID="+gid;
					tu2.executeUpdate(sql);
					// item_snap is shifted by the same step, matched by global id.
					sql = "update item_snap set OrderNumber=OrderNumber-1"+" where GlobalID="+gid;
					tu2.executeUpdate(sql);
					
					if(quit)
						break;
				}
				tu.closeRs(rs);
			}else {
				System.out.println("加："+order);
				//向上加：顶部id最小的记录不处理，其他后面有1的可以处理
				int bid = 0;
				// In this branch the smallest-id row keeps the value, and rows from it upward each
				// rise by one.
				sql = "select id from "+TableName+" where OrderNumber="+order+" order by id asc";
				rs=tu.executeQuery(sql);
				if (rs.next()) {
					bid = rs.getInt(1);
				}
				tu.closeRs(rs);
				sql = "select GlobalID,OrderNumber from "+TableName+" where OrderNumber>="+order+" and id!="+bid+" order by OrderNumber asc";
				rs = tu.executeQuery(sql);
				while (rs.next()) {
					int gid = rs.getInt("GlobalID");
					long theorder = rs.getLong("OrderNumber");
					
					boolean quit = false;
					// In 1,2,2,3 the larger-id 2 finds a 3 and becomes 3; the old 3 then finds no
					// 4, becomes 4 and the loop stops, giving 1,2,3,4.
					sql = "select id from "+TableName+" where OrderNumber="+(theorder+1);
					ResultSet rsrs = tu1.executeQuery(sql);
					if (!rsrs.next()) {
						quit = true;
					}
					tu1.closeRs(rsrs);
					
					sql = "update "+TableName+" set OrderNumber=OrderNumber+1"+" where GlobalID="+gid;
					tu2.executeUpdate(sql);
					sql = "update item_snap set OrderNumber=OrderNumber+1"+" where GlobalID="+gid;
					tu2.executeUpdate(sql);
					if(quit)
						break;
				}
				tu.closeRs(rs);
			}
			return true;
		}else {
			tu.closeRs(rs);
		}
		return false;
  	}
  		
  	
  	//添加文档，返回添加后的文档对象(Document)
  	public static Document addItem(int channelid, HashMap<String, String> map) throws MessageException, SQLException{
  		// needdoc is true, so the Document is always loaded and returned.
  		return addItem_(channelid,map,true);
  	}
  	
  	public static int addItemGetID(int channelid,HashMap<String, String> map) throws MessageException, SQLException{
  		return addItem_(channelid,map,true).getId();
  	}
  	
  	public static int addItemGetGlobalID(int channelid,HashMap<String, String> map) throws MessageException, SQLException{
  		// The flag is written into the caller's own map and stays there after the call.
  		map.put("tidecms_addGlobal", "1");//此参数值为1时需要同步到item_snap表，不需要可以不要此参数 
  		return addItem_(channelid,map,true).getGlobalID();
  	}
  	
  	public static void addItemGetNull(int channelid,HashMap<String, String> map) throws MessageException, SQLException{
  		// The row is still inserted; the Document is loaded only if the snapshot or API flags ask
  		// for it.
  		addItem_(channelid,map,false);
  	}
  	
  	
  	//map中以tidecms开头的参数不存入表；TotalPage大于1时，Content$n为第n页内容
  	public static Document addItem_(int channelid, HashMap<String, String> map, boolean needdoc) throws MessageException, SQLException
	{	
		// Turns a name-to-value map into one insert on the channel's table. Known keys set system
		// columns, other keys are kept only if they name a real column, and the remaining columns
		// get defaults.
		Channel channel = CmsCache.getChannel(channelid);
		String channelcode = channel.getChannelCode();//获取节点编码
		int status = 0;
		int category = 0;
		int user = 0;
		
		String FieldList = "";
		String ValueList = "";
		
		if(channel.getType() == 1)
			category = channelid;
		
		ArrayList<String> tableFields = getTableFields(channel);
		
		TableUtil tu = channel.getTableUtil();
		
		long time = System.currentTimeMillis() / 1000;
		// Without a CreateDate key the creation time is the current second computed here, while
		// the publish and modified dates default to the database's UNIX_TIMESTAMP().
		String createdate = time + "";
		String publishdate = "UNIX_TIMESTAMP()";
		String modifieddate = "UNIX_TIMESTAMP()";
		int totalpage = 1;
		
		Iterator<Map.Entry<String, String>> ks = map.entrySet().iterator();
		for(int i = 0; i < map.size(); i++)
		{
			Map.Entry<String, String> entry = ks.next();
			String name = entry.getKey();
			String value = entry.getValue();
			//处理会用到的字段
			if(name.equals("Status"))
			{
				status = Util.parseInt(value);
			}
			else if(name.equals("User"))
			{
				user = Util.parseInt(value);
			}
			else if(name.equals("CreateDate"))
			{
				// Date keys go through UNIX_TIMESTAMP on the given string, so they arrive as date
				// text and are stored as epoch seconds.
				createdate = "UNIX_TIMESTAMP('" + tu.SQLQuote(value) + "')";
			}
			else if(name.equals("PublishDate"))
			{
				publishdate = "UNIX_TIMESTAMP('" + tu.SQLQuote(value) + "')";				
			}
			else if(name.equals("ModifiedDate"))
			{
				modifieddate = "UNIX_TIMESTAMP('" + tu.SQLQuote(value) + "')";				
			}
			else if(name.equals("Category"))
			{
				category = Util.parseInt(value);
			}

			else if(name.equals("TotalPage"))
			{
				totalpage = Util.parseInt(value);//成全文章添加分页	Content$n
			}
			else if(name.startsWith("tidecms"))
			{
				//判断非表单字段,不需要存
			}
			else if(InArray(tableFields, name))
			{
				FieldList += (FieldList.equals("") ? "" : ",") + name;
				ValueList += (ValueList.equals("") ? "" : ",") + "'" + tu.SQLQuote(value) + "'";
			}
		}
		
		// SubTitle, Keyword and Tag get empty strings when the map did not supply them.
		if(FieldList.indexOf("SubTitle") == -1)
		{
			FieldList += (FieldList.equals("") ? "" : ",") + "SubTitle";
			ValueList += (ValueList.equals("") ? "" : ",") + "''";
		}
		if(FieldList.indexOf("Keyword") == -1)
		{
			FieldList += (FieldList.equals("") ? "" : ",") + "Keyword";
			ValueList += (ValueList.equals("") ? "" : ",") + "''";
		}
		if(FieldList.indexOf("Tag") == -1)
		{
			FieldList += (FieldList.equals("") ? "" : ",") + "Tag";
			ValueList += (ValueList.equals("") ? "" : ",") + "''";
		}
		int random = RandomUtil.getRandom(time);
		//注意：此处长度必须跟下面的值一一对应
		FieldList += (FieldList.equals("") ? "" : ",") + "TotalPage,Category,ChannelCode,User,CreateDate,ModifiedDate,PublishDate,OrderNumber,Active,Weight,Status,Random";
		ValueList += (ValueList.equals("") ? "" : ",") + totalpage + ","+category+",'"+channelcode+"'," + user + ",";
		ValueList += createdate + "," + modifieddate + ","+ publishdate + ",0,1,0," + status + "," + random;
		
		String sql = "insert into " + channel.getTableName() + " (" + FieldList + ") values(" + ValueList + ")";
		int insertid = tu.executeUpdate_InsertID(sql);
		// Pages 2 to TotalPage come from the keys Content$2, Content$3 and so on and go to
		// document_content; with TotalPage 3, two rows are written, for pages 2 and 3.
		if(totalpage>1){//有content$n值时 说明文档分页  内容存到document_content表
			for (int i = 2; i <= totalpage; i++) {
				String content = map.get("Content$"+i);
				
				String Sql = "insert into document_content (";
				Sql += "Channel,Document,Content,Page,TotalPage";
				Sql += ") values(";
				Sql += "" + channel.getId() + "";
				Sql += "," + insertid + "";
				Sql += ",'" + tu.SQLQuote(content) + "'";//当前分页的内容属性
				Sql += "," + i + "";//表示当前分页属性
				Sql += "," + totalpage + "";
				Sql += ")";
				TableUtil tu2 = new TableUtil();
				tu2.executeUpdate(Sql);
			}
		}
		// The final OrderNumber is id*100, set once the id is known.
		sql = "update "+channel.getTableName()+" set OrderNumber=id*100 where id="+insertid;
		tu.executeUpdate(sql);
		Document document = null;
		String addGlobal = map.get("tidecms_addGlobal");
		if(addGlobal==null)
			addGlobal = "";
		// tidecms_callapi defaults to 1, so the document_add API call runs unless the map sets it
		// to another value.
		String needcallapi = map.get("tidecms_callapi");
		if(needcallapi==null)
			needcallapi = "1";//default is 1 if not exist ,0 is not.
		
		// The Document is loaded only when the snapshot, the API call or the caller needs it;
		// otherwise null is returned.
		if(addGlobal.equals("1") || needcallapi.equals("1") || needdoc){
			
			document = CmsCache.getDocument(insertid, channelid);	  	 
	  		if(addGlobal.equals("1")){
	  			new ItemSnap().Add(document);
	  		}	  	 	
	  		if(needcallapi.equals("1")){
				CallApi callapi = new CallApi();
				callapi.setAction(Action.document_add);
				callapi.setItem(document);
				// The add notification is sent with user 0, not the document's User.
				callapi.setActionUser(0);
				callapi.run();
	  		} 		
		}
		
  		return document;
	}
  	
  	
  	//根据itemid来修改文档
  	public static void updateItemById(int channelid,HashMap<String, String> map,int itemid,int user) throws MessageException, SQLException{
  		// type 2 matches the table row id.
  		updateItem_(channelid,map,itemid,user,2);
  	}
  	
  	//根据globalid来修改文档
  	public static void updateItemByGid(int channelid,HashMap<String, String> map,int gid,int user) throws MessageException, SQLException{
  		// type 1 matches GlobalID.
  		updateItem_(channelid,map,gid,user,1);
  	}
  	//为了兼容以前
  	public static void updateItem(int channelid,HashMap<String, String> map, int gid,int user) throws MessageException, SQLException
	{
  		// Behaves exactly like updateItemByGid.
  		updateItem_(channelid,map,gid,user,1);
  	}
	//type:1-根据globalid更新，2-根据id更新
	public static void updateItem_(int channelid,HashMap<String, String> map, int id,int user,int type) throws MessageException, SQLException
	{
		// Builds one UPDATE from the map. Status is always written and defaults to 0 when the map
		// has no Status key, and ModifiedDate is always set to the current time.
		Channel channel = CmsCache.getChannel(channelid);

		int status = 0;
		int category = 0;
    	String ValueList = "";
    	
    	if(channel.getType() == 1)
			category = channelid;
		
		ArrayList<String> tableFields = getTableFields(channel);
		
		TableUtil tu = channel.getTableUtil();
		
		Iterator<Map.Entry<String, String>> ks = map.entrySet().iterator();
		for(int i = 0; i < map.size(); i++)
		{
			Map.Entry<String, String> entry = ks.next();
			String name = entry.getKey();
			String value = entry.getValue();
			
    		if(name.equals("Status"))
    		{
    			status = Util.parseInt(value);
    		}
    		else if(name.equals("User"))
    		{
    			user = Util.parseInt(value);
    		}      		
    		//判断是否为表单字段
    		else if (InArray(tableFields, name)) {
    			// PublishDate and CreateDate are converted with UNIX_TIMESTAMP, other columns are
    			// stored as quoted text, and keys that are not columns are ignored.
    			if(name.equals("PublishDate"))
	                {                   	
		              	value = "UNIX_TIMESTAMP('"+tu.SQLQuote(value)+"')";
	               	ValueList += (ValueList.equals("") ? "": ",") + name + "=" + value + "";
	                }else if(name.equals("CreateDate")) 
                {
                 	value = "UNIX_TIMESTAMP('"+tu.SQLQuote(value)+"')";
               	ValueList += (ValueList.equals("") ? "": ",") + name + "=" + value + "";

               }else 
             	ValueList += (ValueList.equals("") ? "": ",") + name + "='" + tu.SQLQuote(value) + "'";
    		}
		}
		
		ValueList += (ValueList.equals("") ? "" : ",") + "ModifiedDate = UNIX_TIMESTAMP(),Status=" + status;
		
    	String sql = "update " + channel.getTableName() + " set " + ValueList;
    	if(type==1){//根据globalid更新 
    		sql += " where GlobalID=" + id;
    	}else if(type==2){//根据id更新
    		sql += " where id=" + id;
    	}else{
    		// Any other type matches id -1, so no row changes and no Document is loaded below.
    		sql += " where id=-1";
    	}  
    	tu.executeUpdate(sql);    	
    	Document document = null;
		if(type==1){//根据globalid更新 
			// The Document is looked up by the same key the update used.
			document = CmsCache.getDocument(id);
        }else if(type==2){//根据id更新
			document = CmsCache.getDocument(id,channelid);
        }   
		
    	if(document != null) {
    		// A new Document is built from the row id and channel and passed to the snapshot
    		// update. Then both the row-id and global-id cache entries are removed so later reads
    		// reload the row.
    		document = new Document(document.getId(), channelid);
    		new ItemSnap().Update(document);
    		CmsCache.delDocument(document.getId(), channelid); //清除主表缓存
    		CmsCache.delDocument(document.getGlobalID()); //清除镜像表缓存
    	}
	}    
	
	/**
	 * Reads column names from the metadata of a one-row select, so an empty table still yields its
	 * columns, in table order.
	 */
	public static ArrayList<String> getTableFields(String tableName) throws MessageException, SQLException
	{
 		ArrayList<String> array = new ArrayList<String>();
 		String fieldName;
 		
 		String sql = "select * from " + tableName + " limit 0,1";
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery(sql);
		ResultSetMetaData rsmd = rs.getMetaData();
		int ColumnCount = rsmd.getColumnCount();
		for(int i = 1; i <= ColumnCount; i++)
		{
			fieldName = rsmd.getColumnName(i);
			array.add(fieldName);				
		}					
		tu.closeRs(rs);
		
		return array;
	}
	
	/**
	 * Does the same as the overload above, using the channel's own TableUtil and table.
	 */
	public static ArrayList<String> getTableFields(Channel channel) throws MessageException, SQLException
	{
 		ArrayList<String> array = new ArrayList<String>();
 		String fieldName;
 		
 		String sql = "select * from " + channel.getTableName() + " limit 0,1";
		TableUtil tu = channel.getTableUtil();
		ResultSet rs = tu.executeQuery(sql);
		ResultSetMetaData rsmd = rs.getMetaData();
		int ColumnCount = rsmd.getColumnCount();
		for(int i = 1; i <= ColumnCount; i++)
		{
			fieldName = rsmd.getColumnName(i);
			array.add(fieldName);				
		}					
		tu.closeRs(rs);
		
		return array;
	}
	/**
	 * Matches exactly and case-sensitively; a null or empty list, or a null string, gives false.
	 */
	public static boolean InArray(ArrayList<String> array, String str)
	{
		if(array == null || array.size() == 0 || str == null)
			return false;
		else
		{
			for(int i = 0; i < array.size(); i++)
				if(array.get(i).equals(str))
					return true;
			
			return false;			
		}
	}
	public static boolean callComment(String channelcode) throws MessageException, SQLException {
		return false;
	}
  	
	//恢复删除文档的相关操作
	public void Resume(int itemid, int channelid, int userid) throws MessageException, SQLException
	{
		// Only administrators or users holding right 4 on the channel may restore; others return
		// without any change. A restored row becomes Active 1 with Status 0, so it is back but
		// unpublished.
		Channel channel = CmsCache.getChannel(channelid);
		TableUtil dtu = channel.getTableUtil();
		
		UserInfo user = CmsCache.getUser(userid);
		boolean canDelete = channel.hasRight(user, 4);
			
		String Sql = "";
			
		if(user.isAdministrator() || canDelete)
		{
			Sql = "update " + channel.getTableName() + " set Active=1,Status=0 where id=" + itemid;
			dtu.executeUpdate(Sql);

			// The cache entry is dropped first, so the reload sees Active 1 before the document is
			// re-added to item_snap.
			CmsCache.delDocument(itemid, channelid);
			Document document = CmsCache.getDocument(itemid, channelid);
		    new ItemSnap().Add(document);
			
			Log l = new Log();	
			l.setTitle(document.getTitle());
			l.setUser(userid);
			l.setItem(itemid);
			l.setLogType("恢复文档");
			l.setFromType("channel");			
			l.setFromKey(channelid + "");
			l.Add();
		}
	}
	
	//内容审核通过
	public static void Approve(Document document, int userid) throws SQLException, MessageException
	{
		// Marks the document published in its table, in item_snap and in related items, then
		// publishes it, notifies the API and writes a log entry.
		Channel channel = document.getChannel();
		
		TableUtil datasource_tu = channel.getTableUtil();
		
		
  		int id_ = document.getId();
  			
  		String Sql = "update " + channel.getTableName() + " set Status=1 where id=" + id_;
  		datasource_tu.executeUpdate(Sql);
  		
  		new ItemSnap().UpdateStatus(document.getGlobalID(), 1);
  		new RelatedItem().UpdateStatus(document.getGlobalID(), 1);
  		
  		//生成栏目页(新版)
  		int cid = channel.getId();
  		// The document is published under its category when it has one, otherwise under its
  		// channel.
  		if(document.getCategoryID()>0)
  			cid = document.getCategoryID();
	  		PublishManager publishmanager = PublishManager.getInstance();
	  	  	publishmanager.DocumentPublish(cid, document.getId(), userid);
		
		//调用接口
		CallApi callapi = new CallApi();
		// The status notification carries the acting user and the global id, unlike the add
		// notification in addItem_.
		callapi.setAction(Action.document_status);
		callapi.setItem(document);
		callapi.setGlobalID(document.getGlobalID());
		callapi.setActionUser(userid);
		callapi.run();
		String channelcode = document.getChannel().getChannelCode();
		if (callComment(channelcode)) {
		  	CallServices cs = new CallServices();
		  	cs.call(document, "");
		}	  		
  		Log l = new Log();	
		l.setTitle(document.getTitle());
		l.setUser(userid);
		l.setItem(id_);
		l.setLogType("审核通过");
		l.setFromType("channel");			
		l.setFromKey(channel.getId() + "");
		l.Add();
	}
}
