/*
 * Holds the ActionScript plugin in a static field; null means none is set.
 */
package valvadex.agent.plugin;

import valvadex.agent.plugin.x.ActionScript;

public class PluginActionScript {
	public static ActionScript plugIn;
}
