package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	// server clock minus local clock, recorded from the collector session
	private static volatile long delta = 0;

	public static void setServerTime(long serverTime) {
		delta = serverTime - System.currentTimeMillis();
	}

	public static long currentTime() {
		return System.currentTimeMillis() + delta;
	}

	public static long now() {
		return currentTime();
	}

	public static long systime() {
		return System.currentTimeMillis();
	}

	/**
	 * Monotonic milliseconds, only good for elapsed times.
	 */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}

	public static String timestamp() {
		return timestamp(currentTime());
	}

	public static String timestamp(long time) {
		return format("yyyy-MM-dd HH:mm:ss.SSS", time);
	}

	public static String ymdhms(long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	public static String hhmmss(long time) {
		return format("HH:mm:ss", time);
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
