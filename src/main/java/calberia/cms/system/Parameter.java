/*
 * Reads one parameter row by Code in the constructor and offers its Content as text, JSON or an
 * integer. A missing code leaves Content as "", so getJson returns null and getIntValue throws.
 */
package calberia.cms.system;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.util.TideJson;

/**
 * 系统参数(parameter 表的 Code 与 Content).
 */
public class Parameter {

	private String Code = "";
	private String Content = "";

	public Parameter(String code) throws MessageException, SQLException {
		Code = code;
		TableUtil tu = new TableUtil();
		ResultSet rs = tu.executeQuery("select Content from parameter where Code=?", code);
		if (rs.next()) {
			Content = tu.convertNull(rs.getString("Content"));
		}
		tu.closeRs(rs);
	}

	public String getCode() {
		return Code;
	}

	public String getContent() {
		return Content;
	}

	/** 内容不是 JSON 对象时返回 null. */
	public TideJson getJson() {
		try {
			return new TideJson(Content);
		} catch (JSONException e) {
			return null;
		}
	}

	/** 内容不是整数时抛出 NumberFormatException. */
	public int getIntValue() {
		// Only surrounding whitespace is removed, so " 42 " gives 42 but "42a" throws.
		return Integer.parseInt(Content.trim());
	}
}
