package valvadex.agent.counter.task.res;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * System and process CPU, physical memory and the agent home's disk, as the JVM's operating-system
 * bean reports them.
 */
public class SystemJMXTask implements ICounterTask {
	private OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
	private boolean first = true;

	public void process(CounterPack1 p) {
		// When the platform bean lacks the extended interface, only the load average is available.
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
			// negative while the bean has no reading yet
			double cpu = sun.getSystemCpuLoad();
			double pcpu = sun.getProcessCpuLoad();
			// the bean's first readings span only the instant since its first call
			if (first) {
				first = false;
				// The first reading is dropped, so the fields keep whatever an earlier task set.
				cpu = pcpu = -1;
			}
			if (cpu >= 0) {
				// The load is a fraction: 0.35 becomes 35.
				p.cpu = (float) (cpu * 100 * ConfSysMon.correction_factor_cpu);
			}
			if (pcpu >= 0) {
				p.cpu_proc = (float) (pcpu * 100 * ConfSysMon.correction_factor_pcpu);
			}
			long tot = sun.getTotalPhysicalMemorySize();
			if (tot > 0) {
				// For example, 16 GB total with 4 GB free gives 75.
				p.mem = (float) ((tot - sun.getFreePhysicalMemorySize()) * 100.0 / tot);
			}
		} else {
			double load = os.getSystemLoadAverage();
			if (load >= 0) {
				// The load average per core: a load of 2.0 on 4 processors gives 50; a load above
				// the core count exceeds 100.
				p.cpu = (float) (load * 100 / os.getAvailableProcessors() * ConfSysMon.correction_factor_cpu);
			}
		}
		p.disk = disk(Configure.getHomeDir());
	}

	/**
	 * Used percentage of the file system that holds path.
	 */
	public static float disk(String path) {
		File f = new File(path);
		long tot = f.getTotalSpace();
		// A path that does not exist reports 0 total space, and gives 0.
		if (tot <= 0) {
			return 0;
		}
		// as df counts it: the blocks kept for root are neither used nor available
		long used = tot - f.getFreeSpace();
		// For example, with 100 total, 10 free and 5 usable: used is 90, and 90 / 95 gives about
		// 94.7.
		return (float) (used * 100.0 / (used + f.getUsableSpace()));
	}
}
