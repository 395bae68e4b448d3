/*
 * One-shot thread for a single publish task. It runs the task with index 0, then calls
 * CopyFileNow, and calls PublishDone after success or failure.
 */
package calberia.cms.publish;

/**
 * 执行一个发布任务的线程：写出页面，开始复制，然后告诉 PublishManager 本线程结束.
 */
public class Publish2015 implements Runnable {

	/**
	 * Must be set before Start.
	 */
	private int publish_task_id;

	public void Start() {
		new Thread(this).start();
	}

	public void run() {
		PublishManager pm = PublishManager.getInstance();
		try {
			new Publish().runTask(publish_task_id, 0);
			pm.CopyFileNow();
		} catch (Exception e) {
			System.out.println("publish task " + publish_task_id + ":" + e.getMessage());
			e.printStackTrace(System.out);
		} finally {
			pm.PublishDone();
		}
	}

	public void setPublish_task_id(int publish_task_id) {
		this.publish_task_id = publish_task_id;
	}
}
