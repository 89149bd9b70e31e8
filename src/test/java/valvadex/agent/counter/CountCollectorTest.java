package valvadex.agent.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.service.TxRecord;

public class CountCollectorTest {

	// The collector as AgentBoot starts it: a finished transaction, the heap and the CPU this JVM
	// burns while waiting show up in a CounterPack1 queued for the collector session.
	@Test
	public void cycleQueuesCounterPackOfThisJvm() throws Exception {
		// A 1000 ms interval lets several cycles run inside the 6-second wait of next.
		Configure.getInstance().realtime_interval = 1000;
		CountCollector.getInstance();
		// the first cycle gives the system CPU task its first reading
		next(false);
		TxRecord tx = new TxRecord();
		tx.elapsed = 120;
		MeterService.getInstance().add(tx);

		CounterPack1 p = next(true);
		// The one transaction of elapsed 120 gives a count of 1, a response time of 120 and one
		// apdex entry.
		assertEquals(1, p.service_count);
		assertEquals(120, p.resp_time);
		assertEquals(1, p.apdex_total);
		assertEquals(Runtime.getRuntime().maxMemory(), p.heap_max);
		assertTrue(p.heap_use > 0 && p.heap_use <= p.heap_tot);
		assertTrue(p.cputime > 0);
		assertTrue(p.cpu > 0 && p.cpu <= 100);
		assertEquals(Runtime.getRuntime().availableProcessors(), p.cpu_cores);
		assertTrue(p.cpu_proc > 0);
	}

	// The collector thread stays; it must not keep queueing packs for the other tests.
	@After
	public void stop() {
		Configure.getInstance().counter_enabled = false;
		Configure.getInstance().realtime_interval = 5000;
		// Drains packs the still-running collector already queued, so later tests never poll them.
		while (TcpRequestMgr.getInstance().poll() != null) {
		}
	}

	private static CounterPack1 next(boolean withTx) {
		// 6000 ms covers several cycles at the 1000 ms interval set above.
		long end = System.currentTimeMillis() + 6000;
		// polling in a tight loop also keeps this process busy
		while (System.currentTimeMillis() < end) {
			TcpRequestMgr.Request r = TcpRequestMgr.getInstance().poll();
			// With withTx, packs from cycles before the transaction was counted (service_count 0)
			// are skipped.
			if (r != null && r.pack instanceof CounterPack1 && (!withTx || ((CounterPack1) r.pack).service_count > 0)) {
				return (CounterPack1) r.pack;
			}
		}
		throw new AssertionError("no CounterPack1 queued");
	}
}
