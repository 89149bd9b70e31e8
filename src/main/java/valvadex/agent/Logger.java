/*
 * Each println, info and colour variant ends in the synchronized write, which stamps the line,
 * prints it and, after start, appends it to the day's file through openFile. The overloads that
 * take seconds first ask checkOk whether that id may log now. The per-id times, the date format
 * and the open file are used only under the class lock.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import valvadex.util.AnsiPrint;

/**
 * The agent log. Lines go to the console and, once start() has run, also to
 * ${valvadex.home}/logs/valvadex-[procName-]yyyy-MM-dd.log, which is reopened when the day or the
 * process name changes. The int argument of println is the number of seconds during which further
 * lines with the same id are dropped (0 drops none). The home directory is read from the system
 * property, so logging works before Configure is loaded.
 */
public class Logger {
	/**
	 * Time each id was last let through; entries are never removed, so the map grows by one per
	 * distinct id.
	 */
	private static final Map<String, Long> lastTime = new HashMap<String, Long>();
	/**
	 * SimpleDateFormat is not thread-safe, which is fine here because it is used only inside the
	 * synchronized write.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static boolean started;
	private static String procName;
	/**
	 * Name suffix of the open file; a different key makes openFile close it and open another.
	 */
	private static String fileKey;
	private static PrintWriter fileOut;

	public static synchronized void start() {
		started = true;
	}

	public static synchronized void setProcName(String name) {
		procName = name;
	}

	/**
	 * Example with sec 10: allowed at 1000 ms, a call at 9000 ms is refused (8000 < 10000), one at
	 * 11000 ms passes and becomes the new last time. Refused calls do not move the time, so a
	 * steady stream logs once per window.
	 */
	public static synchronized boolean checkOk(String id, int sec) {
		if (sec <= 0) {
			return true;
		}
		long now = System.currentTimeMillis();
		Long last = lastTime.get(id);
		// The long multiplication keeps a large sec from overflowing int.
		if (last != null && now - last.longValue() < sec * 1000L) {
			return false;
		}
		lastTime.put(id, Long.valueOf(now));
		return true;
	}

	public static void println(String msg) {
		write(msg);
	}

	public static void println(String msg, Throwable t) {
		write(msg + "\n" + stack(t));
	}

	public static void println(String id, String msg) {
		write("[" + id + "] " + msg);
	}

	public static void println(String id, String msg, Throwable t) {
		write("[" + id + "] " + msg + "\n" + stack(t));
	}

	public static void println(String id, int sec, String msg) {
		if (checkOk(id, sec)) {
			println(id, msg);
		}
	}

	public static void println(String id, int sec, Throwable t) {
		if (checkOk(id, sec)) {
			write("[" + id + "] " + stack(t));
		}
	}

	public static void println(String id, int sec, String msg, Throwable t) {
		if (checkOk(id, sec)) {
			println(id, msg, t);
		}
	}

	public static void info(String id, String msg) {
		println(id, msg);
	}

	public static void red(String msg) {
		write(AnsiPrint.red(msg));
	}

	public static void green(String msg) {
		write(AnsiPrint.green(msg));
	}

	public static void yellow(String msg) {
		write(AnsiPrint.yellow(msg));
	}

	public static void yellow(String id, String msg) {
		println(id, AnsiPrint.yellow(msg));
	}

	private static String stack(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	private static synchronized void write(String msg) {
		// The stamp's first ten characters are yyyy-MM-dd, which picks the file.
		String time = format.format(new Date());
		String line = "ValvaDex " + time + " " + msg;
		// The console gets every line, even before start and when the file cannot be opened.
		System.out.println(line);
		if (started) {
			PrintWriter w = openFile(time.substring(0, 10));
			if (w != null) {
				w.println(line);
				w.flush();
			}
		}
	}

	private static PrintWriter openFile(String day) {
		// With procName "web" the key is web- followed by the day; without a name it is the day
		// alone.
		String key = (procName == null ? "" : procName + "-") + day;
		if (key.equals(fileKey)) {
			return fileOut;
		}
		if (fileOut != null) {
			fileOut.close();
			fileOut = null;
		}
		fileKey = key;
		try {
			File dir = new File(System.getProperty("valvadex.home", "."), "logs");
			dir.mkdirs();
			// Opened in append mode, so returning to a key used earlier continues that file.
			fileOut = new PrintWriter(new FileWriter(new File(dir, "valvadex-" + key + ".log"), true));
		} catch (Exception e) {
			// fileKey is already set, so later lines with the same key get the null fileOut
			// without retrying until the day or name changes.
			System.out.println("ValvaDex cannot open the log file: " + e);
		}
		return fileOut;
	}
}
