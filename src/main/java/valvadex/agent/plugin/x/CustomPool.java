/*
 * Abstract base; PluginLoader can build its process from plugin/CustomPool.x.
 */
package valvadex.agent.plugin.x;

import valvadex.lang.value.MapValue;

public abstract class CustomPool {
	public abstract void process(String $id, Object $pool, MapValue $result);
}
