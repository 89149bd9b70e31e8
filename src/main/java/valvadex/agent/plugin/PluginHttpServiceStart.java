/*
 * Hands the trace context, request and response to the HttpServiceStart plugin when one is set;
 * its failures are logged, not thrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.trace.TraceContext;

public class PluginHttpServiceStart {
	public static HttpServiceStart plugIn;

	public static void process(TraceContext ctx, Request req, Response res) {
		// Read once, so the check and the call see the same plugin even if it changes.
		HttpServiceStart p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, req, res);
		} catch (Throwable t) {
			Logger.println("PluginHttpServiceStart", 10, t.toString());
		}
	}
}
