/*
 * Runs one background polling thread. Once a minute it checks channel_transcode, and whenever at
 * least one active record is still waiting it starts the transcode manager. Interrupting the
 * thread cuts the sleep short, so the next check runs at once.
 */
package calberia.cms.video;

import java.sql.ResultSet;

import calberia.cms.base.TableUtil;

/**
 * 检查等待转码的记录(Status2=0，Active=1)，有时启动 TranscodeManager；每分钟检查一次，interrupt 时立即检查.
 */
public class CmsTranscode implements Runnable {

	private Thread runner;

	public synchronized void start() {
		// Later calls find the existing thread and return, so one instance never runs more than
		// one poller.
		if (runner == null) {
			runner = new Thread(this);
			// As a daemon, the poller does not keep the JVM alive on shutdown.
			runner.setDaemon(true);
			runner.start();
		}
	}

	public void run() {
		while (true) {
			try {
				TableUtil tu = new TableUtil();
				// Only whether a waiting record exists matters, so one row is enough.
				ResultSet rs = tu.executeQuery("select id from channel_transcode where Status2=0 and Active=1 limit 1");
				boolean waiting = rs.next();
				tu.closeRs(rs);
				if (waiting) {
					TranscodeManager.getInstance().Start();
				}
			} catch (Exception e) {
				// Errors are logged and the loop goes on, so a failed query does not end polling.
				System.out.println("CmsTranscode:" + e.getMessage());
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				System.out.println("CmsTranscode wakes up");
			}
		}
	}

	/**
	 * Null until start() has run. Callers can interrupt the returned thread to force a check.
	 */
	public Thread getRunner() {
		return runner;
	}
}
