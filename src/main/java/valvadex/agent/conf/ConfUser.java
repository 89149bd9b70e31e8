package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * How a web client (user) is identified: 1 remote IP, 2 the agent's cookie, 3 a header, 4 the
 * cookie named by wclient_jsession_key; any other value identifies nobody.
 */
public class ConfUser {

	public static int wclient_trace_type = 1;
	public static String wclient_jsession_key = "JSESSIONID";

	public static void apply(Configure conf) {
		wclient_trace_type = conf.getInt("wclient_trace_type", 1);
		// Only type 4 uses this; the default is the standard servlet session cookie name.
		wclient_jsession_key = conf.getValue("wclient_jsession_key", "JSESSIONID");
	}
}
