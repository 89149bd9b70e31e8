package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.BitUtil;

/**
 * A (key, service) table of TimeCount for one statistics period. The period's table is taken
 * whole by TimingSender and a new one starts.
 */
abstract class StatKeyService {
	private static final int MAX = 5000;

	private HashMap<Long, TimeCount> table = new HashMap<Long, TimeCount>();

	/**
	 * Returns null when the pair is new and the period's table is full.
	 */
	public synchronized TimeCount getService(int key, int service) {
		Long k = Long.valueOf(BitUtil.composite(key, service));
		TimeCount tc = table.get(k);
		if (tc == null) {
			if (table.size() >= MAX) {
				return null;
			}
			tc = new TimeCount();
			table.put(k, tc);
		}
		return tc;
	}

	synchronized HashMap<Long, TimeCount> take() {
		HashMap<Long, TimeCount> t = table;
		table = new HashMap<Long, TimeCount>();
		return t;
	}

	/**
	 * Sends the period as a StatGeneralPack named name; an empty period sends nothing.
	 */
	void sendGeneral(String name, long time) {
		HashMap<Long, TimeCount> t = take();
		if (t.size() == 0) {
			return;
		}
		StatGeneralPack p = new StatGeneralPack();
		p.time = time;
		p.name = name;
		p.key = new int[t.size()];
		p.service = new int[t.size()];
		p.stat = new TimeCount[t.size()];
		int i = 0;
		Iterator<Map.Entry<Long, TimeCount>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, TimeCount> e = it.next();
			p.key[i] = BitUtil.getHigh(e.getKey().longValue());
			p.service[i] = BitUtil.getLow(e.getKey().longValue());
			p.stat[i] = e.getValue();
			i++;
		}
		DataPackSender.send(p);
	}

	abstract void send(long time);
}
