/*
 * Samples OSHI every cycle, using the processor, memory and OS handles and the own pid that the
 * constructor looks up once. CPU values are computed from the ticks and process snapshot kept from
 * the previous call, so the first call leaves cpu and cpu_proc unset. The disk percentage is
 * cached and recomputed only after the interval, so the pack repeats the last value in between.
 */
package valvadex.agent.counter.task.res;

import java.io.File;
import java.util.List;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.open.OpenMxEng;
import valvadex.lang.pack.CounterPack1;

/**
 * System and process CPU and memory through OSHI, and the disk of oshi_disk_path every
 * oshi_disk_interval when oshi_disk_enabled. With oshi_proc_mem_enabled the process's resident
 * size goes to OpenMxEng.
 */
public class SystemOshiTask implements ICounterTask {
	private CentralProcessor cpu;
	private GlobalMemory memory;
	private OperatingSystem os;
	private int pid;

	private long[] lastTicks;
	private OSProcess lastProc;
	private long nextDisk;
	private float disk;

	public SystemOshiTask() {
		SystemInfo si = new SystemInfo();
		cpu = si.getHardware().getProcessor();
		memory = si.getHardware().getMemory();
		os = si.getOperatingSystem();
		pid = os.getProcessId();
	}

	public void process(CounterPack1 p) {
		if (lastTicks != null) {
			p.cpu = (float) (cpu.getSystemCpuLoadBetweenTicks(lastTicks) * 100 * ConfSysMon.correction_factor_cpu);
		}
		// The ticks are saved after the computation, so the next call measures exactly this
		// interval.
		lastTicks = cpu.getSystemCpuLoadTicks();

		OSProcess proc = os.getProcess(pid);
		if (proc != null) {
			// OSHI measures against one core
			if (lastProc != null) {
				// Example: a load of 1.6 cores on 8 logical processors gives 1.6 * 100 / 8 = 20%.
				p.cpu_proc = (float) (proc.getProcessCpuLoadBetweenTicks(lastProc) * 100 / cpu.getLogicalProcessorCount()
						* ConfSysMon.correction_factor_pcpu);
			}
			// If the process lookup returns null, the snapshot from an earlier cycle is kept.
			lastProc = proc;
			if (ConfSysMon.oshi_proc_mem_enabled) {
				OpenMxEng.process_memory_bytes = proc.getResidentSetSize();
			}
		}

		long tot = memory.getTotal();
		if (tot > 0) {
			p.mem = (float) ((tot - memory.getAvailable()) * 100.0 / tot);
		}

		if (ConfSysMon.oshi_disk_enabled) {
			long now = System.currentTimeMillis();
			// nextDisk starts at 0, so the first call reads the disk at once.
			if (now >= nextDisk) {
				nextDisk = now + ConfSysMon.oshi_disk_interval;
				disk = disk(ConfSysMon.oshi_disk_path);
			}
			p.disk = disk;
		}
	}

	/**
	 * Used percentage of the file store mounted deepest above path.
	 */
	private float disk(String path) {
		try {
			String dir = new File(path).getCanonicalPath();
			List<OSFileStore> stores = os.getFileSystem().getFileStores();
			OSFileStore best = null;
			for (int i = 0; i < stores.size(); i++) {
				String mount = stores.get(i).getMount();
				// Adding "/" keeps a mount "/data" from matching "/database"; the longest matching
				// mount wins, so "/data/app" picks "/data" over "/".
				boolean under = dir.equals(mount) || dir.startsWith(mount.endsWith("/") ? mount : mount + "/");
				if (under && (best == null || mount.length() > best.getMount().length())) {
					best = stores.get(i);
				}
			}
			if (best != null && best.getTotalSpace() > 0) {
				long used = best.getTotalSpace() - best.getFreeSpace();
				// Dividing by used plus usable space leaves out reserved space. For example, total
				// 100, free 20 and usable 10 give 80 / 90, about 88.9%.
				return (float) (used * 100.0 / (used + best.getUsableSpace()));
			}
		} catch (Throwable t) {
			Logger.println("SystemOshiTask", 60, t.toString());
		}
		// No matching store, or any failure, yields 0.
		return 0;
	}
}
