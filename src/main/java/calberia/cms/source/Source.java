/*
 * Copies items from a configured cloud source into a local channel. RecommendToChannel fetches an
 * item's JSON from the cloud, passes each content page through downloadImage, and adds the result
 * as a new item. downloadImage saves each jpg, png, bmp or gif image that the HTML references into
 * an image folder, points the HTML at the local copy, and queues the file for publishing. Both
 * methods read the sys_config_photo parameter. A positive channelid there sends the images to that
 * channel's site instead of the target channel's site.
 */
package calberia.cms.source;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calberia.cms.base.MessageException;
import calberia.cms.publish.Publish;
import calberia.cms.publish.PublishManager;
import calberia.cms.spider.SpiderJob;
import calberia.cms.system.Channel;
import calberia.cms.system.CmsCache;
import calberia.cms.system.CmsFile;
import calberia.cms.system.ItemUtil;
import calberia.cms.system.Log;
import calberia.cms.system.Site;
import calberia.cms.util.FileUtil;
import calberia.cms.util.TideJson;
import calberia.cms.util.Util;

///////////////////////////////////////////////////////
/////云资源处理
////////////////////////////////////////////////////////////
public class Source {

	/**
	 * Returns a map whose status is "1" once every fetched item has been added. The status is "0",
	 * with a message, when no cloud URL is set or the response cannot be read as the expected
	 * JSON.
	 */
	public static HashMap<String, String> RecommendToChannel(int source_channelid,
			String source_itemid, int channelid, int userid)
			throws MessageException, SQLException {
		HashMap<String, String> map = new HashMap<String, String>();
		String cloud_url = CmsCache.getParameterValue("sys_cloud_source");
		if (cloud_url.length() == 0) {
			map.put("status", "0");
			map.put("message", "没有配置云资源地址");
			return map;
		}
		TideJson photo_config = CmsCache.getParameter("sys_config_photo")
				.getJson();
		int sys_channelid_image = photo_config.getInt("channelid");
		Channel channel = CmsCache.getChannel(channelid);
		String sitefolder = channel.getSite().getSiteFolder();
		// With a dedicated image channel the image links start with that channel's site's external
		// URL and the files lie in that site's folder.
		String imghref = "";
		if (sys_channelid_image > 0) {
			Site site = CmsCache.getChannel(sys_channelid_image).getSite();
			sitefolder = site.getSiteFolder();
			imghref = site.getExternalUrl();
		}
		// The URL is built by appending getitem.jsp straight onto cloud_url, so the configured
		// value has to end where a file name can follow. Only the item id needs encoding, because
		// the channel id is an int.
		String getitem_url = cloud_url + "getitem.jsp?channelid="
				+ source_channelid + "&itemid=" + encodeQueryValue(source_itemid);
		System.out.println("getitem_url:" + getitem_url);
		String result;
		try {
			result = Util.connectHttpUrl(getitem_url, "utf-8");
			JSONObject json = Util.getJson(result);
			String cloud_site_url = json.getString("SiteUrl");
			JSONArray items = json.getJSONArray("items");
			// A response may carry several items, and each one becomes its own local item with the
			// given user recorded.
			for (int j = 0; j < items.length(); j++) {
				JSONObject item = items.getJSONObject(j);
				String title = item.getString("Title");
				String photo = "";
				JSONArray contents = item.getJSONArray("Contents");
				HashMap<String, String> item_map = new HashMap<String, String>();
				item_map.put("Title", title);
				item_map.put("PublishDate", item.getString("PublishDate"));
				item_map.put("Summary", item.getString("Summary"));
				item_map.put("User", userid + "");
				item_map.put("TotalPage", contents.length() + "");
				for (int i = 0; i < contents.length(); i++) {
					JSONObject content_item = contents.getJSONObject(i);
					String content = content_item.getString("Content");
					// Links are rewritten before storing, so the stored HTML refers to the local
					// image copies.
					content = downloadImage(channelid, content, cloud_site_url);
					// Page 0 becomes Content, and page i is stored as "Content$"+(i+1), the 1-based
					// page number that addItem_ reads. TotalPage is the number of pages.
					if (i == 0) {
						item_map.put("Content", content);
						ArrayList<String> array = SpiderJob.getImagesHref(content);
						for (int k = 0; k < array.size(); k++) {
							String img = array.get(k);
							if (k == 0 && img.startsWith(imghref)) {
								String file = sitefolder + img.substring(imghref.length());
								int index = img.lastIndexOf(".");
								if (index != -1) {
									String newimg = img.substring(0, index)
											+ "_thumb."
											+ img.substring(index + 1);
									String newfile = sitefolder + newimg.substring(imghref.length());
									// If compressImage2IM returns false, photo stays "" and the
									// item is stored without a picture.
									if (FileUtil.compressImage2IM(file,
											newfile, 320, 0, 1)) {
										photo = newimg;
									}
								}
							}
						}
					} else {
						item_map.put("Content$" + (i + 1), content);
					}
				}
				item_map.put("Photo", photo);
				ItemUtil.addItemGetNull(channelid, item_map);
			}
			map.put("status", "1");
			return map;
		} catch (JSONException e) {
			Log.SystemLog("云资源采用", e.getMessage());
			map.put("status", "0");
			map.put("message", "没有配置云资源地址");
		}
		return map;
	}

	/**
	 * Returns the content with each image that was copied successfully pointing at its new
	 * location.
	 */
	public static String downloadImage(int channelid, String content,
			String cloud_site_url) throws MessageException, SQLException {
		TideJson photo_config = CmsCache.getParameter("sys_config_photo")
				.getJson();
		int sys_channelid_image = photo_config.getInt("channelid");
		String imghref = "";
		int channelid_ = channelid;
		if (sys_channelid_image > 0) {
			channelid_ = sys_channelid_image;
		}
		Channel channel = CmsCache.getChannel(channelid_);
		Site site = channel.getSite();
		String sitefolder = site.getSiteFolder();
		// The image folder is created when it is missing, so the FileOutputStream below can open
		// files in it.
		String folder = sitefolder + "/" + channel.getRealImageFolder();
		System.out.println("img folder:" + folder);
		if (sys_channelid_image > 0) {
			imghref = site.getExternalUrl();
		}
		File file = new File(folder);
		if (!file.exists()) {
			file.mkdirs();
		}
		CmsFile cmsfile = new CmsFile();
		ArrayList<String> array = SpiderJob.getImagesHref(content);
		for (int i = 0; i < array.size(); i++) {
			String img = array.get(i);
			System.out.println("img1:" + img);
			String ext = Util.getFileExt(img);
			if (!ext.equalsIgnoreCase("jpg") && !ext.equalsIgnoreCase("png")
					&& !ext.equalsIgnoreCase("bmp")
					&& !ext.equalsIgnoreCase("gif")) {
				// 不是图片
				continue;
			}
			// Only a backslash counts as a separator here, so an href that uses forward slashes is
			// passed whole to getNewFileName.
			String FileName = img.substring(img.lastIndexOf("\\") + 1,
					img.length());
			String NewFileName = cmsfile.getNewFileName(FileName, "", 8);
			// The two paths start out the same. imgpath stays site-relative for publishing, while
			// newimgurl gets the external URL prefix when an image channel is set.
			String imgpath = Util.ClearPath(channel.getRealImageFolder() + "/"
					+ NewFileName);
			String newimgurl = Util.ClearPath(channel.getRealImageFolder() + "/"
					+ NewFileName);
			if (sys_channelid_image > 0) {
				newimgurl = site.getExternalUrl() + newimgurl;
			}
			// The href from the HTML is combined with the cloud site URL to give the address to
			// download from.
			String imgurl = SpiderJob.getRealImageHref(img, cloud_site_url);
			System.out.println("real img href:" + imgurl);
			try {
				URL url = new URL(imgurl);
				URLConnection con = url.openConnection();
				byte[] bs = new byte[1024];
				// 1K的数据缓冲
				int len;
				// 读取到的数据长度
				// 完毕或出错时都关闭所有链接
				try (InputStream is = con.getInputStream();
						OutputStream os = new FileOutputStream(folder + "/"
								+ NewFileName)) {
					System.out.println("save img:" + folder + "/" + NewFileName);
					// 开始读取
					while ((len = is.read(bs)) != -1) {
						os.write(bs, 0, len);
					}
				}
				// The link is replaced only after the copy finishes. If an exception is caught
				// below, the old href stays in the content and the loop moves on. String.replace
				// changes every occurrence of that href.
				content = content.replace(img, newimgurl);
				Publish publish = new Publish();
				publish.InsertToBePublished(imgpath, sitefolder, site);
				// Each image is queued and copied right away, and FilePublish runs once after the
				// loop.
				PublishManager.getInstance().CopyFileNow();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		PublishManager publishmanager = PublishManager.getInstance();
		publishmanager.FilePublish(0);
		return content;
	}

	/**
	 * String.valueOf turns null into the text "null". UTF-8 is always supported, so the checked
	 * exception is rethrown unchecked.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
