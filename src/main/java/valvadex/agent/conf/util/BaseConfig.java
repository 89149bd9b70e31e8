package valvadex.agent.conf.util;

import java.util.Properties;

/**
 * Base settings fetched from the confbase server, merged under valvadex.conf. filetime changes
 * whenever the base changes, which makes Configure reload.
 */
public class BaseConfig {

	/**
	 * Milliseconds from currentTimeMillis, and 0 until a base is first fetched.
	 */
	public static volatile long filetime = 0;
	public static volatile Properties property = null;

	/**
	 * A key set in the file wins over the same key in the base.
	 */
	public static Properties create(Properties fileProps) {
		Properties p = new Properties();
		// Reads the volatile once, so a concurrent update cannot swap the base partway through the
		// copy.
		Properties base = property;
		if (base != null) {
			p.putAll(base);
		}
		p.putAll(fileProps);
		return p;
	}
}
