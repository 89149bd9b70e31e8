package valvadex.util;

public class ThreadUtil {

	/**
	 * Sleeps without throwing; an interrupt only ends the sleep early.
	 */
	public static void sleep(long ms) {
		try {
			// Catching the interrupt clears the thread's interrupt status.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * One "\tat frame" line per element, leaving out the first skip elements.
	 */
	public static String getStackTrace(StackTraceElement[] stack, int skip) {
		StringBuilder sb = new StringBuilder();
		for (int i = skip; i < stack.length; i++) {
			// Newline only between lines, so there is no trailing one. A skip at or past the
			// length gives "".
			if (sb.length() > 0)
				sb.append('\n');
			sb.append("\tat ").append(stack[i]);
		}
		return sb.toString();
	}
}
