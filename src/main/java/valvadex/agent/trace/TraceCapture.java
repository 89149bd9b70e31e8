package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * What the capture visitors weave: values of a hooked method that rename the current transaction,
 * give its global id, its user or login, or are recorded as message steps.
 */
public class TraceCapture {
	private static Configure conf = Configure.getInstance();
	private static TxTrace txTrace = new TxTrace();

	public static void traceName(Object name) {
		if (name != null)
			txTrace.service(name.toString());
	}

	/** A number is the id itself; any other value is taken as text. */
	public static void gtid(Object id) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || id == null)
			return;
		if (id instanceof Number)
			ctx.customTraceLong(((Number) id).longValue());
		else
			ctx.customTrace(id.toString());
	}

	public static void wclientId(Object id) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || id == null)
			return;
		// Any non-number becomes the 64-bit hash of its text, so the same user text always gives
		// the same id.
		ctx.wclientId = id instanceof Number ? ((Number) id).longValue() : HashUtil.hash64(id.toString());
		MeterUsers.add(ctx.wclientId);
	}

	public static void login(Object login) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && login != null)
			ctx.login = login.toString();
	}

	public static void capArgs(String method, Object[] args) {
		StringBuilder sb = new StringBuilder();
		// Each argument gives one "[i] text" line; with no arguments the message is empty.
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append('\n');
			sb.append('[').append(i).append("] ").append(text(args[i]));
		}
		message("ARGS " + method, sb.toString());
	}

	public static void capReturn(String method, Object rtn) {
		message("RETURN " + method, text(rtn));
	}

	public static void capThis(String method, Object _this) {
		message("THIS " + method, text(_this));
	}

	/** The value's text cut to cap_string_length. */
	static String text(Object value) {
		// String.valueOf turns a null value into "null" before the cut.
		return StringUtil.limiting(String.valueOf(value), conf.cap_string_length);
	}

	private static void message(String title, String desc) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		MessageStep step = new MessageStep();
		step.hash = HashUtil.hash(title);
		// The title is registered under its hash so the step, which carries only the hash, can be
		// shown by name.
		DataTextAgent.MESSAGE.add(step.hash, title);
		step.start_time = ctx.getElapsedTime();
		step.desc = desc;
		ctx.profile.add(step);
	}
}
