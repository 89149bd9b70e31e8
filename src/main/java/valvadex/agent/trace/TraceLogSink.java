package valvadex.agent.trace;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import valvadex.agent.data.DataPackSender;
import valvadex.agent.plugin.PluginLogSink;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;

/**
 * Called by the code the logsink visitors weave: each log event becomes a LogSinkPack (category
 * the logger's name, content the level and the message), shown to PluginLogSink and sent.
 * start marks the thread until end, so an event that passes through a second hooked logger (Tomcat
 * logging through java.util.logging, say) is sent once.
 */
public class TraceLogSink {
	private static ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();
	private static SimpleFormatter formatter;

	/** Returns a mark for end, or null when the thread is already inside a hooked logger. */
	public static Object start(String category, Object level, Object message) {
		if (busy.get() != null)
			return null;
		// Set before the pack is built, so a hooked log call made by the plugin or the sender on
		// this thread is not sent again.
		busy.set(Boolean.TRUE);
		try {
			LogSinkPack p = new LogSinkPack();
			p.time = DateUtil.currentTime();
			p.category = category;
			p.content = level == null ? String.valueOf(message) : level + " " + message;
			PluginLogSink.process(p);
			DataPackSender.sendLogSink(p, false);
		} catch (Throwable t) {
		}
		// Non-null even when sending failed, because this call set busy and end must clear it.
		return Boolean.TRUE;
	}

	public static void end(Object mark) {
		// Only the outermost start, the one that set busy, clears it.
		if (mark != null)
			busy.remove();
	}

	/** java.util.logging.Logger.log(LogRecord), which Tomcat's logging goes through as well. */
	public static Object startJul(Logger logger, LogRecord r) {
		if (logger.isLoggable(r.getLevel()) == false)
			return null;
		if (formatter == null)
			formatter = new SimpleFormatter();
		// formatMessage fills the record's parameters into its message, without the date and level
		// lines that format adds.
		return start(logger.getName(), r.getLevel(), formatter.formatMessage(r));
	}

	/** Tomcat's DirectJDKLog.log(Level, String, Throwable), which tests the level itself. */
	public static Object startJuli(Logger logger, Level level, String message) {
		if (logger.isLoggable(level) == false)
			return null;
		return start(logger.getName(), level, message);
	}

	/** A configured logger method: the class names the category, the arguments make the message. */
	public static Object startCustom(String className, Object[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(args[i]);
		}
		return start(className, null, sb.toString());
	}
}
