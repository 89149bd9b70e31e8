/*
 * Holds the throttle and blocking-detection settings and the response bodies for blocked and
 * rejected requests. apply copies each value from Configure, then builds a fresh Html for each
 * kind, which reads the named file once. Later readers use the loaded text without touching the
 * disk.
 */
package valvadex.agent.conf;

import java.io.File;
import java.io.FileInputStream;

import valvadex.agent.Configure;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

/**
 * Request throttling and blocking detection. Modes: 1 sends an HTML page, 2 redirects to the
 * forward URL, anything else sends the plain message.
 */
public class ConfThrottle {

	public static boolean throttle_enabled = false;
	public static int throttle_limit = 10000;

	public static int throttle_blocked_mode = 0;
	public static String throttle_blocked_forward = "";
	public static String throttle_blocked_message = "Blocked request";
	/**
	 * Built with no file, so before the first apply the body is just the message and class loading
	 * reads nothing from disk.
	 */
	public static Html throttle_blocked_html = new Html("", throttle_blocked_message);

	public static int throttle_rejected_mode = 0;
	public static String throttle_rejected_forward = "";
	public static String throttle_rejected_message = "Too many requests";
	public static Html throttle_rejected_html = new Html("", throttle_rejected_message);

	public static boolean reject_event_enabled = true;

	public static boolean blocking_detect_enabled = false;
	public static int blocking_detect_time = 10000;

	/**
	 * The page sent in mode 1, read from the file the setting names (relative to the agent home
	 * unless absolute). Without a readable file it is the plain message.
	 */
	public static class Html {
		public String contents;

		/**
		 * contents is set to the message first, so an empty setting, a missing file or any read
		 * error leaves the message in place; a relative "blocked.html", for example, is looked up
		 * inside Configure.getHomeDir().
		 */
		public Html(String file, String message) {
			contents = message;
			if (StringUtil.isEmpty(file))
				return;
			File f = new File(file);
			if (f.isAbsolute() == false) {
				f = new File(Configure.getHomeDir(), file);
			}
			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				// Assigned only after the whole file is read, so a failure part way keeps the
				// message rather than half a page.
				contents = new String(FileUtil.readAll(in), "UTF-8");
			} catch (Exception e) {
			} finally {
				FileUtil.close(in);
			}
		}
	}

	public static void apply(Configure conf) {
		throttle_enabled = conf.getBoolean("throttle_enabled", false);
		throttle_limit = conf.getInt("throttle_limit", 10000);

		throttle_blocked_mode = conf.getInt("throttle_blocked_mode", 0);
		throttle_blocked_forward = conf.getValue("throttle_blocked_forward", "");
		throttle_blocked_message = conf.getValue("throttle_blocked_message", "Blocked request");
		// The message must be read before this line, because Html falls back to the message it is
		// given; built earlier, it would carry the previous apply's text.
		throttle_blocked_html = new Html(conf.getValue("throttle_blocked_html", ""), throttle_blocked_message);

		throttle_rejected_mode = conf.getInt("throttle_rejected_mode", 0);
		throttle_rejected_forward = conf.getValue("throttle_rejected_forward", "");
		throttle_rejected_message = conf.getValue("throttle_rejected_message", "Too many requests");
		throttle_rejected_html = new Html(conf.getValue("throttle_rejected_html", ""), throttle_rejected_message);

		reject_event_enabled = conf.getBoolean("reject_event_enabled", true);

		blocking_detect_enabled = conf.getBoolean("blocking_detect_enabled", false);
		blocking_detect_time = conf.getInt("blocking_detect_time", 10000);
	}
}
