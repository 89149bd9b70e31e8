/*
 * Calls the TraceHelperStart plugin, when set, with the trace context and hook arguments; anything
 * it throws is logged and swallowed.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginTraceHelperStart {
	public static TraceHelperStart plugIn;

	public static void process(TraceContext ctx, HookArgs point) {
		// Read once so check and call agree.
		TraceHelperStart p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, point);
		} catch (Throwable t) {
			Logger.println("PluginTraceHelperStart", 10, t.toString());
		}
	}
}
