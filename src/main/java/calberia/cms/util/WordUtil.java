/*
 * Reads the sensitive_words system parameter from the cache and splits it into a word list.
 */
package calberia.cms.util;

import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.system.CmsCache;

public class WordUtil {

	/** 系统参数 sensitive_words 中的敏感词，以逗号或换行分隔. */
	public static String[] getSensitiveword() throws MessageException, SQLException {
		String words = CmsCache.getParameterValue("sensitive_words").trim();
		// A blank value gives an empty array rather than one empty word. The regex splits on runs
		// of ASCII or full-width commas and line breaks and trims the spaces around them, so "a ,
		// b\n\nc" gives a, b, c.
		return words.length() == 0 ? new String[0] : words.split("\\s*[,，\\r\\n]+\\s*");
	}
}
