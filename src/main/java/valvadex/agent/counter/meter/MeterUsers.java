package valvadex.agent.counter.meter;

import java.util.HashMap;
import java.util.Iterator;

import valvadex.util.DateUtil;

/**
 * Real-time users: the distinct web client ids seen within the last five minutes.
 */
public class MeterUsers {
	private static final long LIVE_TIME = 5 * 60 * 1000L;

	private static HashMap<Long, Long> users = new HashMap<Long, Long>();

	public static synchronized void add(long wclientId) {
		// 0 stands for no client id and is never counted.
		if (wclientId == 0) {
			return;
		}
		// Adding the same id again only refreshes its time, so each id counts once.
		users.put(Long.valueOf(wclientId), Long.valueOf(DateUtil.currentTime()));
	}

	/**
	 * Also forgets the ids not seen within the live time.
	 */
	public static synchronized int getUsers() {
		// Pruning happens only here, so the map grows between reads.
		long old = DateUtil.currentTime() - LIVE_TIME;
		Iterator<Long> it = users.values().iterator();
		while (it.hasNext()) {
			if (it.next().longValue() < old) {
				it.remove();
			}
		}
		return users.size();
	}
}
