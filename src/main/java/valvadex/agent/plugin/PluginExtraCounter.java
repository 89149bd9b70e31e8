/*
 * Gives the counter pack to the ExtraCounter plugin when one is set; a Throwable from the plugin
 * is logged and goes no further.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.ExtraCounter;
import valvadex.lang.pack.CounterPack1;

public class PluginExtraCounter {
	public static ExtraCounter plugIn;

	public static void process(CounterPack1 pack) {
		ExtraCounter p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(pack);
		} catch (Throwable t) {
			Logger.println("PluginExtraCounter", 10, t.toString());
		}
	}
}
