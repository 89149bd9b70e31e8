/*
 * Calls the RemoteCall plugin, when set, with the trace context and hook arguments; anything it
 * throws is logged and swallowed.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.RemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginRemoteCall {
	public static RemoteCall plugIn;

	public static void process(TraceContext ctx, HookArgs point) {
		// Read once so check and call agree.
		RemoteCall p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, point);
		} catch (Throwable t) {
			Logger.println("PluginRemoteCall", 10, t.toString());
		}
	}
}
