package valvadex.agent.counter.meter.tx;

import java.util.Enumeration;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.service.TxRecord;
import valvadex.util.DateUtil;

/**
 * Meters the ended service transactions and the arrivals for the counter pack.
 */
public class MeterService {
	private static MeterService instance = new MeterService();

	public static MeterService getInstance() {
		return instance;
	}

	// Incremented by TxTrace for every started transaction that is not ignored.
	public int arrival;

	private TxMeter meter = new TxMeter();

	private int lastArrival;
	private long lastArrivalTime = DateUtil.currentTime();

	public void add(TxRecord tx) {
		meter.add(tx);
	}

	/**
	 * Count, errors, time and apdex of the last sec seconds (tps and response time through
	 * TxMeter.Sum).
	 */
	public static TxMeter.Sum getStat(int sec) {
		return instance.meter.getSum(sec);
	}

	/**
	 * Arrivals per second since the previous call.
	 */
	public static synchronized float getArrivalRate() {
		long now = DateUtil.currentTime();
		int a = instance.arrival;
		// For example, 300 arrivals over 5000 ms gives 60 per second; with no time elapsed the
		// rate is 0.
		float rate = now > instance.lastArrivalTime ? (a - instance.lastArrival) * 1000f / (now - instance.lastArrivalTime) : 0;
		instance.lastArrival = a;
		instance.lastArrivalTime = now;
		return rate;
	}

	/**
	 * Active transactions by elapsed time: [0] below the yellow time, [1] below the red time,
	 * [2] the rest. Contexts kept out of the active counter are left out.
	 */
	public static short[] getActiveSlice() {
		short[] slice = new short[3];
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx.addActiveTxCounterEnabled == false) {
				continue;
			}
			int elapsed = ctx.getElapsedTime();
			// The thresholds come from each context, so contexts can be sliced against different
			// times.
			if (elapsed < ctx.trace_active_transaction_yellow_time) {
				slice[0]++;
			} else if (elapsed < ctx.trace_active_transaction_red_time) {
				slice[1]++;
			} else {
				slice[2]++;
			}
		}
		return slice;
	}
}
