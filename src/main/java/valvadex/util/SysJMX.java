package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

/**
 * Process and thread probes through the JVM's management beans. Where a JVM lacks a probe
 * (no com.sun.management beans, or thread CPU timing off), the value is 0.
 */
public class SysJMX {
	private static ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

	/**
	 * CPU time of the current thread in milliseconds.
	 */
	public static long getCurrentThreadCPU() {
		try {
			// Nanoseconds to milliseconds: 2,500,000 ns gives 2.
			return threadBean.getCurrentThreadCpuTime() / 1000000L;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Bytes the current thread has allocated so far.
	 */
	public static long getCurrentThreadAllocBytes() {
		try {
			// The com.sun.management subtype is not present on every JVM.
			if (threadBean instanceof com.sun.management.ThreadMXBean)
				return ((com.sun.management.ThreadMXBean) threadBean).getThreadAllocatedBytes(Thread.currentThread().getId());
		} catch (Throwable t) {
		}
		return 0;
	}

	/**
	 * CPU time of the whole process in nanoseconds.
	 */
	public static long getProcessCPUnano() {
		try {
			OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			if (os instanceof com.sun.management.OperatingSystemMXBean)
				return ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime();
		} catch (Throwable t) {
		}
		return 0;
	}

	/**
	 * The runtime name is "pid@host".
	 */
	public static int getProcessPID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// "12345@web01" gives 12345; a name without '@' makes substring throw.
		return CastUtil.cint(name.substring(0, name.indexOf('@')));
	}

	public static String getHostName() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// Without '@', indexOf is -1 and the whole name is returned.
		return name.substring(name.indexOf('@') + 1);
	}

	public static long getStartTime() {
		// Milliseconds since the epoch.
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}
}
