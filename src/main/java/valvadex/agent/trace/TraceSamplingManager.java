/*
 * Counts admitted calls in a one-second window: traceOk says yes until trace_sampling_tps is
 * reached, then no until the wall-clock second changes.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;

/**
 * Lets at most trace_sampling_tps transactions start in each second.
 */
public class TraceSamplingManager {

	private static long second;
	private static int count;
	private static int rejected;

	public static synchronized boolean traceOk() {
		long now = System.currentTimeMillis() / 1000;
		// A new second resets both counters, first logging the last second's figures when any were
		// skipped.
		if (now != second) {
			if (ConfTrace.debug_trace_sampling && rejected > 0) {
				Logger.println("sampling: " + count + " traced, " + rejected + " skipped");
			}
			second = now;
			count = 0;
			rejected = 0;
		}
		if (count < ConfTrace.trace_sampling_tps) {
			count++;
			return true;
		}
		rejected++;
		return false;
	}
}
