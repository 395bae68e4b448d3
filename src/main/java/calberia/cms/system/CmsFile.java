/*
 * Builds random file names from a prefix, SecureRandom characters and the original extension.
 */
package calberia.cms.system;

import java.security.SecureRandom;

import calberia.cms.util.Util;

public class CmsFile {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/** 新文件名：前缀加 length 个随机字符，保留原扩展名. */
	public String getNewFileName(String fileName, String prefix, int length) {
		StringBuilder name = new StringBuilder(Util.convertNull(prefix));
		for (int i = 0; i < length; i++) {
			name.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		String ext = Util.getFileExt(fileName);
		// E.g. prefix "img", length 3 and "a/photo.JPG" give something like "img4k9.JPG"; a name
		// with no extension gets no dot.
		return ext.length() > 0 ? name + "." + ext : name.toString();
	}
}
