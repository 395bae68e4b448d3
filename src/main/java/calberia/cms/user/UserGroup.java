/*
 * Loads one user_group row from the "user" data source in the constructor.
 */
package calberia.cms.user;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 用户组(user_group 表).
 */
public class UserGroup {

	/**
	 * Stays 0 when no row has that id; Name then stays "" and Company stays 0.
	 */
	private int id;
	private String Name = "";
	private int Company;

	public UserGroup(int id) throws MessageException, SQLException {
		TableUtil tu = new TableUtil("user");
		ResultSet rs = tu.executeQuery("select * from user_group where id=?", id);
		if (rs.next()) {
			this.id = id;
			Name = tu.convertNull(rs.getString("Name"));
			// Company is read from the lowercase company column.
			Company = rs.getInt("company");
		}
		tu.closeRs(rs);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return Name;
	}

	public int getCompany() {
		return Company;
	}
}
