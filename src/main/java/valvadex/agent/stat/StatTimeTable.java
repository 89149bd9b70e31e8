/*
 * Adds one call to a key's TimeCount: count, error count when failed, and elapsed time summed into
 * time.
 */
package valvadex.agent.stat;

import valvadex.lang.pack.TimeCount;

abstract class StatTimeTable<K> extends StatTable<K, TimeCount> {

	TimeCount create() {
		return new TimeCount();
	}

	synchronized void addTime(K key, int elapsed, boolean error) {
		TimeCount tc = get(key);
		// A new key arriving when the table already holds its maximum gets no TimeCount, so the
		// sample is dropped.
		if (tc == null) {
			return;
		}
		tc.count++;
		if (error) {
			tc.error++;
		}
		tc.time += elapsed;
	}
}
