package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatStatusPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.BitUtil;

public class StatTranxStatus extends StatKeyService {
	private static StatTranxStatus instance = new StatTranxStatus();

	public static StatTranxStatus getInstance() {
		return instance;
	}

	void send(long time) {
		HashMap<Long, TimeCount> t = take();
		if (t.size() == 0) {
			return;
		}
		StatStatusPack p = new StatStatusPack();
		p.time = time;
		p.status = new int[t.size()];
		p.service = new int[t.size()];
		p.stat = new TimeCount[t.size()];
		int i = 0;
		Iterator<Map.Entry<Long, TimeCount>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, TimeCount> e = it.next();
			p.status[i] = BitUtil.getHigh(e.getKey().longValue());
			p.service[i] = BitUtil.getLow(e.getKey().longValue());
			p.stat[i] = e.getValue();
			i++;
		}
		DataPackSender.send(p);
	}
}
