/*
 * Manages tenant rows in the company table through a TableUtil bound to "user": the int
 * constructor loads one row plus its productIds from company_product, and Add, Update, Delete,
 * Enable and Disable write the fields back as SQL text. Those writers and addUser first call
 * checkUserRole, which reads the session from the request given to setRequest and makes the method
 * return without effect unless a platform admin is logged in. Add inserts the row, keeps the
 * generated id and then creates the tenant's login through addUser. Juxian sends a phone to a
 * remote register URL configured in the juxian_api parameter and wraps the outcome in a
 * code/message JSON.
 */
package calberia.cms.system;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calberia.cms.base.MessageException;
import calberia.cms.base.Table;
import calberia.cms.base.TableUtil;
import calberia.cms.user.UserGroup;
import calberia.cms.user.UserInfo;
import calberia.cms.util.TideJson;
import calberia.cms.util.Util;

/**
 * SQLQuote and convertNull used below are inherited from Table.
 */
public class Company extends Table {

	private int id; // 集团id
	private String Name = ""; // 集团名称
	private int Status; // 状态
	private String ExpireDate = ""; // 到期时间
	/**
	 * Filled from UNIX_TIMESTAMP(ExpireDate); a NULL date reads as 0 through getInt.
	 */
	private long ExpireDateL = 0; // 到期时间戳
	
	private int jurong; //聚现
	private int JuxianID; //聚现用户id
	private String JuxianToken; //聚现用户token
	/**
	 * Comma-separated userinfo ids that Update attaches to this company; parts that are not all
	 * digits are dropped there.
	 */
	private String companyUser = "";// 独立可用户
	
	/**
	 * Only passed to the TcenterLog entries; neither constructor sets it.
	 */
	private int UserId = 0;// 创建该集团的用户

	private String user = "";// 联系人
	private String phone = "";// 联系电话
	private String logo = "";// 集团icon
	private int space = 0; // 空间大小
	
	// 新账号
	private String userName = "";
	/**
	 * loginName and Password are only read by addUser when Add creates the tenant's first user.
	 */
	private String loginName = "";
	private String Password = "";
	// 新账号手机号，用户聚现注册使用
	private String juxian_phone = "";
	
	// 集团可以生产的产品
	private String products = "";

	public Company() throws MessageException, SQLException {
		super();
	}

	/**
	 * When no row matches, every field keeps its default and id stays 0, so a later Enable or
	 * Update targets id 0.
	 */
	public Company(int id) throws SQLException, MessageException {
		TableUtil tu_user = new TableUtil("user");
		String Sql = "select id,Name,Status,jurong,JuxianID,JuxianToken,user,phone,logo,space,ExpireDate,UNIX_TIMESTAMP(ExpireDate) as ExpireDateL from company where id=" + id;
		ResultSet Rs = tu_user.executeQuery(Sql);
		if (Rs.next()) {
			this.setId(id);
			this.setName(convertNull(Rs.getString("Name")));
			this.setStatus(Rs.getInt("Status"));
			this.setJurong(Rs.getInt("jurong"));
			this.setJuxianID(Rs.getInt("JuxianID"));
			this.setJuxianToken(convertNull(Rs.getString("JuxianToken")));
			this.setUser(convertNull(Rs.getString("user")));
			this.setPhone(convertNull(Rs.getString("phone")));
			this.setLogo(convertNull(Rs.getString("logo")));
			this.setSpace(Rs.getInt("space"));
			this.setExpireDate(convertNull(Rs.getString("ExpireDate")));
			// SQL NULL yields 0 from getInt, which is widened to long here.
			this.setExpireDateL(Rs.getInt("ExpireDateL"));
		}
		tu_user.closeRs(Rs);
		
		// Only the first company_product row is used; with none, products stays "".
		Sql = "select productIds from company_product where companyId=" + id;
		Rs = tu_user.executeQuery(Sql);
		if (Rs.next()) {
			this.setProducts(convertNull(Rs.getString("productIds")));
		}
		tu_user.closeRs(Rs);
	}

	/**
	 * A failed role check returns with nothing inserted and no exception, so callers cannot tell
	 * it apart from success.
	 */
	public void Add() throws SQLException, MessageException {
		// 权限验证
		if (!this.checkUserRole()) {
			return;
		}

		String Sql = "";

		if (Name.equals("")) {
			throw new MessageException("租户名称不能为空.");
		}

		TableUtil tu_user = new TableUtil("user");
		Sql = "insert into company (";
		Sql += "Name,Status,jurong,JuxianID,JuxianToken,user,phone,logo,space,ExpireDate";
		Sql += ") values(";
		Sql += "'" + SQLQuote(Name) + "'";
		Sql += "," + Status;
		Sql += "," + jurong;
		Sql += "," + JuxianID;
		Sql += ",'" + SQLQuote(JuxianToken) + "'";
		Sql += ",'" + SQLQuote(user) + "'";
		Sql += ",'" + SQLQuote(phone) + "'";
		Sql += ",'" + SQLQuote(logo) + "'";
		Sql += "," + space;		
		// An empty ExpireDate is stored as SQL NULL rather than an empty string.
		if (this.ExpireDate.length() == 0) {
			Sql += ",null";
		} else {
			Sql += ",'" + SQLQuote(ExpireDate) + "'";
		}
		Sql += ")";
		// The generated key becomes this.id before addUser runs, so the new user is linked to the
		// new row and the log entry carries the real id.
		int insertid = tu_user.executeUpdate_InsertID(Sql);
		this.setId(insertid);
		// 创建新用户
		this.addUser(insertid);
		// 日志
		new TcenterLog().CompanyLog(1200, Name, this.id, this.UserId);
	}

	/**
	 * 判断当前用户是否为平台管理员
	 * 
	 * @return
	 * @throws MessageException
	 * @throws SQLException
	 */
	public boolean checkUserRole() throws MessageException, SQLException {
		// request must have been set through setRequest first; getSession() creates a session when
		// none exists, which then has no CMSUserInfo and fails the check.
		HttpSession session = request.getSession();
		if(session.getAttribute("CMSUserInfo") != null) {
			UserInfo user = (UserInfo)session.getAttribute("CMSUserInfo");
			if (user != null) {
				this.ActionUser = user.getId();
			}
			// An id of 0 counts as not logged in.
			if (this.ActionUser == 0) {
				return false;
			}
			// 该用户非平台管理员，不可操作
			if (!user.isPlatformAdmin()) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Role 1 is the same value Update and getUserList use to pick a tenant's own users; group -1
	 * is passed as given.
	 */
	public void addUser(int company) throws MessageException, SQLException {
		// 权限验证
		if (!this.checkUserRole()) {
			return;
		}

		UserInfo userinfo = new UserInfo();
		userinfo.setName(this.userName);
		userinfo.setUsername(this.loginName);
		userinfo.setPassword(this.Password);
		userinfo.setTel(this.juxian_phone);
		userinfo.setRole(1);
		userinfo.setGroup(-1);
		userinfo.setCompany(company);
		userinfo.Add();
	}

	public JSONObject Juxian(String phone, String name, String jurong_api) throws SQLException, MessageException, JSONException {
		
		JSONObject o = new JSONObject();
		
		// 权限验证
		if (!this.checkUserRole()) {
			// A failed role check returns code 500 with the same message text as the empty-token
			// case below.
			o.put("code", 500);
			o.put("message", "token不可为空，请联系管理员配置!");
			return o;
		}
		
		TideJson json = CmsCache.getParameter("juxian_api").getJson();
		String url = json.getString("register_url");
		String token = json.getString("juxian_token");
		String id = json.getString("juxian_id");
		
		if (token.equals("")) {
			o.put("code", 500);
			o.put("message", "token不可为空，请联系管理员配置!");
			return o;
		}
		
		// The plaintext is the phone followed by the configured id, e.g. phone "138" and id "7"
		// give "1387"; the key is the token minus its first two characters, so a one-character
		// token throws from substring.
		String aes = phone + id;
		String keyStr = token.substring(2);
		String AESTYPE = "AES/ECB/PKCS5Padding";
		aes = urlEncode(Util.AES_Encrypt(keyStr, AESTYPE, aes));
		
		// phone, name and jurong_api are URL-encoded, while id is appended as read from the
		// parameter.
		url += "?phone=" + urlEncode(phone) + "&id=" + id + "&name=" + urlEncode(name) + "&token=" + aes + "&jurong=" + urlEncode(jurong_api);
		// 日志中不输出token
		System.out.println("聚现注册：" + url.replace("&token=" + aes, "&token=***"));
		
		String result = Util.connectHttpUrl(url);
		// The response must be JSON with an int code, or a JSONException propagates; on 200 the id
		// and access_token are read from its result object.
		JSONObject oo = new JSONObject(result);
		if (oo.getInt("code") == 200) {
			o.put("code", 200);
			o.put("juxianId", oo.getJSONObject("result").getInt("id"));
			o.put("access_token", oo.getJSONObject("result").getString("access_token"));
		} else {
			o.put("code", 500);
			o.put("message", oo.getString("message"));
		}
		return o;
	}
	
	/**
	 * String.valueOf turns null into "null"; if UTF-8 were unsupported the raw text is returned
	 * unencoded.
	 */
	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}
	
	/**
	 * Status is not written here; only Enable and Disable change it.
	 */
	public void Update() throws SQLException, MessageException {
		// 权限验证
		if (!this.checkUserRole()) {
			return;
		}

		String Sql = "";

		if (Name.equals("")) {
			throw new MessageException("租户名称不能为空.");
		}

		TableUtil tu_user = new TableUtil("user");
		Sql = "update company set ";
		Sql += "Name='" + SQLQuote(Name) + "'";
		Sql += ",jurong=" + jurong;
		Sql += ",JuxianID=" + JuxianID;
		Sql += ",JuxianToken='" + SQLQuote(JuxianToken) + "'";
		Sql += ",user='" + SQLQuote(this.user) + "'";
		Sql += ",phone='" + SQLQuote(this.phone) + "'";
		Sql += ",logo='" + SQLQuote(this.logo) + "'";
		Sql += ",space=" + this.space;
		if (this.ExpireDate.length() == 0) {
			Sql += ",ExpireDate=null";
		} else {
			Sql += ",ExpireDate='" + SQLQuote(ExpireDate) + "'";
		}
		Sql += " where id=" + id;
		tu_user.executeUpdate(Sql);

		// 独立可用户
		Sql = "update userinfo set company=0 where Role=1 and company=" + id;
		tu_user.executeUpdate(Sql);
		if(!this.companyUser.equals("")) {
			// 只保留数字id
			StringBuilder ids = new StringBuilder();
			// Example: " 12, a3 ,7" becomes "12,7"; if no part is numeric the reattach query is
			// skipped.
			for (String part : this.companyUser.split(",")) {
				String s = part.trim();
				if (s.matches("\\d+")) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(s);
				}
			}
			if (ids.length() > 0) {
				Sql = "update userinfo set company="+ id +" where id in ("+ ids +")";
				tu_user.executeUpdate(Sql);
			}
		}
		
		// 日志
		new TcenterLog().CompanyLog(1201, Name, this.id, this.UserId);
	}

	/**
	 * Deletion is refused with code 4 while any user_group or userinfo row still points at the id;
	 * the log entry uses this instance's Name and id, not the parameter.
	 */
	public void Delete(int id) throws SQLException, MessageException {
		// 权限验证
		if (!this.checkUserRole()) {
			return;
		}

		String Sql = "";
		TableUtil tu_user = new TableUtil("user");
		
		Sql = "select * from user_group where company=" + id;
		ResultSet Rs = tu_user.executeQuery(Sql);
		if (Rs.next()) {
			tu_user.closeRs(Rs);
			throw new MessageException("请先解绑相关用户组及用户!", 4);
		}
		tu_user.closeRs(Rs);
		
		Sql = "select * from userinfo where company=" + id;
		ResultSet Rs1 = tu_user.executeQuery(Sql);
		if (Rs1.next()) {
			tu_user.closeRs(Rs1);
			throw new MessageException("请先解绑相关用户!", 4);
		}
		tu_user.closeRs(Rs1);
		
		Sql = "delete from company where id=" + id;
		tu_user.executeUpdate(Sql);

		// 日志
		new TcenterLog().CompanyLog(1204, Name, this.id, this.UserId);
	}

	/**
	 * 启动
	 * 
	 * @throws SQLException
	 * @throws MessageException
	 */
	public void Enable() throws SQLException, MessageException {
		// 权限验证
		if (!this.checkUserRole()) {
			return;
		}

		String Sql = "";
		Sql = "update company set ";
		Sql += "Status=1";
		Sql += " where id=" + id;
		TableUtil tu_user = new TableUtil("user");
		tu_user.executeUpdate(Sql);

		// 日志
		new TcenterLog().CompanyLog(1202, Name, this.id, this.UserId);
	}

	/**
	 * 禁用
	 * 
	 * @throws SQLException
	 * @throws MessageException
	 */
	public void Disable() throws SQLException, MessageException {
		// 权限验证
		if (!this.checkUserRole()) {
			return;
		}

		String Sql = "";
		Sql = "update company set ";
		Sql += "Status=0";
		Sql += " where id=" + id;
		TableUtil tu_user = new TableUtil("user");
		tu_user.executeUpdate(Sql);

		// 日志
		new TcenterLog().CompanyLog(1203, Name, this.id, this.UserId);
	}

	/**
	 * 开启(1)或关闭(2)集团的聚现
	 * 
	 * @throws SQLException
	 * @throws MessageException
	 */
	public void enableJurong(int flag) throws SQLException, MessageException {
		TableUtil tu_user = new TableUtil("user");
		if (flag == 1) {
			String Sql = "update company set jurong=1 where id=" + this.getId();
			tu_user.executeUpdate(Sql);
			// 日志
			new TcenterLog().CompanyLog(1205, Name, this.id, this.UserId);
			//清除缓存
			CmsCache.delUser(this.getId());
		} else if (flag == 2) {
			String Sql = "update company set jurong=0 where id=" + this.getId();
			tu_user.executeUpdate(Sql);
			// 日志
			new TcenterLog().CompanyLog(1206, Name, this.id, this.UserId);
			//清除缓存
			CmsCache.delUser(this.getId());
		}
	}

	/**
	 * All companies are read and filtered here; companyid 0 returns every company plus a trailing
	 * "平台用户" entry with company 0 and type 2, while an unknown nonzero id returns an empty array.
	 * Each entry's "id" is 1.
	 */
	public JSONArray getGroup(int companyid) throws MessageException, SQLException, JSONException {
		JSONArray arr = new JSONArray();
		TableUtil tu = new TableUtil("user");
		String Sql = "select * from company order by id asc";
		ResultSet Rs = tu.executeQuery(Sql);
		while (Rs.next()) {
			int id = Rs.getInt("id");
			if (companyid != 0 && companyid != id) 
				continue;
			JSONObject json = new JSONObject();
			json.put("id", 1);
			json.put("company", id);
			json.put("name", convertNull(Rs.getString("Name")));
			json.put("type", 1); // {1：集团用户, 2：平台用户}
			arr.put(json);
		}
		tu.closeRs(Rs);

		if (companyid == 0) {
			JSONObject json = new JSONObject();
			json.put("id", 1);
			json.put("company", 0);
			json.put("name", "平台用户");
			json.put("type", 2);
			arr.put(json);
		}
		return arr;
	}
	
	/**
	 * Lists only Role=1 users; each UserInfo(id) constructor runs its own load per row.
	 */
	public ArrayList<UserInfo> getUserList(int id) throws SQLException, MessageException {
		ArrayList<UserInfo> list = new ArrayList<UserInfo>();
		
		// 独立可用户
		String Sql = "select * from userinfo where company=" + id + " and Role=1 order by id asc";
		TableUtil tu_user = new TableUtil("user");
		ResultSet Rs = tu_user.executeQuery(Sql);
		while (Rs.next()) {
			int id_ = Rs.getInt("id");
			UserInfo user = new UserInfo(id_);
			list.add(user);
		}
		tu_user.closeRs(Rs);
		
		return list;
	}
	
	/**
	 * Loads each group through the UserGroup(id) constructor, one per matching row, in id order.
	 */
	public ArrayList<UserGroup> getUserGroupList(int id) throws SQLException, MessageException {
		ArrayList<UserGroup> list = new ArrayList<UserGroup>();
		String Sql = "select * from user_group where company=" + id + " order by id asc";
		TableUtil tu_user = new TableUtil("user");
		ResultSet Rs = tu_user.executeQuery(Sql);
		while (Rs.next()) {
			int id_ = Rs.getInt("id");
			UserGroup usergroup = new UserGroup(id_);
			list.add(usergroup);
		}
		tu_user.closeRs(Rs);
		
		return list;
	}

	//========== 以下为Get Set方法 ==========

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

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public int getJurong() {
		return jurong;
	}

	public void setJurong(int jurong) {
		this.jurong = jurong;
	}

	public int getJuxianID() {
		return JuxianID;
	}

	public void setJuxianID(int juxianID) {
		JuxianID = juxianID;
	}
	
	public String getCompanyUser() {
		return companyUser;
	}

	public void setCompanyUser(String companyUser) {
		this.companyUser = companyUser;
	}

	public String getExpireDate() {
		return ExpireDate;
	}

	public void setExpireDate(String expireDate) {
		ExpireDate = expireDate;
	}

	public long getExpireDateL() {
		return ExpireDateL;
	}

	public void setExpireDateL(long expireDateL) {
		ExpireDateL = expireDateL;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getJuxian_phone() {
		return juxian_phone;
	}

	public void setJuxian_phone(String juxian_phone) {
		this.juxian_phone = juxian_phone;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getSpace() {
		return space;
	}

	public void setSpace(int space) {
		this.space = space;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getProducts() {
		return products;
	}

	public void setProducts(String products) {
		this.products = products;
	}

	public String getJuxianToken() {
		return JuxianToken;
	}

	public void setJuxianToken(String juxianToken) {
		JuxianToken = juxianToken;
	}

	/*
	 * 服务器调用方法set
	 */
	private int ActionUser;

	/**
	 * Stays null until setRequest, and checkUserRole dereferences it.
	 */
	private HttpServletRequest request;

	/**
	 * canAdd, canDelete and canUpdate all return false.
	 */
	public boolean canAdd() {
		return false;
	}

	public boolean canDelete() {
		return false;
	}

	public boolean canUpdate() {
		return false;
	}

	public int getActionUser() {
		return ActionUser;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
