package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfVersion {

	/**
	 * Wire format of the HTTP-call step: 1 the old one, anything else version 2.
	 */
	public static int trace_httpc_version = 2;

	public static void apply(Configure conf) {
		// Any value but 1 selects version 2, including 0 and negatives.
		trace_httpc_version = conf.getInt("trace_httpc_version", 2);
	}
}
