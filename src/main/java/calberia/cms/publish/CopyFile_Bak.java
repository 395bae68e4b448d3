/*
 * Old copy loop with at most one thread per instance. Each round selects waiting rows whose
 * CanCopyTime has passed and claims each one by changing Status from 0 to 3. It copies each
 * claimed file with CopyFile2015.copyItem, between PublishManager.waitFor and clearFileName at
 * slot 0. When a round claims nothing, the thread clears runner and ends, so a later Start
 * launches a new one.
 */
package calberia.cms.publish;

import java.sql.ResultSet;

import calberia.cms.base.TableUtil;
import calberia.cms.system.CmsCache;
import calberia.cms.util.Util;

/**
 * 旧复制引擎：每轮认领并复制所有到时的待复制文件，两轮之间休眠默认站点的 SleepTime 秒，没有文件时结束.
 */
public class CopyFile_Bak implements Runnable {

	private int Type = 1;
	private Thread runner;
	/**
	 * Read by other threads through getCopyingFileName, and empty between copies.
	 */
	private String CopyingFileName = "";

	public synchronized void Start() {
		// The check is synchronized, so a second Start does nothing while a thread is running.
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	public void run() {
		PublishManager pm = PublishManager.getInstance();
		while (true) {
			boolean copied = false;
			try {
				TableUtil tu = new TableUtil();
				ResultSet rs = tu.executeQuery("select * from publish_item where Status=0 and "
						+ "UNIX_TIMESTAMP()>=CanCopyTime order by id");
				while (rs.next()) {
					int id = rs.getInt("id");
					// The conditional update is the claim. A result of 0 means another engine
					// changed the row first, so it is skipped.
					if (tu.executeUpdate("update publish_item set Status=3 where id=? and Status=0", id) == 0) {
						continue;
					}
					copied = true;
					String file = Util.ClearPath(tu.convertNull(rs.getString("FileName")));
					CopyingFileName = file;
					pm.waitFor(file, 0);
					try {
						CopyFile2015.copyItem(id, tu.convertNull(rs.getString("SiteFolder")), file,
								new PublishScheme(rs.getInt("PublishScheme")));
					} finally {
						CopyingFileName = "";
						pm.clearFileName(0);
					}
				}
				tu.closeRs(rs);
			} catch (Exception e) {
				System.out.println("copy engine " + Type + ":" + e.getMessage());
			}
			// A round that found rows but lost every claim also ends the thread.
			if (!copied) {
				synchronized (this) {
					runner = null;
				}
				return;
			}
			try {
				Thread.sleep(sleepTime() * 1000L);
			} catch (InterruptedException e) {
				System.out.println("copy engine " + Type + " wakes up");
			}
		}
	}

	private int sleepTime() {
		try {
			// Any failure reading the default site gives 0, so the next round starts without a
			// pause.
			return CmsCache.getDefaultSite().getSleepTime();
		} catch (Exception e) {
			return 0;
		}
	}

	public void setType(int type) {
		Type = type;
	}

	public Thread getRunner() {
		return runner;
	}

	public String getCopyingFileName() {
		return CopyingFileName;
	}
}
