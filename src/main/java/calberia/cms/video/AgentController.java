/*
 * Drives the transcode queue on its own thread. Each pass takes at most one pending, active
 * channel_transcode row (Status2=0), hands it to an idle server from TranscodeManager, marks it in
 * progress and starts a TranscodeAgent for it. The loop waits 5 seconds between passes. It stops
 * after a pass that finds no pending row, or at once when no server is free. The Server's
 * usedNumber is shared with the agents: it is raised here and lowered by the agent when its job
 * ends.
 */
package calberia.cms.video;

import java.sql.ResultSet;
import java.sql.SQLException;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.system.Log;

public class AgentController implements Runnable{
	private int SleepTime;
	private Thread runner;
	private long threadid = 0;
    private long start_time = 0;
    private int transcode_itemid = 0;
    private Server server =null;
    private int action = 0;//0 -初始值(不做操作)  1-获取源片的时长和元数据 2-转码处理
    
	public void Start(){
		// The runner null check means repeated Start calls launch only one thread; threadid is
		// read after the thread has started.
		if (runner == null){
        	runner = new Thread(this);
        	this.setStart_time(System.currentTimeMillis());
        	runner.start ();
    		threadid = runner.getId();
    		System.out.println("TranscodeAgent#"+threadid+" Start");
    	}
		
	}
	
	public void run(){
		boolean hastask = false;
		while(true){
			System.out.println("agentcontroller run ");
			//获取需要转码的文件(转码模块状态为0)  ,pending  0  -  pending   1 doing  2 - do success 3- do faild;转码状态 0- 等待转码 1- 转码中 2- 转码成功 3-转码失败
			try{
				TableUtil tu = new TableUtil();
				TableUtil tu2 = new TableUtil();
				String Sql = "";
				// Reset on every pass; it stays false when the query returns no row, and that ends
				// the loop after the sleep.
				hastask = false;
				//查询转码状态为等待的转码任务
				Sql = "select id from channel_transcode where Status2=0 and Active=1 order by OrderNumber asc limit 1";
				// With limit 1 the while body runs at most once per pass, on the row with the
				// lowest OrderNumber.
				ResultSet Rs = tu.executeQuery(Sql);
				try{
					while(Rs.next()){
						hastask = true;
						int id = Rs.getInt("id");
						//获取一台未使用的转码服务器
						Server server = TranscodeManager.getUnusedServer();
						// An id of 0 or less means no idle server. The return ends the thread
						// without sleeping and leaves the row at Status2=0; the finally block
						// still closes the result set.
						if(server.getId()<=0){
							Log.SystemLog("转码服务端", "转码服务未开启.");
							return;
						}
						System.out.println("空闲转码服务器:"+server.getName()+",转码文件编号:"+id);
						// Action 2 selects transcoding, per the field comment; the agent also
						// needs the row id and server before Start.
						TranscodeAgent ta = new TranscodeAgent();
						ta.setTranscode_itemid(id);
						ta.setServer(server);
						ta.setAction(2);
						//更新转码表中转码状态status2=1为转码中
						tu2.executeUpdate("update channel_transcode set Status2=1 where id="+id);
						//更新当前服务器的使用量加一
						synchronized(server){server.setUsedNumber(server.getUsedNumber()+1);}
						// The row was already moved to Status2=1, so the next poll cannot select
						// it again; the agent lowers usedNumber when it finishes.
						ta.Start();
					}
				}finally{
					tu.closeRs(Rs);
				}
			}catch(MessageException e){
				e.printStackTrace();
			}catch(SQLException e){
				e.printStackTrace();
			}
			// A fixed 5-second pause between polls; an interrupt is only printed, and the loop
			// then goes on.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//查询到的结果为空，说明没由转码任务需要处理，结束agentcontroller线程
			if(!hastask){
				break;
			}
		}
		System.out.println("agentcontroller end,没有需要转码的任务");
	}

	public int getSleepTime() {
		return SleepTime;
	}

	public void setSleepTime(int sleepTime) {
		SleepTime = sleepTime;
	}

	public Thread getRunner() {
		return runner;
	}

	public void setRunner(Thread runner) {
		this.runner = runner;
	}

	public void setStart_time(long start_time) {
		this.start_time = start_time;
	}

	public long getStart_time() {
		return start_time;
	}

	public int getTranscode_itemid() {
		return transcode_itemid;
	}

	public void setTranscode_itemid(int transcode_itemid) {
		this.transcode_itemid = transcode_itemid;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
	
	
}
