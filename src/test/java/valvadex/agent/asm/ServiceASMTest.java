/*
 * Checks that a method named by hook_service_patterns runs as its own service transaction. The
 * context exists during the call and is named class.method, and it is closed and removed from the
 * thread whether the method returns or throws. reset clears the patterns and reloads the
 * transformer after each test.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.AgentTransformer;
import valvadex.agent.TransformingLoader;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class ServiceASMTest {
	public static TraceContext seen;

	public static class Job implements Callable<String> {
		public String call() {
			seen = TraceContextManager.getLocalContext();
			return "done";
		}
	}

	public static class Failing implements Callable<String> {
		public String call() {
			seen = TraceContextManager.getLocalContext();
			throw new IllegalStateException("boom");
		}
	}

	@After
	public void reset() {
		ConfHook.hook_service_patterns = new String[0];
		AgentTransformer.getInstance().reload();
	}

	@SuppressWarnings("unchecked")
	private static Callable<String> load(Class<?> c, String name) throws Exception {
		// The slash form names the renamed class for rename, while loadClass needs the dotted
		// form.
		return (Callable<String>) new TransformingLoader().rename(c, name).loadClass(name.replace('/', '.')).newInstance();
	}

	@Test
	public void configuredMethodRunsAsServiceTransaction() throws Exception {
		// The wildcard entry matches app.Failing.call: Fail* covers Failing and c* covers call.
		ConfHook.hook_service_patterns = new String[] { "app.Job.call", "app.Fail*.c*" };
		AgentTransformer.getInstance().reload();

		assertEquals("done", load(Job.class, "app/Job").call());
		assertEquals("app.Job.call", seen.service_name);
		assertTrue("endTx closed it", seen.closed);
		assertNull(TraceContextManager.getLocalContext());

		// Cleared so that a value left by the Job call cannot satisfy the checks below.
		seen = null;
		try {
			load(Failing.class, "app/Failing").call();
			fail("the exception reaches the caller");
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		assertEquals("app.Failing.call", seen.service_name);
		assertTrue(seen.closed);
		assertNull(TraceContextManager.getLocalContext());
	}
}
