/*
 * Aggregates slow transactions per service hash, keeping a count and the largest elapsed time,
 * then turns the batch into one event pack. add runs under the instance lock. send swaps in a
 * fresh table under that same lock, so adds made while the message is built go into the next
 * batch.
 */
package valvadex.agent.counter.meter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;

/**
 * Collects the transactions that ran at least blocking_detect_time and reports them together as
 * one BLOCKING_DETECTED event on the next send.
 */
public class BlockingDetect {
	private static BlockingDetect instance = new BlockingDetect();

	public static BlockingDetect getInstance() {
		return instance;
	}

	/**
	 * Insertion order is kept, so the message lists services in the order they were first seen.
	 */
	private LinkedHashMap<Integer, Entry> table = new LinkedHashMap<Integer, Entry>();

	public synchronized void add(int serviceHash, String serviceName, long endTime, int elapsed) {
		Integer k = Integer.valueOf(serviceHash);
		Entry e = table.get(k);
		// Only the first call for a hash stores its name; later names for the same hash are
		// ignored.
		if (e == null) {
			e = new Entry();
			e.name = serviceName;
			table.put(k, e);
		}
		e.count++;
		if (elapsed > e.maxElapsed) {
			e.maxElapsed = elapsed;
		}
	}

	public void send() {
		LinkedHashMap<Integer, Entry> t;
		synchronized (this) {
			if (table.size() == 0) {
				return;
			}
			t = table;
			// The map is swapped rather than cleared because the old one is read after the lock is
			// released.
			table = new LinkedHashMap<Integer, Entry>();
		}
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<Integer, Entry>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Entry e = it.next().getValue();
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(e.name).append(" count=").append(e.count).append(" max=").append(e.maxElapsed).append("ms");
		}
		EventPack p = new EventPack();
		p.title = "BLOCKING_DETECTED";
		p.message = sb.toString();
		p.level = 20;
		p.status = 1;
		DataPackSender.send(p);
	}

	static class Entry {
		String name;
		int count;
		int maxElapsed;
	}
}
