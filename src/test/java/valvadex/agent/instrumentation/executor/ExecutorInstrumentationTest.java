/*
 * Runs a small program in an agent JVM with executor instrumentation on, and from its output
 * checks that tasks given to a thread pool run in a child of the submitter's trace context. Main
 * prints key=value lines and the test looks for the expected values in them. System.exit ends the
 * JVM once the lines are out.
 */
package valvadex.agent.instrumentation.executor;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import valvadex.agent.AgentHarness;
import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.instrumentation.executor.advice.ExecutorAdvice;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class ExecutorInstrumentationTest {

	public static class Main {
		// Only woven code names it, so the test build would not compile it otherwise.
		static Class<?> advice = ExecutorAdvice.class;
		static TraceContext ran;

		public static void main(String[] args) throws Exception {
			// With CPU tracing off, the test expects the child context's start_cpu to stay 0.
			Configure.getInstance().trace_cpu_endpoint_enabled = false;
			TraceContext parent = TxTrace.startTx("submitter");
			// The pool has one worker and a queue of one, so with the worker busy and the queue
			// full a third task is rejected, and CallerRunsPolicy runs it on the main thread.
			ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>(1), new ThreadPoolExecutor.CallerRunsPolicy());
			TraceContext child = pool.submit(new Callable<TraceContext>() {
				public TraceContext call() {
					return TraceContextManager.getLocalContext();
				}
			}).get();
			System.out.println("submit=" + (child != null && child != parent && child.mcaller_txid == parent.txid));
			System.out.println("childCpu=" + child.start_cpu);

			// Rejected by a busy pool, the last task runs on this thread, which must get its
			// transaction back afterwards.
			final Object lock = new Object();
			// Main holds the lock, so both block tasks wait on it. The lock is released only after
			// the third task has run, and the pool can then drain.
			synchronized (lock) {
				Runnable block = new Runnable() {
					public void run() {
						synchronized (lock) {
						}
					}
				};
				pool.execute(block);
				while (!pool.getQueue().isEmpty()) {
					Thread.sleep(1); // the worker must hold the first one, or the second is rejected
				}
				pool.execute(block);
				pool.execute(new Runnable() {
					public void run() {
						ran = TraceContextManager.getLocalContext();
					}
				});
			}
			System.out.println("callerRuns=" + (ran != null && ran.mcaller_txid == parent.txid));
			System.out.println("restored=" + (TraceContextManager.getLocalContext() == parent));
			TxTrace.endTx(parent, null);
			pool.shutdown();
			System.exit(0);
		}
	}

	@Test
	public void taskRunsInSubmittersContext() throws Exception {
		String out = AgentHarness.run(Main.class, "ConfInstrumentation.instrumentation_executor_enabled=true");
		assertTrue(out, out.contains("submit=true"));
		assertTrue(out, out.contains("childCpu=0"));
		assertTrue(out, out.contains("callerRuns=true"));
		assertTrue(out, out.contains("restored=true"));
	}
}
