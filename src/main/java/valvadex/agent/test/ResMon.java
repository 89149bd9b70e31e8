/*
 * Console tool that prints system CPU, process CPU, memory and disk every 3 seconds. update picks
 * an ICounterTask for the type ConfSysMon.findType reports. It runs once at start and again
 * whenever the SystemCPU config observer fires. The main loop calls process on whichever task
 * sysmon holds at that moment, filling a fresh CounterPack1 each round.
 */
package valvadex.agent.test;

import valvadex.agent.Configure;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.SYSTYPE;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.SystemECSTask;
import valvadex.agent.counter.task.res.SystemJMXTask;
import valvadex.agent.counter.task.res.SystemKubeTask;
import valvadex.agent.counter.task.res.SystemLinuxTask;
import valvadex.agent.counter.task.res.SystemOshiTask;
import valvadex.agent.counter.task.res.SystemSigarTask;
import valvadex.agent.logo.Logo;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.ThreadUtil;

public class ResMon {
	public static void main(String[] args) {
		String home = JarUtil.getJarLocation(AgentBoot.class);
		System.setProperty("valvadex.home", home);
		Configure.getInstance().waitForInit();

		System.setProperty("valvadex.logo", "valvadex.logo");
		Logo.print();

		final ResMon r = new ResMon();
		// systype starts at SYSTYPE.NONE, which is not a case in the switch, so the first call
		// always creates a task unless findType returns NONE.
		r.update();
		// Re-evaluates the collector when the SystemCPU setting changes, so the task can be
		// swapped while the loop runs.
		ConfObserver.add("SystemCPU", new Runnable() {
			public void run() {
				r.update();
			}
		});
		int x = 0;
		for (;;) {
			ThreadUtil.sleep(3000);
			CounterPack1 p = new CounterPack1();
			r.sysmon.process(p);
			// x starts at 0, so the header prints before the first row and then before every tenth
			// row.
			if (x++ % 10 == 0) {
				System.out.println("       cpu\tpcpu\tmem\tdisk");
			}
			System.out.println(
					DateUtil.hhmmss(System.currentTimeMillis()) + " " + toStr(p.cpu) + "\t" + toStr(p.cpu_proc) + "\t"
							+ toStr(p.mem) + "\t" + toStr(p.disk));
		}
	}

	/**
	 * Remembers the chosen type so update builds a new task only when the type changes.
	 */
	protected byte systype = SYSTYPE.NONE;
	protected ICounterTask sysmon = null;

	private void update() {
		byte thisType = ConfSysMon.findType();
		// An unchanged type keeps the existing task and its accumulated state.
		if (systype == thisType) {
			return;
		}
		systype = thisType;
		switch (thisType) {
		case SYSTYPE.ECS:
			sysmon = new SystemECSTask();
			System.out.println("System CPU collected by 'ECS' task");
			break;
		case SYSTYPE.KUBE:
			sysmon = new SystemKubeTask();
			System.out.println("System CPU collected by 'KUBE' task");
			break;
		case SYSTYPE.LINUX:
			sysmon = new SystemLinuxTask();
			System.out.println("System CPU collected by 'LNUX /proc/stat'");
			break;
		case SYSTYPE.JMX:
			sysmon = new SystemJMXTask();
			System.out.println("System CPU collected by 'JMX' task");
			break;
		case SYSTYPE.SIGAR:
			sysmon = new SystemSigarTask();
			System.out.println("System CPU collected by 'Sigar'");
			break;
		case SYSTYPE.OSHI:
			sysmon = new SystemOshiTask();
			System.out.println("System CPU collected by 'OSHI'");
			break;
		// Any type not listed, including a later change back to NONE, gets the JMX task.
		default:
			sysmon = new SystemJMXTask();
			System.out.println("System CPU collected by 'JMX' task(none)");
			break;
		}
	}

	private static String toStr(float f) {
		// The pattern asks for grouping and one or two decimals.
		return FormatUtil.print(f, "#,##0.0#");
	}
}
