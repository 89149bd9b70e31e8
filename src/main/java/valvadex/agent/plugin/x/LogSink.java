/*
 * Abstract base; PluginLoader can build its process from plugin/LogSink.x.
 */
package valvadex.agent.plugin.x;

import valvadex.lang.pack.LogSinkPack;

public abstract class LogSink {
	public abstract void process(LogSinkPack $log);
}
