/*
 * Inserts one company log row into the log table of the "user" data source, with FromType
 * 'company' and the company id as both Item and FromKey.
 */
package calberia.cms.system;

import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;

/**
 * 租户的操作日志，写入 "user" 数据源的 log 表.
 */
public class TcenterLog {

	public void CompanyLog(int action, String name, int companyID, int user) throws MessageException, SQLException {
		new TableUtil("user").executeUpdate("insert into log (Title,User,Item,LogAction,FromType,FromKey,CreateDate) "
				+ "values(?,?,?,?,'company',?,UNIX_TIMESTAMP())", name, user, companyID, action, companyID + "");
	}
}
