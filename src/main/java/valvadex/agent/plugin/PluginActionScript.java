package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.ActionScript;

public class PluginActionScript {
	public static ActionScript plugIn;

	public static void process(String id, Object value) {
		ActionScript p = plugIn;
		if (p == null) {
			return;
		}
		try {
			p.process(id, value);
		} catch (Throwable t) {
			Logger.println("PluginActionScript", 10, t.toString());
		}
	}
}
