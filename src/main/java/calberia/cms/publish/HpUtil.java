package calberia.cms.publish;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.json.JSONException;

import calberia.cms.base.MessageException;

import org.apache.http.client.ClientProtocolException;

public class HpUtil {
	/**
	 * These static fields are shared process-wide with no synchronization, so a value written by
	 * one thread is seen by every caller.
	 */
	public static int transcode_channelid;
	public static String TenantName;
	public static String CredentialsUserName;
	public static String CredentialsPassword;
	public static String TokenUrl;

	/**
	 * Constructing an instance always throws java.lang.Error, so callers can only use the static
	 * members.
	 */
	public HpUtil() {
		throw new Error("Unresolved compilation problems: \n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe import org.apache.http cannot be resolved\n\tThe method createContainer(String, String, String, String, String) from the type HpUtil refers to the missing type ClientProtocolException\n\tClientProtocolException cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tHttpHost cannot be resolved to a type\n\tHttpHost cannot be resolved to a type\n\tHttpGet cannot be resolved to a type\n\tHttpGet cannot be resolved to a type\n\tHttpResponse cannot be resolved to a type\n\tHttpEntity cannot be resolved to a type\n\tHeader cannot be resolved to a type\n\tEntityUtils cannot be resolved\n\tHttpPut cannot be resolved to a type\n\tHttpPut cannot be resolved to a type\n\tFileEntity cannot be resolved to a type\n\tFileEntity cannot be resolved to a type\n\tHttpPut cannot be resolved to a type\n\tHttpPut cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tParseException cannot be resolved to a type\n\tHttpsUtil cannot be resolved\n");
	}

	/**
	 * Every call throws java.lang.Error rather than returning false. Error is not a subclass of
	 * Exception, so a caller's catch (Exception e) will not stop it from propagating.
	 */
	public static boolean copy(PublishScheme publishScheme, String sourcePath,
			String targetPathTemplate, String contentid) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * This method throws Error on every call, so the checked exceptions it declares are never
	 * actually raised.
	 */
	private static boolean startVideoSend(String TokenUrl, String fileName,
			String to) throws JSONException, MessageException,
			KeyManagementException, NoSuchAlgorithmException, IOException,
			SQLException {
		throw new Error("Unresolved compilation problem: \n");
	}

	private static void initCloudSend(PublishScheme parent)
			throws MessageException, SQLException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * This method throws Error before any request is sent, so it never returns true or false.
	 */
	private static boolean sendOneVideo(String baseUrl, String token,
			String container, String to, String filename)
			throws KeyManagementException, NoSuchAlgorithmException,
			IOException, JSONException {
		throw new Error("Unresolved compilation problem: \n\tThe method createContainer(String, String, String, String, String) from the type HpUtil refers to the missing type ClientProtocolException\n");
	}

	/**
	 * The declared ClientProtocolException is never thrown here. Every call ends in Error instead.
	 */
	private static void createContainer(String baseUrl, String token,
			String container, String to, String filename)
			throws ClientProtocolException {
		throw new Error("Unresolved compilation problems: \n\tClientProtocolException cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tHttpHost cannot be resolved to a type\n\tHttpHost cannot be resolved to a type\n\tHttpGet cannot be resolved to a type\n\tHttpGet cannot be resolved to a type\n\tHttpResponse cannot be resolved to a type\n\tHttpEntity cannot be resolved to a type\n\tHeader cannot be resolved to a type\n\tEntityUtils cannot be resolved\n\tHttpPut cannot be resolved to a type\n\tHttpPut cannot be resolved to a type\n\tFileEntity cannot be resolved to a type\n\tFileEntity cannot be resolved to a type\n\tHttpPut cannot be resolved to a type\n\tHttpPut cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tDefaultHttpClient cannot be resolved to a type\n\tParseException cannot be resolved to a type\n");
	}

	private static String getSwiftObject(String baseUrl, String token,
			String container, String bucket) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private static String getContainer(String baseUrl, String token,
			String container) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Callers must handle the declared IOException and key exceptions, but every call ends in
	 * Error before any network access.
	 */
	public static String getHPMsg() throws KeyManagementException,
			NoSuchAlgorithmException, IOException {
		throw new Error("Unresolved compilation problem: \n\tHttpsUtil cannot be resolved\n");
	}

	/**
	 * This method always throws Error, whether execute is true or false, and it never returns a
	 * string.
	 */
	public static String cmd(String command, boolean execute) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * This method throws Error for every path, including null or empty ones, so it never reports
	 * whether a file exists.
	 */
	public static boolean checkFileExist(String filePath) {
		throw new Error("Unresolved compilation problem: \n");
	}

}
