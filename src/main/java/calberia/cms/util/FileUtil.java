/*
 * Resizes an image by running ImageMagick's convert as an external process.
 */
package calberia.cms.util;

import java.io.File;

public class FileUtil {

	/**
	 * 用 ImageMagick 的 convert 把图片缩放到 width x height（为 0 的一边按比例），成功时返回 true.
	 */
	public static boolean compressImage2IM(String src, String dest, int width, int height, int flag) {
		// E.g. width 200 and height 0 give "200x", so only the width is set; if both are 0 the
		// size is "x".
		String size = (width > 0 ? width + "" : "") + "x" + (height > 0 ? height + "" : "");
		try {
			new File(dest).getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder("convert", src, "-resize", size, dest).inheritIO().start();
			// Success needs exit code 0 and a dest file that exists afterwards.
			return p.waitFor() == 0 && new File(dest).exists();
		} catch (Exception e) {
			System.out.println("compressImage2IM:" + e.getMessage());
			return false;
		}
	}
}
