/*
 * Abstract base; PluginLoader can build its process from plugin/ActionScript.x.
 */
package valvadex.agent.plugin.x;

public abstract class ActionScript {
	public abstract void process(String $id, Object $value);
}
