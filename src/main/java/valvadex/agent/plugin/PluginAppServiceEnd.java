/*
 * Hands a service's trace context and return value to the AppServiceEnd plugin when one is set;
 * anything it throws is only logged.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.trace.TraceContext;

public class PluginAppServiceEnd {
	public static AppServiceEnd plugIn;

	public static void process(TraceContext ctx, Object rtn) {
		AppServiceEnd p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, rtn);
		} catch (Throwable t) {
			Logger.println("PluginAppServiceEnd", 10, t.toString());
		}
	}
}
