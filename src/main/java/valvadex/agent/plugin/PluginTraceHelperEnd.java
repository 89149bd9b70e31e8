/*
 * Calls the TraceHelperEnd plugin, when set, with the trace context and hook arguments; anything
 * it throws is logged and swallowed.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginTraceHelperEnd {
	public static TraceHelperEnd plugIn;

	public static void process(TraceContext ctx, HookArgs point) {
		// Read once so check and call agree.
		TraceHelperEnd p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, point);
		} catch (Throwable t) {
			Logger.println("PluginTraceHelperEnd", 10, t.toString());
		}
	}
}
