/*
 * Fills cpu, cpu_proc, mem and disk in the pack. The CPU values are deltas against the readings
 * kept in fields from the previous call, so the same instance must be used every cycle.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.lang.pack.CounterPack1;

/**
 * System and process CPU from the jiffies of /proc/stat and /proc/self/stat between two cycles,
 * memory from /proc/meminfo.
 */
public class SystemLinuxTask implements ICounterTask {
	private long lastTotal;
	private long lastIdle;
	private long lastProc;

	public void process(CounterPack1 p) {
		try {
			long[] cpu = LinuxProcStatUtil.readCpu();
			long proc = LinuxProcStatUtil.readProcessTicks();
			// Example: with 1000 jiffies elapsed, 700 of them idle, and 50 for this process, cpu
			// is 30% and cpu_proc is 5% of the whole machine, each multiplied by its correction
			// factor.
			long total = cpu[0] - lastTotal;
			// the first cycle has no previous reading
			if (lastTotal > 0 && total > 0) {
				p.cpu = (float) ((total - (cpu[1] - lastIdle)) * 100.0 / total * ConfSysMon.correction_factor_cpu);
				p.cpu_proc = (float) ((proc - lastProc) * 100.0 / total * ConfSysMon.correction_factor_pcpu);
			}
			lastTotal = cpu[0];
			lastIdle = cpu[1];
			lastProc = proc;

			long[] mem = LinuxProcStatUtil.readMem();
			if (mem[0] > 0) {
				p.mem = (float) ((mem[0] - mem[1]) * 100.0 / mem[0]);
			}
		} catch (Throwable t) {
			// A failure leaves the fields unset in the pack, but disk is still filled.
			Logger.println("SystemLinuxTask", 10, t.toString());
		}
		p.disk = SystemJMXTask.disk(Configure.getHomeDir());
	}
}
