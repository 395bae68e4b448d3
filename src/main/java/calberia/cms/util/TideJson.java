/*
 * The overrides of getString and getInt return "" or 0 instead of throwing; optInt also returns 0
 * for values that are not numbers.
 */
package calberia.cms.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 对象：缺少的键 getString 返回 ""，getInt 返回 0.
 */
public class TideJson extends JSONObject {

	public TideJson(String source) throws JSONException {
		super(source);
	}

	@Override
	public String getString(String name) {
		return optString(name, "");
	}

	@Override
	public int getInt(String name) {
		return optInt(name, 0);
	}
}
