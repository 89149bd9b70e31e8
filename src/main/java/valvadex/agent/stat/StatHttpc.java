package valvadex.agent.stat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.TimeCount;

/**
 * Outgoing calls per (url, host, port, service) for the current statistics period.
 */
public class StatHttpc extends StatTimeTable<StatHttpc.Key> {
	private static StatHttpc instance = new StatHttpc();

	public static StatHttpc getInstance() {
		return instance;
	}

	public void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean error) {
		addTime(new Key(url, host, port, service), elapsed, error);
	}

	void send(long time) {
		HashMap<Key, TimeCount> t = take();
		if (t.size() == 0) {
			return;
		}
		StatHttpcPack p = new StatHttpcPack();
		p.time = time;
		p.url = new int[t.size()];
		p.host = new int[t.size()];
		p.port = new int[t.size()];
		p.service = new int[t.size()];
		p.stat = new TimeCount[t.size()];
		int i = 0;
		Iterator<Map.Entry<Key, TimeCount>> it = t.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Key, TimeCount> e = it.next();
			Key k = e.getKey();
			p.url[i] = k.url;
			p.host[i] = k.host;
			p.port[i] = k.port;
			p.service[i] = k.service;
			p.stat[i] = e.getValue();
			i++;
		}
		DataPackSender.send(p);
	}

	static class Key {
		final int url;
		final int host;
		final int port;
		final int service;

		Key(int url, int host, int port, int service) {
			this.url = url;
			this.host = host;
			this.port = port;
			this.service = service;
		}

		public int hashCode() {
			return ((url * 31 + host) * 31 + port) * 31 + service;
		}

		public boolean equals(Object o) {
			if (o instanceof Key == false) {
				return false;
			}
			Key k = (Key) o;
			return url == k.url && host == k.host && port == k.port && service == k.service;
		}
	}
}
