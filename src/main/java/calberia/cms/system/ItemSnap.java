/*
 * Keeps a flat copy of a document in the item_snap table and updates the Lucene index after every
 * write. A snapshot is filled either from a stored row (the id constructor) or from a Document
 * (setByDocument). Add inserts the snapshot and writes the generated GlobalID back into the
 * Document. Update, Delete, Resume and UpdateStatus change the row and then re-add or remove its
 * index entry. The class also lists related items, either those stored in related_doc or those
 * found by matching keywords against item_snap titles and keywords.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import calberia.cms.base.MessageException;
import calberia.cms.base.Table;
import calberia.cms.base.TableUtil;
import calberia.cms.util.LuceneUtil;
import calberia.cms.util.Util;

public class ItemSnap extends Table {
	/**
	 * Text fields start as empty strings, so a snapshot that was never loaded still quotes and
	 * compares without null checks.
	 */
	private String Title="";	
	private String Keyword="";
	private String Tag="";
	private String ChannelCode="";
	private String CreateDate="";
	/**
	 * Each date is held twice: the long value is what the database columns store, and the string
	 * form is derived from it or copied from the Document.
	 */
	private long CreateDateL=0;
	private String PublishDate="";
	private long PublishDateL=0;
	private String ModifiedDate="";
	private long ModifiedDateL=0;
	private int GlobalID;
	private int User;
	private int ChannelID;
	private int ItemID;
	private long OrderNumber;
	private int Status;
	private int Active;
	private int SiteId;
	public ItemSnap() throws MessageException,SQLException{

	}
	
	/**
	 * Loads the row for the given GlobalID. If no row matches, every field keeps its default and
	 * GlobalID stays 0.
	 */
	public ItemSnap(int id)throws SQLException,MessageException {
		String Sql="select * from item_snap where GlobalID="+id;
		ResultSet Rs=executeQuery(Sql);
		if(Rs.next()){
			// GlobalID is taken from the argument, not read back from the column.
			this.setGlobalID(id);
			this.setTitle(convertNull(Rs.getString("Title")));
			this.setKeyword(convertNull(Rs.getString("Keyword")));
			this.setTag(convertNull(Rs.getString("Tag")));
			this.setChannelCode(convertNull(Rs.getString("ChannelCode")));
			this.setCreateDateL(Rs.getLong("CreateDate"));
			this.setPublishDateL(Rs.getLong("PublishDate"));
			this.setModifiedDateL(Rs.getLong("ModifiedDate"));
			// The string dates are always rebuilt from the stored long values with
			// Util.FormatTimeStamp and an empty format argument.
			this.setCreateDate(Util.FormatTimeStamp("",getCreateDateL()));
			this.setPublishDate(Util.FormatTimeStamp("",getPublishDateL()));
			this.setModifiedDate(Util.FormatTimeStamp("",getModifiedDateL()));
			this.setChannelID(Rs.getInt("ChannelID"));
			this.setItemID(Rs.getInt("ItemID"));
			this.setStatus(Rs.getInt("Status"));
			this.setUser(Rs.getInt("User"));
			this.setOrderNumber(Rs.getLong("OrderNumber"));
			this.setActive(Rs.getInt("Active"));
			this.setSiteId(Rs.getInt("SiteId"));
		}
		this.closeRs(Rs);
	}
	
	public void Add()throws SQLException,MessageException {

	}
	
	/**
	 * Fills every field from the document before inserting. The generated key is then set on this
	 * snapshot, on the Document object and in the Document's own storage, before indexing.
	 */
	public void Add(Document doc)throws SQLException,MessageException{
		setByDocument(doc);
		String Sql="";
		Sql="insert into item_snap (";
		Sql+="Title,Keyword,Tag,ChannelCode,CreateDate,PublishDate,ModifiedDate,ChannelID,ItemID,User,Active,OrderNumber,Status,SiteId";
		Sql+=") values(";
		Sql+="'"+SQLQuote(Title)+"'";
		Sql+=",'"+SQLQuote(Keyword)+"'";
		Sql+=",'"+SQLQuote(Tag)+"'";
		Sql+=",'"+SQLQuote(ChannelCode)+"'";
		Sql+=","+CreateDateL;
		// An empty PublishDate string makes the database clock supply the publish time, and
		// PublishDateL is ignored.
		if(PublishDate.equals("")){
			Sql+=",UNIX_TIMESTAMP()";
		}else{
			Sql+=","+PublishDateL;
		}
		Sql+=","+ModifiedDateL;
		Sql+=","+ChannelID;
		Sql+=","+ItemID;
		Sql+=","+User;
		Sql+=","+Active;
		Sql+=","+OrderNumber;
		Sql+=","+Status;	
		Sql+=","+SiteId;	
		Sql+=")";					
		int insertid = executeUpdate_InsertID(Sql);
		setGlobalID(insertid);
		doc.setGlobalID(insertid);
		doc.UpdateGolbalID(insertid);
		// Indexing runs after setGlobalID, so the index entry carries the newly assigned id.
		LuceneUtil.addLucene(this);
	}
	
	/**
	 * ChannelID prefers the document's category when it is positive. For example, category 12
	 * under channel 3 gives ChannelID 12, while SiteId still comes from channel 3.
	 */
	public void setByDocument(Document doc)throws MessageException,SQLException{
		int channelId=doc.getChannelID();
		Channel channel= CmsCache.getChannel(channelId);
		setTitle(doc.getTitle());
		setKeyword(doc.getKeyword());
		setTag(doc.getTag());
		setItemID(doc.getId());
		if(doc.getCategoryID()>0){
			setChannelID(doc.getCategoryID());
		}else{
			setChannelID(channelId);
		}
		setStatus(doc.getStatus());
		setUser(doc.getUser());
		setGlobalID(doc.getGlobalID());
		setActive(doc.getActive());
		setCreateDate(doc.getCreateDate());
		setCreateDateL(doc.getCreateDateL());
		setPublishDate(doc.getPublishDate());
		setPublishDateL(doc.getPublishDateL());
		setModifiedDate(doc.getModifiedDate());
		setModifiedDateL(doc.getModifiedDateL());
		setOrderNumber(doc.getOrderNumber());
		setSiteId(channel.getSiteID());
		// The code lookup runs after ChannelID is set, so in the example above ChannelCode belongs
		// to channel 12.
		setChannelCode(CmsCache.getChannel(getChannelID()).getChannelCode());		
	}
	
	/**
	 * A soft delete: the row is kept with Active and Status set to 0, and only its index entry is
	 * removed.
	 */
	public void Delete(int globalID)throws SQLException,MessageException{
		String Sql="";
		Sql ="update item_snap set Active=0,Status=0 where GlobalID="+globalID;
		executeUpdate(Sql);
		LuceneUtil.delLucene(globalID);
	}
	
	/**
	 * Reactivates the row with Status 0, then reloads it from the database so the index receives
	 * the stored values rather than this object's fields.
	 */
	public void Resume(int globalID)throws SQLException,MessageException{
		String Sql="";
		Sql="update item_snap set ";
		Sql+="Active=1,Status=0";
		Sql+=" where GlobalID="+globalID;
		executeUpdate(Sql);
		LuceneUtil.addLucene(new ItemSnap(globalID),true);
	}
	
	/**
	 * Writes only the title, keyword, publish and modified dates, tag, user, order and status.
	 * Channel, item, site, create date and Active are left unchanged. The row is chosen by this
	 * object's GlobalID.
	 */
	public void Update()throws SQLException,MessageException {
		String Sql="";
		Sql="update item_snap set ";		
		Sql+="Title='"+SQLQuote(Title)+"'";
		Sql+=",Keyword='"+SQLQuote(Keyword)+"'";
		Sql+=",PublishDate="+PublishDateL;
		Sql+=",ModifiedDate="+ModifiedDateL;
		Sql+=",Tag='"+SQLQuote(Tag)+"'";
		Sql+=",User="+User;
		Sql+=",OrderNumber="+OrderNumber;
		Sql+=",Status="+Status;
		Sql+=" where GlobalID="+GlobalID;
		executeUpdate(Sql);
		LuceneUtil.addLucene(this,true);
	}
	/**
	 * Like Resume, this reloads the row after the update so the index reflects what was stored.
	 */
	public void UpdateStatus(int globalID,int status)throws SQLException,MessageException{
		String Sql="";
		Sql="update item_snap set ";
		Sql+="Status="+status;
		Sql+=" where GlobalID="+globalID;
		executeUpdate(Sql);
		LuceneUtil.addLucene(new ItemSnap(globalID),true);		
	}
	/**
	 * The GlobalID comes from the document through setByDocument, so the document must already
	 * carry the id that Add assigned.
	 */
	public void Update(Document doc)throws SQLException,MessageException {
		setByDocument(doc);
		Update();
	}
	
	/**
	 * Each of the three permission checks returns false regardless of the object's state.
	 */
	public boolean canAdd(){
		return false;
	}
	
	public boolean canUpdate(){
		return false;
	}
		
	public boolean canDelete(){
		return false;
	}
	
	/**
	 * @return the User
	 */
	public int getUser() {
		return User;
	}
	/**
	 * @param user the User to set
	 */
	public void setUser(int user) {
		User = user;
	}	

	/**
	 * @return the Title
	 */
	public String getTitle() {
		return Title;
	}
	/**
	 * @param title the Title to set
	 */
	public void setTitle(String title) {
		Title = title;
	}
	/**
	 * @return the Keyword
	 */
	public String getKeyword() {
		return Keyword;
	}


	/**
	 * @param keyword the Keyword to set
	 */
	public void setKeyword(String keyword) {
		Keyword = keyword;
	}
	/**
	 * @return the Tag
	 */
	public String getTag() {
		return Tag;
	}


	/**
	 * @param tag the Tag to set
	 */
	public void setTag(String tag) {
		Tag = tag;
	}
	public int getChannelID(){
		return ChannelID;
	}
	public void setChannelID(int channelID){
		ChannelID=channelID;
	}
	public int getSiteId(){
		return SiteId;
	}
	public void setSiteId(int siteId){
		SiteId=siteId;
	}
	public int getItemID(){
		return ItemID;
	}
	public void setItemID(int itemID){
		ItemID=itemID;
	}
	
	public String getChannelCode(){
		return ChannelCode;
	}
	public void setChannelCode(String channelCode){
		ChannelCode=channelCode;
	}
	/**
	 * @return the Status
	 */
	public int getStatus() {
		return Status;
	}
	/**
	 * @param status the Status to set
	 */
	public void setStatus(int status) {
		Status = status;
	}
	/**
	 * @return the globalID
	 */
	public int getGlobalID() {
		return GlobalID;
	}
	/**
	 * @param globalID the globalID to set
	 */
	public void setGlobalID(int globalID) {
		GlobalID = globalID;
	}
	/**
	 * @return the Active
	 */
	public int getActive() {
		return Active;
	}
	/**
	 * @param active the Active to set
	 */
	public void setActive(int active) {
		Active = active;
	}
	
	/**
	 * @return the CreateDate
	 */
	public String getCreateDate() {
		return CreateDate;
	}
	/**
	 * @param createDate the CreateDate to set
	 */
	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}
	/**
	 * @return the PublishDate
	 */
	public String getPublishDate() {
		return PublishDate;
	}
	/**
	 * @param publishDate the PublishDate to set
	 */
	public void setPublishDate(String publishDate) {
		PublishDate = publishDate;
	}
	/**
	 * @return the ModifiedDate
	 */
	public String getModifiedDate() {
		return ModifiedDate;
	}
	/**
	 * @param modifiedDate the ModifiedDate to set
	 */
	public void setModifiedDate(String modifiedDate) {
		ModifiedDate = modifiedDate;
	}	

	public ArrayList<RelatedItem> listRelatedDoc() throws SQLException,MessageException{
		return listRelatedDoc(0);
	}
	/**
	 * Returns the related_doc rows with RelatedStatus 1, in RelatedOrder. A number of 0 means no
	 * limit; a number of 3 stops after three items. A snapshot with GlobalID 0 returns an empty
	 * list without querying.
	 */
	public ArrayList<RelatedItem> listRelatedDoc(int number) throws SQLException,MessageException{
		ArrayList<RelatedItem> arraylist = new ArrayList<RelatedItem>();
		if (GlobalID == 0) {
			return arraylist;
		}
		String sql ="select * from related_doc where RelatedStatus=1 and GlobalID=" + GlobalID+" order by RelatedOrder";
		// j counts the items added so far and is compared with number before each row is read.
		int i,j=0;
		String t;
		int relatedChannelID,relatedItemID;
		ResultSet rs=executeQuery(sql);
		while(rs.next() && (number==0 || number>j)){
			j++;
			i=rs.getInt("RelatedGlobalID");
			relatedChannelID=rs.getInt("RelatedChannelID");
			relatedItemID=rs.getInt("RelatedItemID");
			t=Util.convertNull(rs.getString("RelatedTitle"));
			RelatedItem item = new RelatedItem();
			item.setGlobalID(i);
			item.setTitle(t);
			item.setChannelID(relatedChannelID);
			item.setItemID(relatedItemID);
			arraylist.add(item);
		}
		closeRs(rs);
		return arraylist;
	}
	/**
	 * Runs one query per keyword over item_snap rows with status 1, newest first. It skips
	 * meGlobalID and any id already in the result or in arraylist1, which may be null. A non-empty
	 * whereSql is appended directly after "status=1", so it must begin with its own " and".
	 */
	public ArrayList<RelatedItem> listRelatedDocByKeyword(String keyword,ArrayList<RelatedItem> arraylist1,int meGlobalID,int channelid,String ByKeyword,String ByTitle,String whereSql)throws SQLException,MessageException {
		ArrayList<RelatedItem> arraylist = new ArrayList<RelatedItem>();
		String sql="";
		if(keyword.equals("")){return arraylist;}
		// Spaces, full-width spaces and full-width commas all become commas. For example, "a b，c"
		// splits into a, b and c.
		keyword=keyword.replace(' ', ',');
		keyword=keyword.replace('　', ',');
		keyword=keyword.replace('，', ',');
		String code;
		String codeWhereSql ="";
		// Without whereSql, the scope is an OR of ChannelCode prefixes, one for each channel with
		// Type2=8.
		if(whereSql.length()==0){
			sql="select * from channel where Type2=8";
			TableUtil tu1 = new TableUtil();
			ResultSet Rs = tu1.executeQuery(sql);
			while (Rs.next()) {
				code= convertNull(Rs.getString("ChannelCode"));
				codeWhereSql +=(codeWhereSql.length()>0?" or ":"")+"ChannelCode like '"+SQLQuote(code)+"%'";			
		    }
			tu1.closeRs(Rs);
		}
		String[] keys =Util.StringToArray(keyword, ",");		
		ResultSet rs;
		TableUtil tu;
		int id;
		int rchannelid,itemid;
		String t;
		if(keys==null || keys.length<=0)return arraylist;
		// collects at most 50 related items over all keywords
		for(int i=0;i<keys.length;i++){
			if(arraylist.size()>=50) return arraylist;
			// If neither whereSql nor any Type2=8 channel supplied a scope, the first keyword
			// falls back to the code prefix of channelid's parent channel. Later keywords reuse
			// it, because codeWhereSql is then non-empty.
			if(whereSql.length()>0 || !codeWhereSql.equals("")){
			}else{
				Channel channel=CmsCache.getChannel(channelid).getParentChannel();				
				codeWhereSql =" ChannelCode like '"+SQLQuote(channel.getChannelCode())+"%'";
			}
			tu = new TableUtil();			
			sql="select * from item_snap where status=1";
			if(whereSql.length()==0){
				sql+=" and ("+codeWhereSql+")";
			}else{
				sql+=whereSql;
			}
			
			// The flags are compared with the string "true". With both set, a row matches on
			// either column. With neither set, no text filter applies and every row in scope
			// qualifies.
			if(ByTitle.equals("true")&&ByKeyword.equals("true")){
				sql+=" and (Keyword like '%"+SQLQuote(keys[i])+"%' ";
				sql+=" or Title like '%"+SQLQuote(keys[i])+"%') ";
			}else if(ByKeyword.equals("true")){
				sql+=" and Keyword like '%"+SQLQuote(keys[i])+"%' ";
			}else if(ByTitle.equals("true")){
				sql+=" and Title like '%"+SQLQuote(keys[i])+"%' ";
			}
			sql+=" order by GlobalID desc";
			rs = tu.executeQuery(sql);
			while(rs.next()){
				id = rs.getInt("GlobalID");
				if(id!=meGlobalID && !hasIncludeThisRelatedItem(id,arraylist) && !hasIncludeThisRelatedItem(id,arraylist1)){
					t=Util.convertNull(rs.getString("title"));
					rchannelid=rs.getInt("ChannelID");
					itemid=rs.getInt("ItemID");
					RelatedItem item = new RelatedItem();
					item.setGlobalID(id);
					item.setTitle(t);
					item.setChannelID(rchannelid);
					item.setItemID(itemid);
					arraylist.add(item);
				}
				// This check, together with the one before each keyword, keeps the result at 50
				// items or fewer across all keywords.
				if(arraylist.size()>=50)break;
			}
			tu.closeRs(rs);
		}
		return arraylist;
	}
	
	public ArrayList<RelatedItem> listRelatedDocByKeyword(String keyword,ArrayList<RelatedItem> arraylist1,int meGlobalID,int channelid,String ByKeyword,String ByTitle)throws SQLException,MessageException{
		return listRelatedDocByKeyword(keyword,arraylist1,meGlobalID,channelid,ByKeyword,ByTitle,"");
	}

	public ArrayList<RelatedItem> listRelatedDocByKeyword(String keyword,int channelid,String ByKeyword,String ByTitle)throws SQLException,MessageException{
        return listRelatedDocByKeyword(keyword,null,0,channelid,ByKeyword,ByTitle,"");
	}
	public ArrayList<RelatedItem> listRelatedDocByKeyword(String keyword,int channelid,String ByKeyword,String ByTitle,String whereSql)throws SQLException,MessageException{
        return listRelatedDocByKeyword(keyword,null,0,channelid,ByKeyword,ByTitle,whereSql);
	}
	/**
	 * A linear scan by GlobalID. A null list counts as containing nothing.
	 */
	public boolean hasIncludeThisRelatedItem(int id_,ArrayList<RelatedItem> arraylist){
		if(arraylist==null)return false;
		for(int i=0;i<arraylist.size();i++){
			RelatedItem it=arraylist.get(i);
			if(it.getGlobalID()==id_){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns a blank Document when ChannelID or ItemID is 0, as after a failed load. Otherwise it
	 * loads the document by item and channel, where ChannelID may be the category id chosen in
	 * setByDocument.
	 */
	public Document getDocument()throws SQLException,MessageException {
		if(getChannelID()==0 || getItemID()==0){
			return new Document();
		}else{
			return new Document(getItemID(),getChannelID());
		}
	}
	/**
	 * Resolves the channel through CmsCache on every call; the result is not kept in a field.
	 */
	public Channel getChannel()throws MessageException,SQLException{
		return CmsCache.getChannel(this.getChannelID());
	}
	public long getOrderNumber() {
		return OrderNumber;
	}
	public void setOrderNumber(long orderNumber) {
		OrderNumber = orderNumber;
	}
	public void setCreateDateL(long createDateL) {
		CreateDateL = createDateL;
	}
	public long getCreateDateL() {
		return CreateDateL;
	}
	public void setPublishDateL(long publishDateL) {
		PublishDateL = publishDateL;
	}
	public long getPublishDateL() {
		return PublishDateL;
	}
	public void setModifiedDateL(long modifiedDateL) {
		ModifiedDateL = modifiedDateL;
	}
	public long getModifiedDateL() {
		return ModifiedDateL;
	}
}
