/*
 * A one-shot thread that copies a single publish_item row. It reads the row, calls
 * PublishManager.waitForCopy, copies with copyItem and then calls removeCopyingFile. After success
 * or failure it calls removeCopyingFiles2 and CopyFileDone. CopyFile_Bak calls copyItem directly.
 */
package calberia.cms.publish;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;

import calberia.cms.base.TableUtil;
import calberia.cms.util.Util;

/**
 * 复制一个待复制文件(publish_item)的线程：从站点目录复制到发布方案的目标，Status 1 为成功，4 为失败.
 */
public class CopyFile2015 implements Runnable {

	/**
	 * Must be set before Start. An id with no row leads only to the final PublishManager calls.
	 */
	private int publish_item_id;

	public void Start() {
		new Thread(this).start();
	}

	public void run() {
		PublishManager pm = PublishManager.getInstance();
		String key = "";
		try {
			TableUtil tu = new TableUtil();
			ResultSet rs = tu.executeQuery("select * from publish_item where id=?", publish_item_id);
			if (rs.next()) {
				String file = Util.ClearPath(tu.convertNull(rs.getString("FileName")));
				String siteFolder = tu.convertNull(rs.getString("SiteFolder"));
				int scheme = rs.getInt("PublishScheme");
				// The key is the scheme id, "_" and the cleaned file name, e.g. 3_ followed by the
				// file. It stays empty when the row was not found, and it is still passed to
				// removeCopyingFiles2.
				key = scheme + "_" + file;
				// The result set is closed before the wait, so no connection is held while
				// waiting.
				tu.closeRs(rs);
				pm.waitForCopy(file);
				try {
					copyItem(publish_item_id, siteFolder, file, new PublishScheme(scheme));
				} finally {
					pm.removeCopyingFile(file);
				}
			} else {
				tu.closeRs(rs);
			}
		} catch (Exception e) {
			System.out.println("copy item " + publish_item_id + ":" + e.getMessage());
		} finally {
			// These calls run whether the copy succeeded or threw. An error from CopyFileDone is
			// only printed.
			pm.removeCopyingFiles2(key);
			try {
				pm.CopyFileDone();
			} catch (Exception e) {
				System.out.println("CopyFileDone:" + e.getMessage());
			}
		}
	}

	/** 复制一个文件到发布方案的目标并记下结果和用时. */
	static void copyItem(int id, String siteFolder, String file, PublishScheme scheme) throws Exception {
		// The time covers the whole copy, including an HpUtil transfer, and is stored in
		// milliseconds, e.g. begin 1000 and end 1250 give UsedTime 250. Status is 1 on success and
		// 4 on failure.
		long begin = System.currentTimeMillis();
		boolean ok;
		File source = new File(siteFolder, file);
		// CopyMode 1 passes the full source path and the relative file name to HpUtil.copy, and
		// its boolean result becomes the status.
		if (scheme.getCopyMode() == 1) {
			ok = HpUtil.copy(scheme, source.getPath(), file, "");
		} else {
			try {
				File dest = new File(scheme.getDestFolder(), file);
				// Creates any missing destination folders, and an existing file is replaced.
				dest.getParentFile().mkdirs();
				Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				ok = true;
			} catch (IOException e) {
				System.out.println("copy " + source + ":" + e.getMessage());
				ok = false;
			}
		}
		new TableUtil().executeUpdate("update publish_item set Status=?,UsedTime=? where id=?", ok ? 1 : 4,
				(int) (System.currentTimeMillis() - begin), id);
	}

	public void setPublish_item_id(int publish_item_id) {
		this.publish_item_id = publish_item_id;
	}
}
