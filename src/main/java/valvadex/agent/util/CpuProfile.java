/*
 * Samples every thread's CPU time from the ThreadMXBean after each sleep of realtime_interval,
 * subtracts each thread's sample from the previous round, and logs up to TOP threads with the
 * largest rise and their top frame. Only the map of last samples carries over between rounds, and
 * it is replaced whole each time.
 */
package valvadex.agent.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;
import valvadex.util.ThreadUtil;

/**
 * While debug_cpu_enabled is on, logs every realtime_interval the threads that used the most CPU
 * in that interval, with the frame each was running.
 */
public class CpuProfile extends Thread {
	private static final int TOP = 5;
	private static CpuProfile instance;

	public static synchronized CpuProfile getInstance() {
		if (instance == null) {
			instance = new CpuProfile();
			instance.setName("ValvaDex-CpuProfile");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private final ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	/**
	 * Thread id to CPU nanoseconds at the previous round; a thread that has ended drops out when
	 * the map is replaced.
	 */
	private Map<Long, Long> last = new HashMap<Long, Long>();

	public void run() {
		while (true) {
			ThreadUtil.sleep(Configure.getInstance().realtime_interval);
			if (ConfDebug.debug_cpu_enabled) {
				try {
					profile();
				} catch (Throwable t) {
					Logger.println("CpuProfile", 60, t.toString());
				}
			}
		}
	}

	private void profile() {
		long[] ids = tmx.getAllThreadIds();
		Map<Long, Long> now = new HashMap<Long, Long>();
		final Map<Long, Long> used = new HashMap<Long, Long>();
		List<Long> busy = new ArrayList<Long>();
		for (int i = 0; i < ids.length; i++) {
			long cpu = tmx.getThreadCpuTime(ids[i]);
			// A negative time means the JVM gives no CPU time for this thread, so it is neither
			// kept nor ranked.
			if (cpu < 0)
				continue;
			now.put(ids[i], cpu);
			Long before = last.get(ids[i]);
			// A thread first seen this round counts all its CPU time so far as used.
			long delta = before == null ? cpu : cpu - before;
			if (delta > 0) {
				used.put(ids[i], delta);
				busy.add(ids[i]);
			}
		}
		last = now;
		Collections.sort(busy, new Comparator<Long>() {
			public int compare(Long a, Long b) {
				return used.get(b).compareTo(used.get(a));
			}
		});
		for (int i = 0; i < busy.size() && i < TOP; i++) {
			// Depth 1 fetches only the running frame; null means the thread ended after sampling.
			ThreadInfo ti = tmx.getThreadInfo(busy.get(i), 1);
			if (ti == null)
				continue;
			StackTraceElement[] st = ti.getStackTrace();
			// Nanoseconds become whole ms, e.g. 1500000000 logs cpu=1500ms.
			Logger.println("CpuProfile", ti.getThreadName() + " cpu=" + used.get(busy.get(i)) / 1000000L + "ms "
					+ (st.length > 0 ? st[0].toString() : ""));
		}
	}
}
