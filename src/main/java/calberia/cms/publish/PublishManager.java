/*
 * Schedules page publishing and file copying through one shared manager, and keeps the same file
 * from being published and copied at once. PublishNow reads due publish_task rows up to the free
 * thread count, marks them Status 2 and starts a Publish2015 for each; PublishDone lowers the
 * count and refills the slot. CopyFileNow does the same with publish_item rows and CopyFile2015,
 * refusing a file whose scheme_filename key is already registered. The waitFor/clearFileName and
 * waitForPublish/waitForCopy pairs block on this object's monitor. The public publish entry points
 * insert PublishTask rows and then call PublishNow.
 */
package calberia.cms.publish;

import java.lang.Thread.State;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.system.Channel;
import calberia.cms.system.ChannelTemplate;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Log;
import calberia.cms.util.Util;

/**
 * Reached only through getInstance, so every caller shares one monitor, and the wait and notify
 * calls below depend on that.
 */
public class PublishManager {
	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static PublishManager instance;
	/**
	 * Both agents are rebuilt by initPublishAgent and started or woken by PublishNow_.
	 */
	private TemplatePublishAgent publishagent1;
	private TemplatePublishAgent publishagent2;
	/**
	 * Built in the constructor; copyfile2 is built only on the first CopyFileNow2 call, so it can
	 * be null, which waitFor checks.
	 */
	private CopyFile_Bak copyfile;
	private CopyFile_Bak copyfile2;
	/**
	 * Set by waitFor with flag 0 and reset to empty by clearFileName(0).
	 */
	private String copyingFileName = "";
	/**
	 * Maps a publishing slot's flag as text to the file it holds; read by waitFor's copy side.
	 */
	public HashMap<String,String> publishingFiles = new HashMap<String,String>();
	/**
	 * Emptied by CopyFileDone once no copy thread is counted, and by clearCopyingFile.
	 */
	public ArrayList<String> copyingfiles = new ArrayList<String>();
	private static ConcurrentHashMap<String,String> publishing_files_2016 = new ConcurrentHashMap<String,String>();
	private static ConcurrentHashMap<String,String> copying_files_2016 = new ConcurrentHashMap<String,String>();
	/**
	 * Holds keys of the form scheme_file, e.g. scheme 3 and file a/b.html give "3_a/b.html";
	 * CopyFileNow adds them and removeCopyingFiles2 takes them out.
	 */
	public ArrayList<String> copying_files2_2016 = new ArrayList<String>();
	public ArrayList<Publish2015> publishing_thread = new ArrayList<Publish2015>();
	/**
	 * Task ids taken by addPublishTask; a Vector so single calls are synchronized even outside
	 * this manager's methods.
	 */
	private Vector<Integer> PublishingTask = new Vector<Integer>();
	/**
	 * Upper bound on CopyFile2015 threads counted by copying_thread_number; the constructor
	 * replaces the default from a parameter.
	 */
	private int max_copy_thread_number = 10;
	private int copying_thread_number = 0;
	/**
	 * Upper bound on Publish2015 threads counted by publishing_thread_number.
	 */
	private int max_publish_thread_number = 3;
	private int publishing_thread_number = 0;

	/**
	 * Synchronized on the class, so two threads calling at once cannot each build a manager.
	 */
	public static synchronized PublishManager getInstance(){
		if(instance==null){
			instance = new PublishManager();
		}
		return instance;
	}
	
	/**
	 * The thread limit comes from the publish_thread_number parameter; any exception while reading
	 * it, such as a missing parameter, leaves the default of 10.
	 */
	private PublishManager() {
		initPublishAgent();
		copyfile = new CopyFile_Bak();
		try{
			max_copy_thread_number = CmsCache.getParameter("publish_thread_number").getIntValue();
		}catch(Exception e){
			max_copy_thread_number = 10;
		}
		System.out.println("publish_thread_number:"+max_copy_thread_number);
	}
	
	/**
	 * A failed lookup of the default site's sleep time gives 0; each call replaces both agents
	 * with new ones.
	 */
	public void initPublishAgent(){
		int SleepTime = 0;
		try {
			SleepTime = CmsCache.getDefaultSite().getSleepTime();
		} catch (Exception e) {
			SleepTime = 0;
		}
		publishagent1 = new TemplatePublishAgent(1,SleepTime);
		publishagent2 = new TemplatePublishAgent(2,SleepTime);
		System.out.println("set sleeptime:"+SleepTime);
	}
	
	/**
	 * Index 1 or 2 selects an agent; any other value gives null.
	 */
	public TemplatePublishAgent getPublishAgent(int index){
		if(index==1){
			return publishagent1;
		}else if(index==2){
			return publishagent2;
		}else{
			return null;
		}
	}
	
	/**
	 * Blocks while a copy of the same file is registered, then records this file as publishing.
	 * Check, wait and record hold this manager's monitor; removeCopyingFile wakes the waiters on
	 * it and each checks again. If no entry exists when this runs, it does not wait at all.
	 */
	public synchronized void waitForPublish(String file){
		while(this.copying_files_2016.get(file)!=null){
			try{
				System.out.println("wait for publish "+file+" begin "+Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
				this.wait();
				System.out.println("wait for publish "+file+" end "+Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			}catch(InterruptedException e){
				System.out.println("wait error:"+e.getMessage());
				e.printStackTrace();
			}
		}
		this.publishing_files_2016.put(file,Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
	}
	
	/**
	 * Wakes the threads waiting on this manager, so those in waitForCopy check again, and drops
	 * the entry. An unknown file is ignored.
	 */
	public synchronized void removePublishingFile(String file){
		String s = this.publishing_files_2016.get(file);
		if(s!=null){
			// Calling notifyAll before the removal is harmless: woken threads can only recheck
			// after this method releases the monitor, when the entry is already gone.
			this.notifyAll();
			publishing_files_2016.remove(file);
		}
	}
	
	/**
	 * Mirror of waitForPublish: blocks while removePublishingFile has not yet cleared the file,
	 * then registers it as copying. An interrupt is printed and the loop checks again, so it does
	 * not end the wait.
	 */
	public synchronized void waitForCopy(String file){
		while(this.publishing_files_2016.get(file)!=null){
			try{
				System.out.println("wait for copy "+file+" begin "+Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
				this.wait();
				System.out.println("wait for copy "+file+" end "+Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
			}catch(InterruptedException e){
				System.out.println("wait copy error:"+e.getMessage());
				e.printStackTrace();
			}
		}
		this.copying_files_2016.put(file,Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
	}
	
	/**
	 * Wakes threads blocked in waitForPublish; a file not registered as copying wakes nobody.
	 */
	public synchronized void removeCopyingFile(String file){
		String s = this.copying_files_2016.get(file);
		if(s!=null){
			this.notifyAll();
			copying_files_2016.remove(file);
		}
	}
	
	/**
	 * Flag 0 is the copy side and records copyingFileName. Any other flag is a publishing slot,
	 * stored under the flag as text, for example 1 becomes "1". Waits on this manager's monitor
	 * (clearFileName wakes it) and checks again after each wake-up, until the file is free. File
	 * names are matched ignoring case, and an empty name never waits.
	 */
	public synchronized void waitFor(String file,int flag){
		if(flag==0){
			if(this.publishingFiles!=null&&this.publishingFiles.size()>0){
			if(file.length()>0){
				// After each wake-up the iterator restarts from the first key, because other
				// threads may have changed the map while the monitor was released; the scan ends
				// only when a full pass finds no match.
				Iterator<String> iterator = publishingFiles.keySet().iterator();
				while(iterator.hasNext()){
					String key = iterator.next();
					String publishingFileName = publishingFiles.get(key);
					if(publishingFileName.equalsIgnoreCase(file)){
						try {
							System.out.println("copy wait,file:"+file);
							this.wait();
							System.out.println("copy wait end,file:"+file);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						iterator = publishingFiles.keySet().iterator();
					}
				}
			}
		}
			this.copyingFileName = file;
		}else{
			// The publish side checks the names the two copy agents report, and only for an agent
			// whose runner thread exists.
			if(this.copyfile.getRunner()!=null){
		    	while(file.length()>0&&this.copyfile.getCopyingFileName().equalsIgnoreCase(file)){
					try {
						System.out.println("publish wait,file:"+file);
						this.wait();
						System.out.println("publish wait end,file:"+file);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if(this.copyfile2!=null&&this.copyfile2.getRunner()!=null){
		    	while(file.length()>0&&this.copyfile2.getCopyingFileName().equalsIgnoreCase(file)){
					try {
						System.out.println("thread 2,publish wait,file:"+file);
						this.wait();
						System.out.println("thread 2,publish wait end,file:"+file);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// A second call with the same flag overwrites that slot's file, e.g. flag 2 stores
			// under "2".
			publishingFiles.put(flag+"",file);
		}
	}

	/**
	 * notifyAll wakes waiters of both kinds; each rechecks its own condition and goes back to
	 * waiting if the file is still busy.
	 */
	public synchronized void clearFileName(int flag){
		if(flag==0){
			this.copyingFileName = "";
		}else{
			publishingFiles.remove(flag+"");
		}
		this.notifyAll();
	}
	
	/**
	 * When neither agent has a thread, the task id list is emptied first, so ids left from earlier
	 * runs do not make addPublishTask refuse them. Each agent is then started if it has no thread,
	 * and woken by interrupt if it is sleeping or waiting; reading getState right after Start
	 * relies on Start having set the runner.
	 */
	public synchronized void PublishNow_(){
		if(publishagent1.getRunner()==null&&publishagent2.getRunner()==null){
			this.removeAllPublishTask();
		}
		if(publishagent1.getRunner()==null){
			publishagent1.Start();
		}
		Thread runner = publishagent1.getRunner();
		if(runner.getState() == State.TIMED_WAITING || runner.getState() == State.WAITING){
			runner.interrupt();
		}
		if(publishagent2.getRunner()==null){
			publishagent2.Start();
		}
		Thread runner2 = publishagent2.getRunner();
		if(runner2.getState() == State.TIMED_WAITING || runner2.getState() == State.WAITING){
			runner2.interrupt();
		}
	}
	
	/**
	 * Returns false for an id already held, so one task id is claimed once until removed.
	 */
	public synchronized boolean addPublishTask(int taskid){
		if(this.PublishingTask.contains(taskid)){
			return false;
		}
		this.PublishingTask.add(taskid);
		return true;
	}
	/**
	 * Boxing with new Integer selects Vector.remove(Object); passing the int would remove by index
	 * instead.
	 */
	public synchronized void removePublishTask(int taskid){
		this.PublishingTask.remove(new Integer(taskid));
	}
	
	public synchronized void removeAllPublishTask(){
		this.PublishingTask.removeAllElements();
	}
	
	/**
	 * Free slots are the limit minus running threads, e.g. limit 3 with 1 running selects at most
	 * 2 rows. Only Status 0 rows whose CanPublishTime has passed by the database clock are read,
	 * oldest id first, and each is marked Status 2 before its thread starts. The result set is
	 * closed in finally even if a start fails.
	 */
	public synchronized void PublishNow() throws MessageException, SQLException {
		System.out.println("max_publish_thread_number:"+max_publish_thread_number+",publishing_thread_number:"+publishing_thread_number);
		if((max_publish_thread_number-publishing_thread_number)>0){
			String Sql = "select * from publish_task where Status=0 and UNIX_TIMESTAMP()>=CanPublishTime order by id limit "+(max_publish_thread_number-publishing_thread_number);
			System.out.println(Sql);
			TableUtil tu = new TableUtil();
			TableUtil tu1 = new TableUtil();
			ResultSet Rs = tu.executeQuery(Sql);
			int id_;
			int channelid;
			int publishtype;
			int ChannelTemplateID;
			try{
				while(Rs.next()){
					id_ = Rs.getInt("id");
					channelid = Rs.getInt("ChannelID");
					publishtype = Rs.getInt("PublishType");
					ChannelTemplateID = Rs.getInt("ChannelTemplateID");
					// Type 1 marks every pending task for the same channel and template as Status 2,
					// so one thread handles the whole group; a row of a group already taken is skipped.
					// Other types mark only their own row.
					if(publishtype==1){
						if(tu1.executeUpdate("update publish_task set Status=2 where Status=0 and ChannelID="+channelid+" and ChannelTemplateID="+ChannelTemplateID)==0)continue;
					}else{
						tu1.executeUpdate("update publish_task set Status=2 where id="+id_);
					}
					System.out.println("begin publish task "+id_);
					Publish2015 p = new Publish2015();
					publishing_thread.add(p);
					p.setPublish_task_id(id_);
					p.Start();
					publishing_thread_number++;
					System.out.println("begin publish item:"+id_+",publishing_thread_number:"+publishing_thread_number);
				}
			}finally{
				tu.closeRs(Rs);
			}
		}
		
	}
	
	/**
	 * Lowers the running count and refills the freed slot; errors from PublishNow are printed, not
	 * passed on.
	 */
	public synchronized void PublishDone(){
		publishing_thread_number--;
		System.out.println("down publish item publishing_thread_number:"+publishing_thread_number);
		try {
			PublishNow();
		} catch (MessageException e) {
			System.out.println("publishdown "+e.getMessage());
			e.printStackTrace();
		} catch (SQLException e) {
			System.out.println("publishdown "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless the config's active flag is "1". A row whose key is new is registered,
	 * set to Status 3 and given a thread; a row whose key is already copying is set to Status 1
	 * with UsedTime 0 and no thread. Two rows for the same file in one batch therefore split: the
	 * first starts, the second is set back.
	 */
	public synchronized void CopyFileNow() throws MessageException, SQLException {
		if(!CmsCache.getConfig().getActive().equals("1")){
			return;
		}
		System.out.println("max_copy_thread_number:"+max_copy_thread_number+",copying_thread_number:"+copying_thread_number);
		if((max_copy_thread_number-copying_thread_number)>0){
			String Sql = "select * from publish_item where Status in (0,2) and UNIX_TIMESTAMP()>=CanCopyTime order by id limit "+(max_copy_thread_number-copying_thread_number);
			TableUtil tu = new TableUtil();
			TableUtil tu1 = new TableUtil();
			ResultSet Rs = tu.executeQuery(Sql);
			int id_;
			int publishscheme;
			String FileName;
			CopyFile2015 cf;
			try{
				while(Rs.next()){
					id_ = Rs.getInt("id");
					publishscheme = Rs.getInt("PublishScheme");
					FileName = Util.ClearPath(tu.convertNull(Rs.getString("FileName")));
					if(!checkCopyingFile(publishscheme+"_"+FileName)){
						copying_files2_2016.add(publishscheme+"_"+FileName);
						tu1.executeUpdate("update publish_item set Status=3 where id="+id_);
						cf = new CopyFile2015();
						cf.setPublish_item_id(id_);
						cf.Start();
						copying_thread_number++;
						System.out.println("begin publish item:"+id_+",copying_thread_number:"+copying_thread_number);
					}else{
						tu1.executeUpdate("update publish_item set Status=1,UsedTime=0 where id="+id_);
					}
				}
			}finally{
				tu.closeRs(Rs);
			}
		}
	}
	
	/**
	 * Once the count falls to 0, copyingfiles is emptied before the next batch is read.
	 */
	public synchronized void CopyFileDone() throws MessageException, SQLException{
		copying_thread_number--;
		System.out.println("down publish item copying_thread_number:"+copying_thread_number);
		if(copying_thread_number==0){
			copyingfiles.clear();
		}
		CopyFileNow();
	}
	
	/**
	 * Starts or wakes copy engine 1 the same way PublishNow_ handles the agents, then always goes
	 * on to engine 2.
	 */
	public synchronized void CopyFileNow_() {
		System.out.println("copy file engine 1 start.");
		if(copyfile==null){
			copyfile = new CopyFile_Bak();
		}
		if(copyfile.getRunner()==null){
			copyfile.Start();
		}
		Thread runner = copyfile.getRunner();
		if(runner.getState() == State.TIMED_WAITING || runner.getState() == State.WAITING){
			System.out.println("copy file state:"+runner.getState());
			runner.interrupt();
		}
		
		CopyFileNow2();
	}
	
	/**
	 * The second engine gets type 2 when it is first built.
	 */
	public synchronized void CopyFileNow2() {
		System.out.println("copy file engine 2 start.");
		if(copyfile2==null){
			copyfile2 = new CopyFile_Bak();
			copyfile2.setType(2);
		}
		if(copyfile2.getRunner()==null){
			copyfile2.Start();
		}
		Thread runner2 = copyfile2.getRunner();
		if(runner2.getState() == State.TIMED_WAITING || runner2.getState() == State.WAITING){
			System.out.println("copy file 2 state:"+runner2.getState());
			runner2.interrupt();
		}
	}
	/**
	 * Queues a type 0 task with no channel or item, then runs PublishNow.
	 */
	public void FilePublish(int userid) throws MessageException, SQLException{
		AddFilePublish(userid);
		PublishNow();
	}
	
	public void AddFilePublish(int userid) throws MessageException, SQLException{
		AddPublishTask(0,0,0,userid,0);
	}
	
	/**
	 * The log action depends on the flags: 206 for both, 204 for subchannels only, 205 for all
	 * items only, 203 for neither. Subchannels are queued only when their type is 0, 1 or 4, while
	 * the channel itself is queued last whatever its type.
	 */
	public void ChannelPublish(int channelid,int includesubchannel,int userid,int PublishAllItems) throws MessageException, SQLException{
		Channel channel = CmsCache.getChannel(channelid);
		//记录日志
		int action = 203;
		if(includesubchannel==1&&PublishAllItems==1){
			action = 206;
		}else if(includesubchannel==1){
			action = 204;
		}else if(PublishAllItems==1){
			action = 205;
		}
		new Log().ChannelLog(action,channelid,userid,channel.getSiteID());
		if(includesubchannel==1){
			ArrayList<Integer> arraylist = channel.listAllSubChannelIDs();
			for(int j=0;j<arraylist.size();j++){
				int id_ = arraylist.get(j);
				Channel ch = CmsCache.getChannel(id_);
				if(ch.getType()==1||ch.getType()==0||ch.getType()==4){
					AddChannelPublish(id_,userid,PublishAllItems);
				}
			}
		}
		AddChannelPublish(channelid,userid,PublishAllItems);
		PublishNow();
	}

	/**
	 * Type 1 is queued when getChannelTemplates(2) returns any template, type 9 otherwise.
	 */
	public void AddChannelPublish(int channelid,int userid,int PublishAllItems) throws MessageException, SQLException{
		Channel channel = CmsCache.getChannel(channelid);
		ArrayList<ChannelTemplate> templatefiles = channel.getChannelTemplates(2);
		//如果有文章模板
		if(templatefiles.size()>0){
			AddPublishTask(1,channelid,0,userid,PublishAllItems);
		}else{
			AddPublishTask(9,channelid,0,userid,PublishAllItems);
		}
	}
	
	/**
	 * Only inserts the row; nothing is published until PublishNow picks it up.
	 */
	public void AddPublishTask(int publishtype,int channelid,int itemid,int userid,int PublishAllItems) throws MessageException, SQLException{
		PublishTask task = new PublishTask();
		task.setPublishType(publishtype);
		task.setChannelID(channelid);
		task.setItemID(itemid);
		task.setUserID(userid);
		task.setPublishAllItems(PublishAllItems);
		task.Add();
	}
	
	/**
	 * Queues one type 1 task per active template of type 1 or 3, carrying the template id and its
	 * CanPublishTime, then repeats for the parent while the channel's type is 1; it stops at the
	 * first channel of another type.
	 */
	public void PublishChannelAndUp(int channelid,int userid) throws MessageException, SQLException{
		Channel channel = CmsCache.getChannel(channelid);
		ArrayList<ChannelTemplate> tfs = channel.getChannelTemplates();
		for(int i=0;i<tfs.size();i++){
			ChannelTemplate ct = tfs.get(i);
			if(ct.getActive()==1&&(ct.getTemplateType()==1||ct.getTemplateType()==3)){
				PublishTask task = new PublishTask();
				task.setPublishType(1);
				task.setChannelID(channelid);
				task.setItemID(0);
				task.setUserID(userid);
				task.setPublishAllItems(0);
				task.setChannelTemplateID(ct.getId());
				task.setCanPublishTime(ct.getCanPublishTime());
				task.Add();
			}
		}
		if(channel.getType()==1){
			PublishChannelAndUp(channel.getParent(),userid);
		}
	}
	
	/**
	 * Queues the channel and its ancestors, then each mirror channel and its ancestors, and runs
	 * PublishNow once for all of them.
	 */
	public void DocumentPublish(int channelid,int userid) throws MessageException, SQLException{
		PublishChannelAndUp(channelid,userid);
		Channel ch = CmsCache.getChannel(channelid);
		if(ch.hasMirrorChannel()){
			ArrayList<Integer> arraylist = ch.getMirrorChannelIDs();
			for(int i=0;i<arraylist.size();i++){
				int chid = arraylist.get(i);
				PublishChannelAndUp(chid,userid);
			}
		}
		PublishNow();
	}
	/**
	 * 发布内容页及所在栏目（含镜像栏目）的页面
	 * @param channelid
	 * @param itemid
	 * @param userid
	 * @throws MessageException
	 * @throws SQLException
	 */
	public void DocumentPublish(int channelid,int itemid,int userid) throws MessageException, SQLException{
		// The type 8 document task is inserted before the channel tasks, so with ids ascending,
		// PublishNow's order by id reaches it first.
		AddDocumentPublish(channelid,itemid,userid);
		PublishChannelAndUp(channelid,userid);
		Channel ch = CmsCache.getChannel(channelid);
		if(ch.hasMirrorChannel()){
			ArrayList<Integer> arraylist = ch.getMirrorChannelIDs();
			for(int i=0;i<arraylist.size();i++){
				int chid = arraylist.get(i);
				AddDocumentPublish(chid,itemid,userid);
				PublishChannelAndUp(chid,userid);
			}
		}
		PublishNow();
	}
	/**
	 * 只发布内容页
	 * @param channelid
	 * @param itemid
	 * @param userid
	 * @throws MessageException
	 * @throws SQLException
	 */
	public void OnlyDocumentPublish(int channelid,int itemid,int userid) throws MessageException, SQLException{
		AddDocumentPublish(channelid,itemid,userid);
		PublishNow();
	}
	
	public void AddDocumentPublish(int channelid,int itemid,int userid) throws MessageException, SQLException {
		AddPublishTask(8,channelid,itemid,userid,0);
	}
	
	/**
	 * Queues only this channel and its ancestors: no mirror channels and no type 8 task.
	 */
	public void DeleteDocumentPublish(int channelid,int userid) throws MessageException, SQLException{
		PublishChannelAndUp(channelid,userid);
		PublishNow();
	}
	
	public void setCopyfile(CopyFile_Bak copyfile) {
		this.copyfile = copyfile;
	}

	public CopyFile_Bak getCopyfile() {
		return copyfile;
	}

	public void setCopyingFileName(String copyingFileName) {
		this.copyingFileName = copyingFileName;
	}

	public String getCopyingFileName() {
		return copyingFileName;
	}

	public void setCopyfile2(CopyFile_Bak copyfile) {
		this.copyfile2 = copyfile;
	}

	public CopyFile_Bak getCopyfile2() {
		return copyfile2;
	}
	
	public void addPublishArray(){
		
	}
	
	public int getMax_copy_thread_number() {
		return max_copy_thread_number;
	}

	/**
	 * Takes effect at the next CopyFileNow; running threads are not stopped.
	 */
	public void setMax_copy_thread_number(int max_copy_thread_number) {
		this.max_copy_thread_number = max_copy_thread_number;
	}

	public int getCopying_thread_number() {
		return copying_thread_number;
	}

	public void setCopying_thread_number(int copying_thread_number) {
		this.copying_thread_number = copying_thread_number;
	}

	/**
	 * Exact, case-sensitive comparison, unlike waitFor, which ignores case.
	 */
	public synchronized boolean checkCopyingFile(String file){
		for(int i=0;i<copying_files2_2016.size();i++){
			String s = copying_files2_2016.get(i);
			if(s.equals(file)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first matching entry; an unknown key changes nothing.
	 */
	public synchronized void removeCopyingFiles2(String file) {
		for(int i=0;i<copying_files2_2016.size();i++){
			String s = copying_files2_2016.get(i);
			if(s.equals(file)){
				System.out.println("remove copyingfile "+file+","+copying_files2_2016.size());
				copying_files2_2016.remove(i);
				return;
			}
		}
	}
	
	public synchronized void clearCopyingFile(){
		copyingfiles.clear();
	}
	
	/**
	 * Synchronized, so statements sent through here run one at a time with the other locked
	 * methods of this manager.
	 */
	public synchronized void executeUpdate(String sql) throws MessageException, SQLException {
		TableUtil tu = new TableUtil();
		tu.executeUpdate(sql);
	} 
	
	public int getMax_publish_thread_number() {
		return max_publish_thread_number;
	}

	/**
	 * Read at the next PublishNow; a limit at or below the running count, e.g. 2 with 3 running,
	 * starts nothing until enough threads finish.
	 */
	public void setMax_publish_thread_number(int max_publish_thread_number) {
		this.max_publish_thread_number = max_publish_thread_number;
	}

	public int getPublishing_thread_number() {
		return publishing_thread_number;
	}

	public void setPublishing_thread_number(int publishing_thread_number) {
		this.publishing_thread_number = publishing_thread_number;
	}
	
	
}
