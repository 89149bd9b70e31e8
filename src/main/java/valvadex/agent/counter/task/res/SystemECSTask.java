package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.lang.pack.CounterPack1;

/**
 * Container CPU and memory from the latest ECS metadata reading; the process CPU comes from the
 * JVM.
 */
public class SystemECSTask implements ICounterTask {
	private SystemJMXTask jmx = new SystemJMXTask();

	public void process(CounterPack1 p) {
		// The JVM task fills process CPU, memory and disk first; the ECS readings then overwrite
		// cpu and mem.
		jmx.process(p);
		// The first call starts the polling thread.
		AwsEcsClientThread ecs = AwsEcsClientThread.getInstance();
		// Stays -1 until the first stats reading, and until then the JVM values stand.
		if (ecs.cpu >= 0) {
			p.cpu = ecs.cpu * ConfSysMon.correction_factor_cpu;
		}
		if (ecs.mem >= 0) {
			p.mem = ecs.mem;
		}
	}
}
