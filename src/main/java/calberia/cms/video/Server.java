/*
 * Holds one transcode_server row loaded by id, plus an in-memory count of the threads in use.
 * Name, Url and Number come from the database. UsedNumber is never read from or written to it,
 * starts at 0 and is changed only through the synchronized setter.
 */
package calberia.cms.video;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 转码服务器(transcode_server 表)；UsedNumber 为正在使用的线程数，只保存在内存中.
 */
public class Server {

	private int id;
	private String Name = "";
	private String Url = "";
	private int Number;
	private int UsedNumber;

	public Server() {
	}

	/**
	 * If no row matches, id stays 0 and Name and Url stay empty, so getId() > 0 tells whether the
	 * server was found.
	 */
	public Server(int id) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select * from transcode_server where id=?", id);
		if (rs.next()) {
			this.id = id;
			Name = tu.convertNull(rs.getString("Name"));
			Url = tu.convertNull(rs.getString("Url"));
			Number = rs.getInt("Number");
		}
		// Closed whether or not a row matched.
		tu.closeRs(rs);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return Name;
	}

	public String getUrl() {
		return Url;
	}

	public int getNumber() {
		return Number;
	}

	/**
	 * Both accessors lock on this server, so a value written by one thread is visible to others. A
	 * separate get and set is still two steps.
	 */
	public synchronized int getUsedNumber() {
		return UsedNumber;
	}

	public synchronized void setUsedNumber(int usedNumber) {
		UsedNumber = usedNumber;
	}
}
