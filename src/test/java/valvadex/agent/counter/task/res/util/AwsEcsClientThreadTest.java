package valvadex.agent.counter.task.res.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AwsEcsClientThreadTest {

	// 0.2 of the host's 4 cores: 5% of all of them, 40% of a task limited to half a core.
	@Test
	public void cpuAndMemFromStats() {
		String stats = "{\"precpu_stats\":{\"cpu_usage\":{\"total_usage\":1000},\"system_cpu_usage\":100000,\"online_cpus\":4},"
				+ "\"memory_stats\":{\"usage\":256,\"limit\":1024},"
				+ "\"cpu_stats\":{\"cpu_usage\":{\"total_usage\":6000},\"system_cpu_usage\":200000,\"online_cpus\":4}}";
		AwsEcsClientThread t = new AwsEcsClientThread();
		t.update(stats);
		// CPU delta 6000 - 1000 = 5000 over system delta 200000 - 100000 = 100000 gives 5%; memory
		// 256 of 1024 gives 25%.
		assertEquals(5f, t.cpu, 0.001f);
		assertEquals(25f, t.mem, 0.001f);

		t.limitCpu = 0.5;
		t.update(stats);
		// 5% of 4 cores is 0.2 core, and 0.2 of a 0.5-core limit is 40%.
		assertEquals(40f, t.cpu, 0.001f);
	}
}
