/*
 * Abstract base; PluginLoader can build its process from plugin/HttpCallStart.x.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.TraceContext;

public abstract class HttpCallStart {
	public abstract void process(TraceContext $ctx, Object $req);
}
