/*
 * Wraps one field_group row; the package-private constructor reads the current row of a result set
 * the caller has already advanced, turning a NULL Name into "".
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.util.Util;

/**
 * 频道的字段组(field_group 表).
 */
public class FieldGroup {

	private int id;
	private String Name;
	private int OrderNumber;

	FieldGroup(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		Name = Util.convertNull(rs.getString("Name"));
		OrderNumber = rs.getInt("OrderNumber");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return Name;
	}

	public int getOrderNumber() {
		return OrderNumber;
	}
}
