package valvadex.agent.counter.meter.tx;

import valvadex.agent.conf.ConfApdex;
import valvadex.lang.service.TxRecord;
import valvadex.util.DateUtil;

/**
 * Per-second sums of ended transactions over the last minute, read by the counter task.
 */
public class TxMeter {
	/**
	 * One slot per second, so at most one minute can be summed; getSum caps sec at this value.
	 */
	private static final int SLOTS = 60;

	private Bucket[] ring = new Bucket[SLOTS];

	public TxMeter() {
		for (int i = 0; i < SLOTS; i++) {
			ring[i] = new Bucket();
		}
	}

	/**
	 * Sets the transaction's apdex (2 satisfied, 1 tolerated, 0 frustrated; an error is
	 * frustrated) and adds it to the current second.
	 */
	public synchronized void add(TxRecord tx) {
		// An error level of 20 or more is frustrated whatever the elapsed time, and it also counts
		// as an error below.
		if (tx.errorLevel >= 20) {
			tx.apdex = 0;
		} else if (tx.elapsed <= ConfApdex.apdex_time_t) {
			tx.apdex = 2;
		} else if (tx.elapsed <= ConfApdex.apdex_time_4t) {
			tx.apdex = 1;
		} else {
			tx.apdex = 0;
		}

		long sec = DateUtil.currentTime() / 1000;
		// A slot still holding an older second is cleared on the first write of a new second.
		Bucket b = ring[(int) (sec % SLOTS)];
		if (b.second != sec) {
			b.second = sec;
			b.count = 0;
			b.error = 0;
			b.time = 0;
			b.satisfied = 0;
			b.tolerated = 0;
		}
		b.count++;
		if (tx.errorLevel >= 20) {
			b.error++;
		}
		b.time += tx.elapsed;
		switch (tx.apdex) {
		case 2:
			b.satisfied++;
			break;
		case 1:
			b.tolerated++;
			break;
		}
	}

	/**
	 * Sums the last sec seconds, the current one included.
	 */
	public synchronized Sum getSum(int sec) {
		if (sec > SLOTS) {
			sec = SLOTS;
		}
		long now = DateUtil.currentTime() / 1000;
		Sum s = new Sum();
		s.sec = sec;
		for (int i = 0; i < SLOTS; i++) {
			Bucket b = ring[i];
			// Filters out slots left over from quiet seconds: with now 100 and sec 5, only seconds
			// 96 to 100 count.
			if (b.second > now - sec && b.second <= now) {
				s.count += b.count;
				s.error += b.error;
				s.time_sum += b.time;
				s.apdex_satisfied += b.satisfied;
				s.apdex_tolerated += b.tolerated;
			}
		}
		return s;
	}

	static class Bucket {
		/**
		 * -1 so that a slot never written matches no second.
		 */
		long second = -1;
		int count;
		int error;
		long time;
		int satisfied;
		int tolerated;
	}

	public static class Sum {
		public int sec;
		public int count;
		public int error;
		public long time_sum;
		public int apdex_satisfied;
		public int apdex_tolerated;

		public float getTps() {
			return sec == 0 ? 0 : (float) count / sec;
		}

		public int getRespTime() {
			// Average milliseconds, truncated.
			return count == 0 ? 0 : (int) (time_sum / count);
		}
	}
}
