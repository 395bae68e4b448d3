/*
 * Old publish loop. Each round lists the ids of due waiting tasks, claims each one first in
 * PublishManager.addPublishTask and then by changing Status from 0 to 2, and runs it through
 * Publish.runTask with this agent's index.
 */
package calberia.cms.publish;

import java.sql.ResultSet;
import java.util.ArrayList;

import calberia.cms.base.TableUtil;

/**
 * 旧发布引擎：每轮执行所有到时的等待任务(用 addPublishTask 认领)，两轮之间休眠 SleepTime 秒，没有任务时结束.
 */
public class TemplatePublishAgent implements Runnable {

	/**
	 * Passed to runTask. A nonzero value makes it use waitFor, while 0 would make it use
	 * waitForPublish.
	 */
	private int index;
	private int SleepTime;
	private Thread runner;

	public TemplatePublishAgent(int index, int sleepTime) {
		this.index = index;
		this.SleepTime = sleepTime;
	}

	public synchronized void Start() {
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	public void run() {
		PublishManager pm = PublishManager.getInstance();
		while (true) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			try {
				TableUtil tu = new TableUtil();
				ResultSet rs = tu.executeQuery("select id from publish_task where Status=0 and "
						+ "UNIX_TIMESTAMP()>=CanPublishTime order by id");
				while (rs.next()) {
					ids.add(rs.getInt("id"));
				}
				// The ids are collected and the result set closed before any task runs, so no
				// query connection is held while publishing.
				tu.closeRs(rs);
				for (int id : ids) {
					if (pm.addPublishTask(id)) {
						try {
							// An update count of 0 means the task left Status 0 in the meantime.
							// removePublishTask still runs in either case.
							if (tu.executeUpdate("update publish_task set Status=2 where id=? and Status=0", id) > 0) {
								new Publish().runTask(id, index);
							}
						} finally {
							pm.removePublishTask(id);
						}
					}
				}
			} catch (Exception e) {
				System.out.println("publish agent " + index + ":" + e.getMessage());
			}
			// The thread ends only after a round that found no due task or whose query failed. A
			// round whose tasks were all taken by others still sleeps and repeats.
			if (ids.isEmpty()) {
				synchronized (this) {
					runner = null;
				}
				return;
			}
			try {
				Thread.sleep(SleepTime * 1000L);
			} catch (InterruptedException e) {
				System.out.println("publish agent " + index + " wakes up");
			}
		}
	}

	public Thread getRunner() {
		return runner;
	}
}
