package valvadex.agent.asm;

import valvadex.agent.asm.util.HookAdviceAdapter;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * The first argument of a method named by hook_trace_name_patterns renames the current
 * transaction (TraceCapture.traceName).
 */
public class TraceNameASM extends PatternASM {
	private static final HookAdviceAdapter.Call NAME = new HookAdviceAdapter.Call(
			"valvadex/agent/trace/TraceCapture", "traceName", "(Ljava/lang/Object;)V");

	public TraceNameASM() {
		super(ConfHook.hook_trace_name_patterns);
	}

	protected MethodVisitor weave(MethodVisitor mv, int access, String className, String name, String desc) {
		return firstArg(mv, access, className, name, desc, NAME);
	}
}
