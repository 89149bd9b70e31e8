/*
 * Abstract base; PluginLoader can build its process from plugin/ExtraCounter.x.
 */
package valvadex.agent.plugin.x;

import valvadex.lang.pack.CounterPack1;

public abstract class ExtraCounter {
	public abstract void process(CounterPack1 $pack);
}
