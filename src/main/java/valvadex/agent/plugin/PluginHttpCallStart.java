/*
 * Passes the trace context and request object to the HttpCallStart plugin when one is set, logging
 * rather than rethrowing any Throwable.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.trace.TraceContext;

public class PluginHttpCallStart {
	public static HttpCallStart plugIn;

	public static void process(TraceContext ctx, Object req) {
		HttpCallStart p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, req);
		} catch (Throwable t) {
			Logger.println("PluginHttpCallStart", 10, t.toString());
		}
	}
}
