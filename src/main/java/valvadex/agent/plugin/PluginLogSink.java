/*
 * Forwards a log pack to the LogSink plugin when one is set; a Throwable from the plugin is only
 * logged.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.LogSink;
import valvadex.lang.pack.LogSinkPack;

public class PluginLogSink {
	public static LogSink plugIn;

	public static void process(LogSinkPack log) {
		LogSink p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(log);
		} catch (Throwable t) {
			Logger.println("PluginLogSink", 10, t.toString());
		}
	}
}
