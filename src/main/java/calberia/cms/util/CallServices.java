/*
 * Hands a document and its GlobalID to a new CallApi and calls its run method.
 */
package calberia.cms.util;

import calberia.cms.plugin.CallApi;
import calberia.cms.system.Document;

public class CallServices {

	/** 把文档交给接口地址(CallApi). */
	public void call(Document document, String action) {
		CallApi callapi = new CallApi();
		callapi.setItem(document);
		callapi.setGlobalID(document.getGlobalID());
		callapi.run();
	}
}
