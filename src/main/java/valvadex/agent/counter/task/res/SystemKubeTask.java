package valvadex.agent.counter.task.res;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

/**
 * CPU and memory of the container, measured against its own limits from the cgroup files (v2, or
 * v1 when the v2 files are not there); without a CPU limit the container may use every core.
 */
public class SystemKubeTask implements ICounterTask {
	private static final String CG = "/sys/fs/cgroup/";

	private long lastTime;
	private long lastUsage;
	private long lastProc;

	public void process(CounterPack1 p) {
		try {
			long now = System.nanoTime();
			long usage = cpuUsageNano();
			long proc = SysJMX.getProcessCPUnano();
			// The first cycle only records the readings.
			if (lastTime > 0 && now > lastTime) {
				// The capacity is nanoseconds times cores: 5 s at a limit of 2 cores gives 1e10,
				// so a usage delta of 4e9 reads as 40.
				double cap = (now - lastTime) * cpuLimit();
				p.cpu = (float) ((usage - lastUsage) * 100.0 / cap * ConfSysMon.correction_factor_cpu);
				p.cpu_proc = (float) ((proc - lastProc) * 100.0 / cap * ConfSysMon.correction_factor_pcpu);
			}
			// Stored even when no value was computed, so the next cycle has a base.
			lastTime = now;
			lastUsage = usage;
			lastProc = proc;

			long used = read(CG + "memory.current", CG + "memory/memory.usage_in_bytes");
			long limit = read(CG + "memory.max", CG + "memory/memory.limit_in_bytes");
			// readMem's first value times 1024 gives bytes.
			long host = LinuxProcStatUtil.readMem()[0] * 1024;
			// no limit reads as "max" in v2 and as a huge number in v1
			if (limit <= 0 || limit > host) {
				limit = host;
			}
			if (limit > 0) {
				p.mem = (float) (used * 100.0 / limit);
			}
		} catch (Throwable t) {
			Logger.println("SystemKubeTask", 10, t.toString());
		}
		p.disk = SystemJMXTask.disk(Configure.getHomeDir());
	}

	private static long cpuUsageNano() throws Exception {
		String stat = LinuxProcStatUtil.readFirstLine(CG + "cpu.stat");
		if (stat != null && stat.startsWith("usage_usec")) {
			// "usage_usec 1234" is microseconds; times 1000 gives 1234000 ns. This relies on
			// usage_usec being the first line of cpu.stat.
			return Long.parseLong(stat.substring(10).trim()) * 1000;
		}
		// The v1 cpuacct.usage is already in nanoseconds.
		return Long.parseLong(LinuxProcStatUtil.readFirstLine(CG + "cpuacct/cpuacct.usage").trim());
	}

	/**
	 * Cores the container may use: quota / period, or every core without a quota.
	 */
	private static double cpuLimit() throws Exception {
		long quota = -1, period = 0;
		String max = LinuxProcStatUtil.readFirstLine(CG + "cpu.max");
		if (max != null) {
			String[] f = max.trim().split("\\s+");
			// "max 100000" means no quota; "200000 100000" gives 2 cores.
			if (f[0].equals("max") == false) {
				quota = Long.parseLong(f[0]);
				period = Long.parseLong(f[1]);
			}
		} else {
			String q = LinuxProcStatUtil.readFirstLine(CG + "cpu/cpu.cfs_quota_us");
			String pr = LinuxProcStatUtil.readFirstLine(CG + "cpu/cpu.cfs_period_us");
			if (q != null && pr != null) {
				// A v1 quota of -1 means none and falls through to the processor count.
				quota = Long.parseLong(q.trim());
				period = Long.parseLong(pr.trim());
			}
		}
		if (quota > 0 && period > 0) {
			return (double) quota / period;
		}
		return Runtime.getRuntime().availableProcessors();
	}

	private static long read(String v2, String v1) throws Exception {
		String s = LinuxProcStatUtil.readFirstLine(v2);
		if (s == null) {
			s = LinuxProcStatUtil.readFirstLine(v1);
		}
		// "max" gives -1, which the caller treats as no limit.
		if (s == null || s.trim().equals("max")) {
			return -1;
		}
		return Long.parseLong(s.trim());
	}
}
