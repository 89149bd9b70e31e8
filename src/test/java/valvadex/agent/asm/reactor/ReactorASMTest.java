/*
 * Checks that Flow.handle, matched as a reactor service, runs with a trace context in which
 * subscribe calls on MonoSample are counted and steps are kept. The three samples are renamed into
 * reactor.core names, so Sub becomes CoreSubscriber in the signature of subscribe.
 */
package valvadex.agent.asm.reactor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import valvadex.agent.asm.Woven;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class ReactorASMTest {

	@Test
	public void serviceAndOperatorsAreCounted() throws Exception {
		ConfHook.hook_reactor_methods_enabled = true;
		ConfHook.hook_service_reactor_patterns = new String[] { "reactor.core.publisher.Flow.handle" };
		ConfTrace.trace_reactor_count = 3;
		Object flow = Woven.load(null, new Class<?>[] { Flow.class, MonoSample.class, Sub.class }, "reactor/core/publisher/Flow",
				"reactor/core/publisher/MonoSample", "reactor/core/CoreSubscriber");
		// service 1 + 3 subscribes; steps up to trace_reactor_count
		assertEquals("4 2", Woven.call(flow, "handle"));
	}
}

class Flow {
	public String handle() {
		MonoSample m = new MonoSample();
		for (int i = 0; i < 3; i++)
			m.subscribe(null);
		// Read while handle still runs, so the counts are those from before the service ends.
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx.reactor_exec_count + " " + ctx.profile.getSteps().length;
	}
}

class MonoSample {
	public void subscribe(Sub s) {
	}
}

interface Sub {
}
