/*
 * Each public method checks its exception_alert_* switch and hands a title to alert, which builds
 * an EventPack from the service name, exception class and message, optional detail and stack, and
 * sends it. lastSent is shared by all threads and read and written only while synchronized on it.
 */
package valvadex.agent.trace.exception;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.EventPack;
import valvadex.util.IntKeyLinkedMap;

/**
 * Raises an event for an error of a transaction, an outgoing call or a statement when the
 * matching exception_alert_* setting is on. The same exception class in the same service is
 * alerted at most once per exception_alert_silent_time.
 */
public class ExceptionAlert {

	private static ExceptionAlert instance = new ExceptionAlert();

	public static ExceptionAlert getInstance() {
		return instance;
	}

	private Configure conf = Configure.getInstance();
	/**
	 * Last send time in milliseconds, keyed by the hash of exception class and service.
	 */
	private IntKeyLinkedMap<Long> lastSent = new IntKeyLinkedMap<Long>().setMax(1000);

	public void service(TraceContext ctx, ErrorArg arg) {
		if (conf.exception_alert_service_enabled) {
			alert("SERVICE_EXCEPTION", ctx, arg, null);
		}
	}

	public void httpc(TraceContext ctx, ErrorArg arg) {
		if (conf.exception_alert_httpc_enabled) {
			alert("HTTPC_EXCEPTION", ctx, arg, null);
		}
	}

	public void httpc(TraceContext ctx, ErrorArg arg, int status, String reason) {
		if (conf.exception_alert_httpc_enabled) {
			alert("HTTPC_STATUS_ERROR", ctx, arg, "status " + status + " " + reason);
		}
	}

	public void jdbc(TraceContext ctx, String sqlText, ErrorArg arg) {
		if (conf.exception_alert_jdbc_enabled) {
			alert("JDBC_EXCEPTION", ctx, arg, conf.exception_alert_jdbc_sql_enabled ? sqlText : null);
		}
	}

	private void alert(String title, TraceContext ctx, ErrorArg arg, String detail) {
		// Errors without an exception get an empty class name, so they share one key per service.
		String cls = arg.exception == null ? "" : arg.exception.getClass().getName();
		int key = (cls + "@" + ctx.service_hash).hashCode();
		long now = System.currentTimeMillis();
		synchronized (lastSent) {
			Long last = lastSent.get(key);
			// With exception_alert_silent_time 10000, a last send at 1000 and now 5000 give 4000,
			// so the alert is dropped.
			if (last != null && now - last.longValue() < conf.exception_alert_silent_time) {
				return;
			}
			// Check and update sit in one synchronized block, so concurrent alerts of one key send
			// once.
			lastSent.put(key, now);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(ctx.service_name).append('\n').append(cls);
		if (arg.message != null) {
			sb.append(": ").append(arg.message);
		}
		if (detail != null) {
			sb.append('\n').append(detail);
		}
		// Only JDBC titles consult exception_alert_jdbc_stack_enabled; other alerts add up to
		// exception_alert_stack_size frames whenever there is an exception.
		boolean stack = title.startsWith("JDBC") ? conf.exception_alert_jdbc_stack_enabled : true;
		if (stack && arg.exception != null) {
			StackTraceElement[] se = arg.exception.getStackTrace();
			for (int i = 0; i < se.length && i < conf.exception_alert_stack_size; i++) {
				sb.append("\n\tat ").append(se[i]);
			}
		}
		EventPack p = new EventPack();
		p.level = 20;
		p.status = 1;
		p.title = title;
		p.message = sb.toString();
		DataPackSender.send(p);
	}
}
