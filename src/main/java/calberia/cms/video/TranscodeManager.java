/*
 * Coordinates video transcoding with a lazily created singleton that loads active transcode
 * servers from the database into a static map keyed by server id. If those servers report any
 * capacity, it then starts an AgentController runner thread. Static helpers share that map to look
 * up or lazily add a server, pick one with free slots, and sum total and used thread counts.
 * Requesting a transcode only sets Status2 to 0 on each listed channel_transcode row.
 */
package calberia.cms.video;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.system.Log;
import calberia.cms.util.Util;

public class TranscodeManager {
	/**
	 * Created on the first getInstance call and cleared by destory, after which the next
	 * getInstance builds a new manager and reloads the servers.
	 */
	private static TranscodeManager instance = null;

	public static synchronized TranscodeManager getInstance() {
		if (TranscodeManager.instance == null) {
			TranscodeManager.instance = new TranscodeManager();	
		}
		return TranscodeManager.instance;
	}
	
	private AgentController controller;
	private int running_thread_num = 0;

	/**
	 * Static and shared across instances; InitServer clears and refills it, while getServer may
	 * add servers the query did not return.
	 */
	private static ConcurrentHashMap<Integer, Server> servers = new ConcurrentHashMap<>();
	
	private TranscodeManager(){
		InitServer();
		controller = new AgentController();
		
		// Start runs only when at least one server is loaded and their combined thread count is
		// nonzero; otherwise only a system log entry is written.
		if(servers.size() > 0) {
			if(getTotalThreadNumber() == 0){
				Log.SystemLog("转码", "转码服务器可用线程为0.");
			} else{
				Start();
			}
		} else {
			Log.SystemLog("转码服务端", "没有配置转码服务器或者转码服务未开启.");
		}
	}

	/**
	 * Makes sure a runner thread exists and is active. It starts one if none exists and interrupts
	 * it if it is waiting. If the runner has terminated, it discards the controller and calls
	 * itself again with a fresh one.
	 */
	public synchronized void Start(){
		if(controller.getRunner() == null){
			controller.Start();
		}
		Thread runner = controller.getRunner();
		System.out.println("transcode state:" + runner.getState());
		if(runner.getState() == Thread.State.TIMED_WAITING || runner.getState() == Thread.State.WAITING)
		{
			// wake the sleeping runner so it picks up new work
			runner.interrupt();
		}
		if(runner.getState() == Thread.State.TERMINATED)
		{
			// the runner has finished; replace the controller and start again
			controller.setRunner(null);
			controller = new AgentController();
			this.Start();
		}
	}
	
	public int getRunning_thread_num() {
		return running_thread_num;
	}

	public void setRunning_thread_num(int running_thread_num) {
		this.running_thread_num = running_thread_num;
	}

	/**
	 * Each comma-separated id goes through Util.parseInt before being put into the SQL; nothing
	 * happens when itemid yields no ids.
	 */
	public void transcode(String itemid) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		String[] ids = Util.StringToArray(itemid,",");
		if(ids != null && ids.length > 0){
			for(int i=0; i< ids.length; i++){
				int id_ = Util.parseInt(ids[i]);
				tu.executeUpdate("update channel_transcode set Status2=0 where id=" + id_);
			}
			return ;
		}
	}
	public static synchronized void InitServer(){
		String sql="select id,Url from transcode_server where status = 0";
		TableUtil tu = null;
		ResultSet Rs;
		try {
			tu = new TableUtil();
			// Cleared before the query runs, so a database error leaves no servers loaded.
			servers.clear();
			Rs = tu.executeQuery(sql);
			try{
				while(Rs.next()){
					int id=Rs.getInt("id");
					Server server = new Server(id);
					servers.put(id, server);
				}
			}finally{
				tu.closeRs(Rs);
			}
		} catch (MessageException e) {
			e.printStackTrace();
			System.out.println("InitServer:"+e.getMessage());
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("InitServer:"+e.getMessage());
		}
	}
	
	/**
	 * Unknown ids are built on demand and cached; if building one throws, null is returned and
	 * nothing is cached.
	 */
	public static synchronized Server getServer(int serverid){
		Server server = servers.get(serverid);
		if(server == null){
			try {
				server = new Server(serverid);
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return null;
			}
			servers.put(serverid, server);
		}
		return server;
	}
	
	public static synchronized Server getUnusedServer() throws SQLException, MessageException{
		
		if(servers.size() > 0)
		{
			for( Iterator<Map.Entry<Integer, Server>> iter = servers.entrySet().iterator(); iter.hasNext() ; )
			{
				Map.Entry<Integer, Server> entry = iter.next();
				Server s = entry.getValue();
				// Returns the first server, in map iteration order, whose used count is below its
				// capacity.
				if( s.getUsedNumber() < s.getNumber() )
					return s;
			}
		}
		// When no server has a free slot, a Server from the no-argument constructor is returned
		// instead of null.
		return new Server();
		
	}
	
	public static synchronized int getTotalThreadNumber()
	{
		// For example, two servers with capacities 4 and 2 give 6, and an empty map gives 0.
		int n = 0;
		if(servers.size() > 0)
		{
			for( Iterator<Map.Entry<Integer, Server>> iter = servers.entrySet().iterator(); iter.hasNext() ; )
			{
				Map.Entry<Integer, Server> entry = iter.next();
				Server s = entry.getValue();
				n += s.getNumber();				
			}
			return n;
		}
		return n;
	}
	
	public static synchronized int getUsedThreadNumber()
	{
		int n = 0;
		if(servers.size() > 0)
		{
			for( Iterator<Map.Entry<Integer, Server>> iter = servers.entrySet().iterator(); iter.hasNext() ; )
			{
				Map.Entry<Integer, Server> entry = iter.next();
				Server s = entry.getValue();
				n += s.getUsedNumber();				
			}
			return n;
		}
		return n;
	}
	
	public static synchronized void destory(){
		// Only drops the singleton reference; the static server map and any running controller
		// thread stay as they are.
		if(instance != null){
			instance = null;
		}
	}
}
