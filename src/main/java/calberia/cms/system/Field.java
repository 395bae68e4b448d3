/*
 * Wraps one field_desc row that describes a channel field; the package-private constructor copies
 * the current row of a result set the caller has already positioned, turning NULL strings into "".
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import calberia.cms.util.Util;

/**
 * 频道的字段(field_desc 表).
 */
public class Field {

	private int id;
	private String Name;
	private String Description;
	private String FieldType;
	private int DataType;
	private int GroupID;
	private String GroupChannel;
	private int RelationChannelID;
	private String Setting;

	Field(ResultSet rs) throws SQLException {
		id = rs.getInt("id");
		Name = Util.convertNull(rs.getString("Name"));
		Description = Util.convertNull(rs.getString("Description"));
		FieldType = Util.convertNull(rs.getString("FieldType"));
		DataType = rs.getInt("DataType");
		GroupID = rs.getInt("GroupID");
		GroupChannel = Util.convertNull(rs.getString("GroupChannel"));
		RelationChannelID = rs.getInt("RelationChannelID");
		Setting = Util.convertNull(rs.getString("Setting"));
	}

	/**
	 * 回报字段的设置，每行 "频道编号,频道编号：内容=值,内容=值"，返回 频道编号 -> 内容=值,内容=值.
	 */
	public HashMap<String, String> getRecommendOutValueMap() {
		// Lines are split on any run of CR/LF, and each line is split at its first ASCII or
		// full-width colon, so "12,15:a=1,b=2" maps "12,15" to "a=1,b=2". Lines with no colon are
		// skipped, a repeated key keeps its last value, and an empty Setting gives an empty map.
		HashMap<String, String> map = new HashMap<String, String>();
		for (String line : Setting.split("[\\r\\n]+")) {
			String[] parts = line.trim().split("[:：]", 2);
			if (parts.length == 2) {
				map.put(parts[0].trim(), parts[1].trim());
			}
		}
		return map;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return Name;
	}

	public String getDescription() {
		return Description;
	}

	public String getFieldType() {
		return FieldType;
	}

	public int getDataType() {
		return DataType;
	}

	public int getGroupID() {
		return GroupID;
	}

	public String getGroupChannel() {
		return GroupChannel;
	}

	public int getRelationChannelID() {
		return RelationChannelID;
	}
}
