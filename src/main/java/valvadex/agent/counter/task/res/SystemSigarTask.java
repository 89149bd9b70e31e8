package valvadex.agent.counter.task.res;

import java.io.File;
import java.io.InputStream;

import org.hyperic.jni.ArchLoader;
import org.hyperic.jni.ArchName;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.FileUtil;

/**
 * System and process CPU and memory through Sigar, and the disk of sigar_disk_path every
 * sigar_disk_interval when sigar_disk_enabled. Sigar needs its native library for this platform,
 * which the agent jar holds for Linux (amd64, x86), Solaris amd64 and macOS; without it the task
 * cannot be made.
 */
public class SystemSigarTask implements ICounterTask {
	private Sigar sigar;
	private long pid;
	private long nextDisk;
	private float disk;

	public SystemSigarTask() {
		// Must run before Sigar.load, which would otherwise search for the library itself.
		loadNative();
		try {
			Sigar.load();
		} catch (SigarException e) {
			// Construction fails when the library cannot be loaded.
			throw new IllegalStateException("Sigar native library not loaded: " + e.getMessage(), e);
		}
		sigar = new Sigar();
		pid = sigar.getPid();
	}

	/**
	 * Loads this platform's library out of the agent jar before Sigar's class first looks for it;
	 * the path "-" tells Sigar it is loaded. A path the user set is left to Sigar.
	 */
	private static synchronized void loadNative() {
		if (System.getProperty("org.hyperic.sigar.path") != null)
			return;
		InputStream in = null;
		try {
			// the native jar names its libraries with their version
			String name = "libsigar-" + ArchName.getName() + "-1.6.4" + ArchLoader.getLibraryExtension();
			in = SystemSigarTask.class.getResourceAsStream("/" + name);
			// With no library for this platform in the jar, the search is left to Sigar.
			if (in == null)
				return;
			// System.load needs a file path, so the library is written out; deleteOnExit removes
			// it when the JVM exits.
			File f = File.createTempFile("valvadex-", "-" + name);
			f.deleteOnExit();
			FileUtil.save(f, FileUtil.readAll(in));
			System.load(f.getPath());
			// Set only after System.load succeeds.
			System.setProperty("org.hyperic.sigar.path", "-");
		} catch (Throwable t) {
			Logger.println("SystemSigarTask", 10, t.toString());
		} finally {
			FileUtil.close(in);
		}
	}

	public void process(CounterPack1 p) {
		try {
			p.cpu = (float) (sigar.getCpuPerc().getCombined() * 100 * ConfSysMon.correction_factor_cpu);
			// Sigar's process percent counts every core as 100
			p.cpu_proc = (float) (sigar.getProcCpu(pid).getPercent() * 100 / Runtime.getRuntime().availableProcessors()
					* ConfSysMon.correction_factor_pcpu);
			p.mem = (float) sigar.getMem().getUsedPercent();
			if (ConfSysMon.sigar_disk_enabled) {
				long now = System.currentTimeMillis();
				if (now >= nextDisk) {
					// The next time is set before the read, so a failing read waits a full
					// interval.
					nextDisk = now + ConfSysMon.sigar_disk_interval;
					// getUsePercent is a fraction: 0.42 becomes 42.
					disk = (float) (sigar.getFileSystemUsage(ConfSysMon.sigar_disk_path).getUsePercent() * 100);
				}
				p.disk = disk;
			}
		} catch (SigarException e) {
			// A Sigar error leaves this cycle's remaining fields unset.
			Logger.println("SystemSigarTask", 10, e.toString());
		}
	}
}
