package valvadex.agent.trace;

public class RejectUtil {

	/**
	 * The forward URL with "${url}" replaced by the rejected service name, so the page can tell
	 * which request was turned away.
	 */
	public static String getRejectUrl(String forward, TraceContext ctx) {
		// With no forward page set, the client is sent to the root.
		if (forward == null) {
			return "/";
		}
		if (forward.indexOf("${url}") < 0 || ctx.service_name == null) {
			return forward;
		}
		return forward.replace("${url}", ctx.service_name);
	}
}
