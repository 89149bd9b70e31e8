/*
 * For outgoing calls whose URL contains an entry of trace_position_httpc, adds a MessageStep to
 * the current transaction. The step holds the URL and up to trace_position_depth stack frames. At
 * most trace_position_count such steps are recorded across all transactions.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

/**
 * Records where in the application an outgoing call was made, for the URLs listed in
 * trace_position_httpc: a message step with the calling stack, the agent's own frames left out.
 */
public class BuildPos {

	private static final String TITLE = "HTTPC-POSITION";
	private static final int TITLE_HASH = HashUtil.hash(TITLE);
	/**
	 * Shared by all threads and transactions; nothing here resets it, so once it reaches
	 * trace_position_count no more positions are recorded.
	 */
	private static int count;

	public static void profileHttpcPos(HttpcStepX step, String url) {
		if (url == null || count >= ConfTrace.trace_position_count) {
			return;
		}
		String[] pos = ConfTrace.trace_position_httpc;
		boolean match = false;
		for (int i = 0; i < pos.length; i++) {
			if (url.indexOf(pos[i]) >= 0) {
				match = true;
				break;
			}
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (match == false || ctx == null) {
			return;
		}
		// Counted only when a step is actually recorded: the URL matched and a transaction is
		// running on this thread.
		count++;
		StackTraceElement[] se = Thread.currentThread().getStackTrace();
		StringBuilder sb = new StringBuilder();
		int n = 0;
		// n counts only the frames written, so skipped frames do not use up the depth.
		for (int i = 0; i < se.length && n < ConfTrace.trace_position_depth; i++) {
			String cls = se[i].getClassName();
			// Frames from the agent and from Thread, such as getStackTrace itself, are left out.
			if (cls.startsWith("valvadex.") || cls.startsWith("java.lang.Thread")) {
				continue;
			}
			if (n++ > 0)
				sb.append('\n');
			sb.append(se[i]);
		}
		// The step carries only the hash; the title text is registered under that hash.
		DataTextAgent.MESSAGE.add(TITLE_HASH, TITLE);
		MessageStep m = new MessageStep();
		m.hash = TITLE_HASH;
		m.start_time = step.start_time;
		m.desc = url + "\n" + sb;
		ctx.profile.add(m);
	}
}
