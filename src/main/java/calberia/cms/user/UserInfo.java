/*
 * Represents one userinfo row in the "user" data source: the id constructor loads it, the setters
 * and Add insert a new one, and the role checks read Role and Company.
 */
package calberia.cms.user;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 用户(userinfo 表)：Role 1 为管理员，company 为 0 的管理员是平台管理员.
 */
public class UserInfo {

	private int id;
	private String Name = "";
	private String Username = "";
	/**
	 * Never read from the row, so a loaded user keeps Password as "", and only Add writes a value
	 * set through setPassword.
	 */
	private String Password = "";
	private String Tel = "";
	private int Role;
	private int Group;
	private int Company;

	public UserInfo() {
	}

	public UserInfo(int id) throws MessageException, SQLException {
		TableUtil tu = new TableUtil("user");
		ResultSet rs = tu.executeQuery("select * from userinfo where id=?", id);
		if (rs.next()) {
			this.id = id;
			Name = tu.convertNull(rs.getString("Name"));
			Username = tu.convertNull(rs.getString("Username"));
			Tel = tu.convertNull(rs.getString("Tel"));
			Role = rs.getInt("Role");
			// Group maps to the UserGroup column and Company to the company column.
			Group = rs.getInt("UserGroup");
			Company = rs.getInt("company");
		}
		tu.closeRs(rs);
	}

	public void Add() throws MessageException, SQLException {
		// The insert does not include an id; the key the database generates becomes this object's
		// id.
		id = new TableUtil("user").executeUpdate_InsertID("insert into userinfo (Name,Username,Password,Tel,Role,"
				+ "UserGroup,company) values(?,?,?,?,?,?,?)", Name, Username, Password, Tel, Role, Group, Company);
	}

	public boolean isAdministrator() {
		return Role == 1;
	}

	public boolean isPlatformAdmin() {
		// Requires Role 1 and Company 0; e.g. Role 1 with Company 5 is an administrator but not a
		// platform administrator.
		return Role == 1 && Company == 0;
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

	public String getUsername() {
		return Username;
	}

	public void setUsername(String username) {
		Username = username;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getTel() {
		return Tel;
	}

	public void setTel(String tel) {
		Tel = tel;
	}

	public int getRole() {
		return Role;
	}

	public void setRole(int role) {
		Role = role;
	}

	public int getGroup() {
		return Group;
	}

	public void setGroup(int group) {
		Group = group;
	}

	public int getCompany() {
		return Company;
	}

	public void setCompany(int company) {
		Company = company;
	}
}
