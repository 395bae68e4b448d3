/*
 * Static helpers used across the CMS for null-safe string and number conversion, list splitting,
 * paths, dates, JSON, HTTP fetches and AES. Most of them catch errors and return "", 0, false or
 * an empty array, printing to the console when an exception occurred.
 */
package calberia.cms.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	/** AES 加密，返回密文的 Base64. */
	public static String AES_Encrypt(String key, String transformation, String text) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			// The key's UTF-8 bytes become the AES key, so they must be 16, 24 or 32 bytes long;
			// any failure is printed and returns "".
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			System.out.println("AES_Encrypt:" + e.getMessage());
			return "";
		}
	}

	/** 合并重复的斜杠，保留协议后的 "//". */
	public static String ClearPath(String path) {
		if (path == null) {
			return "";
		}
		return path.replaceAll("(?<!:)/{2,}", "/");
	}

	public static String FormatTimeStamp(String format, long time) {
		if (time == 0) {
			return "";
		}
		if (format == null || format.length() == 0) {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		// time is in Unix seconds, hence the multiplication by 1000.
		return new SimpleDateFormat(format).format(new Date(time * 1000));
	}

	public static String JSQuote(String s) {
		// Backslashes are escaped first so that the backslashes added for quotes and line breaks
		// are not doubled again.
		return convertNull(s).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r")
				.replace("\n", "\\n");
	}

	public static String[] StringToArray(String s, String sep) {
		if (s == null || s.length() == 0) {
			return new String[0];
		}
		ArrayList<String> list = new ArrayList<String>();
		// sep is matched literally and empty items are dropped, so "1,,2," gives ["1","2"], and
		// null or "" gives an empty array.
		for (String item : s.split(Pattern.quote(sep))) {
			if (item.length() > 0) {
				list.add(item);
			}
		}
		return list.toArray(new String[0]);
	}

	public static int[] StringToIntArray(String s, String sep) {
		String[] items = StringToArray(s, sep);
		int[] ids = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			// Items that do not parse become 0, so "a,3" gives [0,3].
			ids[i] = parseInt(items[i]);
		}
		return ids;
	}

	public static String connectHttpUrl(String url) {
		return connectHttpUrl(url, "utf-8");
	}

	/** 读取地址的内容；无法连接时返回 "". */
	public static String connectHttpUrl(String url, String charset) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// Connecting times out after 10 seconds and reading after 30.
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toString(charset);
			}
		} catch (IOException e) {
			String address = url.replaceAll("\\?.*", ""); // 不输出参数(如 token)
			// String.valueOf guards against a null message, and any copy of the full URL inside
			// the message is replaced by its form without parameters.
			System.out.println("connectHttpUrl " + address + ":" + String.valueOf(e.getMessage()).replace(url, address));
			return "";
		}
	}

	public static String convertNull(String s) {
		return s == null ? "" : s;
	}

	public static boolean downloadFile(String url, String file) {
		try (InputStream in = new URL(url).openStream()) {
			File f = new File(file);
			// Missing parent folders are created first, then any existing file is overwritten.
			f.getParentFile().mkdirs();
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			System.out.println("downloadFile " + url + ":" + e.getMessage());
			return false;
		}
	}

	public static String getCurrentDate(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	public static String getFileExt(String name) {
		// Only the last path segment is searched, so "a.b/c" gives "" and "x.tar.gz" gives "gz".
		String filename = getFileName(name);
		int index = filename.lastIndexOf(".");
		return index == -1 ? "" : filename.substring(index + 1);
	}

	public static String getFileName(String path) {
		path = convertNull(path);
		// Cuts after the last "/" or "\", whichever comes later; with neither, the maximum is -1
		// and the whole string is returned.
		return path.substring(Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\")) + 1);
	}

	public static String getParameter(HttpServletRequest request, String name) {
		return convertNull(request.getParameter(name));
	}

	public static int getIntParameter(HttpServletRequest request, String name) {
		return parseInt(request.getParameter(name));
	}

	public static String getParameter(HashMap map, String name) {
		Object value = map.get(name);
		return value == null ? "" : value.toString();
	}

	public static int getIntParameter(HashMap map, String name) {
		return parseInt(getParameter(map, name));
	}

	public static JSONObject getJson(String s) throws JSONException {
		return new JSONObject(s);
	}

	public static int parseInt(String s) {
		try {
			// Surrounding whitespace is trimmed; null, "", text like "12a" and values outside the
			// int range all give 0.
			return Integer.parseInt(convertNull(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float parseFloat(String s) {
		try {
			// Same as parseInt: null or unparsable text gives 0.
			return Float.parseFloat(convertNull(s).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
