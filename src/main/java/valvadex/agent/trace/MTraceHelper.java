package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class MTraceHelper {

	/**
	 * Starts a multi-trace for mtrace_rate percent of the requests that arrive without one, the
	 * same draw TraceHttpc.setRatedMtraceKey uses; 0 means no multi-trace.
	 */
	public static long createId(String userAgent) {
		long next = KeyGen.next();
		// Keys take digits three and four from the right, so 123456 gives 34 and starts a trace
		// only when mtrace_rate is above 34. abs keeps negative keys in 0 to 99.
		if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate) {
			return next;
		}
		return 0;
	}
}
