package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * A component method named by hook_method_component_patterns is a method step while
 * trace_component_enabled, and its throwable is recorded on the transaction
 * (TraceMethod.startComponent, endComponent).
 */
public class MethodComponentASM extends PatternASM {
	private static final String TRACE = "valvadex/agent/trace/TraceMethod";
	private static final HookAdviceAdapter.Call START = new HookAdviceAdapter.Call(TRACE, "startComponent",
			"(Ljava/lang/String;)Ljava/lang/Object;");
	private static final HookAdviceAdapter.Call END = new HookAdviceAdapter.Call(TRACE, "endComponent",
			"(Ljava/lang/Object;Ljava/lang/Throwable;)V");

	public MethodComponentASM() {
		super(ConfHook.hook_method_component_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return MethodASM.step(mv, access, className, name, desc, START, END);
	}
}
