/*
 * Abstract base; PluginLoader can build its process from plugin/HttpCallEnd.x.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.TraceContext;

public abstract class HttpCallEnd {
	public abstract void process(TraceContext $ctx, Object $resp);
}
