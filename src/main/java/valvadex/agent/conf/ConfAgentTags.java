package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfAgentTags {

	/**
	 * Looks up the cloud platform (instance metadata) to tag the agent.
	 */
	public static boolean kic_enabled = false;

	public static void apply(Configure conf) {
		// Off unless set, so no metadata lookup happens by default.
		kic_enabled = conf.getBoolean("kic_enabled", false);
	}
}
