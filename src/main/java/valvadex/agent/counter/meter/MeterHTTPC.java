/*
 * Accumulates outgoing-call count, errors and elapsed time into one running total and, when
 * enabled, into a Sum per host hash; add is synchronized so both are updated together.
 */
package valvadex.agent.counter.meter;

import java.util.HashMap;

import valvadex.agent.Configure;

/**
 * Sums the outgoing calls, in total and per host when httpc_host_meter_enabled.
 */
public class MeterHTTPC {
	private static MeterHTTPC instance = new MeterHTTPC();

	public static MeterHTTPC getInstance() {
		return instance;
	}

	private static Configure conf = Configure.getInstance();

	private Sum total = new Sum();
	private HashMap<Integer, Sum> hosts = new HashMap<Integer, Sum>();

	public synchronized void add(int host, int elapsed, boolean error) {
		total.add(elapsed, error);
		// The flag is read on every call, so turning it off stops new host entries but keeps the
		// existing sums.
		if (conf.httpc_host_meter_enabled) {
			Integer k = Integer.valueOf(host);
			Sum s = hosts.get(k);
			if (s == null) {
				s = new Sum();
				hosts.put(k, s);
			}
			s.add(elapsed, error);
		}
	}

	public static class Sum {
		public int count;
		public int error;
		public long time;

		void add(int elapsed, boolean err) {
			count++;
			if (err) {
				error++;
			}
			time += elapsed;
		}
	}
}
