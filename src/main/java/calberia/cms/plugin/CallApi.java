/*
 * Builds a notification URL from the call_api parameter, adding the action code, global id and
 * acting user, plus the channel and item ids when a document is set, and hands it to
 * Util.connectHttpUrl. The setters must be called before run.
 */
package calberia.cms.plugin;

import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Document;
import calberia.cms.util.Util;

/**
 * 文档操作通知：把操作(calberia.cms.system.Action 的编码)和文档告诉系统参数 call_api 中的地址；未配置时不做任何事.
 */
public class CallApi {

	private int Action;
	private Document Item;
	private int GlobalID;
	private int ActionUser;

	public void run() {
		try {
			String url = CmsCache.getParameterValue("call_api");
			if (url.length() == 0) {
				return;
			}
			// An explicit GlobalID wins; otherwise the document's global id is used, or 0 if there
			// is no document. E.g. base?k=1 with Action 2, GlobalID 0, item global id 15 and user
			// 3 gives base?k=1&action=2&globalid=15&user=3 followed by channelid and itemid.
			int globalid = GlobalID > 0 ? GlobalID : Item == null ? 0 : Item.getGlobalID();
			url += (url.contains("?") ? "&" : "?") + "action=" + Action + "&globalid=" + globalid + "&user=" + ActionUser;
			if (Item != null) {
				url += "&channelid=" + Item.getChannelID() + "&itemid=" + Item.getId();
			}
			Util.connectHttpUrl(url);
		} catch (MessageException | SQLException e) {
			System.out.println("CallApi:" + e.getMessage());
		}
	}

	public void setAction(int action) {
		Action = action;
	}

	public void setItem(Document item) {
		Item = item;
	}

	public void setGlobalID(int globalID) {
		GlobalID = globalID;
	}

	public void setActionUser(int actionUser) {
		ActionUser = actionUser;
	}
}
