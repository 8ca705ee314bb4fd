package cn.renberia.rmb.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads settings from properties files on the classpath; rmb-client.properties is the client's
 * own.
 */
public class ConfigUtil {

	private static final String CLIENT_CONFIG_FILE = "rmb-client.properties";

	private static Properties clientConfig = null;

	/**
	 * Null when the key, or the whole file, is missing.
	 */
	public static synchronized String getStringByKey(String key) {
		if (clientConfig == null) {
			clientConfig = load(CLIENT_CONFIG_FILE);
		}
		return clientConfig.getProperty(key);
	}

	public static String getStringByKeyFromClassPath(String key, String file) {
		return load(file).getProperty(key);
	}

	private static Properties load(String file) {
		Properties properties = new Properties();
		InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(file);
		if (in == null) {
			return properties;
		}
		try {
			properties.load(in);
		} catch (IOException e) {
			System.err.println("Can not read " + file + ":" + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to release
			}
		}
		return properties;
	}
}
