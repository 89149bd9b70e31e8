package valvadex.agent.counter.task.res.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import valvadex.util.FileUtil;

/**
 * Readings of the Linux /proc files.
 */
public class LinuxProcStatUtil {
	/**
	 * True when the "cpu" line of /proc/stat can be read. Any failure, as on a system without
	 * /proc, gives false instead of an exception.
	 */
	public static boolean isLinux() {
		try {
			return readCpu() != null;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Jiffies of all CPUs since boot from the "cpu" line of /proc/stat: [0] total, [1] idle
	 * (idle and iowait); null when the line is not there.
	 */
	public static long[] readCpu() throws Exception {
		String line = readFirstLine("/proc/stat");
		if (line == null || line.startsWith("cpu ") == false) {
			return null;
		}
		// f[0] is "cpu", then user, nice, system, idle, iowait, irq, softirq, steal, guest,
		// guest_nice; the loop sums f[1] to f[8].
		String[] f = line.trim().split("\\s+");
		long total = 0;
		// guest and guest_nice (9, 10) are already counted in user and nice
		for (int i = 1; i < f.length && i <= 8; i++) {
			total += Long.parseLong(f[i]);
		}
		// idle is f[4] plus iowait f[5]. For example, "cpu 10 0 5 100 3 0 0 0" gives total 118 and
		// idle 103.
		long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
		return new long[] { total, idle };
	}

	/**
	 * User and system jiffies of this process from /proc/self/stat.
	 */
	public static long readProcessTicks() throws Exception {
		String line = readFirstLine("/proc/self/stat");
		// the command name in parentheses may hold spaces
		String[] f = line.substring(line.lastIndexOf(')') + 2).split("\\s+");
		// after the name: state is field 3, utime 14 and stime 15
		return Long.parseLong(f[11]) + Long.parseLong(f[12]);
	}

	/**
	 * [0] MemTotal, [1] MemAvailable in kB from /proc/meminfo; kernels without MemAvailable count
	 * free, buffers and page cache instead.
	 */
	public static long[] readMem() throws Exception {
		// avail stays -1 unless a MemAvailable line is seen; that is what selects the fallback
		// sum.
		long total = 0, avail = -1, free = 0, buffers = 0, cached = 0;
		BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.split("\\s+");
				// Lines with fewer than two fields are skipped before any parsing.
				if (f.length < 2) {
					continue;
				}
				long v = Long.parseLong(f[1]);
				if (f[0].equals("MemTotal:")) {
					total = v;
				} else if (f[0].equals("MemAvailable:")) {
					avail = v;
				} else if (f[0].equals("MemFree:")) {
					free = v;
				} else if (f[0].equals("Buffers:")) {
					buffers = v;
				} else if (f[0].equals("Cached:")) {
					cached = v;
				}
			}
		} finally {
			FileUtil.close(r);
		}
		return new long[] { total, avail >= 0 ? avail : free + buffers + cached };
	}

	/**
	 * Null when the file can't be read; otherwise the first line, which is null for an empty file.
	 */
	public static String readFirstLine(String path) throws Exception {
		if (new File(path).canRead() == false) {
			return null;
		}
		BufferedReader r = new BufferedReader(new FileReader(path));
		try {
			return r.readLine();
		} finally {
			FileUtil.close(r);
		}
	}
}
