/*
 * Passes the trace context and response object to the HttpCallEnd plugin when one is set, logging
 * rather than rethrowing any Throwable.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.trace.TraceContext;

public class PluginHttpCallEnd {
	public static HttpCallEnd plugIn;

	public static void process(TraceContext ctx, Object resp) {
		HttpCallEnd p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, resp);
		} catch (Throwable t) {
			Logger.println("PluginHttpCallEnd", 10, t.toString());
		}
	}
}
