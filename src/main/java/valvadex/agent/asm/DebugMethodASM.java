package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The methods named by hook_debug_method_patterns write a debug line to the agent log with their
 * arguments on entry and their return value or throwable on exit (TraceMethod.debugStart,
 * debugEnd).
 */
public class DebugMethodASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "debugStart",
			"(Ljava/lang/String;[Ljava/lang/Object;)V");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "debugEnd",
			"(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public DebugMethodASM() {
		super(ConfHook.hook_debug_method_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, final String name, String desc) {
		return new HookAdviceAdapter(mv, access, className, name, desc, START, END) {
			@Override
			protected void pushEnterArgs() {
				push(methodName(className, name));
				loadArgArray();
			}

			@Override
			protected void pushExitArgs() {
				push(methodName(className, name));
				loadReturn();
				loadThrown();
			}
		};
	}
}
