/*
 * Loads one publish_scheme row by id. If the row is missing, id stays 0, the strings stay empty
 * and the numbers stay 0, so CopyMode 0 applies. Every text column goes through convertNull, so
 * the string getters never return null.
 */
package calberia.cms.publish;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 站点的发布方案(publish_scheme 表)：CopyMode 0 把文件复制到 DestFolder，CopyMode 1 交给 HpUtil.copy 传到对象存储.
 */
public class PublishScheme {

	private int id;
	private String Name = "";
	private int Site;
	private int CopyMode;
	private String DestFolder = "";
	private String TenantName = "";
	private String CredentialsUserName = "";
	private String CredentialsPassword = "";
	private String TokenUrl = "";
	private int TranscodeChannelID;

	public PublishScheme(int id) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select * from publish_scheme where id=?", id);
		// A missing row is not an error, and the object keeps its defaults.
		if (rs.next()) {
			this.id = id;
			Name = tu.convertNull(rs.getString("Name"));
			Site = rs.getInt("Site");
			CopyMode = rs.getInt("CopyMode");
			DestFolder = tu.convertNull(rs.getString("DestFolder"));
			TenantName = tu.convertNull(rs.getString("TenantName"));
			CredentialsUserName = tu.convertNull(rs.getString("CredentialsUserName"));
			CredentialsPassword = tu.convertNull(rs.getString("CredentialsPassword"));
			TokenUrl = tu.convertNull(rs.getString("TokenUrl"));
			TranscodeChannelID = rs.getInt("TranscodeChannelID");
		}
		// Closed whether or not a row was found, which also closes the query's connection.
		tu.closeRs(rs);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return Name;
	}

	public int getSite() {
		return Site;
	}

	public int getCopyMode() {
		return CopyMode;
	}

	public String getDestFolder() {
		return DestFolder;
	}

	public String getTenantName() {
		return TenantName;
	}

	public String getCredentialsUserName() {
		return CredentialsUserName;
	}

	public String getCredentialsPassword() {
		return CredentialsPassword;
	}

	public String getTokenUrl() {
		return TokenUrl;
	}

	public int getTranscodeChannelID() {
		return TranscodeChannelID;
	}
}
