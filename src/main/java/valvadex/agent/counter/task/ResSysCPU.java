/*
 * Fills each counter pack with the CPU core count, metering and host IP, then hands the pack to a
 * pluggable system-monitor task. On the first process() call, update() picks that task from
 * ConfSysMon.findType(), and the same update is registered with ConfObserver so that configuration
 * changes run it again. Because sysmon is static, every instance shares the selected task, and the
 * task is replaced only when the detected type changes.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.agent.kube.KubeClient;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.logsink.watch.WatchLogManager;
import valvadex.util.SystemUtil;

public class ResSysCPU implements ICounterTask {
	/**
	 * Starts at NONE, so a findType() result of NONE keeps the no-op sysmon.
	 */
	protected byte systype = SYSTYPE.NONE;
	/**
	 * The no-op default lets process() delegate safely before any type has been selected, or while
	 * the type stays NONE.
	 */
	public static ICounterTask sysmon = new ICounterTask() {
		public void process(CounterPack1 p) {
		}
	};
	private boolean first = true;

	@Override
	public void process(CounterPack1 p) {
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		// Metering is set equal to the number of available processors.
		p.metering = p.cpu_cores;
		p.host_ip = SecurityMaster.getInstance().IP;

		if (first) {
			// If the update or the registration throws, the error is logged and first is still
			// cleared, so it is not retried on later cycles.
			try {
				update(Configure.getInstance());
				ConfObserver.add("ResSysCPU", new Runnable() {
					public void run() {
						update(Configure.getInstance());
					}
				});
			} catch (Throwable t) {
				Logger.red("[ResSysCPU] " + t);
			}
			first = false;
		}

		sysmon.process(p);
	}

	/**
	 * Called on every update, so each configuration change calls these getInstance accessors again
	 * for every enabled feature.
	 */
	private void init() {
		if (ConfLogSink.watchlog_enabled) {
			WatchLogManager.getInstance();
		}
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED) {
			KubeClient.getInstance();
		}
		if (ConfSysMon.aws_ecs_enabled) {
			AwsEcsClientThread.getInstance();
		}
	}

	private void update(Configure conf) {
		init();
		byte thisType = ConfSysMon.findType();
		// Example: the configuration changes but findType() still returns LINUX, so the existing
		// SystemLinuxTask is kept rather than rebuilt.
		if (systype == thisType) {
			return;
		}
		systype = thisType;
		switch (thisType) {
		case SYSTYPE.JMX:
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task");
			break;
		case SYSTYPE.SIGAR:
			sysmon = new SystemSigarTask();
			Logger.println("SysCpu", "System CPU collected by 'Sigar'");
			break;
		case SYSTYPE.LINUX:
			sysmon = new SystemLinuxTask();
			Logger.println("SysCpu", "System CPU collected by 'LNUX /proc/stat'");
			break;
		case SYSTYPE.KUBE:
			sysmon = new SystemKubeTask();
			Logger.println("SysCpu", "System CPU collected by 'KUBE' task");
			break;
		case SYSTYPE.ECS:
			sysmon = new SystemECSTask();
			Logger.println("SysCpu", "System CPU collected by 'ECS' task");
			break;
		case SYSTYPE.OSHI:
			// Below Java 9 this falls back to JMX, but systype still records OSHI, so later
			// updates that also return OSHI do not retry.
			if (SystemUtil.IS_JAVA_OVER8()) {
				sysmon = new SystemOshiTask();
				Logger.green("OSHI System CPU collected by 'OSHI'");
				Logger.green("OSHI oshi_disk_enabled=" + ConfSysMon.oshi_disk_enabled);
				Logger.green("OSHI oshi_disk_path=" + ConfSysMon.oshi_disk_path);
			} else {
				sysmon = new SystemJMXTask();
				Logger.println("SysCpu", "System CPU collected by 'JMX' , OSHI load fail, under Java8");
			}
			break;
		// Any type without its own case falls back to the JMX task.
		default:
			sysmon = new SystemJMXTask();
			Logger.println("SysCpu", "System CPU collected by 'JMX' task(none)");
			break;
		}
	}
}
