/*
 * Abstract base; PluginLoader can build its process from plugin/AppServiceEnd.x.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.TraceContext;

public abstract class AppServiceEnd {
	public abstract void process(TraceContext $ctx, Object $rtn);
}
