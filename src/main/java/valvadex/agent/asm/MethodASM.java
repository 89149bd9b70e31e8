package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A method named by hook_method_patterns is a method step of the current transaction
 * (TraceMethod.startMethod, endMethod).
 */
public class MethodASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";
	static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startMethod",
			"(Ljava/lang/String;)Ljava/lang/Object;");
	static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endMethod",
			"(Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public MethodASM() {
		super(ConfHook.hook_method_patterns);
	}

	MethodASM(String[] setting) {
		super(setting);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return step(mv, access, className, name, desc, START, END);
	}

	/** start(class.method) on entry; end(its result, throwable or null) on the way out. */
	static MethodVisitor step(MethodVisitor mv, int access, String className, final String name, String desc,
			HookAdviceAdapter.Call start, HookAdviceAdapter.Call end) {
		return new HookAdviceAdapter(mv, access, className, name, desc, start, end) {
			@Override
			protected void pushEnterArgs() {
				push(methodName(className, name));
			}

			@Override
			protected void pushExitArgs() {
				loadStat();
				loadThrown();
			}
		};
	}
}
