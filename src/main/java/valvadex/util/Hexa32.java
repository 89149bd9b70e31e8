package valvadex.util;

/**
 * Base-32 text of ids for propagation headers; negative values keep a leading '-'.
 */
public class Hexa32 {

	public static String toString32(long v) {
		return Long.toString(v, 32);
	}

	/**
	 * Throws NumberFormatException on text that is not base-32.
	 */
	public static long toLong32(String s) {
		return Long.parseLong(s, 32);
	}
}
