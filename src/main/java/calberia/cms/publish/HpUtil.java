/*
 * Uploads a local file to an object store for a publish scheme, authenticating with a tenant name
 * and username/password against a token URL. copy first copies the scheme's credentials into
 * static fields, which getHPMsg reads, so initCloudSend must run before any token request, and
 * calls for different schemes share and overwrite that state. startVideoSend takes the token and
 * the object-store public URL from the JSON response and splits the target path into a container
 * and an object name. createContainer checks the container, creates it on 404, then PUTs the file.
 * cmd and checkFileExist are standalone helpers.
 */
package calberia.cms.publish;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calberia.cms.base.MessageException;
import calberia.cms.util.Util;

import org.apache.http.client.ClientProtocolException;

public class HpUtil {
	/**
	 * These static fields are written by initCloudSend on every copy and read by getHPMsg, so
	 * concurrent copies for different schemes can mix credentials.
	 */
	public static int transcode_channelid;
	public static String TenantName;
	public static String CredentialsUserName;
	public static String CredentialsPassword;
	public static String TokenUrl;

	public HpUtil() {
	}

	/** 把一个文件传到发布方案的对象存储：目标为 DestFolder/targetPathTemplate，第一段是容器，其余是对象名. */
	public static boolean copy(PublishScheme publishScheme, String sourcePath,
			String targetPathTemplate, String contentid) {
		try {
			initCloudSend(publishScheme);
			if (!checkFileExist(sourcePath)) {
				System.out.println("HpUtil.copy: no file " + sourcePath);
				return false;
			}
			// Leading slashes are stripped so the first path segment is the container; for example
			// "/videos/a/b.mp4" becomes container "videos" and object "a/b.mp4".
			String to = Util.ClearPath(publishScheme.getDestFolder() + "/" + targetPathTemplate).replaceAll("^/+", "");
			return startVideoSend(TokenUrl, sourcePath, to);
		} catch (Exception e) {
			System.out.println("HpUtil.copy " + sourcePath + ":" + e.getMessage());
			// Any failure, including a JSON or HTTP error thrown below, ends as false rather than
			// an exception.
			return false;
		}
	}

	private static boolean startVideoSend(String TokenUrl, String fileName,
			String to) throws JSONException, MessageException,
			KeyManagementException, NoSuchAlgorithmException, IOException,
			SQLException {
		// The token id and the service catalog both come from the "access" object of the token
		// response.
		JSONObject access = new JSONObject(getHPMsg()).getJSONObject("access");
		String token = access.getJSONObject("token").getString("id");
		String baseUrl = "";
		JSONArray catalog = access.getJSONArray("serviceCatalog");
		// The loop does not stop at a match, so with several "object-store" entries the last one's
		// first endpoint wins.
		for (int i = 0; i < catalog.length(); i++) {
			if (catalog.getJSONObject(i).getString("type").equals("object-store")) {
				baseUrl = catalog.getJSONObject(i).getJSONArray("endpoints").getJSONObject(0).getString("publicURL");
			}
		}
		if (baseUrl.equals("")) {
			throw new MessageException("no object-store from " + TokenUrl);
		}
		// With no "/" in the path, indexOf returns -1 and substring throws, which copy turns into
		// false.
		int i = to.indexOf("/");
		return sendOneVideo(baseUrl, token, to.substring(0, i), to.substring(i + 1), fileName);
	}

	private static void initCloudSend(PublishScheme parent)
			throws MessageException, SQLException {
		TenantName = parent.getTenantName();
		CredentialsUserName = parent.getCredentialsUserName();
		CredentialsPassword = parent.getCredentialsPassword();
		TokenUrl = parent.getTokenUrl();
		transcode_channelid = parent.getTranscodeChannelID();
	}

	private static boolean sendOneVideo(String baseUrl, String token,
			String container, String to, String filename)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, JSONException {
		try {
			// Only ClientProtocolException is mapped to false here; JSON and other errors
			// propagate to copy.
			createContainer(baseUrl, token, container, to, filename);
			return true;
		} catch (ClientProtocolException e) {
			System.out.println("send " + filename + ":" + e.getMessage());
			return false;
		}
	}

	/** 容器不存在时先建容器，再把文件 PUT 为对象 to. */
	private static void createContainer(String baseUrl, String token,
			String container, String to, String filename)
			throws ClientProtocolException {
		int status;
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpGet get = new HttpGet(baseUrl + "/" + container);
			get.setHeader("X-Auth-Token", token);
			HttpResponse response = client.execute(get);
			// Each response body is consumed so the same client connection can be reused for the
			// next request.
			EntityUtils.consume(response.getEntity());
			// Only a 404 creates the container; any other status goes straight to the object
			// upload.
			if (response.getStatusLine().getStatusCode() == 404) {
				HttpPut put = new HttpPut(baseUrl + "/" + container);
				put.setHeader("X-Auth-Token", token);
				EntityUtils.consume(client.execute(put).getEntity());
			}
			HttpPut put = new HttpPut(baseUrl + "/" + container + "/" + to);
			put.setHeader("X-Auth-Token", token);
			put.setEntity(new FileEntity(new File(filename)));
			response = client.execute(put);
			EntityUtils.consume(response.getEntity());
			// The status is kept so it can be checked after the client has been closed.
			status = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			throw new ClientProtocolException(e);
		}
		// Only 201 counts as a stored object; 200 or 202 are still reported as failures.
		if (status != 201) {
			throw new ClientProtocolException("PUT " + container + "/" + to + ": " + status);
		}
	}

	private static String getSwiftObject(String baseUrl, String token,
			String container, String bucket) {
		return get(baseUrl + "/" + container + "/" + bucket, token);
	}

	private static String getContainer(String baseUrl, String token,
			String container) {
		return get(baseUrl + "/" + container, token);
	}

	/** GET 一个地址的正文，失败时为 "". */
	private static String get(String url, String token) {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpGet get = new HttpGet(url);
			get.setHeader("X-Auth-Token", token);
			HttpResponse response = client.execute(get);
			String text = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The body is always read, but any status other than 200 yields "" like an I/O error
			// does.
			return response.getStatusLine().getStatusCode() == 200 ? text : "";
		} catch (IOException e) {
			System.out.println("GET " + url + ":" + e.getMessage());
			return "";
		}
	}

	/** 用 TenantName 和帐号密码向 TokenUrl 要 token，返回应答的 JSON 文本. */
	public static String getHPMsg() throws KeyManagementException,
			NoSuchAlgorithmException, IOException {
		// The request body has the shape
		// {"auth":{"tenantName":…,"passwordCredentials":{"username":…,"password":…}}}.
		JSONObject credentials = new JSONObject().put("username", CredentialsUserName).put("password", CredentialsPassword);
		JSONObject auth = new JSONObject().put("tenantName", TenantName).put("passwordCredentials", credentials);
		return HttpsUtil.post(TokenUrl, new JSONObject().put("auth", auth).toString());
	}

	/** execute 为 true 时用 shell 执行命令并返回它的输出，否则返回命令本身. */
	public static String cmd(String command, boolean execute) {
		if (!execute) {
			return command;
		}
		try {
			// The command runs through "sh -c" with stderr merged into stdout, so the returned
			// text holds both streams.
			Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
			// Output is read fully before waitFor, so a process writing a lot cannot block on a
			// full pipe; the exit code is ignored.
			String output = new String(process.getInputStream().readAllBytes());
			process.waitFor();
			return output;
		} catch (IOException | InterruptedException e) {
			System.out.println("cmd " + command + ":" + e.getMessage());
			return "";
		}
	}

	public static boolean checkFileExist(String filePath) {
		// This is also true for directories, not just regular files.
		return new File(filePath).exists();
	}

}
