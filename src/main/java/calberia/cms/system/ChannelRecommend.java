/*
 * Reads the RelationchannelType of the channel_recommend row that matches a parent channel, a
 * child channel and a type, and does so only once, in the constructor.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 频道间的推荐设置(channel_recommend 表).
 */
public class ChannelRecommend {

	/**
	 * Stays 0 when no row matches the three keys; if several rows match, only the first one is
	 * read.
	 */
	private int RelationchannelType;

	public ChannelRecommend(int channelID, int childChannelID, int type) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select RelationchannelType from channel_recommend where Channel=? and "
				+ "ChildChannel=? and Type=?", channelID, childChannelID, type);
		if (rs.next()) {
			RelationchannelType = rs.getInt("RelationchannelType");
		}
		tu.closeRs(rs);
	}

	public int getRelationchannelType() {
		return RelationchannelType;
	}
}
