package valvadex.util;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * Finds where a class was loaded from by its own .class resource, which works for classes on the
 * boot class path too: the jar holding it, or the class directory when it is not in a jar.
 */
public class JarUtil {

	public static String getJarFileName(Class<?> c) {
		File f = getCodeRoot(c);
		return f == null ? null : f.getAbsolutePath();
	}

	/**
	 * The directory of the jar, or the class directory itself.
	 */
	public static String getJarLocation(Class<?> c) {
		File f = getCodeRoot(c);
		if (f == null)
			return null;
		return f.isFile() ? f.getAbsoluteFile().getParent() : f.getAbsolutePath();
	}

	private static File getCodeRoot(Class<?> c) {
		String res = c.getName().replace('.', '/') + ".class";
		URL url = c.getResource("/" + res);
		if (url == null)
			return null;
		String s = url.toString();
		if (s.startsWith("jar:"))
			s = s.substring("jar:".length(), s.indexOf("!/"));
		else if (s.endsWith(res))
			s = s.substring(0, s.length() - res.length());
		if (!s.startsWith("file:"))
			return null;
		try {
			return new File(new URI(s));
		} catch (Exception e) {
			return null;
		}
	}
}
