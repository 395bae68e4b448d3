/*
 * Runs one transcode job for a single channel_transcode row on its own thread. On the first pass,
 * run reads the row. If no duration is stored yet, duration_capture probes the source with ffmpeg,
 * saves the duration and captures keyframe images into the configured image channel. transcode_api
 * then asks the assigned server's HTTP endpoint to transcode. Later passes poll Status2 through
 * check_need_transcode every 20 seconds until it leaves 1. Finally the agent lowers usedNumber on
 * the Server it shares with AgentController; transcode_itemid and server must be set before Start.
 */
package calberia.cms.video;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

import calberia.cms.base.MessageException;
import calberia.cms.base.TableUtil;
import calberia.cms.publish.Publish;
import calberia.cms.publish.PublishManager;
import calberia.cms.system.Channel;
import calberia.cms.system.CmsCache;
import calberia.cms.system.Document;
import calberia.cms.system.ItemUtil;
import calberia.cms.system.Log;
import calberia.cms.system.Site;
import calberia.cms.util.FileUtil;
import calberia.cms.util.TideJson;
import calberia.cms.util.Util;

public class TranscodeAgent implements Runnable{
	private int SleepTime;
	private Thread runner;
	private long threadid = 0;
    private long start_time = 0;
    private int transcode_itemid = 0;
    private Server server =null;
    private int action = 0;//0 -初始值(不做操作)  1-获取源片的时长和元数据 2-转码处理
    
    /**
     * The runner null check keeps a second Start call from launching another thread while runner
     * is set.
     */
    public void Start(){
		if (runner == null){
        	runner = new Thread(this);
        	this.setStart_time(System.currentTimeMillis());
        	runner.start ();
    		threadid = runner.getId();
    		System.out.println("TranscodeAgent#"+threadid+" Start");
    	}
		
	}
    
    public void run(){
    	Thread thisThread = Thread.currentThread();
    	// server is dereferenced straight away, so setServer must have been called before Start.
    	System.out.println("使用的线程："+thisThread.getId()+","+server.getUsedNumber()+","+server.getId());
    	// False on the first pass so the row is processed exactly once; after that it stays true
    	// while polling continues.
    	boolean needtranscode = false;//转码完成之前循环获取其状态，转码完成之后需要跳出while循环
    	while(true){
    		// Starts true so a row that already has a duration goes straight to the API call and
    		// the status check.
    		boolean duration_capture = true;
    		try{
    			TableUtil tu = new TableUtil();
    			String Sql = "";
				Sql = "select * from channel_transcode where id="+transcode_itemid+" limit 1";
				ResultSet Rs = tu.executeQuery(Sql);
				try{
					// On polling passes needtranscode is true, so Rs.next is never called and the
					// else branch clears runner. runner is also cleared when no row matches the
					// id.
					if(!needtranscode && Rs.next()){
						int id = Rs.getInt("id");
						int gid = Rs.getInt("Parent");
						String video_source = tu.convertNull(Rs.getString("video_source"));
						String video_source_folder = tu.convertNull(Rs.getString("video_source_folder"));
						int duration_ = Rs.getInt("duration");
					
						System.out.println("transcode_itemid:"+transcode_itemid+",gid:"+gid+",duration:"+duration_);
					
						// A stored duration of 0 means the source was not probed yet. Probing
						// comes first, so a failed probe sets Status 3 and the API call is
						// skipped.
						if(duration_==0){//还没有时长时先获取时长并截图
							//调用获取时长方法，如果失败则返回
							duration_capture = duration_capture(id, gid, video_source_folder, video_source);
							System.out.println("duration_capture:"+duration_capture);
						}
						if(duration_capture){
							//执行转码
							transcode_api(id);
						}
					}else{
						//没有对应的转码记录，清空runner
						runner = null;
					}
				}finally{
					tu.closeRs(Rs);
				}
			}catch(MessageException e){
				e.printStackTrace(System.out);
			}catch(SQLException e){
				e.printStackTrace(System.out);
			}
    		// When capture failed the row is already marked failed, so polling is skipped and the
    		// loop ends after one pass.
    		if(duration_capture){
    			needtranscode = check_need_transcode();
    		}else{
    			needtranscode = false;
    		}
    		System.out.println("needtranscode:"+needtranscode+","+transcode_itemid);
			try {
				//判断当前线程是否需要循环(现在是根据数据库中的转码状态来的)，如果需要在睡眠20秒中再执行
				if(needtranscode){
					// An interrupt cuts this wait short, and the next pass polls the status again
					// straight away.
					Thread.sleep(20000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
			}
			//不再处于转码中时退出循环，表示当前线程的任务已经结束
			if(!needtranscode){
				break;
			}
    	}
		// Pairs with the increment in AgentController, both locked on the same Server object; it
		// runs once the loop has ended, whatever the job's outcome.
		synchronized(server){server.setUsedNumber(server.getUsedNumber()-1);}
		System.out.println("转码结束,itemid:"+transcode_itemid+",threadid:"+thisThread.getId()+",usednumber:"+server.getUsedNumber()+",serverid:"+server.getId());
		System.out.println("usednumber:"+TranscodeManager.getServer(server.getId()).getUsedNumber());
    }
    
    /**
     * Returns false after marking the transcode row failed (Status 3) when sys_video, ffmpeg or
     * the duration is missing; in those cases the parent document gid is marked failed too.
     * Returns true once the duration is saved, even if individual frame captures fail. Order:
     * config checks, duration probe, duration update, photo config, optional external photo,
     * keyframe loop.
     */
    public boolean duration_capture(int id, int gid, String video_source_folder, String video_source) throws MessageException, SQLException{
    	TideJson t = CmsCache.getParameter("sys_video").getJson();
		// sys_video supplies the ffmpeg path, the global source_folder, the photo size and the
		// frame count.
		if(t==null){
			//系统参数中未配置时标记为转码失败
			VideoUtil.updateStatus(id, 3, "没有在系统参数中配置sys_video");
			VideoUtil.updateStatus(gid, 3);
			return false;
		}
		String ffmpeg = t.getString("ffmpeg");
		System.out.println("ffmpeg:"+ffmpeg);
		String source_folder = t.getString("source_folder");
		if(ffmpeg==null || ffmpeg.length()==0){
			VideoUtil.updateStatus(id, 3, "没有配置sys_video中的ffmpeg");
			VideoUtil.updateStatus(gid, 3);
			return false;
		}
		Document doc = CmsCache.getDocument(gid);
		boolean set_photo = false;
		// Decided before any update here, so only a document that had no Photo takes its first
		// captured frame as its image.
		if(doc.getValue("Photo").length()==0){
			set_photo = true;
		}
		TableUtil tu = new TableUtil();
		String video_sourcefolder = "";
		// A folder set on the row takes precedence over the global sys_video source_folder; the
		// file name is appended directly after it.
		if(video_source_folder.length()>0){//指定源片目录时
			video_sourcefolder = video_source_folder;
		}else{//没有指定源片目录时使用全局源片目录
			video_sourcefolder = source_folder;
		}
		//源视频全路径，包括完整的根目录和源文件名
		String video_source_full = Util.ClearPath(video_sourcefolder+video_source);
		//获取时长
		int duration = VideoUtil.getDuration(ffmpeg, video_source_full);
		// getDuration returning 0 is treated as a failed probe.
		if(duration==0){
			VideoUtil.updateStatus(id, 3, "获取时长失败，请查看系统日志");
			VideoUtil.updateStatus(gid, 3);
			return false;
		}
		//更新转码表中的时长
		tu.executeUpdate("update channel_transcode set duration="+duration+" where id="+id);
		TideJson photo_config = CmsCache.getParameter("sys_config_photo").getJson();
		// Only the transcode row is marked failed here, not the parent document, and the duration
		// saved just above stays in place.
		if(photo_config==null){
			VideoUtil.updateStatus(id, 3, "图片及图片库没有配置");
			return false;
		}
		// channelid picks the image channel; its site folder, external URL and image folder decide
		// where frames are written and how they are addressed.
		int sys_channelid_image = photo_config.getInt("channelid");
		
		Channel channel_image = CmsCache.getChannel(sys_channelid_image);
		Site site_image = channel_image.getSite();
		String SiteUrl = site_image.getExternalUrl();
		String Path = channel_image.getRealImageFolder();
		String filename = Util.getFileName(video_source);
		String fileext = Util.getFileExt(filename);
		//捕捉图片的尺寸
		int photo_height = t.getInt("photo_height");
		int photo_width = t.getInt("photo_width");
		String photo_size = "";
		if(photo_height>0 && photo_width>0){
			photo_size = photo_height+"x"+photo_width;
		}
		
		//是否使用外部传过来的图片
		boolean use_photo_source = false;
		String photo_source = doc.getValue("photo_source");
		// photo_source holds a remote image location on the document; it is downloaded and then
		// used in place of a captured frame.
		if(photo_source.length()>0){
			String path_image = channel_image.getRealImageFolder();
			//获取图片名
			String photo_source_filename = Util.getFileName(photo_source); 
			
			// With any size configured, the stored name points to the compressed copy, e.g. a.jpg
			// becomes a_m.jpg. Only names containing ".jpg" change.
			String photo_source_filename_ = (photo_height>0 || photo_width>0) ? photo_source_filename.replace(".jpg", "_m.jpg") : photo_source_filename;
			//图片下载之后的全路径，包括完整的根目录和图片文件名
			String imagefile_full = Util.ClearPath(site_image.getSiteFolder()+"/"+path_image+"/"+photo_source_filename);
			// The target built from the remote file name must resolve inside the image folder.
			// Otherwise nothing is downloaded and use_photo_source stays false.
			if(isInsideFolder(Util.ClearPath(site_image.getSiteFolder()+"/"+path_image), imagefile_full)){
				Util.downloadFile(photo_source, imagefile_full);
				System.out.println("download image:"+photo_source+","+imagefile_full);
				//数据库里视频对应的图片路径：地址+站点+图片路径+图片名称
				String newfilefullname = Util.ClearPath(SiteUrl+"/"+path_image+"/"+photo_source_filename_);
				if(photo_height>0 || photo_width>0){//需要压缩   
					FileUtil.compressImage2IM(imagefile_full, imagefile_full.replace(".jpg", "_m.jpg"), photo_width, photo_height, 0);
				}
				
				//更新当前视频文档的图片
				HashMap map2 = new HashMap();
				map2.put("Photo", newfilefullname);
				// The document's current Status is passed back so the update does not change it.
				map2.put("Status", doc.getStatus()+"");
				ItemUtil.updateItem(doc.getChannel().getId(), map2, gid, 0);
				use_photo_source = true;
				//生成静态文件
				Publish publish =new Publish();
				// The image is queued for publishing, and CopyFileNow runs the copy straight away.
				publish.InsertToBePublished(Util.ClearPath("/"+path_image+"/"+photo_source_filename_), site_image.getSiteFolder(),channel_image.getSite());
				PublishManager.getInstance().CopyFileNow();
			}else{
				System.out.println("invalid image file name:"+photo_source);
			}
		}
		
		//捕捉图片帧数
		int photo_number = t.getInt("photo_number");
		// At least one frame is always captured.
		if(photo_number<1){
			photo_number = 1;
		}
		
		//捕捉间隔
		int interval = duration/photo_number;
		System.out.println("duration:"+duration+",photo_number:"+photo_number+",num:"+interval);
		// Frames are spaced evenly across the video. With duration 100 and photo_number 4,
		// interval is 25 and seconds are 25, 50, 75 and 100. With duration 3 and photo_number 5,
		// interval is 0, so every frame is taken at second 0.
		for(int m=0;m<photo_number;m++){
			//捕捉帧的位置
			int second = interval*(m+1);
			// Keeps the last frame inside the video: 100 becomes 99 in the example above.
			if(second>=duration){
				second = duration-1;
			}
			String vms_photo = doc.getValue("Photo");//第一个关键帧的图片
			vms_photo = Util.getFileName(vms_photo);
			//当前关键帧图片名称
			String onlyfilename = vms_photo.replace("_0.jpg", "_"+m+".jpg");
			// If the document image name ends in _0.jpg, frame names follow it, e.g. v_0.jpg gives
			// v_2.jpg for m=2. Otherwise they come from the source name, e.g. clip.mp4 gives
			// clip_2.jpg.
			if(!vms_photo.endsWith("_0.jpg")){
				//文档图片为空或不是第一个关键帧时,按原始视频命名方式获取key
				onlyfilename = filename.replace("."+fileext, "_"+m+".jpg");
			}
			System.out.println("onlyfilename:"+onlyfilename);
			
			//网站下路径
			String imagefile = Util.ClearPath(Path+"/"+onlyfilename);//图片相对路径
			
			//文件系统目录(生成关键帧文件目录)
			String imagefile_full = site_image.getSiteFolder()+imagefile.replace(".jpg", ".big.jpg");//生成关键帧图片时路径
			// With a size configured, ffmpeg writes clip_0.big.jpg and compression writes the
			// final clip_0.jpg. With no size, the capture goes straight to the final path.
			if(photo_height==0&&photo_width==0){
				imagefile_full = site_image.getSiteFolder()+imagefile;
			}
			String newfilefullname = Util.ClearPath(SiteUrl+imagefile);//同步数据库时图片的路径，用于显示
			String photo_file = site_image.getSiteFolder()+imagefile;//压缩成小图之后的图片路径
			System.out.println("ddd:"+duration+","+imagefile_full);
			System.out.println("capture begin,"+second);
			boolean captured = VideoUtil.CaptureImage(ffmpeg, video_source_full, imagefile_full, second+"", "");
			System.out.println("photo_height:"+photo_height);
			// Compression runs whether or not the capture succeeded.
			if(photo_height>0 || photo_width>0){//需要压缩
				System.out.println("compress begin");
				FileUtil.compressImage2IM(imagefile_full, photo_file, photo_width, photo_height, 0);
				System.out.println("compress end");
			}
			if(captured){
				// Frame 0 becomes the document image only when the document had no Photo and no
				// external photo was used. The document stores the relative path, while gallery
				// items get the full URL.
				if(m==0 && set_photo && !use_photo_source){
					//如果第一帧，更新为文档图.如果不是,插入图片库图集.(photo库)
					HashMap map2 = new HashMap();
					map2.put("Photo", imagefile);//相对路径
					map2.put("Status", doc.getStatus()+"");
					ItemUtil.updateItem(doc.getChannel().getId(), map2, gid, 0);
				}
				
				//关键帧图片加入图片库
				HashMap map = new HashMap();
				map.put("Title", "");
				map.put("Status", "1");
				map.put("Photo", newfilefullname);
				map.put("Parent", gid+"");
				// Every captured frame becomes an item in the image channel, with the video
				// document as its Parent.
				ItemUtil.addItemGetGlobalID(sys_channelid_image, map);
				Publish publish =new Publish();
				publish.InsertToBePublished(imagefile, site_image.getSiteFolder(),channel_image.getSite());
				PublishManager.getInstance().CopyFileNow();
			}
		}
    	return true;
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Appending
     * the separator stops /a/img from matching /a/img2/x. Any IOException gives false.
     */
    private static boolean isInsideFolder(String folder, String file){
    	try{
    		String base = new File(folder).getCanonicalPath();
    		String target = new File(file).getCanonicalPath();
    		if(!base.endsWith(File.separator)){
    			base = base + File.separator;
    		}
    		return target.startsWith(base);
    	}catch(IOException e){
    		return false;
    	}
    }
    
    /**
     * Sends a GET to the server's api_transcode.jsp with the row id and server id, then reads the
     * response to the end. The outcome of the transcode is learned later from Status2. A failed
     * connection sets Status2=3 with a reason and writes a system log entry, so
     * check_need_transcode returns false and the agent finishes.
     */
    public void transcode_api(int id) throws MessageException, SQLException{
    	String http_url = server.getUrl()+"/video/api_transcode.jsp?id="+id+"&serverid="+server.getId();
		String content = "";
		String sCurrentLine = "";
		InputStream in = null;
		TableUtil tu2 = new TableUtil();
		try {
			URL l_url = new URL(http_url);
			HttpURLConnection con = (HttpURLConnection) l_url.openConnection();
			// This static setter changes the redirect default for every HttpURLConnection created
			// afterwards in the JVM.
			HttpURLConnection.setFollowRedirects(true);
			// A connect or read timeout after 60 seconds throws an IOException and takes the
			// failure branch below.
			con.setConnectTimeout(60000);
			con.setReadTimeout(60000);
			con.setInstanceFollowRedirects(true);
			con.connect();
			in = con.getInputStream();
			BufferedReader l_reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
			while ((sCurrentLine = l_reader.readLine()) != null) {
				content = content + sCurrentLine + "\r\n";
			}
		} catch (MalformedURLException e) {
			System.out.println("cann't connect "+http_url+","+content);
			
			String reason = "无法连接地址："+http_url;
			tu2.executeUpdate("update channel_transcode set Status2=3,reason='"+tu2.SQLQuote(reason)+"' where id="+id);
			Log.SystemLog("转码服务端", "无法连接转码客户端接口："+http_url);
		} catch (IOException e) {
			System.out.println("cann't connect "+http_url);
			
			String reason = "无法连接地址："+http_url;
			tu2.executeUpdate("update channel_transcode set Status2=3,reason='"+tu2.SQLQuote(reason)+"' where id="+id);
			Log.SystemLog("转码服务端", "无法连接转码客户端接口："+http_url);
		}finally{
			// in stays null when the connection failed before a stream was opened.
			if (in != null){
				IOUtils.closeQuietly(in);
			}
		}
    }
    
    //查询转码状态，仍为转码中(Status2=1)时返回true
	public boolean check_need_transcode(){
		// A missing row or a database error gives false, which ends the agent's loop. The result
		// set is closed on both row paths.
		try {
			TableUtil tu2 = new TableUtil();
			String sql = "select * from channel_transcode where id="+transcode_itemid+" limit 1";
			ResultSet Rs = tu2.executeQuery(sql);
			if(Rs.next()){
				int Status2 = Rs.getInt("Status2");
				tu2.closeRs(Rs);
				if (Status2 ==1){
					return true;
				}else{
					return false;
				}
			}
			tu2.closeRs(Rs);
		} catch (MessageException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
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
