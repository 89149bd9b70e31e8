package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimEmpty(String s) {
		return trimToEmpty(s);
	}

	/**
	 * Keeps at most len chars and returns s unchanged when it already fits. A negative len on a
	 * non-empty s makes substring throw.
	 */
	public static String truncate(String s, int len) {
		if (s == null || s.length() <= len)
			return s;
		return s.substring(0, len);
	}

	public static String limiting(String s, int len) {
		return truncate(s, len);
	}

	/**
	 * Each char of delims separates tokens and empty tokens are dropped; null gives null.
	 */
	public static String[] tokenizer(String s, String delims) {
		if (s == null)
			return null;
		StringTokenizer nizer = new StringTokenizer(s, delims);
		// countTokens sizes the array up front: ",a,,b" with "," gives [a, b].
		String[] out = new String[nizer.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = nizer.nextToken();
		}
		return out;
	}

	/**
	 * Unlike tokenizer, empty tokens are kept: "a,,b" gives [a, "", b].
	 */
	public static String[] split(String s, char c) {
		if (s == null)
			return null;
		List<String> out = new ArrayList<String>();
		int start = 0;
		int x = s.indexOf(c);
		while (x >= 0) {
			out.add(s.substring(start, x));
			start = x + 1;
			x = s.indexOf(c, start);
		}
		// The text after the last separator is always added, so "a," gives [a, ""] and "" gives
		// [""].
		out.add(s.substring(start));
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Splits at the first sep into key and value; without sep the result holds only s.
	 */
	public static String[] divKeyValue(String s, String sep) {
		// A null s throws. Only the first sep splits: "a=b=c" with "=" gives [a, "b=c"].
		int x = s.indexOf(sep);
		if (x < 0)
			return new String[] { s };
		return new String[] { s.substring(0, x), s.substring(x + sep.length()) };
	}
}
