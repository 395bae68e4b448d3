/*
 * Fixed integer codes, 1 to 7, that name document operations: adding, three update kinds, status
 * change, deletion and publishing an item.
 */
package calberia.cms.system;

public class Action {
	public static final int document_add = 1;
	

	public static final int document_update = 2;
	

	public static final int document_update_2 = 3;
	
	public static final int document_update_3 = 4;

	public static final int document_status = 5;

	public static final int document_delete = 6;
	
	public static final int document_publish_item = 7;
}
