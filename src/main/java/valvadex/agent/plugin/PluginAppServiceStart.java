/*
 * Calls the AppServiceStart plugin, when set, with the trace context and hook arguments; a
 * Throwable from the plugin is logged and swallowed.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginAppServiceStart {
	public static AppServiceStart plugIn;

	public static void process(TraceContext ctx, HookArgs point) {
		// The field is read once, so the null check and the call use the same plugin.
		AppServiceStart p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(ctx, point);
		} catch (Throwable t) {
			Logger.println("PluginAppServiceStart", 10, t.toString());
		}
	}
}
