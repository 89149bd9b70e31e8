package valvadex.util;

/**
 * Conversions that never throw: null or unparsable text gives 0.
 */
public class CastUtil {

	public static int cint(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long clong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static float cfloat(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static double cdouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String cString(Object o) {
		return o == null ? null : o.toString();
	}
}
