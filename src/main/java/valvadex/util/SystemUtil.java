/*
 * Reads Java version, vendor and OS name from system properties once, into constants. The
 * IS_JAVA_OVER methods read the class-file major version again on each call and compare it to 52,
 * 53 or 54.
 */
package valvadex.util;

public class SystemUtil {
	public static final String JAVA_VERSION = System.getProperty("java.version", "");
	public static final boolean IS_JAVA_1_4 = JAVA_VERSION.startsWith("1.4");
	public static final boolean IS_JAVA_1_5 = JAVA_VERSION.startsWith("1.5");
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").indexOf("IBM") >= 0;
	public static final boolean IS_LINUX = System.getProperty("os.name", "").toLowerCase().indexOf("linux") >= 0;

	/**
	 * The class-file major version the JVM runs, e.g. 52 for Java 8 and 65 for Java 21.
	 */
	public static int getMajorVersion() {
		String v = System.getProperty("java.class.version", "0");
		int x = v.indexOf('.');
		// For "52.0" only "52" goes to CastUtil.cint. A value with no dot, such as the "0"
		// fallback, is passed whole.
		return CastUtil.cint(x < 0 ? v : v.substring(0, x));
	}

	public static boolean IS_JAVA_OVER8() {
		return getMajorVersion() >= 52;
	}

	public static boolean IS_JAVA_OVER9() {
		return getMajorVersion() >= 53;
	}

	public static boolean IS_JAVA_OVER10() {
		return getMajorVersion() >= 54;
	}
}
