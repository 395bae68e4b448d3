/*
 * Collects a new task's fields through setters and inserts it with Status 0 and the current time
 * as CreateDate. TemplatePublishAgent lists it as due once UNIX_TIMESTAMP() reaches
 * CanPublishTime.
 */
package calberia.cms.publish;

import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 发布任务(publish_task 表)：PublishType 0 复制等待的文件，1 频道页面(或一个频道模板)，8 文档页面，9 频道页面.
 */
public class PublishTask {

	private int PublishType;
	private int ChannelID;
	private int ItemID;
	private int UserID;
	private int PublishAllItems;
	private int ChannelTemplateID;
	/**
	 * In Unix seconds. The default 0 makes the task due at once.
	 */
	private long CanPublishTime;

	/**
	 * The setters must be called first, because unset fields are inserted as 0. The new id is not
	 * returned.
	 */
	public void Add() throws MessageException, SQLException {
		new TableUtil().executeUpdate("insert into publish_task (PublishType,ChannelID,ItemID,UserID,PublishAllItems,"
				+ "ChannelTemplateID,CanPublishTime,Status,CreateDate) values(?,?,?,?,?,?,?,0,UNIX_TIMESTAMP())",
				PublishType, ChannelID, ItemID, UserID, PublishAllItems, ChannelTemplateID, CanPublishTime);
	}

	public void setPublishType(int publishType) {
		PublishType = publishType;
	}

	public void setChannelID(int channelID) {
		ChannelID = channelID;
	}

	public void setItemID(int itemID) {
		ItemID = itemID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public void setPublishAllItems(int publishAllItems) {
		PublishAllItems = publishAllItems;
	}

	public void setChannelTemplateID(int channelTemplateID) {
		ChannelTemplateID = channelTemplateID;
	}

	public void setCanPublishTime(long canPublishTime) {
		CanPublishTime = canPublishTime;
	}
}
