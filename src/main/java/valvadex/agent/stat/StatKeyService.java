package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.BitUtil;

/**
 * A (key, service) table of TimeCount for one statistics period.
 */
abstract class StatKeyService extends StatTimeTable<Long> {

	/**
	 * Returns null when the pair is new and the period's table is full.
	 */
	public TimeCount getService(int key, int service) {
		// The key goes in the high half and the service in the low half; takePack splits them back
		// the same way.
		return get(Long.valueOf(BitUtil.composite(key, service)));
	}

	/**
	 * Takes the period as an unnamed StatGeneralPack, or null when nothing was counted.
	 */
	StatGeneralPack takePack(long time) {
		// A period with no pairs gives null, so callers send nothing.
		HashMap<Long, TimeCount> t = take();
		if (t.size() == 0) {
			return null;
		}
		StatGeneralPack p = new StatGeneralPack();
		p.time = time;
		p.key = new int[t.size()];
		p.service = new int[t.size()];
		p.stat = new TimeCount[t.size()];
		int i = 0;
		Iterator<Map.Entry<Long, TimeCount>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, TimeCount> e = it.next();
			// The key comes from the high half and the service from the low half, as packed in
			// getService.
			p.key[i] = BitUtil.getHigh(e.getKey().longValue());
			p.service[i] = BitUtil.getLow(e.getKey().longValue());
			p.stat[i] = e.getValue();
			i++;
		}
		return p;
	}

	/**
	 * Sends the period as a StatGeneralPack named name; an empty period sends nothing.
	 */
	void sendGeneral(String name, long time) {
		StatGeneralPack p = takePack(time);
		if (p != null) {
			// The name is set only here; callers of takePack that send another pack type never set
			// it.
			p.name = name;
			DataPackSender.send(p);
		}
	}
}
