/*
 * Passes id, pool and result to the CustomPool plugin when one is set; any Throwable it raises is
 * logged, never rethrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.CustomPool;
import valvadex.lang.value.MapValue;

public class PluginCunstomPool {
	public static CustomPool plugIn;

	public static void process(String id, Object pool, MapValue result) {
		CustomPool p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(id, pool, result);
		} catch (Throwable t) {
			Logger.println("PluginCunstomPool", 10, t.toString());
		}
	}
}
