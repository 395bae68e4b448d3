/*
 * Updates the RelatedStatus of related_doc rows, and carries a document's GlobalID, title, channel
 * and item id through plain setters and getters.
 */
package calberia.cms.system;

import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 相关文档(related_doc 表).
 */
public class RelatedItem {

	private int GlobalID;
	private String Title = "";
	private int ChannelID;
	private int ItemID;

	/** 指向该文档的相关文档记录的状态. */
	public void UpdateStatus(int globalID, int status) throws MessageException, SQLException {
		// Matches on RelatedGlobalID, so every row that points at that document changes, whichever
		// document owns the row; if nothing matches, nothing changes.
		new TableUtil().executeUpdate("update related_doc set RelatedStatus=? where RelatedGlobalID=?", status, globalID);
	}

	public int getGlobalID() {
		return GlobalID;
	}

	public void setGlobalID(int globalID) {
		GlobalID = globalID;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public int getChannelID() {
		return ChannelID;
	}

	public void setChannelID(int channelID) {
		ChannelID = channelID;
	}

	public int getItemID() {
		return ItemID;
	}

	public void setItemID(int itemID) {
		ItemID = itemID;
	}
}
