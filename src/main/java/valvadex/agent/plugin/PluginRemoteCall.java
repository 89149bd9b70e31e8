package valvadex.agent.plugin;

import valvadex.agent.plugin.x.RemoteCall;

public class PluginRemoteCall {
	public static RemoteCall plugIn;
}
