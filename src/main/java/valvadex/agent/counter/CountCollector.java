package valvadex.agent.counter;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.meter.tx.TxMeter;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.plugin.PluginExtraCounter;
import valvadex.agent.plugin.PluginLoadThread;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * Every realtime_interval it builds one CounterPack1: the transaction meters, the heap and the
 * process CPU time, then the counter tasks (agent info, system resources, the user's custom tasks
 * and the extra-counter plugin), and sends it.
 */
public class CountCollector extends Thread {
	private static CountCollector instance;

	/**
	 * Synchronized so that two first callers cannot start two collector threads.
	 */
	public static synchronized CountCollector getInstance() {
		if (instance == null) {
			instance = new CountCollector();
			instance.setName("ValvaDex-CountCollector");
			instance.setDaemon(true);
			instance.start();
			PluginLoadThread.getInstance();
		}
		return instance;
	}

	/** Set by CustomTaskLoader; run after the built-in tasks. */
	public static volatile ICounterTask[] customTasks = new ICounterTask[0];

	private Configure conf = Configure.getInstance();
	private ICounterTask[] tasks = { new AgentInfo(), new ResSysCPU() };
	private long lastTime = DateUtil.systime();
	private long lastCpu = SysJMX.getProcessCPUnano();

	public void run() {
		while (true) {
			// Read on every loop, so a changed realtime_interval takes effect from the next wake.
			int interval = conf.realtime_interval;
			// wakes on the interval's boundary so that the pack times line up
			ThreadUtil.sleep(interval - DateUtil.currentTime() % interval);
			// A disabled counter still wakes on every boundary, so turning it back on needs no
			// restart.
			if (conf.counter_enabled == false) {
				continue;
			}
			// Catching Throwable keeps the thread alive; one failed cycle sends nothing and the
			// next cycle runs as usual.
			try {
				DataPackSender.send(process());
			} catch (Throwable t) {
				Logger.println("CountCollector", 10, "counter cycle", t);
			}
		}
	}

	private CounterPack1 process() {
		int interval = conf.realtime_interval;
		CounterPack1 p = new CounterPack1();
		// Rounded down to the interval's start: with interval 5000, a time of 123456 gives 120000.
		p.time = DateUtil.currentTime() / interval * interval;
		long now = DateUtil.systime();
		// Milliseconds since the previous pack, rounded to seconds: 4501 gives 5 and 4500 gives 4.
		p.duration = (int) ((now - lastTime + 499) / 1000);
		lastTime = now;

		// An interval under 1000 ms gives 0 seconds, so the counts and the tps come out 0.
		TxMeter.Sum s = lastSeconds(interval / 1000);
		p.service_count = s.count;
		p.service_error = s.error;
		p.service_time_sum = s.time_sum;
		p.resp_time = s.getRespTime();
		p.apdex_satisfied = s.apdex_satisfied;
		p.apdex_tolerated = s.apdex_tolerated;
		// Errors are counted as frustrated, so the apdex total is every ended transaction.
		p.apdex_total = s.count;
		// With tps_avg30_enabled the tps is taken over 30 seconds, whatever the interval.
		p.tps = conf.tps_avg30_enabled ? lastSeconds(30).getTps() : s.getTps();
		p.arrival_rate = MeterService.getArrivalRate();
		p.active_tx_slice = MeterService.getActiveSlice();
		for (int i = 0; i < p.active_tx_slice.length; i++) {
			p.active_tx_count += p.active_tx_slice[i];
		}

		Runtime rt = Runtime.getRuntime();
		p.heap_tot = rt.totalMemory();
		p.heap_max = rt.maxMemory();
		p.heap_use = p.heap_tot - rt.freeMemory();
		long cpu = SysJMX.getProcessCPUnano();
		// Process CPU time used since the previous cycle, in milliseconds.
		p.cputime = (cpu - lastCpu) / 1000000L;
		lastCpu = cpu;

		for (int i = 0; i < tasks.length; i++) {
			run(tasks[i], p);
		}
		// The volatile field is read once, so a reload during the loop cannot mix the old and the
		// new task arrays.
		ICounterTask[] custom = customTasks;
		for (int i = 0; i < custom.length; i++) {
			run(custom[i], p);
		}
		PluginExtraCounter.process(p);

		// This runs after the tasks and the plugin, so OpenMxEng sees the complete pack.
		OpenMxEng.app_tx_active_count = p.active_tx_count;
		OpenMxEng.update(p);
		if (ConfOpenMx.openmx_enabled) {
			OpenMxEng.getInstasnce();
		}
		return p;
	}

	/**
	 * The meter's last sec whole seconds. The cycle wakes just after a boundary, so the second
	 * that has only begun is left out and counted by the next cycle.
	 */
	private static TxMeter.Sum lastSeconds(int sec) {
		// Covers seconds now-sec through now; subtracting the current second leaves the last sec
		// whole seconds. With now 100 and sec 5, that is 95 to 99.
		TxMeter.Sum s = MeterService.getStat(sec + 1);
		TxMeter.Sum now = MeterService.getStat(1);
		s.sec = sec;
		s.count -= now.count;
		s.error -= now.error;
		s.time_sum -= now.time_sum;
		s.apdex_satisfied -= now.apdex_satisfied;
		s.apdex_tolerated -= now.apdex_tolerated;
		return s;
	}

	/**
	 * A failing task is logged and skipped, and the other tasks and the send still go ahead.
	 */
	private void run(ICounterTask task, CounterPack1 p) {
		try {
			task.process(p);
		} catch (Throwable t) {
			Logger.println("CountCollector", 10, task.getClass().getName() + " " + t);
		}
	}
}
