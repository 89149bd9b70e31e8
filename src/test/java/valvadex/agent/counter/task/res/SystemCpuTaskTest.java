package valvadex.agent.counter.task.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.LinuxProcStatUtil;
import valvadex.lang.pack.CounterPack1;

public class SystemCpuTaskTest {
	/**
	 * The cycle that makes a task has no interval to measure: it must report no CPU rather than a
	 * reading over an instant (seen as cpu=100 on an idle JVM). The next cycle measures this
	 * thread's busy loop.
	 */
	@Test
	public void firstCycleReportsNoCpuAndNextMeasuresTheInterval() {
		check(new SystemJMXTask());
		check(new SystemOshiTask());
		// SystemLinuxTask is checked only where LinuxProcStatUtil reports Linux.
		if (LinuxProcStatUtil.isLinux())
			check(new SystemLinuxTask());
	}

	private void check(ICounterTask task) {
		String name = task.getClass().getSimpleName();
		CounterPack1 first = new CounterPack1();
		task.process(first);
		assertEquals(name, 0f, first.cpu, 0f);
		assertEquals(name, 0f, first.cpu_proc, 0f);

		long end = System.currentTimeMillis() + 1000;
		long x = 0;
		// About one second of busy work; x goes into the assertion message so the loop's result is
		// used.
		while (System.currentTimeMillis() < end)
			x += x ^ end;
		CounterPack1 next = new CounterPack1();
		task.process(next);
		assertTrue(name + " pcpu=" + next.cpu_proc + x % 2, next.cpu_proc > 1 && next.cpu_proc <= 100);
		// System CPU includes this process, so it may fall below the process share only by a
		// 5-point margin; 100.01 allows for rounding.
		assertTrue(name + " cpu=" + next.cpu, next.cpu >= next.cpu_proc - 5 && next.cpu <= 100.01);
	}
}
