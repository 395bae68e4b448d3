/*
 * Maps one row of the application table to an object and back, using the query helpers inherited
 * from Table. The id constructor loads every column through convertNull, or throws
 * MessageException when no row matches. listItems builds one such object per row in the table. Add
 * and Update write all seven text fields, each passed through SQLQuote, and Delete removes a row
 * by id. The canAdd, canDelete and canUpdate overrides all report false.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import calberia.cms.base.MessageException;
import calberia.cms.base.Table;

public class Application extends Table {

	private int id;

	private String name;

	private String description;

	private String href;

	private String loginHref;

	private String username;

	private String password;
	
	/**
	 * Unlike the other text fields, which start null, the script starts as an empty string, so Add
	 * writes an empty script when setScript was never called.
	 */
	private String Script = "";

	/**
	 * Leaves every field unset, with id at 0, so callers fill the fields with the setters before
	 * Add or Update.
	 */
	public Application() throws MessageException, SQLException {
	}

	public Application(int id) throws MessageException, SQLException {
		String sql = "SELECT * from application where id=" + id;
		ResultSet Rs = this.executeQuery(sql);
		// Only the first matching row is read, and the id argument, not the stored column, becomes
		// the object's id.
		if (Rs.next()) {
			setId(id);
			setName(this.convertNull(Rs.getString("name")));
			setDescription(this.convertNull(Rs.getString("description")));
			setHref(this.convertNull(Rs.getString("href")));
			setLoginHref(this.convertNull(Rs.getString("loginHref")));
			setUsername(this.convertNull(Rs.getString("username")));
			setPassword(this.convertNull(Rs.getString("password")));
			setScript(this.convertNull(Rs.getString("script")));
		} else {
			// The result set is closed before throwing, so the not-found path does not leave it
			// open.
			this.closeRs(Rs);
			throw new MessageException("该记录不存在!");
		}
		this.closeRs(Rs);
	}

	public ArrayList listItems() throws SQLException, MessageException {
		ArrayList<Application> arraylist = new ArrayList<Application>();
		String sql = "SELECT * FROM calberia_cms.application";
		ResultSet rs = this.executeQuery(sql);
		while (rs.next()) {
			// Only the id column is used here, because each Application constructor then runs its
			// own query to load the full row.
			int id = rs.getInt("id");
			Application application = new Application(id);
			arraylist.add(application);
		}
		// Closed after the loop finishes, once every row has been turned into an object.
		this.closeRs(rs);
		return arraylist;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLoginHref() {
		return loginHref;
	}

	public void setLoginHref(String loginHref) {
		this.loginHref = loginHref;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public void Add() throws SQLException, MessageException {
		String Sql = "";
		Sql = "insert into application(";
		Sql += "name, description, href, loginHref, script,username, password";
		Sql += ") values(";
		Sql += "'" + SQLQuote(name) + "'";
		Sql += ",'" + SQLQuote(description) + "'";
		Sql += ",'" + SQLQuote(href) + "'";
		Sql += ",'" + SQLQuote(loginHref) + "'";
		// The values follow the column list above in order, so the script comes fifth, before
		// username and password.
		Sql += ",'" +SQLQuote(Script)+"'";
		Sql += ",'" + SQLQuote(username) + "'";
		Sql += ",'" + SQLQuote(password) + "'";
		Sql += ")";
		this.executeUpdate(Sql);
	}

	@Override
	public void Delete(int id) throws SQLException, MessageException {
		String Sql = "delete from application where id=" + id;
		this.executeUpdate(Sql);
	}

	@Override
	public void Update() throws SQLException, MessageException {
		String Sql = "";
		Sql = "update application set ";
		Sql += "name='" + SQLQuote(name) + "',";
		Sql += "description='" + SQLQuote(description) + "',";
		Sql += "href='" + SQLQuote(href) + "',";
		Sql += "loginHref='" + SQLQuote(loginHref) + "',";
		Sql += "script='" + SQLQuote(Script) + "',";
		Sql += "username='" + SQLQuote(username) + "',";
		Sql += "password='" + SQLQuote(password) + "'";
		// Uses the id field, so a row is changed only when the object was loaded by id or given
		// setId; with id left at 0 the update targets id 0.
		Sql += " where id=" + id;
		this.executeUpdate(Sql);
	}

	/**
	 * Returns false whatever the object's state, and canDelete and canUpdate below do the same.
	 */
	@Override
	public boolean canAdd() {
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

	public String getScript() {
		return Script;
	}

	/**
	 * The lowercase parameter is stored into the capitalized Script field, which Add and Update
	 * both read.
	 */
	public void setScript(String script) {
		this.Script = script;
	}

}
