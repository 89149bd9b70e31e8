/*
 * Checks that with exception-creation hooks on, each exception object built by a matched class
 * adds one MessageStep to the current transaction. That step starts with the class name and
 * message. Turning trace_create_exception_enabled off stops new steps.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;

public class ExceptionCreateASMTest {

	@Test
	public void creationIsRecordedOncePerObject() throws Exception {
		ConfHook.hook_exception_create_patterns = new String[] { "app.*.*" };
		Object e = Woven.load(null, new Class<?>[] { AppError.class, SubError.class }, "app/AppError", "app/SubError");
		TraceContext ctx = Woven.begin();
		try {
			// once per object: not by this("none"), nor by the super-class
			Woven.make(e.getClass());
			Woven.make(e.getClass().getClassLoader().loadClass("app.SubError"));
			Step[] s = ctx.profile.getSteps();
			// Two objects give two steps, even though AppError() passes through this("none") and
			// SubError passes through AppError's constructor.
			assertEquals(2, s.length);
			assertTrue(((MessageStep) s[0]).desc.startsWith("app.AppError: none\n"));
			assertTrue(((MessageStep) s[1]).desc.startsWith("app.SubError: sub\n"));

			ConfTrace.trace_create_exception_enabled = false;
			// With creation tracing off, a new object adds nothing; finally turns it back on.
			Woven.make(e.getClass());
			assertEquals(2, ctx.profile.getSteps().length);
		} finally {
			ConfTrace.trace_create_exception_enabled = true;
			TraceContextManager.detach();
		}
	}
}

/**
 * The no-argument constructor delegates to this("none") and SubError calls super("sub"), so one
 * object passes through two constructors.
 */
class AppError extends RuntimeException {
	public AppError(String m) {
		super(m);
	}

	public AppError() {
		this("none");
	}
}

class SubError extends AppError {
	public SubError() {
		super("sub");
	}
}
