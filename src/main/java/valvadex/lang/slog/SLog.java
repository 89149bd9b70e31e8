/*
 * Builds space-separated key=value pairs: n starts a builder with one pair, and each a call
 * appends another and returns this.
 */
package valvadex.lang.slog;

/**
 * Builds a "key=value key=value" log line.
 */
public class SLog {
	private StringBuilder sb = new StringBuilder();

	public static SLog n(String key, int value) {
		return new SLog().a(key, Integer.toString(value));
	}

	public SLog a(String key, int value) {
		return a(key, Integer.toString(value));
	}

	public SLog a(String key, String value) {
		// The space goes only between pairs, so n("a",1).a("b","x") gives "a=1 b=x".
		if (sb.length() > 0) {
			sb.append(' ');
		}
		sb.append(key).append('=').append(value);
		return this;
	}

	/**
	 * Wraps the text in ANSI escapes for cyan, then reset.
	 */
	public String cyan() {
		return "\033[36m" + sb + "\033[0m";
	}
}
