/*
 * Loads the settings once, either from the file named by the system property calberia.cms.config
 * or else from cms.properties on the classpath.
 */
package calberia.cms.system;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 系统设置：类路径中的 cms.properties，或系统属性 calberia.cms.config 指定的文件.
 */
public class Config {

	private static Properties settings;

	/**
	 * Synchronized so that concurrent first calls read the file only once; a read failure throws
	 * and leaves settings null, so the next call tries again.
	 */
	public static synchronized Properties getSettings() {
		if (settings == null) {
			Properties p = new Properties();
			String file = System.getProperty("calberia.cms.config");
			try (InputStream in = file != null ? new FileInputStream(file)
					: Config.class.getResourceAsStream("/cms.properties")) {
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read the settings: " + e.getMessage(), e);
			}
			settings = p;
		}
		return settings;
	}

	public String getActive() {
		return getSettings().getProperty("Active", "");
	}
}
