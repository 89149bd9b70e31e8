/*
 * Holds named listeners in insertion order and runs them in that order. run copies the entries
 * under the class lock and calls them outside it, so a listener may call add without disturbing
 * the loop. A listener added that way first runs on the next call.
 */
package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * Named listeners run after each configuration reload. Adding under a name already present
 * replaces that listener.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		List<Map.Entry<String, Runnable>> list;
		synchronized (ConfObserver.class) {
			list = new ArrayList<Map.Entry<String, Runnable>>(observers.entrySet());
		}
		for (int i = 0; i < list.size(); i++) {
			try {
				list.get(i).getValue().run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", list.get(i).getKey() + " " + t, t);
			}
		}
	}
}
