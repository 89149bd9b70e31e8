/*
 * Abstract base; PluginLoader can build its process from plugin/AppServiceStart.x.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public abstract class AppServiceStart {
	public abstract void process(TraceContext $ctx, HookArgs $point);
}
