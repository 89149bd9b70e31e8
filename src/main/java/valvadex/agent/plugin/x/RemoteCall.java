/*
 * Abstract base; PluginLoader can build its process from plugin/RemoteCall.x.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public abstract class RemoteCall {
	public abstract void process(TraceContext $ctx, HookArgs $point);
}
