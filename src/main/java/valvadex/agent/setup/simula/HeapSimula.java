package valvadex.agent.setup.simula;

/**
 * Believable heap figures for a simulated agent: every agent of one kind has the same heap size,
 * and each agent's use climbs from 20% to 80% of it over its own GC cycle, then drops.
 */
public class HeapSimula {
	private static final long MB = 1024L * 1024L;
	private static final long[] SIZES = { 512 * MB, 1024 * MB, 2048 * MB, 4096 * MB };

	public static long getTot(String okindName, int okind) {
		// okind 0 falls back to the name's hash. A null name gives 1, hence 1024 MB.
		int k = okind != 0 ? okind : (okindName == null ? 1 : okindName.hashCode());
		// The mask keeps a negative hash from giving a negative index.
		return SIZES[(k & 0x7fffffff) % SIZES.length];
	}

	/**
	 * The cycle lasts 60 to 179 s and its phase, both taken from oid, so agents do not collect
	 * together.
	 */
	public static long getUse(int oid, String okindName, int okind, long time) {
		int h = oid & 0x7fffffff;
		long period = 60 + h % 120;
		// With h 0 the period is 60 s. At time 30000, pos is 0.5 and use is 50% of the heap.
		double pos = (double) ((time / 1000 + h) % period) / period;
		return (long) (getTot(okindName, okind) * (0.2 + 0.6 * pos));
	}
}
