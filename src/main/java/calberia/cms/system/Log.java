/*
 * Collects the columns of one log row through setters, then Add inserts it with CreateDate taken
 * from the database's UNIX_TIMESTAMP(); SiteLog and ChannelLog fill fixed FromType values before
 * calling Add.
 */
package calberia.cms.system;

import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 操作日志(log 表).
 */
public class Log {

	/**
	 * Fields that were never set are written as "" or 0.
	 */
	private String Title = "";
	private String Message = "";
	private int User;
	private int Item;
	private int LogAction;
	private String LogType = "";
	private String FromType = "";
	private String FromKey = "";

	public void Add() throws MessageException, SQLException {
		new TableUtil().executeUpdate("insert into log (Title,Message,User,Item,LogAction,LogType,FromType,FromKey,"
				+ "CreateDate) values(?,?,?,?,?,?,?,?,UNIX_TIMESTAMP())", Title, Message, User, Item, LogAction, LogType,
				FromType, FromKey);
	}

	public void SiteLog(int action, int user, int siteID) throws MessageException, SQLException {
		setLogAction(action);
		setUser(user);
		setFromType("site");
		setFromKey(siteID + "");
		Add();
	}

	public void ChannelLog(int action, int channelID, int user, int siteID) throws MessageException, SQLException {
		setLogAction(action);
		setUser(user);
		// The site id goes into the Item column and the channel id into FromKey.
		setItem(siteID);
		setFromType("channel");
		setFromKey(channelID + "");
		Add();
	}

	/** 系统日志，写入失败时只在控制台输出. */
	public static void SystemLog(String title, String message) {
		// The console line is printed before the insert, so the message appears even when the
		// database write fails; exceptions from Add are caught and printed, never passed to the
		// caller.
		System.out.println(title + ":" + message);
		Log l = new Log();
		l.setTitle(title);
		l.Message = message;
		l.setFromType("system");
		try {
			l.Add();
		} catch (Exception e) {
			System.out.println("SystemLog:" + e.getMessage());
		}
	}

	public void setTitle(String title) {
		Title = title;
	}

	public void setUser(int user) {
		User = user;
	}

	public void setItem(int item) {
		Item = item;
	}

	public void setLogAction(int logAction) {
		LogAction = logAction;
	}

	public void setLogType(String logType) {
		LogType = logType;
	}

	public void setFromType(String fromType) {
		FromType = fromType;
	}

	public void setFromKey(String fromKey) {
		FromKey = fromKey;
	}
}
