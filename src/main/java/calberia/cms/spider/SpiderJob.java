/*
 * Finds the src values of img tags with a case-insensitive regex and resolves each one against a
 * base URL.
 */
package calberia.cms.spider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpiderJob {

	/**
	 * Accepts quoted or bare values and stops at a quote, whitespace or >, e.g. <IMG class=x
	 * SRC='a/b.png'> gives a/b.png.
	 */
	private static final Pattern IMG = Pattern.compile("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']?([^\"'\\s>]+)",
			Pattern.CASE_INSENSITIVE);

	/** 内容中各个 img 的 src. */
	public static ArrayList<String> getImagesHref(String html) {
		ArrayList<String> list = new ArrayList<String>();
		Matcher m = IMG.matcher(html == null ? "" : html);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	/** img 相对于 base 的绝对地址. */
	public static String getRealImageHref(String img, String base) {
		try {
			return new URL(new URL(base), img).toString();
		} catch (MalformedURLException e) {
			// If the base or the image address cannot be parsed, img is returned unchanged.
			return img;
		}
	}
}
