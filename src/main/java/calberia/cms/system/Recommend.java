/*
 * Copies listed documents from one channel into another and records each copy as a recommendation.
 */
package calberia.cms.system;

import java.sql.SQLException;
import java.util.HashMap;

import calberia.cms.base.MessageException;
import calberia.cms.util.Util;

public class Recommend {

	/**
	 * 把 fromChannelID 中列出的文档复制到 channelid，并在 recommend 表中记录(Type 1).
	 */
	public static void recommendInItems(int channelid, String itemIDs, int fromChannelID, int user)
			throws MessageException, SQLException {
		for (int itemid : Util.StringToIntArray(itemIDs, ",")) {
			Document source = CmsCache.getDocument(itemid, fromChannelID);
			// Ids with no document in fromChannelID are skipped with no notice.
			if (source.getId() == 0) {
				continue;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Only these seven fields plus the acting user are copied; a missing field is copied
			// as "".
			for (String name : new String[] { "Title", "SubTitle", "Keyword", "Tag", "Summary", "Content", "Photo" }) {
				map.put(name, source.getValue(name));
			}
			map.put("User", user + "");
			int gid = ItemUtil.addItemGetGlobalID(channelid, map);
			// The relation links the source GlobalID to the new GlobalID returned by
			// addItemGetGlobalID.
			ItemUtil2.InsertRecommendRelation1(source.getGlobalID(), gid, 1, channelid, itemid, user, 0);
		}
	}
}
