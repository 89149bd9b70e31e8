/*
 * Abstract base with a single abstract method, so PluginLoader can build it from
 * plugin/HttpServiceEnd.x.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.trace.TraceContext;

public abstract class HttpServiceEnd {
	public abstract void process(TraceContext $ctx, Request $req, Response $res);
}
