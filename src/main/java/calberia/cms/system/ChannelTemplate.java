/*
 * Loads one channel_template row by id in the constructor and exposes its columns through getters;
 * nothing is ever written back.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 频道模板(channel_template 表)：TemplateType 1 首页，2 内容页，3 列表页；TemplateFile 为站点模板目录下的文件，
 * TargetName 为生成的页面在频道目录下的文件名，Label 为内容页模板的标签.
 */
public class ChannelTemplate {

	/**
	 * Set only when the row exists, so 0 means no template was found and the other fields keep
	 * their defaults of empty strings and zeros.
	 */
	private int id;
	private int ChannelID;
	private int TemplateType;
	private String TemplateFile = "";
	private String TargetName = "";
	private String Label = "";
	private int Active;
	private long CanPublishTime;

	public ChannelTemplate(int id) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select * from channel_template where id=?", id);
		if (rs.next()) {
			this.id = id;
			// The column is named Channel, not ChannelID; rs.getInt and rs.getLong give 0 for SQL
			// NULL here and in the other numeric columns.
			ChannelID = rs.getInt("Channel");
			TemplateType = rs.getInt("TemplateType");
			TemplateFile = tu.convertNull(rs.getString("TemplateFile"));
			TargetName = tu.convertNull(rs.getString("TargetName"));
			Label = tu.convertNull(rs.getString("Label"));
			Active = rs.getInt("Active");
			CanPublishTime = rs.getLong("CanPublishTime");
		}
		tu.closeRs(rs);
	}

	public int getId() {
		return id;
	}

	public int getChannelID() {
		return ChannelID;
	}

	public int getTemplateType() {
		return TemplateType;
	}

	public String getTemplateFile() {
		return TemplateFile;
	}

	public String getTargetName() {
		return TargetName;
	}

	public String getLabel() {
		return Label;
	}

	public int getActive() {
		return Active;
	}

	public long getCanPublishTime() {
		return CanPublishTime;
	}
}
