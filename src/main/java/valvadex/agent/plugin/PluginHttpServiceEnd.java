/*
 * Hands the trace context, request and response to the HttpServiceEnd plugin when one is set; its
 * failures are logged, not thrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.trace.TraceContext;

public class PluginHttpServiceEnd {
	public static HttpServiceEnd plugIn;

	public static void process(TraceContext ctx, Request req, Response res) {
		// Read once, so the check and the call see the same plugin.
		HttpServiceEnd p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, req, res);
		} catch (Throwable t) {
			Logger.println("PluginHttpServiceEnd", 10, t.toString());
		}
	}
}
