/*
 * Weaves a guarded call to TraceReactor.startOperator at the entry of each matched subscribe
 * method, and a call to endOperator before every return and on a throw. The entry result reaches
 * the exit call through HookAdviceAdapter's stat local.
 */
package valvadex.agent.asm.reactor;

import valvadex.agent.asm.PatternASM;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Reactor operators: the subscribe(CoreSubscriber) of each Mono and Flux class of
 * reactor.core.publisher counts on the current transaction and, up to trace_reactor_count, is a
 * method step (TraceReactor.startOperator, endOperator).
 */
public class MethodReactorASM extends PatternASM {
	private static final String PACKAGE = "reactor/core/publisher/";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceReactor",
			"startOperator", "(Ljava/lang/String;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceReactor",
			"endOperator", "(Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public MethodReactorASM() {
		super(new String[] { "reactor.core.publisher.Mono*.subscribe(Lreactor/core/CoreSubscriber;)V",
				"reactor.core.publisher.Flux*.subscribe(Lreactor/core/CoreSubscriber;)V" });
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, final String className, String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushEnterArgs() {
				// className arrives as an internal name, so stripping PACKAGE turns
				// "reactor/core/publisher/MonoMap" into "MonoMap.subscribe".
				push(className.substring(PACKAGE.length()) + ".subscribe");
			}

			@Override
			protected void pushExitArgs() {
				// The order matches endOperator(Object, Throwable): the startOperator result, then
				// the throwable, which is null at a normal return.
				loadStat();
				loadThrown();
			}
		};
	}
}
