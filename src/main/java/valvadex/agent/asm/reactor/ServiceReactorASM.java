/*
 * Wraps each method matched by the configured patterns: entry calls TraceReactor.startService,
 * whose TraceContext is kept in the stat local, and every return or throw calls TxTrace.endTx with
 * that context.
 */
package valvadex.agent.asm.reactor;

import valvadex.agent.asm.PatternASM;
import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * Reactor service methods named by hook_service_reactor_patterns run as service transactions that
 * count their Reactor executions (TraceReactor.startService, TxTrace.endTx).
 */
public class ServiceReactorASM extends PatternASM {
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call("valvadex/agent/trace/TraceReactor",
			"startService",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Lvalvadex/agent/trace/TraceContext;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call("valvadex/agent/api/trace/TxTrace",
			"endTx", "(Lvalvadex/agent/trace/TraceContext;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public ServiceReactorASM() {
		super(ConfHook.hook_service_reactor_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, final String className, final String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushEnterArgs() {
				// These are the six arguments of startService: this name string, then pushHookArgs
				// adds the class, method, descriptor, this or null, and the arguments as Object[].
				push(methodName(className, name));
				pushHookArgs();
			}

			@Override
			protected void pushExitArgs() {
				// endTx receives the TraceContext, the boxed return value (null when throwing) and
				// the throwable (null when returning).
				loadStat();
				loadReturn();
				loadThrown();
			}
		};
	}
}
