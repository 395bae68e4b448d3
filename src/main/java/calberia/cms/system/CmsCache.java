/*
 * Keeps process-wide maps of channels, documents, sites and users keyed by id. Each object is
 * built from the database on its first request, and later calls return that same instance until a
 * del method drops it. Lookups by serial number and by default site query the database on every
 * call, then go through the id cache. Parameters are never cached, so each call reads the
 * parameter table again. Because the maps are shared static state, a changed row is seen only
 * after the matching del call.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.user.UserInfo;

/**
 * 频道、文档、站点和用户对象的缓存，按编号保存.
 */
public class CmsCache {

	private static ConcurrentHashMap<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	/**
	 * Keys are strings so that two lookups can share one map: "globalID" for documents fetched by
	 * GlobalID and "itemID_channelID" for those fetched by item and channel, so one document may
	 * sit under both keys, e.g. "900" and "25_7".
	 */
	private static ConcurrentHashMap<String, Document> documents = new ConcurrentHashMap<String, Document>();
	private static ConcurrentHashMap<Integer, Site> sites = new ConcurrentHashMap<Integer, Site>();
	private static ConcurrentHashMap<Integer, UserInfo> users = new ConcurrentHashMap<Integer, UserInfo>();
	private static Config config = new Config();

	public static Channel getChannel(int id) throws MessageException, SQLException {
		Channel channel = channels.get(id);
		// Unlike documents, a channel is cached whatever its constructor loaded.
		if (channel == null) {
			channel = new Channel(id);
			channels.put(id, channel);
		}
		return channel;
	}

	/** 按编号(SerialNo)取频道，没有时返回 null. */
	public static Channel getChannel(String serialNo) throws MessageException, SQLException {
		int id = 0;
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select id from channel where SerialNo=?", serialNo);
		if (rs.next()) {
			id = rs.getInt("id");
		}
		tu.closeRs(rs);
		// An id of 0 means no channel has that SerialNo, so null is returned instead of calling
		// getChannel(0).
		return id > 0 ? getChannel(id) : null;
	}

	public static void delChannel(int id) {
		channels.remove(id);
	}

	public static Document getDocument(int globalID) throws MessageException, SQLException {
		Document document = documents.get(globalID + "");
		if (document == null) {
			document = new Document(globalID);
			// Only a document that loaded a row (id above 0) is cached, so a missing GlobalID is
			// looked up in the database again on the next call.
			if (document.getId() > 0) {
				documents.put(globalID + "", document);
			}
		}
		return document;
	}

	public static Document getDocument(int itemID, int channelID) throws MessageException, SQLException {
		Document document = documents.get(itemID + "_" + channelID);
		if (document == null) {
			document = new Document(itemID, channelID);
			if (document.getId() > 0) {
				documents.put(itemID + "_" + channelID, document);
			}
		}
		return document;
	}

	public static void delDocument(int globalID) {
		documents.remove(globalID + "");
	}

	public static void delDocument(int itemID, int channelID) {
		documents.remove(itemID + "_" + channelID);
	}

	public static Site getSite(int id) throws MessageException, SQLException {
		Site site = sites.get(id);
		if (site == null) {
			site = new Site(id);
			sites.put(id, site);
		}
		return site;
	}

	public static void delSite(int id) {
		sites.remove(id);
	}

	/** 默认站点：Type 为 1 的站点，没有时返回 null. */
	public static Site getDefaultSite() throws MessageException, SQLException {
		int id = 0;
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select id from site where Type=1 order by id limit 1");
		if (rs.next()) {
			id = rs.getInt("id");
		}
		tu.closeRs(rs);
		return id > 0 ? getSite(id) : null;
	}

	public static UserInfo getUser(int id) throws MessageException, SQLException {
		UserInfo user = users.get(id);
		if (user == null) {
			user = new UserInfo(id);
			users.put(id, user);
		}
		return user;
	}

	public static void delUser(int id) {
		users.remove(id);
	}

	public static Parameter getParameter(String code) throws MessageException, SQLException {
		return new Parameter(code);
	}

	public static String getParameterValue(String code) throws MessageException, SQLException {
		return getParameter(code).getContent();
	}

	public static Config getConfig() {
		return config;
	}
}
