/*
 * A daemon thread wakes every 10 s and, when diagnosis is on, runs the deadlock check and then the
 * dump check with the current Configure. The deadlock check keeps the last sorted set of
 * deadlocked thread ids, so one deadlock is reported once; the dump check keeps the earliest time
 * the next dump may be written. A failure in either check is logged and the loop goes on.
 */
package valvadex.diagnosis;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.FileUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * While diagnosis_enabled, checks the JVM every 10 s: a new set of deadlocked threads is sent as a
 * DEADLOCK_DETECTED event; with thread_dump_enabled, a thread dump is written under
 * valvadex.home/dump when the active transactions reach thread_dump_actx or the process CPU
 * reaches thread_dump_cpu (when 0 or more), at most once per thread_dump_interval.
 */
public class DiagnosisAgent extends Thread {
	private static DiagnosisAgent instance;

	public static synchronized DiagnosisAgent getInstasnce() {
		if (instance == null) {
			instance = new DiagnosisAgent();
			instance.setName("ValvaDex-Diagnosis");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private ThreadMXBean threads = ManagementFactory.getThreadMXBean();
	/**
	 * Sorted ids of the last deadlock seen, or null when there was none.
	 */
	private long[] lastDeadlock;
	/**
	 * Earliest ms for the next dump; 0 lets the first dump happen at once.
	 */
	private long nextDump;

	public void run() {
		while (true) {
			ThreadUtil.sleep(10000);
			if (ConfDiagnosis.diagnosis_enabled == false) {
				continue;
			}
			try {
				checkDeadlock();
				checkDump(Configure.getInstance());
			} catch (Throwable t) {
				Logger.println("Diagnosis", 60, t.toString());
			}
		}
	}

	private void checkDeadlock() {
		long[] ids = threads.findDeadlockedThreads();
		if (ids != null) {
			// Sorting makes the comparison with lastDeadlock independent of the order the JVM
			// returns the ids in.
			Arrays.sort(ids);
		}
		if (ids == null || Arrays.equals(ids, lastDeadlock)) {
			// A null result clears the memory, so a deadlock that forms again later is reported
			// again.
			lastDeadlock = ids;
			return;
		}
		lastDeadlock = ids;
		StringBuilder sb = new StringBuilder();
		// An entry can be null for a thread that ended after the search.
		ThreadInfo[] info = threads.getThreadInfo(ids);
		for (int i = 0; i < info.length; i++) {
			if (info[i] != null) {
				sb.append('"').append(info[i].getThreadName()).append("\" waits for ").append(info[i].getLockName())
						.append(" held by \"").append(info[i].getLockOwnerName()).append("\"\n");
			}
		}
		EventPack e = new EventPack();
		e.title = "DEADLOCK_DETECTED";
		e.message = sb.toString();
		e.level = 20;
		e.status = 1;
		DataPackSender.send(e);
		Logger.red("Deadlock detected\n" + sb);
	}

	private void checkDump(Configure conf) throws Exception {
		long now = System.currentTimeMillis();
		if (conf.thread_dump_enabled == false || now < nextDump) {
			return;
		}
		// The active transaction count is the sum of every entry of the slice.
		short[] slice = MeterService.getActiveSlice();
		int active = 0;
		for (int i = 0; i < slice.length; i++) {
			active += slice[i];
		}
		// Stays -1 unless the JVM's bean gives process CPU load, a 0..1 fraction turned into
		// percent, e.g. 0.85 becomes 85.
		double cpu = -1;
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			cpu = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() * 100;
		}
		// Dumps when active reaches thread_dump_actx, or when thread_dump_cpu is 0 or more and CPU
		// reaches it; e.g. with actx 30 and cpu 90, 12 active at 95% dumps and 12 active at 40%
		// does not.
		if (active < conf.thread_dump_actx && (conf.thread_dump_cpu < 0 || cpu < conf.thread_dump_cpu)) {
			return;
		}
		// Set before writing, so even a dump that fails waits a full interval before the next try.
		nextDump = now + conf.thread_dump_interval;

		StringBuilder sb = new StringBuilder();
		sb.append("active=").append(active).append(" cpu=").append(cpu).append('\n');
		// Also gathers locked monitors and synchronizers.
		ThreadInfo[] all = threads.dumpAllThreads(true, true);
		for (int i = 0; i < all.length; i++) {
			// ThreadInfo.toString cuts each stack at 8 frames
			sb.append('"').append(all[i].getThreadName()).append("\" ").append(all[i].getThreadState()).append('\n');
			StackTraceElement[] st = all[i].getStackTrace();
			for (int k = 0; k < st.length; k++) {
				sb.append("\tat ").append(st[k]).append('\n');
			}
			sb.append('\n');
		}
		File dir = new File(Configure.getHomeDir(), "dump");
		dir.mkdirs();
		// The name carries the pid and the local time to the second.
		File f = new File(dir, "threads_" + SysJMX.getProcessPID() + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + ".txt");
		FileUtil.save(f, sb.toString().getBytes("UTF-8"));
		Logger.println("Diagnosis", "thread dump " + f.getAbsolutePath());
	}
}
