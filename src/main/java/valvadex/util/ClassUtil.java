package valvadex.util;

import java.io.InputStream;

public class ClassUtil {

	/**
	 * The .class bytes of a loaded class read from its resource, or null when not found.
	 */
	public static byte[] getByteCode(Class c) {
		InputStream in = null;
		try {
			in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
			return in == null ? null : FileUtil.readAll(in);
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(in);
		}
	}
}
